import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Save-stream arrays, corner boxes, and the text drawing every screen uses. */
public final class StreamUtil {
	/** Marquee state of drawInRect: frames waited, and pixels scrolled. */
	public static int scrollTick;
	public static int scrollPos;

	public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeShort(values[i]);
		}
	}

	public static short[] readShorts(DataInputStream in) throws IOException {
		short[] values = new short[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public static void writeInts(int[] values, DataOutputStream out) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	public static int[] readInts(DataInputStream in) throws IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	public static void writeFlags(boolean[] values, DataOutputStream out) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeBoolean(values[i]);
		}
	}

	public static boolean[] readFlags(DataInputStream in) throws IOException {
		boolean[] values = new boolean[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readBoolean();
		}
		return values;
	}

	/** Corner boxes {x1, y1, x2, y2} overlap by at least a pixel; touching edges do not count. */
	public static boolean intersects(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** The point lies in the corner box, its edges included. */
	public static boolean contains(int x, int y, short[] box) {
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	/** The overlap of two intersecting corner boxes. */
	public static short[] intersection(short[] a, short[] b) {
		return new short[]{(short) Math.max(a[0], b[0]), (short) Math.max(a[1], b[1]),
				(short) Math.min(a[2], b[2]), (short) Math.min(a[3], b[3])};
	}

	/**
	 * Fills rect {x, y, w, h} with a translucent ARGB colour. MicroEmulator's drawRGB copies the
	 * pixels in without blending, so they go through an ARGB image, which blends everywhere.
	 */
	public static void fillRect(Graphics g, short[] rect, int argb) {
		if (rect[2] > 0 && rect[3] > 0) {
			int[] pixels = new int[rect[2] * rect[3]];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			g.drawImage(Image.createRGBImage(pixels, rect[2], rect[3], true), rect[0], rect[1], Graphics.LEFT | Graphics.TOP);
		}
	}

	public static void fillBox(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/** drawWrappedColored in the Graphics' current colour, without outline. */
	public static int drawWrapped(Graphics g, String text, int scroll, int x, int y, int w, int h, int anchor) {
		return drawWrappedColored(g, text, scroll, x, y, w, h, anchor, g.getColor(), -1);
	}

	/**
	 * Wraps text into width w (at any character, and at '\n'), lines ScreenMetrics.lineHeight + 2
	 * apart, starting scroll (0 or negative) pixels into it, clipped to the box. The anchor's
	 * horizontal part places each line. Returns the height of the whole text.
	 */
	public static int drawWrappedColored(Graphics g, String text, int scroll, int x, int y, int w, int h, int anchor,
			int color, int outline) {
		Font font = g.getFont();
		int align = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		int lineX = align == Graphics.HCENTER ? x + w / 2 : align == Graphics.RIGHT ? x + w : x;
		int top = y + scroll;
		int start = 0;
		int lineW = 0;
		g.setClip(x, y, w, h);
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			int cw = c == '\n' ? 0 : font.charWidth(c);
			if (c == '\n' || (lineW + cw > w && i > start)) {
				drawOutlined(g, text.substring(start, i), lineX, top, align | Graphics.TOP, color, outline);
				top += ScreenMetrics.lineHeight + 2;
				start = c == '\n' ? i + 1 : i;
				lineW = 0;
			}
			lineW += cw;
		}
		g.setClip(0, 0, 240, 320);
		return top - y - scroll;
	}

	/** Text in color, first drawn 1px off each way in outline unless outline is -1. */
	public static void drawOutlined(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** A centred notice box (style 0, the only one used) with soft-key labels at its bottom corners. */
	public static void drawMessage(Graphics g, String body, String left, String right, int style, int color) {
		int w = 200;
		int h = (ScreenMetrics.lineHeight + 2) * 4 + 3;
		int x = (240 - w) / 2;
		int y = (320 - h) / 2;
		fillBox(g, x, y, w, h, 7400946);
		g.setColor(2303268);
		g.drawRect(x, y, w, h);
		g.setColor(1341075);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
		drawWrappedColored(g, body, 0, x + 4, y + 5, w - 8, h - 22, Graphics.HCENTER, color, 0);
		if (left != null) {
			drawOutlined(g, left, x + 4, y + h - 2, Graphics.LEFT | Graphics.BOTTOM, 16777215, 0);
		}
		if (right != null) {
			drawOutlined(g, right, x + w - 4, y + h - 2, Graphics.RIGHT | Graphics.BOTTOM, 16777215, 0);
		}
	}

	/**
	 * Text that fits is placed by the anchor; text too wide waits 10 frames, scrolls left 2px a
	 * frame until its end shows, waits 10 more and starts over.
	 */
	public static void drawInRect(Graphics g, String text, short[] rect, int anchor, int color, int outline) {
		int over = g.getFont().stringWidth(text) - rect[2];
		if (over > 0 && ++scrollTick > 10) {
			if (scrollPos < over) {
				scrollPos += 2;
				scrollTick = 10;
			} else if (scrollTick > 20) {
				scrollPos = 0;
				scrollTick = 0;
			}
		}
		drawInRectScroll(g, text, Math.min(scrollPos, Math.max(over, 0)), rect, anchor, color, outline);
	}

	/**
	 * One line, vertically centred in rect and clipped to it: placed by the anchor when it fits,
	 * else from the left edge moved offset pixels left.
	 */
	public static void drawInRectScroll(Graphics g, String text, int offset, short[] rect, int anchor, int color,
			int outline) {
		int tw = g.getFont().stringWidth(text);
		int x = rect[0] - offset;
		if (tw <= rect[2]) {
			x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] - tw) / 2
					: (anchor & Graphics.RIGHT) != 0 ? rect[0] + rect[2] - tw : rect[0];
		}
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		drawOutlined(g, text, x, rect[1] + (rect[3] - ScreenMetrics.lineHeight) / 2, Graphics.LEFT | Graphics.TOP,
				color, outline);
		g.setClip(0, 0, 240, 320);
	}

	/** Reads the layout: lines of "group part x y w h frames", '#' starts a comment. */
	public static void open(String name) {
		SpriteUtil.parts = new short[32][32][];
		SpriteUtil.ticks = new byte[32][32];
		short[] row = new short[7];
		int n = 0;
		int value = -1;
		boolean comment = false;
		try {
			InputStream in = StreamUtil.class.getResourceAsStream(name);
			for (int c = 0; c != -1; ) {
				c = in.read();
				if (c == '#') {
					comment = true;
				} else if (c >= '0' && c <= '9' && !comment) {
					value = Math.max(value, 0) * 10 + c - '0';
				} else if (value >= 0) {
					row[n++] = (short) value;
					value = -1;
				}
				if (c == '\n' || c == -1) {
					if (n == 7) {
						SpriteUtil.parts[row[0]][row[1]] = new short[]{row[2], row[3], row[4], row[5], row[6]};
					}
					n = 0;
					comment = false;
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * "/" + name + ".png", or where no such picture ships a placeholder as wide as the HUD bars
	 * drawn from it, plainly filled in a light colour of its own.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			Image image = Image.createImage(96, 16);
			Graphics g = image.getGraphics();
			g.setColor(name.hashCode() & 0x7F7F7F | 0x808080);
			g.fillRect(0, 0, 96, 16);
			return image;
		}
	}
}
