/*
 * Creates one game canvas on the first startApp, runs its loop on a new thread, and shows it full
 * screen on every call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BoogieRun extends MIDlet {

	public BoogieRun() {
	}
	
	public static BoogieRun mMidlet;


	public static BoggleRunCanvas mGameCanvas;

	public void startApp() {
		// The null check stops a resumed MIDlet from starting a second canvas and loop thread.
		if (mGameCanvas == null) {
			mMidlet = this;
			mGameCanvas = new BoggleRunCanvas();
			(new Thread(mGameCanvas)).start();
		}
		Display.getDisplay(this).setCurrent(mGameCanvas);
		mGameCanvas.setFullScreenMode(true);
    }
  

	public void pauseApp() {
    
    
	}
  
  
	public void destroyApp(boolean unconditional) {
    
	}

}
