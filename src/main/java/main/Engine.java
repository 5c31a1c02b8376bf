package main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.DisplayConfig;
import unnamed.Loader;
import unnamed.Metrics;
import unnamed.Sleeper;

/**
 * The game canvas: the screen size, the input of the last frame, and the loop that updates and
 * paints the shown screen.
 */
public final class Engine extends Canvas implements Runnable {

	/** Held while a screen updates or paints; the network thread takes it for each message. */
	public static final Object lock = new Object();

	/** The screen shown. */
	public static Loader screen;

	public static int screenWidth;
	public static int screenHeight;
	/** The screen height, which picks the large or small layout. */
	public static int screenSize;
	/** The height of the soft-key bar. */
	public static int statusBar;
	/** 0 upright, 1 wider than high. */
	public static int layoutMode;
	/** Above 0 the game is played by touch alone. */
	public static int gameMode;
	public static int centerX;
	public static int centerY;

	/** Frames since the start. */
	public static int frame;
	public static int tickCount;

	/** Pointer state; a press and a release last one frame unless a screen consumes them first. */
	public static boolean pointerPressed;
	public static boolean pointerReleased;
	public static boolean pointerDown;
	public static boolean dragActive;
	public static int pointerX;
	public static int pointerY;
	private static int pressX;
	private static int pressY;

	/** Keys pressed since the last frame: a bit per keypad digit, 10 and 11 the soft keys. */
	private static int keys;

	public static final GameFont text = new GameFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xffffff);
	public static final GameFont label = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xffffff);
	public static final GameFont smallFont = new GameFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xffffff);
	public static final GameFont titleFont = new GameFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xf0e68c);
	public static final GameFont timerFont = new GameFont(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xffffff);
	public static final GameFont dialogFont = new GameFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xffffff);
	public static final Background background = new Background();
	public static final Highlight highlight = new Highlight();

	/** A short message, the frames it still shows, and an alert that shows until a key or tap. */
	static String message;
	private static int messageTicks;
	static String alert;

	/** Floating texts: each is {text, {x, y, speed, delay, frames left}}. */
	private static final Vector floating = new Vector();

	public Engine() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		// screenSize takes the height too; nothing here changes it afterwards.
		screenSize = screenHeight = getHeight();
		layoutMode = screenWidth > screenHeight ? 1 : 0;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		// Two pixels above and below the label text, which Loader draws at y + 2.
		statusBar = label.getHeight() + 4;
	}

	/** Shows a screen. */
	public static void show(Loader next) {
		screen = next;
		next.onEnter();
	}

	public void run() {
		while (true) {
			synchronized (lock) {
				// The screen sees this frame's input before reset drops it; input arriving between
				// frames waits for the next update.
				screen.update();
				reset();
				tickCount = ++frame;
				// 30 ticks at a 50 ms sleep is about 1.5 s, longer by each frame's work.
				if (messageTicks > 0 && --messageTicks == 0) {
					message = null;
				}
				// Walks backwards so removing an entry does not skip the next one.
				for (int i = floating.size() - 1; i >= 0; --i) {
					int[] f = (int[]) ((Object[]) floating.elementAt(i))[1];
					// The delay counts down first. Then the text rises by speed a frame and is
					// dropped on its 20th frame, after 19 moves.
					if (f[3] > 0) {
						--f[3];
					} else if (--f[4] == 0) {
						floating.removeElementAt(i);
					} else {
						f[1] -= f[2];
					}
				}
			}
			repaint();
			// Waits for paint, so a paint never overlaps the next update.
			serviceRepaints();
			Sleeper.sleep(50);
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			screen.paint(g);
			// The screen may leave a translation or clip behind; floating texts and panels use
			// whole-screen coordinates.
			resetClip(g);
			for (int i = 0; i < floating.size(); ++i) {
				Object[] f = (Object[]) floating.elementAt(i);
				int[] p = (int[]) f[1];
				if (p[3] == 0) {
					label.draw(g, (String) f[0], p[0], p[1], 2);
				}
			}
			if (message != null) {
				drawPanel(g, message);
			}
			// Painted after the message, so an alert covers it.
			if (alert != null) {
				drawPanel(g, alert);
			}
		}
	}

	/** Draws text lines, split at '|', in a box at the centre of the screen. */
	private static void drawPanel(Graphics g, String content) {
		String[] lines = text.split(content, "|");
		int width = 0;
		for (int i = 0; i < lines.length; ++i) {
			width = Math.max(width, dialogFont.getWidth(lines[i]));
		}
		// Eight pixels a side. Two lines, the wider 60 pixels: a box 76 wide and 2 * 18 + 8 = 44
		// high.
		width += DisplayConfig.padding * 4;
		int height = lines.length * DisplayConfig.itemHeight + DisplayConfig.padding * 2;
		int y = centerY - height / 2;
		Metrics.drawBox(g, centerX - width / 2, y, width, height);
		for (int i = 0; i < lines.length; ++i) {
			dialogFont.draw(g, lines[i], centerX, y + DisplayConfig.padding + i * DisplayConfig.itemHeight, 2);
		}
	}

	protected void keyPressed(int code) {
		synchronized (lock) {
			// While an alert shows, a key only dismisses it and is not recorded.
			if (alert != null) {
				alert = null;
				return;
			}
			// Digits map to bits 0 to 9 and the soft-key codes -6 and -7 to 10 and 11.
			int key = code >= KEY_NUM0 && code <= KEY_NUM9 ? code - KEY_NUM0 : code == -6 ? 10 : code == -7 ? 11 : -1;
			if (key < 0) {
				int action = getGameAction(code);
				// Directions and fire take the bit of the matching keypad digit, so screens test
				// one bit for both.
				key = action == UP ? 2 : action == LEFT ? 4 : action == RIGHT ? 6 : action == DOWN ? 8 : action == FIRE ? 5 : -1;
			}
			if (key >= 0) {
				// Bits pile up until reset, so repeated presses within a frame count once.
				keys |= 1 << key;
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		synchronized (lock) {
			if (alert != null) {
				alert = null;
				return;
			}
			// The press point stays fixed for dragDx and dragDy while the pointer moves.
			pressX = pointerX = x;
			pressY = pointerY = y;
			pointerPressed = pointerDown = true;
			// A new press discards a release no screen has consumed.
			pointerReleased = dragActive = false;
		}
	}

	protected void pointerDragged(int x, int y) {
		synchronized (lock) {
			pointerX = x;
			pointerY = y;
			dragActive = true;
		}
	}

	protected void pointerReleased(int x, int y) {
		synchronized (lock) {
			pointerX = x;
			pointerY = y;
			pointerDown = false;
			pointerReleased = true;
		}
	}

	/** @return Whether key 2, 4, 6 or 8 (up, left, right, down), 5 (fire) or 10/11 (soft keys) was pressed this frame. */
	public static boolean isKeyDown(int key) {
		// Only bits 0 to 11 are ever set; the shift uses the key's low five bits.
		return (keys & (1 << key)) != 0;
	}

	public static boolean keyHeld(int key) {
		return isKeyDown(key);
	}

	/** @return How far the pointer moved up since the press. */
	public static int pointerDelta() {
		return dragDy();
	}

	/** @return Press x less the current x: below 0 the pointer moved right. */
	public static int dragDx() {
		return pressX - pointerX;
	}

	public static int dragDy() {
		return pressY - pointerY;
	}

	/** @return Whether the pointer is in the box. */
	public static boolean hitTest(int x, int y, int width, int height) {
		// Half-open: the right and bottom edges lie outside the box.
		return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
	}

	public static boolean inside(int x, int y, int width, int height) {
		return hitTest(x, y, width, height);
	}

	/** Draws a frame round the screen above the soft-key bar. */
	public static void drawFrame(Graphics g) {
		g.setColor(0x6b8e23);
		// drawRect covers width + 1 pixels, hence the -1.
		g.drawRect(0, 0, screenWidth - 1, screenHeight - statusBar - 1);
	}

	/** Clips to the whole screen and moves the origin back to its corner. */
	public static void resetClip(Graphics g) {
		// Translating by the negated current translation brings the origin back to 0, 0.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Shows a message for a moment. */
	public static void showMessage(String text) {
		message = text;
		messageTicks = 30;
	}

	/** Shows text until the next key or tap. */
	public static void showAlert(String text) {
		alert = text;
	}

	/** Shows text that rises by speed each frame, after delay frames. */
	public static void showFloatingText(String text, int x, int y, int speed, int delay) {
		floating.addElement(new Object[] {text, new int[] {x, y, speed, delay, 20}});
	}

	/** Paints the screen again. */
	public static void refresh() {
		GameMidlet.engine.repaint();
	}

	/** Drops pending input. */
	public static void reset() {
		keys = 0;
		pointerPressed = pointerReleased = false;
	}
}
