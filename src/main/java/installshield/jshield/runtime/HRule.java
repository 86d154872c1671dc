/*
 * Draws an etched horizontal rule with an optional title at its left end. Its size is computed
 * lazily from the canvas font, on the first minimumSize, preferredSize or paint call. The height
 * is the font height, or 3 without a title, and the width is fixed. paint draws a white line and
 * title one pixel down and right, then a gray copy over them, which gives an embossed look. The
 * line starts where the title text ends.
 */
package installshield.jshield.runtime;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class HRule extends Canvas {
    private Dimension sz_;
    private int ht_;
    private int wd_;
    private int sht_;
    private String title;

    public Dimension minimumSize() {
	if (sz_ == null) {
	    init();
	}
	return sz_;
    }

    public Dimension preferredSize() {
	return minimumSize();
    }

    private void init() {

	//
	// Compute the height and the title string width using the
	// font of the Canvas.
	//
	if (title != null) {
	    FontMetrics fm = getFontMetrics(getFont());
	    ht_ = fm.getHeight();
	    sht_ = fm.getAscent();
	    wd_ = fm.stringWidth(title);
	}
	else {
	    ht_ = 3;
	}
	    
	//
	// The given width is just a fixed number.
	//
	sz_ = new Dimension(title != null ? 460 : 400, ht_);
    }

    public HRule() {
	this("InstallShield ");
    }

    public HRule(String title, Color bg) {
	this.title = title;
	setBackground(bg);
	setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    public HRule(String title) {
	this(title, Color.lightGray);
    }

    public void update(Graphics g) {
	// Skips the background clear that Component.update would do and paints straight over.
	paint(g);	
    }

    public void paint(Graphics g) {
	final Dimension sz = size();
	final Color bg = getBackground();
	if (sz_ == null) {
	    init();
	}
	g.setColor(Color.white);
	// For example, ht_ 15 puts the white line at 8 and the gray line at 7. With no title, wd_ is
	// 0, so the lines span the full width.
	int y = ht_ / 2 + 1;
	g.drawLine(wd_, y, sz.width, y);
	if (title != null) {
	    g.drawString(title, 1, sht_ + 1);
	}
	g.setColor(Color.gray);
	y--;
	g.drawLine(wd_, y, sz.width, y);
	if (title != null) {
	    g.drawString(title, 0, sht_);
	}
	g.setColor(bg);
    }
}
