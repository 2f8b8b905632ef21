import javax.microedition.lcdui.Canvas;

/**
 * Key state for one frame. Bits: 1 up, 2 down, 4 left, 8 right, 16 '*', 32 '1', 64 '3', 128 '5',
 * 256 '7', 512 '9', 1024 '0', 4096 left soft key, 8192 right soft key, 16384 fire, 32768 '#'.
 * A mask asks for any of its bits.
 */
public final class Input {
	/** Frames within which a second press counts as a double tap. */
	private static final int DOUBLE_TAP_FRAMES = 6;
	private static int down;
	private static int pressedBits;
	private static int tappedBits;
	private static int lastBit;
	private static int lastBitFrames;

	public static boolean pressed(int mask) {
		return (pressedBits & mask) != 0;
	}

	public static boolean held(int mask) {
		return (down & mask) != 0;
	}

	public static boolean isDoubleTapped(int bit) {
		return (tappedBits & bit) != 0;
	}

	public static void clear() {
		down = 0;
		pressedBits = 0;
		tappedBits = 0;
		lastBit = 0;
	}

	public static void keyDown(int bit) {
		if (bit == 0) {
			return;
		}
		if (bit == lastBit && lastBitFrames > 0) {
			tappedBits |= bit;
			lastBit = 0;
		} else {
			lastBit = bit;
			lastBitFrames = DOUBLE_TAP_FRAMES;
		}
		pressedBits |= bit;
		down |= bit;
	}

	public static void keyUp(int bit) {
		down &= ~bit;
	}

	/** Called once a frame has read its keys: presses and taps are read in one frame only. */
	public static void endFrame() {
		pressedBits = 0;
		tappedBits = 0;
		if (lastBitFrames > 0) {
			lastBitFrames--;
		}
	}

	/** The bit of a phone key code, or of its game action; 0 for a key the game does not use. */
	public static int bitOf(int keyCode, int gameAction) {
		switch (keyCode) {
			case '2': return 1;
			case '8': return 2;
			case '4': return 4;
			case '6': return 8;
			case '*': return 16;
			case '1': return 32;
			case '3': return 64;
			case '5': return 128;
			case '7': return 256;
			case '9': return 512;
			case '0': return 1024;
			case '#': return 32768;
			case -6: return 4096;
			case -7: return 8192;
			default: break;
		}
		switch (gameAction) {
			case Canvas.UP: return 1;
			case Canvas.DOWN: return 2;
			case Canvas.LEFT: return 4;
			case Canvas.RIGHT: return 8;
			case Canvas.FIRE: return 16384;
			default: return 0;
		}
	}
}
