/*
 * Sets GameCanvas's static screen size, soft-key codes and image path, and builds its cosine
 * table, on every start. The first start creates, shows and starts a BombCanvas. Later starts
 * reuse that canvas, clearing keys, refreshing it and unpausing it. pauseApp and destroyApp do
 * nothing until a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BombMIDlet extends MIDlet {

	public void startApp() {
		GameCanvas.imagePath = "/";
		GameCanvas.debugMode = false;
		GameCanvas.screenHeight = 176;
		GameCanvas.screenWidth = 132;
		GameCanvas.softKeyLeft = -1;
		GameCanvas.softKeyRight = -4;
		GameCanvas.menuKey = 0;

		GameCanvas.initCosineTable();
		if (canvas == null) {
			canvas = new BombCanvas(this, -1, -1);

			Display dis = Display.getDisplay(this);
			dis.setCurrent(canvas);
			canvas.start();
		} else {
			canvas.clearKeys();
			canvas.onRefresh();
			canvas.paused = false;
		}

	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		// canvas is null if the MIDlet is destroyed before it ever started.
		if (canvas != null) {
			canvas.stop();
		}
	}

	private BombCanvas canvas;

}
