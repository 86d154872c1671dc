package installshield.jshield.runtime;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextDisplay extends Canvas {
    private String text;

    /**
     * A null font keeps the one inherited from the container.
     */
    public TextDisplay(String text, Font font) {
	this.text = text;
	if (font != null) {
	    setFont(font);
	}
    }

    public void setText(String text) {
	this.text = text;
	invalidate();
	if (getParent() != null) {
	    getParent().validate();
	}
	repaint();
    }

    /**
     * As wide as it is laid out (before that, as its container), and tall enough for every
     * wrapped line.
     */
    public Dimension preferredSize() {
	int wd = size().width;
	if (wd == 0 && getParent() != null) {
	    wd = getParent().size().width;
	}
	FontMetrics fm = getFontMetrics(getFont());
	return new Dimension(wd, lines(fm, wd).size() * fm.getHeight());
    }

    public void paint(Graphics g) {
	FontMetrics fm = getFontMetrics(getFont());
	Vector lines = lines(fm, size().width);
	for (int i = 0; i < lines.size(); i++) {
	    g.drawString((String) lines.elementAt(i), 0, i * fm.getHeight() + fm.getAscent());
	}
    }

    // The text broken at each '\n', each piece word-wrapped to the width.

    private Vector lines(FontMetrics fm, int wd) {
	Vector lines = new Vector();
	int end;
	for (int beg = 0; beg <= text.length(); beg = end + 1) {
	    end = text.indexOf('\n', beg);
	    if (end < 0) {
		end = text.length();
	    }
	    StringTokenizer words = new StringTokenizer(text.substring(beg, end), " ");
	    String line = "";
	    while (words.hasMoreTokens()) {
		String word = words.nextToken();
		if (line.length() > 0 && fm.stringWidth(line + " " + word) > wd) {
		    lines.addElement(line);
		    line = word;
		} else {
		    line = line.length() > 0 ? line + " " + word : word;
		}
	    }
	    lines.addElement(line);
	}
	return lines;
    }
}
