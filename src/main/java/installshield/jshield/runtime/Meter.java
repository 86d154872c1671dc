/*
 * Shows progress as a row of block segments inside a recessed border. setProgress clamps the
 * percentage to 0–100, stores it and requests a repaint. paint draws the border first, then each
 * segment filled dark blue or left in the background colour.
 */
package installshield.jshield.runtime;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class Meter extends BorderPanel {

    int level;
    private Dimension mysz = new Dimension(200,15);

    public Meter() {
        this(Color.lightGray);
    }

    public Meter(Color bcol) {
        super(RECESSED);
	bgcol = bcol;
    }

    public void setProgress(int pct) {
        if (pct > 100) {
            pct = 100;
        } else if (pct < 0) {
            pct = 0;
        }
	level = pct;
	repaint();
    }
    
    public void update(Graphics g) {
	paint(g);
    }

    public synchronized void paint(Graphics g) {
	super.paint(g);
	final Dimension sz = size();

        // For example, with width 200 and level 50, pos is 100. The segments sit at x = 3, 13, …,
        // 183, and the ten below 100 are filled.
        final int pos = sz.width * level / 100;
        final int xend = sz.width - 10;
        final int ht = sz.height - 6;

        for (int x = 3 ; x < xend ; x += 10) {
            drawLed(g, x < pos, x, ht);
        }
    }

    public Dimension minimumSize() {
        return mysz;
    }

    public Dimension preferredSize() {
        return mysz;
    }

    private static Color bcolor = new Color(0,0,125);
    private Color bgcol;

    private void drawLed(Graphics g, boolean fill, int x, int ht) {
        if (fill) {
            g.setColor(bcolor);
        } else {
	    g.setColor(bgcol);
        }
	// Leaves a 3-pixel margin above and below inside the border, since ht is the height minus 6.
	g.fillRect(x, 3, 8, ht);
    }
}
