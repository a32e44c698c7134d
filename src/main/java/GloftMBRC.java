/*
 * Acts as the MIDlet entry point: it builds the single GameScreen once, shows it and runs it on
 * its own thread, shows the same screen again on later starts, and releases it on destroy.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏主类
public final class GloftMBRC extends MIDlet {
    public static GloftMBRC instance;
    public static GameScreen gameScreen = null;
    public static Display display = null;
    public GloftMBRC() {
        System.gc();
        instance = this;
    }

    public final void startApp() {
		DeviceControl.setLights(0, 50);
        GameScreen.initGame();
        if (display == null) {
            display = Display.getDisplay(this);
        }
		// startApp runs again after a pause, so this check keeps a resume from making a second
		// screen and game thread.
		if(gameScreen == null){
        gameScreen = new GameScreen();
        display.setCurrent(gameScreen);
		new Thread(gameScreen).start();
		}
		else{
			display.setCurrent(gameScreen);
		}
    }

    public final void pauseApp() {
    }
    //停止
    public final void destroyApp(final boolean flag) {
        if (gameScreen != null) {
            GameScreen.release(true);
            gameScreen = null;
        }
        notifyDestroyed();
		
    }   

}
