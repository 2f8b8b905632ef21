/*
 * Gives each sprite set timing tables per animation id and draws its frames as boxes. The
 * constructor fills frame counts, ticks per frame, hit frames and swing shifts by id range. Actor
 * reads those tables to step its own cursor and find hit frames. selectFrame instead keeps a
 * cursor per animation inside the set. drawFrame draws the body, the facing notch, a bar for the
 * frame and, on a hit frame, the reach line.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite set whose art is missing: per animation id its frame count, ticks per frame, hit frame
 * (-1 for none) and the ticks a missed swing skips; frames are drawn as placeholder boxes.
 * Set 0 holds the effects, 1 the hero, 2 the transformed hero, 3 to 5 the monster types 1 to 3.
 * Anim ids as Hero.frameTable and Actor use them: 0-2 stand, 3-5 walk, 6-8 dash, 9-33 attacks,
 * 34-36 flinch, 37-39 knocked down, 40-42 getting up, 43-45 dying, 50 level-up, 77 transform.
 */
public final class Animation {
	/**
	 * One colour per set index 0 to 5.
	 */
	private static final int[] colors = {0xffffff, 0x3060e0, 0xe0b020, 0xc03030, 0x30a040, 0x802060};
	private final int set;
	/**
	 * Indexed by animation id; 80 covers ids 0 to 79.
	 */
	final byte[] frames = new byte[80];
	final byte[] ticks = new byte[80];
	final byte[] hitFrames = new byte[80];
	final byte[] shifts = new byte[80];
	// selectFrame's cursor per anim
	private final int[] cursors = new int[80];

	public Animation(int set) {
		this.set = set;
		for (int i = 0; i < 80; i++) {
			// Default: 4 frames of 2 ticks and no hit frame.
			frames[i] = 4;
			ticks[i] = 2;
			hitFrames[i] = -1;
			if (i >= 6 && i <= 8) {
				// a dash: each frame a step that can hit
				hitFrames[i] = 1;
			} else if (i >= 9 && i <= 33) {
				// the transformed hero swings faster, monsters slower (set 5, the big one, the slowest)
				ticks[i] = (byte) (set == 2 ? 1 : set < 3 ? 2 : set - 1);
				hitFrames[i] = 2;
				shifts[i] = 1;
			} else if (i >= 34 && i <= 36) {
				frames[i] = 3;
			} else if (i >= 43 && i <= 45) {
				ticks[i] = 3;
			} else if (i == 50 || i == 77) {
				frames[i] = 8;
			}
		}
	}

	/** Steps anim one tick: out[0] the frame to show, out[1] the ticks left; both 0 once played through. */
	public void selectFrame(short anim, short[] out) {
		// With 4 frames of 2 ticks, calls 1 to 8 give frames 0, 0, 1, 1, 2, 2, 3, 3 with 8 down to
		// 1 ticks left; the 9th call gives 0, 0 and starts the anim over.
		int total = frames[anim] * ticks[anim];
		int t = cursors[anim]++;
		if (t >= total) {
			cursors[anim] = 0;
			out[0] = out[1] = 0;
		} else {
			out[0] = (short) (t / ticks[anim]);
			out[1] = (short) (total - t);
		}
	}

	/** A placeholder box, x its centre and y its bottom, a bar marking the frame and a notch the facing. */
	public void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
		g.setColor(colors[set]);
		if (set == 0) {
			// effects: frames 10-19 the combo digits, 22 the combo label
			if (frame >= 10 && frame <= 19) {
				g.drawString(String.valueOf(frame - 10), x, y, Graphics.HCENTER | Graphics.BOTTOM);
			} else if (frame == 22) {
				g.drawString("\u8fde\u51fb", x, y, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				g.drawRect(x - 4, y - 8, 8, 8);
			}
			return;
		}
		// Box sizes come from actor type 0 for sets 1 and 2, the hero's forms, and from types 1 to
		// 3 for sets 3 to 5.
		short[] type = Tables.actorTypes[set < 3 ? 0 : set - 2];
		int w = type[7];
		int h = type[8];
		if (anim > 45 && anim != 77) {
			// overlays such as the level-up (50): a ring that grows over the actor
			g.drawRect(x - w - frame * 2, y - h - frame * 2, (w + frame * 2) * 2, h + frame * 4);
			return;
		}
		g.fillRect(x - w, y - h, w * 2, h);
		g.setColor(0);
		int side = flip ? -1 : 1;
		// The notch sits at the left edge when flipped, so it marks the facing.
		g.fillRect(flip ? x - w : x + w - 4, y - h + 4, 4, 6);
		// Frame k of n sits (k + 1)/(n + 1) of the way down: height 30, 4 frames, frame 0 puts the
		// bar 6 px below the top.
		int bar = y - h + (frame + 1) * h / (frames[anim] + 1);
		g.drawLine(x - w + 2, bar, x + w - 3, bar);
		// Only attack animations and later ids draw a reach; a dash's hit frame gets none.
		if (frame == hitFrames[anim] && anim >= 9) {
			// the swing reaches out in front
			g.setColor(0xffffff);
			g.drawLine(x + side * w, y - h / 2, x + side * (w + type[9]), y - h / 2);
		}
	}
}
