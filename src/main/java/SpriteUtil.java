import javax.microedition.lcdui.Graphics;

/**
 * The screens' parts, laid out by the layout resource StreamUtil.open reads. The art is missing,
 * so a part is drawn as a blank placeholder box.
 */
public final class SpriteUtil {
	/** [group][part] = {x, y, w, h, frames}, filled by StreamUtil.open. */
	static short[][][] parts;
	/** [group][part]: frames an animated part has shown since it last started. */
	static byte[][] ticks;
	/** Skill icon colours; icons 1504 and up (a skill not learned) show them dimmed. */
	private static final int[] ICON_COLORS = {0xE04030, 0x3060E0, 0x30B040, 0xE0C030};

	public static short[] getRect(int group, int part) {
		short[] p = parts[group][part];
		return new short[]{p[0], p[1], p[2], p[3]};
	}

	/**
	 * Parts 0 and 1 (panels, pop-up backs, soft keys) are filled parchment, shaded darker by
	 * frame mod 4 (-1: the part's own, 0); the rest are outlined in the group's colour. An
	 * animated part shows its next frame as a bar growing across it.
	 */
	public static void drawPart(Graphics g, int group, int part, int frame) {
		short[] p = parts[group][part];
		int color = (group * 0x1F3B5D) & 0x7F7F7F;
		if (part <= 1) {
			StreamUtil.fillBox(g, p[0], p[1], p[2], p[3], 0xF0E2B6 - Math.max(frame, 0) % 4 * 0x141414);
		}
		if (p[4] > 1) {
			if (ticks[group][part] >= p[4]) {
				ticks[group][part] = 0;
			}
			ticks[group][part]++;
			StreamUtil.fillBox(g, p[0], p[1], p[2] * ticks[group][part] / p[4], p[3], color);
		}
		g.setColor(color);
		g.drawRect(p[0], p[1], p[2] - 1, p[3] - 1);
	}

	/** An animated part has shown all its frames; its next draw starts it over. */
	public static boolean isPartDone(int group, int part) {
		return ticks[group][part] >= parts[group][part][4];
	}

	public static void drawIcon(Graphics g, int icon, short[] rect) {
		int color = ICON_COLORS[(icon - 1500) & 3];
		if (icon >= 1504) {
			color = (color >> 1) & 0x7F7F7F;
		}
		StreamUtil.fillBox(g, rect[0], rect[1], rect[2], rect[3], color);
		g.setColor(0);
		g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
	}

	public static void drawLabel(Graphics g, String text, int group, int part, int color, int outline, int scroll) {
		drawLabelAt(g, text, group, part, Graphics.LEFT, color, outline, scroll);
	}

	/**
	 * Text in the part's rect, clipped to it. A rect two lines tall or more (a description box)
	 * wraps the text; a one-line rect vertically centres it, and with scroll 1 text too wide
	 * runs as a marquee.
	 */
	public static void drawLabelAt(Graphics g, String text, int group, int part, int anchor, int color, int outline,
			int scroll) {
		short[] rect = parts[group][part];
		if (rect[3] >= (ScreenMetrics.lineHeight + 2) * 2) {
			StreamUtil.drawWrappedColored(g, text, 0, rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
		} else if (scroll == 1) {
			StreamUtil.drawInRect(g, text, rect, anchor, color, outline);
		} else {
			StreamUtil.drawInRectScroll(g, text, 0, rect, anchor, color, outline);
		}
	}

	/** x, y and anchor -1 mean the part's own: its left edge, vertically centred. */
	public static void drawText(Graphics g, int group, int part, int x, int y, int color, String text, int anchor) {
		short[] p = parts[group][part];
		g.setColor(color);
		g.drawString(text, x == -1 ? p[0] : x, y == -1 ? p[1] + (p[3] - ScreenMetrics.lineHeight) / 2 : y,
				anchor == -1 ? Graphics.LEFT | Graphics.TOP : anchor);
	}

	/** Right-aligned in rect with a black outline: style 1 gold, 2 white, 3 green. Null draws nothing. */
	public static void drawValue(Graphics g, String text, short[] rect, int style) {
		if (text != null) {
			StreamUtil.drawOutlined(g, text, rect[0] + rect[2] - 2, rect[1] + (rect[3] - ScreenMetrics.lineHeight) / 2,
					Graphics.RIGHT | Graphics.TOP, style == 1 ? 0xFFCC33 : style == 3 ? 0x44EE44 : 0xFFFFFF, 0);
		}
	}
}
