/*
 * Runs the front end of a small game on one canvas. It loads sound clips from a packed archive,
 * caches text resources, and switches between an intro, an animated main menu, the running game,
 * an info page, a score table and a name-entry screen. changeState is the single place that tears
 * down the old screen sprite and installs the new one. Key presses arrive in onKeyDown and are
 * routed by the current screen's kind, while actor callbacks (reset, contains, isReady) chain menu
 * animations into later state changes. The sound preference, the last entered name and a ten-entry
 * score table are kept together in one record of the "h" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class BombCanvas extends GameCanvas implements
		Listener, CommandListener, Drawable {

	/**
	 * Maps each resource path to that resource's complete bytes; filled by loadResources and read
	 * back through openResource.
	 */
	private Hashtable resources;

	private String propertiesPath = "/properties.txt";

	/**
	 * Set when a main-menu item is chosen; createSplash clears it again.
	 */
	private boolean pending = false;

	/**
	 * Set from the native list's first item. update consumes it, so the switch to the game happens
	 * outside commandAction.
	 */
	private boolean playRequested = false;

	/**
	 * The game screen parked while the menu is shown. changeState(2) resumes it instead of
	 * starting a new game.
	 */
	private ChildContainer savedScreen;

	/**
	 * Horizontal centre of the main-menu buttons. Items sit at 30 pixels either side of it, and
	 * contains steers moving items back toward it.
	 */
	public int centerX = 45;

	/**
	 * Each sound handle stays -1 until initialize registers a clip for it with addSound.
	 */
	public int soundHit = -1;

	public int spareA = -1;

	public int spareX = -1;

	public int bonusSound = -1;

	public int spareN = -1;

	public int killSound = -1;

	public int spareJ = -1;

	public int gameOverSound = -1;

	public int lifeLostSound = -1;

	public int spareAc = -1;

	public int levelEndSound = -1;

	public int spareW = -1;

	public int spareH = -1;

	public int spareB = -1;

	public int pickupSound = -1;

	public int levelStartSound = -1;

	public int targetSound = -1;

	public int spareT = -1;

	public int spareAb = -1;

	private ChildContainer menuPanel;

	private int bounceCount;

	/**
	 * Ten scores in ascending order, lowest at index 0, so showScores walks the array from the end
	 * to list the best first.
	 */
	private static int[] scores;

	/**
	 * Names parallel to scores. This is set to null after each use, so callers run loadScores
	 * before saveScore, which writes every name.
	 */
	private static String[] scoreNames;

	/**
	 * The screen sprite on display; its kind decides how onKeyDown, onRefresh and commandAction
	 * behave.
	 */
	private ChildContainer currentScreen;

	private static Image spriteSheet;

	/**
	 * Loads the sheet on first use. If loading fails it stays null, and the next call tries again.
	 */
	public static Image getSpriteSheet() {
		if (spriteSheet == null) {
			try {
				spriteSheet = loadImage("sprites.png");
			} catch (Exception e) {
			}
		}
		return spriteSheet;
	}

	public static void preload() {
	}

	private ChildContainer menuScreen;

	/**
	 * Vertical gap, in pixels, that addLine leaves above each new line.
	 */
	private int scrollGap = 5;

	/**
	 * Bottom edge of the last line added to scrollPanel; createScreen resets it to 0 so lines
	 * stack from the top.
	 */
	private int scrollOffset = 0;

	private Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int[] highlightColor = GameScreen.yellowColor;

	public static int[] panelColor = GameScreen.pinkColor;

	public int[] panelBack = GameScreen.backgroundColor;

	public int[] accentColor = GameScreen.yellowColor;

	/**
	 * Pixels scrollPanel moves on each update while UP or DOWN is held.
	 */
	private int scrollStep = 5;

	/**
	 * Container of the text lines on the info and score screens; updateScroll moves only this, not
	 * its parent.
	 */
	private ChildContainer scrollPanel;

	/**
	 * Static, so the splash image is loaded once and reused each time the menu is rebuilt.
	 */
	private static Animation splashAnim;

	/**
	 * The figure on the main menu. Its frame 0 plays when a choice is made, and frame 1 plays
	 * while it rises off screen.
	 */
	private Animation cursorAnim;

	private Animation extraAnim;

	/**
	 * Kind 10. When its rise ends, reset reads its userData to pick the next state.
	 */
	private Actor cursorActor;

	private Actor hoverActor;

	/**
	 * Index into menuItems of the highlighted button, from 0 to menuItemCount - 1.
	 */
	private int selectedIndex = 0;

	private int menuItemCount = 5;

	private ChildContainer startPanel;

	/**
	 * 35 animations filled from the sprite sheet by LevelScreen.loadSprites in createSplash and
	 * emptied by releaseImages.
	 */
	private Animation[] spriteFrames;

	/**
	 * Chunk size for readResource and readFully.
	 */
	public int bufferSize = 1024;

	/**
	 * Seven letters of the name being entered. They are stored with the scores, so the last name
	 * comes back as the next default.
	 */
	private char[] nameChars = { 'A', ' ', ' ', ' ', ' ', ' ', ' ' };

	private int nameCursor = 0;

	private Actor nameCursorActor;

	public Font textFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * Width of one letter cell in draw: the width of 'M' plus a 3-pixel gap.
	 */
	public int charWidth = textFont.charWidth('M') + 3;

	public int lineSpacing = 5;

	/**
	 * Box around the seven letter cells, centred horizontally on the draw origin. It runs from the
	 * font's ascent above the baseline down past the underscores drawn lineSpacing below it. For
	 * example, a charWidth of 12 spans -42 to 42.
	 */
	public int[] labelBounds = {
			0 - charWidth * 7 / 2,
			0 - textFont.getBaselinePosition(),
			charWidth * 7,
			textFont.getHeight() + lineSpacing };

	public BombCanvas(MIDlet midlet, int w, int h) {
		super(midlet, w, h);
		// Frame rate requested from the base class.
		super.setFrameRate(18);
	}

	/**
	 * Reads each listed resource completely into the map. An exception stops the loop, so later
	 * paths are then missing from the cache.
	 */
	private void loadResources() throws Exception {
		resources = new Hashtable();
		String[] paths = { GameScreen.levelsPath, GameScreen.picturesPath,
				propertiesPath };
		for (int i = 0; i < paths.length; i++) {

			byte[] b = readResource(paths[i]);
			resources.put(paths[i], b);
		}
	}

	/**
	 * Copies the stream in bufferSize chunks and stops at the first chunk that comes back short.
	 * For example, 2500 bytes with a 1024-byte buffer read as 1024, 1024, then 452. A length that
	 * is an exact multiple costs one extra read that returns 0 bytes.
	 */
	private byte[] readResource(String name) throws IOException {
		InputStream is = getClass().getResourceAsStream(name);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[bufferSize];
		int n;
		do {
			n = readFully(is, buffer);
			baos.write(buffer, 0, n);
		} while (n >= bufferSize);

		is.close();
		return baos.toByteArray();
	}

	/**
	 * Fills the buffer until it is full or the stream ends, and returns how many bytes arrived. A
	 * read exception ends the loop and returns the count reached so far.
	 */
	public int readFully(InputStream is, byte[] buffer) {
		int n = 0;
		try {
			while (n < bufferSize) {
				int result = is.read(buffer, n, bufferSize - n);
				if (result < 0) {
					break;
				}
				n += result;
			}
		} catch (Exception e) {
		}
		return n;
	}

	/**
	 * Wraps the cached bytes in a new stream on each call, so every lookup starts reading from the
	 * beginning.
	 */
	public InputStream openResource(String resName) {
		return new ByteArrayInputStream((byte[]) resources.get(resName));
	}

	/**
	 * Each sound reopens the "/ott" archive because findEntry closes the stream it is given. An
	 * exception skips every sound not yet registered, and those handles stay -1.
	 */
	public void initialize() {
		try {
			Class thisClass = getClass();
			String fileRes = "/ott";

			levelStartSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "s"), 2);
			soundHit = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "a"), 2);
			bonusSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "b"), 2);
			killSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "e"), 2);
			gameOverSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "go"), 2);
			lifeLostSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "ll"), 2);
			levelEndSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "lu"), 2);
			pickupSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "ps"), 2);
			targetSound = addSound(findEntry(
					thisClass.getResourceAsStream(fileRes), "t"), 2);
		} catch (Exception e) {
		}

		// Default only; loadScores replaces it with the stored preference when a record exists.
		soundEnabled = true;

		super.setBackgroundColor(null);
		loadScores();
		scoreNames = null;
		// The intro state uses only images, so it can be built before the text resources are
		// cached.
		changeState((short) 13);

		try {
			// lookup, getMessage and getMenuLabel read from these cached bytes, so they only work
			// after this has run.
			loadResources();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the native pause list. Choice 7 gives three items, the sound label, then g6 (five in
	 * all); choice 8 gives g1, g7, the sound label, then g6. commandAction maps selections by
	 * these positions, so the order must match it.
	 */
	public void showMenu(int index) {
		List user = new List("MENU", List.IMPLICIT);
		String key;
		switch (index) {
		case 7:
			key = getMenuLabel(0);
			user.append(key, null);
			key = getMenuLabel(2);
			user.append(key, null);
			key = getMenuLabel(3);
			user.append(key, null);
			break;
		case 8:
			key = getMenuLabel(1);
			user.append(key, null);

			key = getMenuLabel(7);
			user.append(key, null);
			break;
		}

		if (soundEnabled) {
			key = getMenuLabel(4);
			user.append(key, null);
		} else {
			key = getMenuLabel(5);
			user.append(key, null);
		}
		key = getMenuLabel(6);
		user.append(key, null);

		// Pauses the canvas before the list replaces it; commandAction clears the pause when the
		// canvas comes back.
		super.getScene().stateCode = 804002;
		user.setCommandListener(this);

		super.paused = true;
		Display.getDisplay(super.getMidlet()).setCurrent(
				user);

	}

	/**
	 * Flips the sound flag and the sound button's frame (0 for on, 1 for off), silences or plays a
	 * cue, then persists the choice.
	 */
	private void toggleSound() {
		if (soundEnabled) {
			menuItems[3].getAnimation().setFrameIndex(1);
			soundEnabled = false;
			stopAllSounds();
		} else {
			menuItems[3].getAnimation().setFrameIndex(0);
			soundEnabled = true;
			playSound(targetSound);
		}

		// loadScores overwrites soundEnabled with the stored value, so the new setting is kept
		// aside and restored before saving.
		boolean savedSoundEnabled = soundEnabled;
		loadScores();
		soundEnabled = savedSoundEnabled;

		// A score of 0 only passes the strict comparison against a negative stored score, so this
		// call mainly rewrites the record with the new flag.
		saveScore("", 0);
	}

	/**
	 * Same as toggleSound, but it relabels the native list item in place instead of changing a
	 * button frame.
	 */
	private void toggleListItem(Displayable client, int itemIndex) {
		List list = (List) client;
		if (soundEnabled) {
			list.set(itemIndex, getMenuLabel(5), null);
			soundEnabled = false;
		} else {
			list.set(itemIndex, getMenuLabel(4), null);
			soundEnabled = true;
		}

		boolean savedSoundEnabled = soundEnabled;
		loadScores();
		soundEnabled = savedSoundEnabled;

		saveScore("", 0);
	}

	/**
	 * In the game's list (state 2): 1 returns to the menu, 2 toggles sound, 3 quits and 0 just
	 * resumes. In the other list: 0 sets playRequested, which the next update turns into state 2;
	 * 1 shows the info form; 2 shows scores; 3 toggles sound; 4 quits.
	 */
	public void commandAction(Command command, Displayable client) {
		if (command == List.SELECT_COMMAND) {
			if (currentScreen.getKind() == 2) {
				switch (((List) client).getSelectedIndex()) {
				case 1:
					((GameScreen) currentScreen)
							.returnToMenu((short) 1);
					break;
				case 2:
					toggleListItem(client, 2);
					return;
				case 3:
					try {
						super.getMidlet().notifyDestroyed();
						return;
					} catch (Exception e) {
					}
					break;
				}
			} else {
				switch (((List) client).getSelectedIndex()) {
				case 0:
					currentScreen.deactivate();
					playRequested = true;
					break;
				case 1:
					super.setBackgroundColor(null);
					// The info form is filled from properties p1 to p6. It gets a Back command,
					// which this listener answers by reopening the menu list.
					Form info = new Form(getMenuLabel(2));
					info.addCommand(new Command("Back", Command.BACK, 1));
					info.setCommandListener(this);
					// Reads the properties file straight from the jar rather than from the cache.
					Hashtable props = loadProperties(propertiesPath);
					for (int i = 1; i <= 6; i++) {
						String s = (String) props.get("p" + i);
						info.append(s + "\n\n");
					}
					Display.getDisplay(super.getMidlet()).setCurrent(
							info);
					return;
				case 2:
					changeState((short) 11);
					break;
				case 3:
					toggleListItem(client, 3);
					return;
				case 4:
					try {
						super.getMidlet().notifyDestroyed();
						return;
					} catch (Exception e) {
					}
					break;
				}
			}
		}
		else if (command.getCommandType() == Command.BACK) {
			if (client instanceof Form) {
				showMenu(7);
				return;
			}
		}
		// Every path that does not return early hands the display back to the canvas and unpauses
		// it.
		super.paused = false;
		Display.getDisplay(super.getMidlet()).setCurrent(this);
		super.getScene().stateCode = 804001;
		if (currentScreen instanceof GameScreen) {
			((GameScreen) currentScreen).addScore(0);
		}
	}

	/**
	 * Scroll handling runs only while a text screen exists.
	 */
	public void update() {
		if (menuScreen != null) {
			updateScroll();
		}

		if (playRequested) {
			changeState((short) 2);
			playRequested = false;
		}
	}

	/**
	 * The old screen is torn down unless a game is parked and the current screen is that game
	 * (kind 2), so parking a game does not clear it. Kind 13, the intro, skips releaseImages
	 * because cursorAnim is only created by createSplash.
	 */
	public void changeState(short state) {
		if (currentScreen != null
				&& (savedScreen == null
						|| currentScreen.getKind() == 1
						|| currentScreen.getKind() == 11 || currentScreen
						.getKind() == 5)) {
			if (currentScreen.getKind() != 13) {
				releaseImages();
			}
			currentScreen.deactivate();
			currentScreen.clearChildren();
			super.removeSprite(currentScreen);

			currentScreen = null;
			menuScreen = null;

			startPanel = null;
		}

		if (splashAnim != null) {
		}

		// Drops the previous text lines so a new text screen starts with an empty panel.
		if (scrollPanel != null) {
			scrollPanel.clearChildren();
			scrollPanel = null;
		}

		super.keyGuard = 612022;

		switch (state) {
		case 1:
			currentScreen = createSplash();
			playSound(targetSound);
			break;

		case 2:
			super.setBackgroundColor(null);
			scoreNames = null;
			// Resumes the parked game, setting flag 1024 again after the park in onKeyDown cleared
			// it.
			if (savedScreen != null) {
				currentScreen = savedScreen;
				savedScreen.setFlag(
						1024,
						true);
				((GameScreen) savedScreen).hud.stateCode = 804003;

				savedScreen = null;
			} else {
				currentScreen = new GameScreen(this);
			}
			break;

		// Info screen: six paragraphs stacked in scrollPanel, plus a scrolling banner of message
		// 50 along the bottom.
		case 5:
			panelColor = GameScreen.pinkColor;
			menuScreen = createScreen();
			for (int i = 1; i <= 6; i++) {
				addLine(
						(String) lookup(
								propertiesPath,
								"p" + i),
						menuFont);
			}
			buildLabel(menuScreen, getMessage(50), panelBack, accentColor);

			currentScreen = menuScreen;
			break;

		// Score screen: same layout, with the score table in place of the paragraphs.
		case 11:
			panelColor = GameScreen.pinkColor;
			menuScreen = createScreen();
			showScores();
			buildLabel(menuScreen, getMessage(50), panelBack, accentColor);

			currentScreen = menuScreen;
			break;

		case 12:
			panelColor = GameScreen.pinkColor;
			currentScreen = createNameEntryScreen();
			break;

		case 13:
			try {
				ChildContainer menu;
				Actor logo;
				Actor dude;

				// Counts the intro figure's bounces (rule 8 from its Ball) in contains().
				bounceCount = 0;

				super.setBackgroundColor(colorWhite);

				menu = new ChildContainer();
				currentScreen = menu;

				menu.setKind((short) 13);

				// Intro: a logo, plus a figure whose horizontal and vertical movers are set up
				// from the logo's size.
				Animation anim1 = new Animation(
						loadImage("kl.png"));
				Animation anim3 = new Animation(
						loadImage("kb.png"));

				logo = new Actor(anim1);
				dude = new Actor(anim3);

				logo.alignLeft(0);
				logo.alignTop(0);
				menu.addChild(logo);

				dude.setKind((short) 14);
				// The figure's start point is scaled from the logo's width and height with
				// fixed-point multiplication.
				dude.position[0] = fromFixedRounded(fixedMul(
						toFixed(logo.getBounds()[2]),
						301));
				dude.position[1] = fromFixedRounded(fixedMul(
						toFixed(logo.getBounds()[3]),
						634));

				Constraint le = new Ball(dude);
				le.setAttribute(3, 0);
				le.setAttribute(
						21100213,
						fixedMul(
								toFixed(logo.getBounds()[3]),
								1585));
				le.setAttribute(21100214, 13);
				le.setAttribute(21100211, 0);
				le.setAttribute(21100210, fixedDiv(
						toFixed(logo.getBounds()[2]),
						toFixed(352)));
				// The Ball drives vertical motion, and its events reach contains because the
				// listener is set to this canvas.
				dude.setVerticalBound(le);

				le = new LinearMover(dude, 15);
				le.setAttribute(10220220, 27034);
				le.setAttribute(
						0,
						fromFixedRounded(fixedMul(
								toFixed(logo.getBounds()[2]),
								3818)));
				le.setAttribute(10220222, 0);
				le.setAttribute(4, 9);

				dude.setHorizontalBound(le);
				dude.listener = this;

				menu.addChild(dude);

				menu.alignLeft(0);
				// Centres the intro vertically; for example, a 320-pixel canvas and a 200-pixel
				// logo give a top of 60.
				menu.alignTop((canvasHeight - logo.getBounds()[3]) / 2);
			} catch (Exception e) {
			}
			break;
		}

		// Only states 1, 2, 5, 11, 12 and 13 assign a screen. Its kind is set to the state number,
		// which the key and actor handlers switch on.
		currentScreen.priority = 0;
		currentScreen.setKind(state);
		super.addSprite(currentScreen);
	}

	/**
	 * Builds the name-entry screen. A drawable actor backed by this canvas's draw shows the
	 * letters, an outline box marks the current letter, and a heading and subtitle sit above them.
	 */
	private ChildContainer createNameEntryScreen() {
		ChildContainer screen = new ChildContainer(0, 0, canvasWidth,
				canvasHeight);
		screen.setBackColor(panelColor);

		// Only the cursor resets; the letters keep the name last loaded or entered.
		nameCursor = 0;

		TextBlock heading;
		Actor hAct;
		Actor dynamic;
		boolean discard = false;

		dynamic = new Actor(new Animation(this));
		dynamic.position[0] = canvasWidth / 2;
		dynamic.position[1] = canvasHeight / 2;
		screen.addChild(dynamic);

		RectSprite ld = new RectSprite(0, 0, textFont.charWidth('M') + 2,
				textFont.getHeight());
		ld.setFilled(false);
		ld.setColor(colorWhiteAlt);
		nameCursorActor = new Actor(new Animation(ld));
		// Places the box 5 pixels left of the letter row's left edge so it frames the first
		// letter.
		nameCursorActor.alignLeft(dynamic.getLeft() - 2 - 3);
		screen.addChild(nameCursorActor);

		heading = new TextBlock(getMessage(52));
		heading.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// The font falls back to small when the heading fills the width.
		if (heading.getBounds()[2] >= canvasWidth) {
			heading.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_SMALL));
		}
		hAct = new Actor(new Animation(heading));
		hAct.position[0] = canvasWidth / 2;
		hAct.alignTop(canvasHeight / 13);
		screen.addChild(hAct);

		// If the heading still does not fit after the smaller font, it is wrapped, and the
		// subtitle is left out so the letters stay on screen.
		if (hAct.getBounds()[2] > canvasWidth) {
			heading.wrap(canvasWidth);
			hAct.getAnimation().reset();
			discard = true;
			hAct.alignTop(canvasHeight / 13);
		}

		Actor sub;
		if (!discard) {
			TextBlock host = new TextBlock(getMessage(53));
			host.setFont(menuFont);
			host.wrap(canvasWidth);
			sub = new Actor(new Animation(host));
			sub.alignTop(hAct.getBottom() + 5);
			sub.position[0] = canvasWidth / 2;
			screen.addChild(sub);

			hAct = sub;
		} else if (!discard) {
			TextBlock host = new TextBlock(getMessage(56));
			host.setFont(menuFont);
			host.wrap(canvasWidth);
			sub = new Actor(new Animation(host));
			sub.alignBottom(canvasHeight - 2);
			sub.position[0] = canvasWidth / 2;
			screen.addChild(sub);
		}

		// Letters go under the lowest text block, and the box is raised 2 pixels to surround them.
		dynamic.alignTop(hAct.getBottom());
		nameCursorActor.alignTop(dynamic.getTop());
		nameCursorActor.position[1] -= 2;

		screen.setKind((short) 12);

		return screen;
	}

	/**
	 * Draws seven letters, each over an underscore lineSpacing below its baseline, stepping
	 * charWidth to the right. With a charWidth of 12, letters are centred from x - 38 to x + 34.
	 * It always reports success.
	 */
	public boolean draw(Graphics g, int x, int y) {
		g.setFont(textFont);
		g.setColor(
				colorWhite[0], colorWhite[1], colorWhite[2]);
		String s = new String(nameChars);
		x = x - (charWidth * 7) / 2 + 4;
		for (int i = 0; i < 7; i++) {
			g.drawSubstring(s, i, 1, x, y, Graphics.HCENTER
					| Graphics.BASELINE);
			g.drawString("_", x, y + lineSpacing, Graphics.HCENTER
					| Graphics.BASELINE);
			x += charWidth;
		}
		return true;
	}

	/**
	 * Returns the shared labelBounds array itself, not a copy.
	 */
	public int[] getBounds() {
		return labelBounds;
	}

	public int[] getHitBounds() {
		return getBounds();
	}

	/**
	 * Adds one line per entry, best first because the table is ascending, then drops the names
	 * again.
	 */
	private void showScores() {
		loadScores();
		Font scoreFont = Font.getFont(Font.FACE_MONOSPACE,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		for (int i = scores.length - 1; i >= 0; i--) {
			addLine(
					scoreNames[i] + " " + scores[i],
					scoreFont);
		}

		scoreNames = null;
	}

	/**
	 * Rebuilds the table from the store. Defaults are ten zero scores named "PLAYER ", whose seven
	 * characters match the 7-byte name fields. The record holds a boolean sound flag, seven 2-byte
	 * name chars, then int score and 7-byte name pairs.
	 */
	private void loadScores() {
		int i;

		scores = new int[10];
		scoreNames = new String[10];

		// Fill array with blank data
		i = scores.length;
		while (--i >= 0) {
			scores[i] = 0;
			scoreNames[i] = "PLAYER ";
		}
		RecordStore rs = null;
		RecordEnumeration re = null;
		DataInputStream dis = null;
		try {
			// The store is opened without creating it, so the not-found branch can create it with
			// defaults through saveScore.
			rs = RecordStore.openRecordStore("h", false);
			re = rs.enumerateRecords(null, null, false);
			byte[] raw = rs.getRecord(re.nextRecordId());
			dis = new DataInputStream(new ByteArrayInputStream(
					raw));
			soundEnabled = dis.readBoolean();
			for (i = 0; i < 7; i++)
				nameChars[i] = dis.readChar();
			// reads score entries until the data runs out
			for (i = 0;; i++) {
				scores[i] = dis.readInt();
				byte[] buffer = new byte[7];
				dis.read(buffer, 0, buffer.length);
				scoreNames[i] = new String(buffer);
			}
		} catch (RecordStoreNotFoundException recordStoreNotFoundException) {
			saveScore("", 0);
		} catch (Exception e) {
		}
		// Closing runs only when the store was opened, after the read loop has ended with an
		// exception.
		if (rs != null) {
			try {
				dis.close();
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public void cleanup() {
	}

	public void onKeyDown(int keyCode) {
		int lastSelect;

		if (currentScreen == null) {
			return;
		}
		// Key 15 opens the native list: the in-game variant during play, otherwise the menu
		// variant.
		if (keyCode == 15) {
			showMenu(currentScreen.getKind() == 2 ? 8 : 7);
			return;
		}

		switch (currentScreen.getKind()) {
		case 1:
			// Keys are ignored from a choice (pending, which createSplash clears) until the state
			// changes, so a second selection can't start while the first is animating; userData is
			// set once the cursor starts leaving.
			if (cursorActor.userData != null || pending) {
				return;
			}

			lastSelect = -1;
			switch (keyCode) {
			case Canvas.UP:
			case Canvas.LEFT:
				// UP or LEFT from the first item wraps to the last; moving forward wraps through
				// the modulo in selectMenuItem, so 4 + 1 becomes 0.
				if (selectedIndex > 0) {
					selectMenuItem(selectedIndex - 1);
				} else {
					selectMenuItem(menuItemCount - 1);
				}
				break;
			case Canvas.RIGHT:
			case Canvas.DOWN:
				selectMenuItem(selectedIndex + 1);
				break;
			case Canvas.FIRE:
			case 13:
			case 14:
				// The sound button toggles in place instead of leaving the menu.
				if (selectedIndex == 3) {
					toggleSound();
					break;
				}
				pending = true;
				lastSelect = selectedIndex;

				if (hoverActor != null) {
					hoverActor.deactivate();
					hoverActor.listener = null;
				}

				cursorAnim.setFrameIndex(0);
				cursorAnim.finish();
				break;
			default:
				break;
			}
			// The chosen item is handed to menuPanel, which blinks, waits 30 ticks, and then
			// reaches reset through its listener to start the figure's exit. Its slot is emptied
			// so the loop below leaves it alone.
			if (lastSelect >= 0) {
				Constraint le;
				if (menuPanel != null) {
					menuPanel.setKind(menuItems[lastSelect].getKind());
					menuItems[lastSelect] = menuPanel;
				}

				menuItems[lastSelect].startBlink((byte) 1);
				menuItems[lastSelect].setHorizontalBound(null);
				menuItems[lastSelect].setDelay((short) 30);
				menuItems[lastSelect].listener = this;
				menuItems[lastSelect] = null;

				for (int i = 0; i < menuItemCount; i++) {
					if (menuItems[i] == null) {
						continue;
					}

					menuItems[i].setHorizontalBound(null);
					le = new Ball(menuItems[i]);
					// Each remaining item gets its own vertical mover, with attribute 3 running
					// from 6 for the first slot down to 2 for the last.
					le.setAttribute(3, 6 - i);
					menuItems[i].setVerticalBound(le);
				}
			}
			break;
		case 2:
			// Keys 13 and 14 park the running game instead of passing the key on, unless its state
			// is 20. The game is removed from the sprite list but kept for changeState(2).
			if ((keyCode == 13 || keyCode == 14)
					&& ((GameScreen) currentScreen).state != 20) {
				savedScreen = currentScreen;
				savedScreen.setFlag(
						1024,
						false);
				super.removeSprite(savedScreen);
				changeState((short) 1);
			} else {
				((GameScreen) currentScreen).playerInput(keyCode);
			}

			break;
		case 5:
			switch (keyCode) {
			case Canvas.FIRE:
			case 13:
			case 14:
				changeState((short) 1);
				break;
			}
			break;

		case 11:
			switch (keyCode) {
			case Canvas.FIRE:
			case 13:
			case 14:
				changeState((short) 1);
				break;
			}

			break;

		case 13:
			switch (keyCode) {
			default:
				changeState((short) 1);
				break;
			}

			break;

		case 12:
			switch (keyCode) {
			case Canvas.LEFT:
				// Cursor moves wrap across the seven cells; the box moves one charWidth per step,
				// or seven widths back on a wrap.
				nameCursor--;
				nameCursorActor.position[0] -= charWidth;
				if (nameCursor < 0) {
					nameCursor = nameChars.length - 1;
					nameCursorActor.position[0] += charWidth * 7;
				}
				break;

			case Canvas.RIGHT:
				nameCursor++;
				nameCursorActor.position[0] += charWidth;
				if (nameCursor >= nameChars.length) {
					nameCursor = 0;
					nameCursorActor.position[0] -= charWidth * 7;
				}

				break;

			case Canvas.UP:
				// Letters cycle A to Z, then space, then back to A: 'Z' + 1 is '[', which becomes
				// space, and space + 1 is '!', which becomes 'A'.
				nameChars[nameCursor]++;
				if (nameChars[nameCursor] == '[') {
					nameChars[nameCursor] = ' ';
				} else if (nameChars[nameCursor] == '!') {
					nameChars[nameCursor] = 'A';
				}

				break;

			case Canvas.DOWN:
				// Reverse of UP: 'A' - 1 is '@', which becomes space, and space - 1 (31) becomes
				// 'Z'.
				nameChars[nameCursor]--;
				if (nameChars[nameCursor] == '@') {
					nameChars[nameCursor] = ' ';
				} else if (nameChars[nameCursor] == 31) {
					nameChars[nameCursor] = 'Z';
				}

				break;

			case Canvas.FIRE:
			case 13:
			case 14:
				// The entered name is copied because loadScores overwrites nameChars with the
				// stored name. The copy is put back before saving with the game's score.
				char[] alloc = {
						nameChars[0],
						nameChars[1],
						nameChars[2],
						nameChars[3],
						nameChars[4],
						nameChars[5],
						nameChars[6] };
				loadScores();
				nameChars = alloc;
				saveScore(new String(nameChars), GameScreen.score);
				changeState((short) 11);
				break;
			}

			break;
		}
	}

	/**
	 * Key releases reach only the game screen.
	 */
	public void onKeyUp(int keyCode) {
		if (currentScreen instanceof GameScreen) {
			((GameScreen) currentScreen).handleKey(keyCode);
		}
	}

	/**
	 * Five main-menu buttons, indexed by selectedIndex. Their kinds are 2, 5, 11, 16 and 7, so
	 * index 3 is the sound button that onKeyDown treats specially.
	 */
	private Actor[] menuItems;

	/**
	 * Lays out the five buttons downward from top sizeFactor, each 2 pixels below the one above,
	 * in a zigzag of centerX - 30, centerX, centerX + 30, centerX - 30, centerX. The first label
	 * is g0 for a new game or g1 when a game is parked.
	 */
	public void buildMenu(ChildContainer screen, int spriteDelay,
			int sizeFactor, Image image) {
		if (menuItems == null) {
			menuItems = new Actor[5];
		}

		int rightCenter = screen.getBounds()[2];
		int bottomCenter = screen.getBounds()[3];
		spriteDelay = 2;

		Animation anim = null;
		if (savedScreen == null) {
			anim = getButtonSprite(0);
		} else {
			anim = getButtonSprite(1);
		}

		Actor item = new Actor(anim);
		item.priority = 10;
		int freeSpace = (screen.getBottom() - sizeFactor)
				- ((item.getBounds()[3] + 1) * 4);
		item.alignTop(sizeFactor);
		item.position[0] = (centerX - 30);
		int nextTop = item.getBottom() + spriteDelay;
		menuItems[0] = item;
		item.setKind((short) 2);

		// menuPanel shows the selected item's animation. On selection it takes over that item's code
		// and its place in menuItems.
		menuPanel = new ChildContainer();
		menuPanel.setAnimation(anim);
		menuPanel.alignTop(sizeFactor + 7);
		menuPanel.position[0] = centerX;
		Constraint le = new DampedMover(menuPanel);
		le.setAttribute(3, 2);
		le.setAttribute(10220221, 1024);
		menuPanel.setHorizontalBound(le);
		menuPanel.listener = this;
		menuPanel.setKind((short) 2);
		screen.addChild(menuPanel);

		Animation anim2 = getButtonSprite(2);
		item = new Actor(anim2);
		item.position[0] = centerX;
		item.priority = 10;
		item.alignTop(nextTop);
		nextTop = item.getBottom() + spriteDelay;
		menuItems[1] = item;
		item.setKind((short) 5);

		anim2 = getButtonSprite(3);
		item = new Actor(anim2);
		item.position[0] = centerX + 30;
		item.priority = 12;
		item.alignTop(nextTop);
		nextTop = item.getBottom() + spriteDelay;
		menuItems[2] = item;
		item.setKind((short) 11);

		// the sound button carries an on and an off frame
		anim2 = getButtonSprite(4);
		// Button sprites are cached, so the off frame taken from sprite 5 is added to the sound
		// button only once.
		if (anim2.getFrameCount() == 1) {
			anim2.addFrame(getButtonSprite(5).getFrameAt(0));
		}
		anim2.finish();

		if (soundEnabled) {
			anim2.setFrameIndex(0);
		} else {
			anim2.setFrameIndex(1);
		}

		item = new Actor(anim2);
		item.position[0] = centerX - 30;
		item.priority = 12;
		item.alignTop(nextTop);
		nextTop = item.getBottom() + spriteDelay;
		menuItems[3] = item;
		item.setKind((short) 16);

		anim2 = getButtonSprite(6);
		item = new Actor(anim2);
		item.position[0] = centerX;
		item.priority = 12;
		item.alignTop(nextTop);
		nextTop = item.getBottom() + spriteDelay;

		menuItems[4] = item;
		item.setKind((short) 7);
	}

	/**
	 * Expects a non-negative index; the modulo only wraps values past the end.
	 */
	private void selectMenuItem(int index) {
		selectedIndex = (index % menuItemCount);
		menuPanel.setAnimation(menuItems[selectedIndex].getAnimation());
	}

	/**
	 * Creates a full-canvas screen with an empty scrollPanel. The first line added lands scrollGap
	 * below its top.
	 */
	public ChildContainer createScreen() {
		scrollOffset = 0;
		menuScreen = new ChildContainer(0, 0,
				super.getCanvasWidth(), super.getCanvasHeight());
		menuScreen.setBackColor(panelColor);

		scrollPanel = new ChildContainer();
		menuScreen.addChild(scrollPanel);

		return menuScreen;
	}

	/**
	 * Only the info screen (kind 5) scrolls. The top edge cannot go below 0, and the bottom cannot
	 * rise above 20 pixels short of the canvas bottom, keeping the last line clear of the banner.
	 * It always returns true.
	 */
	public boolean updateScroll() {
		if (currentScreen != null
				&& currentScreen.getKind() == 5
				&& scrollPanel != null) {
			if (super.isKeyHeld(Canvas.UP)) {
				scrollPanel.position[1] += scrollStep;
				if (scrollPanel.position[1] > 0) {
					scrollPanel.position[1] = 0;
				}
			} else if (super.isKeyHeld(Canvas.DOWN)) {
				scrollPanel.position[1] -= scrollStep;
				if (scrollPanel.getBottom() < super.getCanvasHeight() - 20) {
					scrollPanel.alignBottom(super.getCanvasHeight() - 20);
				}
			}
		}

		return true;
	}

	/**
	 * Renders the wrapped text once into an image through a snapshot and adds it as a plain image
	 * sprite. The sprite is placed under the previous line and centred; for example, a 150-pixel
	 * line on a 176-pixel canvas gets a left of 13.
	 */
	public void addLine(String s, Font f) {
		TextBlock ld = new TextBlock(s);
		ld.setColor(highlightColor);
		ld.setFont(f);
		ld.wrap(super.getCanvasWidth() - 20);
		ld.setBackground(panelColor);

		Animation panel = new Animation(ld);
		panel.reset();

		Actor ld2 = new Actor(new Animation(new ImageSprite(new Actor(panel)
				.snapshot())));

		ld2.alignTop(scrollOffset + scrollGap);
		scrollOffset = ld2.getBottom();
		ld2.alignLeft((super.getCanvasWidth() - ld2.getBounds()[2]) / 2);
		scrollPanel.addChild(ld2);
	}

	private int[] buttonBorder;

	private Animation[] buttonSprites;

	public ChildContainer createSplash() {
		// Unblocks key input held by a previous choice.
		pending = false;
		ChildContainer screen;
		screen = startPanel = new ChildContainer(0, 0, canvasWidth,
				canvasHeight);
		int[] splashColor = { 14, 47, 181 };
		startPanel.setBackColor(splashColor);

		spriteFrames = new Animation[35];
		try {
			for (int i = 0; i < spriteFrames.length; i++) {
				spriteFrames[i] = new Animation(false);
			}
			LevelScreen.loadSprites(
					spriteFrames,
					getSpriteSheet());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Image logo = null;
		Image logo_shadow = null;
		try {
			if (splashAnim == null) {
				splashAnim = new Animation(loadImage("s60_splash.png"));
			}

			selectedIndex = 0;
			Actor msgScroller = new Actor(splashAnim);
			msgScroller.position[0] = canvasWidth / 2;
			msgScroller.position[1] = canvasHeight / 2;
			screen.insertChild(msgScroller, 10);
		} catch (Exception exception) {
		}

		// Buttons start 155 pixels down; the logo argument stays null here.
		buildMenu(startPanel, 20, 155, logo);

		try {
			Image dynamic = getSpriteSheet();

			// The figure alternates sprite 32 with frames of sprite 30, six ticks per frame;
			// frames 0 and 1 are chosen directly in onKeyDown and reset.
			cursorAnim = new Animation(false);
			cursorAnim.addFrame(spriteFrames[32].getFrame(0));
			cursorAnim.addFrame(spriteFrames[30].getFrame(0));
			cursorAnim.addFrame(spriteFrames[32].getFrame(0));
			cursorAnim.addFrame(spriteFrames[30].getFrame(0));
			cursorAnim.addFrame(spriteFrames[32].getFrame(0));
			cursorAnim.addFrame(spriteFrames[30].getFrame(2));
			cursorAnim.addFrame(spriteFrames[32].getFrame(0));
			cursorAnim.addFrame(spriteFrames[30].getFrame(1));
			cursorAnim.setFrameDelay(6);

			cursorActor = new Actor(cursorAnim);
			cursorActor.alignLeft(130);
			cursorActor.alignBottom(93);
			cursorActor.setKind((short) 10);

			screen.addChild(cursorActor);

		} catch (Exception e) {
		}

		// Adds one falling decoration per 13 pixels of canvas height, so 208 pixels give 16.
		// randomInt(6) values 4 and 5 both pick sprite 21, so it appears about twice as often as
		// each of the others.
		for (int i = 0; i < canvasHeight / 13; i++) {
			Actor splashImage = new Actor(
					randomInt(canvasWidth) - 30 + 15,
					randomInt(canvasHeight));
			switch (randomInt(6)) {
			case 0:
				splashImage.setAnimation(spriteFrames[5]);
				break;
			case 1:
				splashImage.setAnimation(spriteFrames[19]);
				break;
			case 2:
				splashImage.setAnimation(spriteFrames[16]);
				break;
			case 3:
				splashImage.setAnimation(spriteFrames[20]);
				break;
			default:
				splashImage.setAnimation(spriteFrames[21]);
				break;
			}

			// Attributes 0 and 1 are placed half a sprite's height beyond the bottom and top
			// edges, and attribute 3 is randomised between 1 and 3.
			Constraint con = new LinearMover(splashImage, 16);
			con.setAttribute(
					1,
					0 - splashImage.getAnimation().getBounds()[3] / 2);
			con.setAttribute(0, canvasHeight
					+ splashImage.getAnimation().getBounds()[3] / 2);
			con.setAttribute(4, 7);
			con.setAttribute(10220222, 0);
			con.setAttribute(3, randomInt(3) + 1);
			splashImage.setVerticalBound(con);
			startPanel.insertChild(splashImage, 5);
		}

		return startPanel;
	}

	/**
	 * Needs cursorAnim to exist, which is why changeState skips this when leaving the intro.
	 * spriteFrames is nulled so createSplash rebuilds it.
	 */
	public void releaseImages() {
		cursorAnim.clearFrames();
		if (spriteFrames != null) {
			for (int i = 0; i < spriteFrames.length; i++) {
				spriteFrames[i].clearFrames();
			}
			spriteFrames = null;
		}

		if (extraAnim != null) {
			extraAnim.clearFrames();
		}
	}

	public void onRefresh() {
		if (currentScreen.getKind() == 2) {
			((GameScreen) currentScreen).addScore(0);
		}
	}

	/**
	 * Actor callback. Kinds 2, 5, 7 and 11 (the chosen menu item after its blink) send the figure
	 * upward and record the choice in its userData. Kind 10 (the figure itself) then switches to
	 * that state, and choice 7 stops the canvas and exits.
	 */
	public void reset(Actor actor) {
		switch (actor.getKind()) {
		case 1:
			changeState((short) 1);
			break;
		case 2:
		case 5:
		case 7:
		case 11:
			cursorAnim.setFrameIndex(1);
			cursorAnim.finish();
			Constraint le = new LinearMover(cursorActor, 16);
			le.setAttribute(3, -6);
			cursorActor.setVerticalBound(le);
			// Extends the figure's region 64 pixels above the top so it can leave the screen
			// before finishing.
			cursorActor.setRegion(0, -64, 32767, 32767);
			cursorActor.setSubMode((byte) 19);
			cursorActor.listener = this;
			cursorActor.userData = new Integer(actor.getKind());
			break;
		case 10:
			switch (((Integer) actor.userData).intValue()) {
			case 2:
				changeState((short) 2);
				break;
			case 5:
				changeState((short) 5);
				break;
			case 7:
				super.stop();
				super.getMidlet().notifyDestroyed();
				break;
			case 11:
				changeState((short) 11);
				break;
			}
			break;
		}
	}

	/**
	 * Returns true when the score beats any entry. Because the table is ascending, that means it
	 * beats index 0. The table must have been loaded first.
	 */
	public boolean isHighScore(int newScore) {
		for (int i = 0; i < scores.length; i++) {
			if (newScore > scores[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inserts a score that strictly beats an entry. The scan runs from the top, lower entries
	 * shift down one place, and index 0 drops out. For example, with 10, 20, up to 100, a score of
	 * 55 replaces slot 4 and 10 is lost. All old records are then deleted, and one new record is
	 * written in loadScores' layout.
	 */
	public void saveScore(String playerName, int newScore) {
		int i;
		for (i = scores.length - 1; i >= 0; i--) {
			if (newScore > scores[i]) {
				for (int j = 0; j < i; j++) {
					scores[j] = scores[j + 1];
					scoreNames[j] = scoreNames[j + 1];
				}
				scoreNames[i] = playerName;
				scores[i] = newScore;
				break;
			}
		}
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("h", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(soundEnabled);
			for (i = 0; i < 7; i++)
				dos.writeChar(nameChars[i]);
			for (i = 0; i < scores.length; i++) {
				dos.writeInt(scores[i]);
				dos.write(scoreNames[i].getBytes());
			}
			byte[] dat = baos.toByteArray();
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}
			rs.addRecord(dat, 0, dat.length);

			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	public void handle(Actor actor, Animation anim) {
	}

	public void store(Actor actor, Object arg1) {
	}

	/**
	 * An actor of kind 9 refreshes menuPanel to show the highlighted item.
	 */
	public boolean isReady(Actor actor) {
		if (actor.getKind() == 9) {
			selectMenuItem(selectedIndex);
		}
		return true;
	}

	public boolean keepTicking(Actor actor) {
		return true;
	}

	/**
	 * Rule 9 on a menu item turns its horizontal motion back toward centerX. For the intro figure
	 * (14), rule 9 stops its vertical motion and switches it to kind 15. Rule 8 from kind 16 (a
	 * bounce) changes a mover attribute, with a different value after the first time.
	 */
	public boolean contains(Actor actor, int constraintKind, int rule) {
		switch (actor.getKind()) {
		case 16:
		case 2:
		case 5:
		case 7:
		case 11:
			if (rule == 9) {
				if (actor.position[0] > centerX) {
					actor.getHorizontalBound().setAttribute(
							3, -2);
				} else {
					actor.getHorizontalBound().setAttribute(
							3, 2);
				}
			}
			break;
		case 14:
			if (rule == 9) {
				actor.setVerticalBound(null);
				actor.setTimer((short) 24, (byte) 0);
				actor.setKind((short) 15);
			} else if (rule == 8 && constraintKind == 16) {
				if (bounceCount == 0) {
					actor.getHorizontalBound().setAttribute(
							10220220, 14746);
				} else {
					actor.getHorizontalBound().setAttribute(
							10220220, 11469);
				}

				bounceCount++;
			}
			break;
		}

		return true;
	}

	/**
	 * Any selection event returns to the main menu.
	 */
	public void select(Actor actor, int action) {
		changeState((short) 1);
	}

	/**
	 * Two copies sit side by side, the second starting at the first's right edge. Both get
	 * identical movers, so the second stays one text width behind the first.
	 */
	public static ChildContainer buildLabel(ChildContainer parent, String str,
			int[] backColor, int[] fontColor) {
		TextBlock ld = new TextBlock(str);
		ld.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		ld.setColor(fontColor);
		int[] padding = { 1, 1, 1, 1 };
		ld.setPadding(padding);
		ld.setAlign(0);
		ld.setBackground(backColor);
		Animation a = new Animation(new ImageSprite(new Actor(
				new Animation(ld)).snapshot()));

		ChildContainer ld2 = new ChildContainer(0, 0,
				parent.getBounds()[2], a.getBounds()[3]);

		ld2.setBackColor(backColor);

		// two copies side by side scroll the text continuously
		Actor b = new Actor(a);
		b.alignLeft(0);
		b.alignTop(0);
		Constraint le = new LinearMover(b, 15);
		le.setAttribute(3, -2);
		le.setAttribute(4, 7);
		// Each copy moves 2 pixels left per step. Attributes 0 and 1 are set at one and a half
		// text widths and minus half a width.
		le.setAttribute(0,
				b.getBounds()[2] + b.getBounds()[2] / 2);
		le.setAttribute(1, 0 - b.getBounds()[2]
				/ 2);
		le.setAttribute(10220222, -1);
		b.setHorizontalBound(le);
		ld2.addChild(b);

		int baseLeft = b.getRight();
		b = new Actor(a);
		b.alignLeft(baseLeft);
		b.alignTop(0);
		le = new LinearMover(b, 15);
		le.setAttribute(3, -2);
		le.setAttribute(4, 7);
		le.setAttribute(0,
				b.getBounds()[2] + b.getBounds()[2] / 2);
		le.setAttribute(1, 0 - b.getBounds()[2]
				/ 2);
		le.setAttribute(10220222, -1);
		b.setHorizontalBound(le);

		ld2.addChild(b);

		// The banner spans the parent's width and sits on the parent's bottom edge.
		ld2.alignLeft(0);
		ld2.alignBottom(parent.getBottom());
		parent.addChild(ld2);

		return ld2;
	}

	/**
	 * Messages are stored under keys "m" plus the index.
	 */
	public String getMessage(int index) {
		return lookup(propertiesPath, "m" + index).toString();
	}

	/**
	 * Menu and button labels are stored under keys "g" plus the index.
	 */
	public String getMenuLabel(int index) {
		return lookup(propertiesPath, "g" + index).toString();
	}

	/**
	 * Resources are sequences of UTF key/value pairs ended by an empty key. Returns null when the
	 * key is absent or the data ends early, and getMessage and getMenuLabel then throw on
	 * toString.
	 */
	public Object lookup(String resPath, String desired) {
		// Scans from the start on every call, so each lookup costs a pass up to the matching key.
		InputStream is = openResource(resPath);
		DataInputStream dis = new DataInputStream(is);
		try {
			for (;;) {
				String currKey = dis.readUTF();
				if (currKey.length() == 0)
					break;
				String value = dis.readUTF();
				if (desired.equals(currKey)) {
					is.close();
					return value;
				}
			}
			is.close();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Builds a table of all pairs straight from the jar resource. Running out of data before the
	 * empty key keeps the pairs read so far.
	 */
	public Hashtable loadProperties(String resPath) {
		InputStream is = getClass().getResourceAsStream(resPath);
		DataInputStream dis = new DataInputStream(is);
		Hashtable properties = new Hashtable();
		try {
			for (;;) {
				String key = dis.readUTF();
				if (key.length() == 0)
					break;
				properties.put(key, dis.readUTF());
			}
			is.close();
		} catch (IOException e) {
		}
		return properties;
	}

	/**
	 * Scans a directory of entries until the name matches, skipping the 8 bytes of offset and size
	 * for each non-match. The data starts offset bytes after the matched entry's size field. A
	 * missing name ends in an end-of-stream exception, and the stream is closed only on success.
	 */
	public static byte[] findEntry(InputStream is, String name)
			throws IOException {
		int offset;
		int size;
		String currName;

		DataInputStream dis = new DataInputStream(is);

		// each entry: name length, name, data offset, data size
		for (;;) {
			int size1 = dis.readShort();
			byte[] buf = new byte[size1];
			dis.readFully(buf);
			currName = new String(buf);
			if (name.equals(currName))
				break;
			dis.skipBytes(8);
		}
		offset = dis.readInt();
		size = dis.readInt();
		dis.skipBytes(offset);
		byte[] rawData = new byte[size];
		dis.readFully(rawData);
		is.close();

		return rawData;
	}

	/**
	 * Builds and caches a button image for label g plus the id. The layers are a filled box, a
	 * dark shadow copy of the text offset by one pixel, the bright text and an outline, and a
	 * 3-pixel strip under the outline. They are baked into one image, and the children are then
	 * discarded.
	 */
	private Animation getButtonSprite(int id) {
		if (buttonSprites == null) {
			buttonSprites = new Animation[8];
		}

		if (buttonSprites[id] != null) {
			return buttonSprites[id];
		}

		if (buttonBorder == null) {
			buttonBorder = new int[] { 1, 3, 1, 3 };
		}

		ChildContainer screen = new ChildContainer();

		String s = getMenuLabel(id);
		TextBlock fgText = new TextBlock(s);
		fgText.setPadding(buttonBorder);
		fgText.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL));
		int[] color1 = { 255, 230, 16 };
		fgText.setColor(color1);
		Actor fgA = new Actor(new Animation(fgText));
		screen.insertChild(fgA, 2);

		TextBlock bgText = new TextBlock(s);
		int[] color2 = { 54,
				9,
				55 };
		bgText.setColor(color2);
		bgText.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL));
		Actor bgA = new Actor(new Animation(bgText));
		bgA.position[0] = fgA.position[0] + 1;
		bgA.position[1] = fgA.position[1] + 1;
		screen.insertChild(bgA, 1);

		int[] bounds = fgA.getAnimation().getBounds();
		int[] color3 = { 216,
				34,
				219 };
		RectSprite ld = new RectSprite(bounds[0], bounds[1],
				bounds[2] - 1, bounds[3] - 1);
		ld.setFilled(true);
		ld.setColor(color3);
		screen.insertChild(new Actor(new Animation(ld)), 0);

		int[] color4 = { 151,
				43,
				180 };
		ld = new RectSprite(bounds[0], bounds[1], bounds[2] - 1,
				bounds[3] - 1);
		ld.setFilled(false);
		ld.setColor(color4);
		Actor outlineA = new Actor(new Animation(ld));
		screen.insertChild(outlineA, 2);

		int[] color5 = { 96, 33, 116 };
		ld = new RectSprite(bounds[0], bounds[1], bounds[2], 3);
		ld.setFilled(true);
		ld.setColor(color5);
		bgA = new Actor(new Animation(ld));
		bgA.alignTop(outlineA.getBottom());
		screen.insertChild(bgA, 0);

		screen.recomputeBounds();
		screen.bakeToImage(null);
		screen.clearChildren();

		Animation sprite = screen.getAnimation();
		buttonSprites[id] = sprite;

		return sprite;
	}

	public void playSound(int code) {
		super.playSound(code);
	}

	/**
	 * Replaces only the first occurrence of oldChar with newChar; for example, "a_b" with '_' and
	 * "--" gives "a--b".
	 */
	public static String replaceChar(String text, char oldChar,
			String newChar) {
		int cIndex = text.indexOf(oldChar);

		if (text.indexOf(oldChar) == -1) {
			return text;
		} else if (cIndex > 0 && cIndex < text.length()) {
			return text.substring(0, cIndex) + newChar
					+ text.substring(cIndex + 1);
		} else if (cIndex == 0) {
			return newChar + text.substring(cIndex + 1);
		} else {
			return text.substring(0, cIndex) + newChar;
		}
	}
}
