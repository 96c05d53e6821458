/*
 * MIDlet lifecycle wrapper that builds one TrainRunCanvas on first start and saves the game on
 * pause; on destroy it stops, saves and tears down the canvas's static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PeregonMIDlet extends MIDlet{
	public static TrainRunCanvas screen;
	public static Display display;
	private static PeregonMIDlet instance;
	public PeregonMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
	}
	public final void startApp() {
		// startApp also runs on resume after pauseApp, so the null check keeps the existing
		// canvas.
		if(screen==null){
			try{
				screen = new TrainRunCanvas();
				screen.startGame();
				display.setCurrent(screen);
			}
			catch (Exception e){}
		} 
	}
	public final void pauseApp() {
		if(screen!=null) TrainRunCanvas.saveGame();
	}
	public static void quit(){
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}catch (Exception e) {}
	}
	public final void destroyApp(boolean unconditional) { 
		try{
			if(screen!=null)
			{
				TrainRunCanvas.stopGame();
				TrainRunCanvas.saveGame();
				TrainRunCanvas.applyScreenChange(TrainRunCanvas.screenMode, TrainRunCanvas.targetScreen);
				TrainRunCanvas.clearInvTable();
				// Clearing screen makes a second destroy skip this teardown.
				screen=null;
			}
		}
		catch (Exception e) {}
		System.gc();
	}
}
