/*
 * Downloads the application class named by applet parameters into the user's home directory and
 * runs it with the VM path stored in the context. enter builds the URL and file and starts a
 * thread. run copies the file with a progress meter, runs it through runClassOutput and shows its
 * output, then deletes the file through cleanup. A failure or a cancel sets state to -1 and
 * enables OK, which execute turns into a return to Intro. On success, Cancel is disabled and OK
 * stays disabled.
 */
package installshield.jshield.applet;

import installshield.jshield.runtime.Meter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class InstallAppPhase extends Phase implements Runnable {

    public InstallAppPhase(Context ctx, String title) {
	super(ctx, title);

	Container p = new Panel();
	p.setLayout(new BorderLayout());

	Container labels = new Panel();
	labels.setLayout(new GridLayout(0, 1));
	
	labels.add(message1 = new Label("Downloading VM..."));
	labels.add(message2 = new Label(""));

	p.add("North", labels);
	add("Center", p);
	add("South", pbar = new Meter(getBackground()));
    }

    public void cancel() {
	if (engine != null) {
	    engine.stop();
	    cleanup();
	}

	message1.setText("Terminated installation.");
	message2.setText("Please click OK to restart the installation.");
	getContext().enable(Context.OK, true);
	state = -1;
	pbar.setProgress(0);
    }

    public void run() {
	try {
	    message1.setText("Downloading application...");
	    message2.setText("");
	    pbar.show();
	    getContext().netCopy(myURL, myFile, pbar);
	} catch (IOException e) {
	    cleanup();
	    message1.setText("Error: " + e.toString());
	    message2.setText("Please click OK to restart the installation.");
	    getContext().enable(Context.OK, true);
	    state = -1;
	    return;
	}

	pbar.hide();

	message2.setText("Launching installation....");

	try {
	    DataInputStream in = 
		new DataInputStream(
		   getContext().runClassOutput(getContext().getVMPath(), myFile.toString(), null));
		    
	    String line;

	    // Show the last two lines of the installer's output.
	    while ((line = in.readLine()) != null) {
		// Keeps a rolling window of the last two lines: after lines A, B and C, message1 shows B
		// and message2 shows C.
		message1.setText(message2.getText());
		message2.setText(line);
	    }
	    in.close();
	} catch (Throwable e) {
	    cleanup();
	    message1.setText("Error: " + e.toString());
	    message2.setText("Please click OK to restart the installation.");
	    getContext().enable(Context.OK, true);
	    state = -1;
	    return;
	}

	// The downloaded class file is deleted once its output has ended.
	cleanup();

	message1.setText("Installation has completed.");
	message2.setText("");
	getContext().enable(Context.CANCEL, false);
    }

    public void enter() {
	Context ctx = getContext();
	ctx.enable(Context.OK, false);

	Applet app = ctx.getApplet();

	try {
	    myURL = new URL(app.getDocumentBase(), 
			    app.getParameter("application.data"));
	    // The file name comes straight from the application.name parameter and is joined to the
	    // user's home directory.
	    myFile = new File(ctx.getProperty("user.home") + File.separator + app.getParameter("application.name"));
	    engine = new Thread(this);
	    engine.start();
	} catch (MalformedURLException e) {
	    message1.setText("Internal error: " + e);
	    message2.setText("");
	    return;
	}
    }

    // User clicked OK.

    public void execute() {
	// state starts at 0, so OK does nothing here unless run or cancel recorded a failure.
	if (state == -1) {
	    // Unable to download
	    getContext().switchto("Intro");
	}
    }

    /**
     * The meter is not reset here; cancel resets it itself.
     */
    private void cleanup() {
	engine = null;
	myURL  = null;
	if (myFile != null) getContext().delete(myFile);
	myFile = null;
    }

    private int state;
    private URL myURL;
    private File myFile;
    private Label message1;
    private Label message2;
    private Thread engine;
    private Meter pbar;
    private String os;
}
