/*
 * Checks the runtime's AWT controls directly, without a window: Meter clamps its level,
 * BorderPanel nests and insets its children, HRule reports its preferred size, and TextDisplay
 * breaks and wraps lines. Meter.level is read directly from within the controls' own package.
 */
package installshield.jshield.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;

import org.junit.Test;

public class ControlsTest {

    @Test
    public void meterClampsProgress() {
	Meter meter = new Meter();
	meter.setProgress(150);
	assertEquals(100, meter.level);
	meter.setProgress(-5);
	assertEquals(0, meter.level);
	meter.setProgress(40);
	assertEquals(40, meter.level);
    }

    @Test
    public void groovedPanelHoldsItsChildrenBelowTheTitle() {
	BorderPanel grooved = new BorderPanel("Title");
	Label child = new Label("child");
	grooved.add(child);
	// A titled panel wraps its children in an inner container, so the child's grandparent is the
	// panel itself.
	assertSame(grooved, child.getParent().getParent());
	assertEquals(30, grooved.insets().top);

	for (int mode : new int[] {BorderPanel.RAISED, BorderPanel.RECESSED}) {
	    BorderPanel panel = new BorderPanel(mode);
	    // Raised and recessed panels add children directly, with a 3-pixel inset on every side.
	    panel.add("Center", child);
	    assertSame(panel, child.getParent());
	    assertEquals(new Insets(3, 3, 3, 3), panel.insets());
	}
    }

    @Test
    public void hRuleIsWiderWithATitle() {
	HRule titled = new HRule("Title");
	assertEquals(460, titled.preferredSize().width);
	assertEquals(titled.getFontMetrics(titled.getFont()).getHeight(), titled.preferredSize().height);
	HRule plain = new HRule(null);
	assertEquals(400, plain.preferredSize().width);
	assertEquals(3, plain.preferredSize().height);
    }

    @Test
    public void textDisplayBreaksAndWrapsLines() {
	Font font = new Font("Dialog", Font.PLAIN, 12);
	TextDisplay text = new TextDisplay("one line", font);
	// The 200-pixel size is used by preferredSize as the wrap width, since the TextDisplay has no
	// parent to fall back on.
	text.resize(200, 10);
	int line = text.getFontMetrics(font).getHeight();
	assertEquals(line, text.preferredSize().height);
	// setText without a parent only invalidates and repaints, so this works outside a window.
	text.setText("two\nlines");
	assertEquals(2 * line, text.preferredSize().height);
	text.setText("a line far too long for two hundred pixels, wrapped at its spaces into more lines");
	// Each wrapped line adds one font height, so the long sentence must be taller than one line
	// while the width stays 200.
	assertTrue(text.preferredSize().height > line);
	assertEquals(200, text.preferredSize().width);
    }
}
