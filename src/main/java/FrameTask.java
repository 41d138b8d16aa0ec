/*
 * Each timer run wakes one thread waiting on the canvas's monitor.
 */
import java.util.TimerTask;

public class FrameTask extends TimerTask {

	private GameCanvas owner;
	
	public FrameTask(GameCanvas owner) {
	    this.owner = owner;
	}
	
	public void run() {
		synchronized (owner) {
    	   owner.notify();    
       }
	}
}
