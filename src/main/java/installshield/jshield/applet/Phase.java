/*
 * Base panel for one wizard step: the host calls enter when the step is shown, execute on OK and
 * cancel on Cancel. The constructor registers the panel and shows the given string as a 24-point
 * heading.
 */
package installshield.jshield.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;

abstract public class Phase extends Panel {

    abstract public void enter();

    // User clicked 'OK' button.

    abstract public void execute();

    // User clicked 'Cancel' button.

    abstract public void cancel();

    protected final Context getContext() {
	return _ctx;
    }

    public Phase(Context ctx, String tag) {
	_ctx = ctx;
	ctx.putPhase(tag, this);
	setLayout(new BorderLayout());

	String s = "TimesRoman";

	Font f = getFont();
	if (f != null) {
	    s = f.getFamily();
	}

	label = new Label(tag);
	label.setFont(new Font(s, Font.PLAIN, 24));
	    
	add("North", label);
    }

    public synchronized void setBackground(Color color) {
	super.setBackground(color);
	// The label is null while the constructor runs, because putPhase sets the background before
	// the label exists.
	if ( label != null ) label.setBackground(color);
    }

    private Context _ctx;
    private Label label;
}
