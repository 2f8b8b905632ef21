/** The part of the field that is on screen, as a corner box {x1, y1, x2, y2}. */
public final class Config {
	public static short[] viewArea = {0, 60, 240, 290};
}
