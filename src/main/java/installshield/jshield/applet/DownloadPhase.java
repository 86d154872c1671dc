/*
 * Downloads a VM installer for the current OS and runs it, then sends the user on according to the
 * outcome. enter reads os.name and, for Windows or SunOS on sparc, resolves the URL from an applet
 * parameter and picks a target file in the user's home directory. It then starts a thread whose
 * run copies the file with a progress meter and launches it. run and cancel both end in cleanup,
 * which deletes the downloaded file. The state field carries the result to execute: 0 sends OK to
 * SilentSearchVM, and -1 sends it back to Intro.
 */
package installshield.jshield.applet;

import installshield.jshield.runtime.Meter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadPhase extends Phase implements Runnable {

    public DownloadPhase(Context ctx, String title) {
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
	// engine is non-null only while a download or launch started by enter may still be running;
	// cleanup clears it.
	if (engine != null) {
	    engine.stop();
	    cleanup();
	}

	message1.setText("Terminated installation.");
	message2.setText("Please click OK to restart the installation.");
	state = -1;
	getContext().enable(Context.OK, true);
	pbar.setProgress(0);
    }

    public void run() {
	try {
	    pbar.show();
	    getContext().netCopy(myURL, myFile, pbar);
	} catch (IOException e) {
	    cleanup();
	    message1.setText("Error: " + e.toString());
	    message2.setText("");
	    return;
	}

	pbar.hide();

	int success = -1;

	try {

	    message1.setText("Launching VM installation.");
	    message2.setText("Please click OK when the installation is complete");
	    // OK is enabled before the installer runs so the user can confirm when it is done. Until
	    // this method sets state, state is still -1, so an OK click at that point leads back to
	    // Intro.
	    getContext().enable(Context.OK, true);
	    
	    // os was set by enter before the thread started. If os matches neither branch, success
	    // stays -1 and the failure message below is shown.
	    if (os.startsWith("Windows")) {
		// The path is quoted so a home directory containing spaces stays one command argument.
		success = getContext().runCommand("\"" + myFile.toString() + "\"");
	    } else if (os.startsWith("SunOS")) {
		invalidate();
		layout();

		// The downloaded .bin needs execute permission first. It is run in an xterm only when
		// chmod reports 0, which Install.runCommand returns on non-Windows systems unless reading
		// the output throws.
		success = getContext().runCommand("/bin/chmod 755 " + myFile.toString());

		if ( success == 0) {
		    success = getContext().runCommand("xterm -e " + myFile.toString());
		}
	    }

	    // Set before the exit code is checked; the block below puts it back to -1 on a nonzero
	    // result, so 0 survives only when the installer reported 0.
	    state = 0;
	} catch (Throwable e) {
	    cleanup();
	    state = -1;
	    message1.setText("Error: " + e.toString());
	    message2.setText("");
	    return;
	}

	// The installer file is deleted once the command returns, whatever its result.
	cleanup();

	if (success != 0) {
	    message1.setText("The VM installation did not succeed.");
	    message2.setText("Please click OK to restart the installation.");
	    state = -1;
	    return;
	}
    }

    public void enter() {
	// Each entry starts from the failure state and with OK disabled until the download or launch
	// has an outcome.
	state = -1;
	getContext().enable(Context.OK, false);

	message1.setText("Determining OS...");
	message2.setText("");

	os = getContext().getProperty("os.name");

	Applet applet = getContext().getApplet();
	
	// OS-specific initialization.

	try {
	    if (os.startsWith("Windows")) { 
		message1.setText("Downloading VM for " + os);
		message2.setText("");
		// The parameter is resolved relative to the page's document base, so a relative value such
		// as a bare file name is fetched from the page's directory.
		myURL = new URL(applet.getDocumentBase(), 
				applet.getParameter("Windows.jre"));
		myFile = new File(getContext().getProperty("user.home") + File.separator + "jre.exe");
		engine = new Thread(this);
		engine.start();
	    } else if (os.startsWith("SunOS")) {
		String arch = getContext().getProperty("os.arch");
		if (arch != null && arch.startsWith("sparc")) {
		    message1.setText("Downloading VM for " + os);
		    message2.setText("");
		    myURL = new URL(applet.getDocumentBase(), 
				    applet.getParameter("Solaris.sparc.jre"));
		    myFile = new File(getContext().getProperty("user.home") + File.separator + "jre.bin");

		} else {
		    message1.setText("Sorry, no default VM available for " + os);
		    message2.setText("");
		    getContext().enable(Context.OK, true);
		    return;
		}

		// The thread is started only after myURL and myFile are set, because run reads both.
		engine = new Thread(this);
		engine.start();

		// The layout is redone after the label texts change.
		invalidate();
		layout();
	    } else {
		message1.setText("Sorry, no default VM available for " + os);
		message2.setText("");
		getContext().enable(Context.OK, true);
		return;
	    }
	} catch (MalformedURLException e) {
	    message1.setText("Internal error: " + e);
	    message2.setText("");
	    return;
	}
    }

    // User clicked OK.

    public void execute() {
	if (state == -1) {
	    // Unable to download
	    getContext().switchto("Intro");
	} else {
	    // Try to locate VM automatically.
	    getContext().switchto("SilentSearchVM");
	}
    }

    private void cleanup() {
	engine = null;
	myURL  = null;
	// A null file means nothing was chosen yet, so there is nothing to delete.
	if (myFile != null) getContext().delete(myFile);
	myFile = null;
	pbar.setProgress(0);
    }

    /**
     * -1 means failed, cancelled or not finished; 0 means the installer returned 0.
     */
    private int state=-1;
    private URL myURL;
    private File myFile;
    private Label message1;
    private Label message2;
    private Thread engine;
    private Meter pbar;
    private String os;
}
