/*
 * A fixed frame of a sprite set that shows for a set number of draws. restart arms the countdown
 * from duration, and each draw while time is left spends one tick and draws the frame with
 * drawFrame's anim 0 at the given point plus the offset. Nothing here counts down between draws,
 * so the effect lasts as many draws as its duration.
 */
import javax.microedition.lcdui.Graphics;

/** One frame of a sprite set shown for a number of draws after restart(). */
public final class Effect {
	public short spriteId;
	public short frame;
	public int offsetX;
	public int offsetY;
	public boolean flipped;
	public int mode;
	/**
	 * ticksLeft starts at 0, so nothing shows until restart is called.
	 */
	private final int duration;
	private int ticksLeft;

	public Effect(short spriteId, short frame, int x, int y, int offsetX, int offsetY, boolean flipped, int mode, int duration) {
		this.spriteId = spriteId;
		this.frame = frame;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.flipped = flipped;
		this.mode = mode;
		this.duration = duration;
	}

	public void restart() {
		ticksLeft = duration;
	}

	/** Draws the frame at x, y plus the offset while time is left, counting a tick each draw. */
	public void draw(Graphics g, int x, int y, int alpha) {
		if (ticksLeft > 0) {
			ticksLeft--;
			Game.spriteSets[spriteId].drawFrame(g, 0, frame, x + offsetX, y + offsetY, flipped);
		}
	}
}
