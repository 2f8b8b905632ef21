import javax.microedition.lcdui.Font;

/** Text sizes of the default font, which every screen lays its lines out by. */
public final class ScreenMetrics {
	public static int lineHeight = Font.getDefaultFont().getHeight();
	public static int fontWidth = Font.getDefaultFont().charWidth('\u4e00');
}
