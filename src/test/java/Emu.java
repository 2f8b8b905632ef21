/*
 * Starts the emulator headless once per JVM, waits up to 500 polls of 20 ms for Game.screenId to
 * reach 2, then clears Game.running so tests advance the game themselves through Game.step. The
 * helpers step frames, tap a key for exactly one frame, and open a new game from the title.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Brings MicroEmulator up headless once with the game's MIDlet, then drives the game frame by frame. */
final class Emu {
	private static boolean up;

	static synchronized void start() throws InterruptedException {
		if (up) {
			return;
		}
		// Set before launching, so calls from later test classes return at once.
		up = true;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		for (int i = 0; i < 500 && Game.screenId != 2; i++) {
			Thread.sleep(20);
		}
		// the tests step the game themselves
		Game.running = false;
		Thread.sleep(300);
	}

	static Graphics screen() {
		return Image.createImage(240, 320).getGraphics();
	}

	/** Runs frames with nothing pressed. */
	static void steps(int frames) {
		for (int i = 0; i < frames; i++) {
			Game.step();
		}
	}

	/** Presses and releases a key over one frame. */
	static void press(int bit) {
		Input.keyDown(bit);
		Game.step();
		Input.keyUp(bit);
	}

	/** From the title, starts a new game and plays one frame. */
	static void newGame() {
		Game.switchScreen((byte) 2);
		steps(6);
		press(16384);
		Game.step();
	}
}
