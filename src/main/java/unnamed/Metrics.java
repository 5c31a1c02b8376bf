package unnamed;

import javax.microedition.lcdui.Graphics;

import main.Engine;

/**
 * The framed box of a list screen, centred above the soft-key bar, with the screen's title over it.
 */
public final class Metrics {

	/**
	 * Static, so setup() also sets the frame of every drawBox() call, MenuScreen's included.
	 */
	public static int borderWidth = 1;
	public static final int buttonHeight = 20;

	/** The arrow drawn beside each row of a list. */
	public static SpriteSheet arrowIcon;

	private static Metrics instance;

	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	private String title;

	public static Metrics getInstance() {
		if (instance == null) {
			instance = new Metrics();
			// The arrow sheet loads only with the first instance.
			arrowIcon = SpriteSheet.load("arrow", 7, 7);
		}
		return instance;
	}

	/**
	 * Centres a box round content of the given size.
	 * @param border The frame's thickness.
	 */
	public void setup(String title, int width, int height, int border) {
		this.title = title;
		borderWidth = border;
		boxWidth = width;
		// Content plus the border once and padding at both ends: height 100, border 2 and padding
		// 4 give 110.
		boxHeight = height + borderWidth + (DisplayConfig.padding << 1);
		boxX = (Engine.screenWidth - boxWidth) / 2;
		boxY = (Engine.screenHeight - Engine.statusBar - boxHeight) / 2;
	}

	public void paint(Graphics g) {
		drawBox(g, boxX, boxY, boxWidth, boxHeight);
		// The title sits above the box, clear of it by footerOffset, the font's height and 2
		// pixels.
		Engine.titleFont.draw(g, title, boxX + boxWidth / 2, boxY - DisplayConfig.footerOffset - Engine.titleFont.getHeight() - 2, 2);
	}

	/** Fills a box and frames it with borderWidth lines. */
	public static void drawBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x102410);
		g.fillRect(x, y, width, height);
		g.setColor(0xc8e0a0);
		for (int i = 0; i < borderWidth; ++i) {
			// Each pass draws one ring further in; drawRect covers width + 1 pixels, hence the -
			// 1.
			g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
		}
	}
}
