package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splits text into lines no wider than maxWidth, breaking at the last space or at a newline.
 */
public final class LineWrapper implements Enumeration {
	private Font font;
	private String text;
	private int maxWidth;
	private int position;
	private int length;
	private int start = 0;

	public LineWrapper(Font f, String t, int w) {
		font = f;
		text = t;
		maxWidth = w;
		length = t.length();
	}

	/**
	 * An empty text yields no lines.
	 */
	public final boolean hasMoreElements() {
		if (position < length) {
			return true;
		}
		return false;
	}

	public final Object nextElement() {
		try {
			int end = nextBreak();
			String line = text.substring(start, end);
			start = end;

			// Skips one space or newline at the break so the next line does not start with it.
			if ((text.length() > start) && ((text.charAt(start) == ' ') ||
					(text.charAt(start) == '\n'))) {
				position++;
				start++;
			}

			return line;
		} catch (IndexOutOfBoundsException exception) {
			return null;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Moves position to the next break. The width test measures only the text before endPos.
	 */
	private int nextBreak() {
		int endPos = position;
		int breakPos = -1;

		while (endPos < length &&
				font.stringWidth(text.substring(position, endPos)) <= maxWidth) {

			if (text.charAt(endPos) == ' ') {
				breakPos = endPos;
			} else if (text.charAt(endPos) == '\n') {
				breakPos = endPos;
				break;
			}

			endPos++;
		}

		// The text before endPos may be one character too wide. If no space was seen, break hard
		// before that character, but take at least one. If the break character sits at the line
		// start, advance one character.
		if (endPos == length && font.stringWidth(text.substring(position)) <= maxWidth) {
			position = endPos;
		} else if (breakPos == position) {
			position++;
		} else if (breakPos < position) {
			position = Math.max(position + 1, endPos - 1);
		} else {
			position = breakPos;
		}

		return position;
	}

	/**
	 * Returns the y just below the last line drawn.
	 */
	public final int drawWrapped(Graphics g, int x, int y, Font f) {
		int lineHeight = f.getHeight();

		while (hasMoreElements()) {
			g.drawString((String) nextElement(), x, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
		}

		return y;
	}
}
