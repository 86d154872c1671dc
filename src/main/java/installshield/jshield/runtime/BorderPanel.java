/*
 * Draws a beveled or etched border around a panel, using one of three modes: raised, recessed, or
 * a grooved frame with an optional label. In grooved mode the constructor places an inner Panel in
 * the centre. setLayout and both add methods then pass calls on to that inner panel, so callers'
 * children end up inside the frame. insets() sets the margin that layout leaves for the border.
 * paint measures the label once, then draws the two-tone lines and paints the label over the top
 * edge of the groove.
 */
package installshield.jshield.runtime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

public
class BorderPanel extends Panel {

    public static final int RAISED = 1;
    public static final int RECESSED = 2;
    public static final int GROOVED = 3;

    private String label;
    private Insets ins;
    private Color hi;
    private Color lo;

    /**
     * AWT layout reads this margin. The grooved value of 30 on top leaves room for the label line
     * above the inner panel.
     */
    public Insets insets() {
        return ins;
    }

    public BorderPanel(int mode) {
        super();
        this.mode = mode;
	super.setLayout(new BorderLayout());
	hi = Color.white;
	lo = Color.gray;
	if (mode == GROOVED) {
	    ins = new Insets(30, 5, 5, 5);
	    in = new Panel();
	    super.add("Center", in);
	}
	else {
	    ins = new Insets(3, 3, 3, 3);
	}
    }

    public void setLayout(LayoutManager mgr) {
	if (in != null) {
	    in.setLayout(mgr);
	}
	else {
	    super.setLayout(mgr);
	}
    }

    public Component add(String name, Component comp) {
	// The inner panel itself is added directly to this panel, because AWT rejects adding a
	// container to itself.
	if (in != null && comp != in) {
	    return in.add(name, comp);
	}
	return super.add(name, comp);
    }

    public Component add(Component comp) {
	if (in != null && comp != in) {
	    return in.add(comp);
	}
	return super.add(comp);
    }

    public BorderPanel(String label) {
	this(GROOVED);
        this.label = label;
    }

    public void paint(Graphics g) {
        // swidth starts at -1, so the font metrics are measured on the first paint and kept after
        // that.
        if (swidth == -1) {
            initParams();
        }
	Dimension sz = size();
	g.setColor(lo);
	switch (mode) {
	  case RECESSED:
	    g.drawLine(1, 1, 1, sz.height-1);
	    g.drawLine(1, 1, sz.width-2, 1);
	    break;
	  case GROOVED:
	    // The groove is a gray rectangle with a white one offset by one pixel. Its top edge starts
	    // at y, so it runs through the middle of the label.
	    g.drawRect(0, y, sz.width-2, sz.height-2-y);
	    break;
	  default:
	    g.drawLine(1, sz.height-2, sz.width-2, sz.height-2);
	    g.drawLine(sz.width-2, sz.height-2, sz.width-2, 1);
	    break;
	}
	g.setColor(hi);
	switch (mode) {
	  case RAISED:
	    g.drawLine(1, 1, 1, sz.height-2);
	    g.drawLine(1, 1, sz.width-2, 1);
	    break;
	  case GROOVED:
	    g.drawRect(1, y+1, size().width-2, size().height-2-y);
	    break;
	  default:
	    g.drawLine(1, sz.height-1, sz.width-2, sz.height-1);
	    g.drawLine(sz.width-2, sz.height-1, sz.width-2, 1);
	    break;
	}
	if (mode == GROOVED) {
	    g.setColor(Color.lightGray);
	    // Blanks the groove behind the label: a strip starting at x=10 that is as wide as the
	    // label text and one font height tall.
	    g.fillRect(10, 0, swidth, sheight);
	    g.setColor(Color.black);
	    if (label != null) {
		// drawString takes a baseline, so the text sits inside the blanked strip.
		g.drawString(label, 10, sheight);
	    }
	}
	g.setColor(Color.lightGray);
    }

    private final void initParams() {
	if (label == null) {
	    // With no label, y stays 0 and the groove starts at the top edge.
	    swidth = 0;
	    return;
	}
	FontMetrics fm = getFontMetrics(getFont());
	swidth = fm.stringWidth(label);
	sheight = fm.getHeight();
	// Half the font height, rounded up. For example, sheight 15 gives y = 8.
	y = (sheight+1)/2;
    }

    public void layout() {
	super.layout();
	if (in != null) {
	    in.layout();
	}
    }

    public void setInsets(Insets i) {
	ins = i;
    }

    private int swidth = -1;
    private int sheight;
    private int y;
    private int mode;
    private Panel in;
}
