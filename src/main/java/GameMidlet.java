/*
 * Shows Game's canvas on start; destroyApp stops its loop, and instance lets Game end the app from
 * the title.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	static GameMidlet instance;

	protected void startApp() {
		instance = this;
		Display.getDisplay(this).setCurrent(Game.start());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Game.running = false;
	}
}
