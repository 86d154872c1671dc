/*
 * Checks a user-entered VM path before installing. enter screens the file name and its existence,
 * then a background thread downloads the version.class resource, runs it under that VM with the
 * vm.list parameter and scans the output for a pass or fail marker. A pass switches to InstallApp;
 * each failure shows a message and re-enables OK, and execute always returns to Intro. The
 * downloaded class is deleted through cleanup on each path that finishes.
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

/**
 * Verifies a user-specified VM by running a downloaded version checker class with it.
 */

public class VerifyVMPhase extends Phase implements Runnable {

	public VerifyVMPhase(Context ic, String title) {
		super(ic, title);

		Container top = new Panel();
		top.setLayout(new BorderLayout());
		Container cont = new Panel();
		cont.setLayout(new GridLayout(0,1));
		cont.add(message1 = new Label("Verifying..."));
		cont.add(message2 = new Label(""));
		top.add("North", cont);

		add("Center", top);

		add("South", pbar = new Meter(getBackground()));
	}
	public void run() {
		try {
			message1.setText("Downloading version checker...");
			message2.setText("");
			pbar.show();
			getContext().netCopy(myURL, myFile, pbar);
		} catch (IOException e) {
			cleanup();
			message1.setText("Error: " + e.toString());
			message2.setText("");
			getContext().enable(Context.OK, true);
			return;
		}
		pbar.hide();

		message1.setText("Running version checker...");
		message2.setText("");
		try {
			Context cont = getContext();
			String exe = cont.getVMPath(); 	// verified path
			DataInputStream in;

			in = new DataInputStream(
				cont.runClassOutput(exe,
					myFile.toString(),
					cont.getApplet().getParameter("vm.list")));

			String line;
			// Lines before a marker are skipped; if the stream ends first, line is null and the
			// checks below fall through to the "did not run properly" message.
			while ((line = in.readLine()) != null)
				/*
				 * 22 == version check failed
				 * 71 == version check passed
				 */
				if (line.equals("22") || line.equals("71"))
					break;
			in.close();
			// This cleanup deletes the class file but does not re-enable OK, so each failure
			// branch enables it itself; the pass branch leaves OK disabled as it switches phase.
			cleanup();

			if (line != null && line.equals("22")) {
				message1.setText(exe + " is not the right version.");
				message2.setText("Please click OK to restart the installation.");
				cont.enable(Context.OK, true);
				return;
			}

			if (line != null && line.equals("71")) {
				cont.switchto("InstallApp");
				return;
			}

			message1.setText(exe + " did not run properly.");
			message2.setText("Please click OK to restart the installation.");
			cont.enable(Context.OK, true);

		} catch (Throwable e) {
			message1.setText("Error: " + e.toString());
			message2.setText("");
			getContext().enable(Context.OK, true);
			cleanup();
			return;
		}
	}

	/**
	 * Stops a running checker thread if one exists, then always deletes any download and
	 * re-enables OK, so the next click goes back to Intro through execute.
	 */
	public void cancel() {
		if (engine != null)
			engine.stop();
		cleanup();
		message1.setText("Terminated installation.");
		message2.setText("Please click OK to restart the installation.");
		getContext().enable(Context.OK, true);
		pbar.setProgress(0);
	}


	public void enter() {
		Context ic = getContext();
		ic.enable(Context.OK, false);
		String exe = ic.getVMPath();

		String os = ic.getProperty("os.name");
		// The path must end, ignoring case, in a known launcher name: java.exe, jre.exe or
		// jview.exe on Windows, java or jre elsewhere. For example, C:\JDK\BIN\JAVA.EXE passes.
		if (os.startsWith("Windows")) {
			if (suffix(exe, "java.exe") || suffix(exe, "jre.exe") || suffix(exe, "jview.exe")) {
				/* proceed */
			} else {
				message1.setText("Sorry, don't know how to run " + exe);
				message2.setText("Please click OK to restart the installation.");
				ic.enable(Context.OK, true);
				return;
			}
		} else {
			if (suffix(exe, "java") || suffix(exe, "jre")) {
				/* proceed */
			} else {
				message1.setText("Sorry, don't know how to run " + exe);
				message2.setText("Please click OK to restart the installation.");
				ic.enable(Context.OK, true);
				return;
			}
		}

		Applet applet = ic.getApplet();
		try {
			/* check for file */
			message1.setText("Checking path " + exe + "...");
			message2.setText("");

			File f = new File(exe);
			if (!ic.exists(f)) {
				message1.setText(exe + " does not exist.");
				message2.setText("Please click OK to continue the installation.");
				ic.enable(Context.OK, true);
				return;
			}
			// The class named by the version.class parameter is resolved against the applet's
			// document base, and run copies it to isjversion1.class in the user's home directory.
			myURL = new URL(applet.getDocumentBase(),
				applet.getParameter("version.class"));
			myFile = new File(getContext().getProperty("user.home")
				+ File.separator + "isjversion1.class");

			engine = new Thread(this);
			engine.start();
		} catch (MalformedURLException e) {
			message1.setText("Internal error: " + e);
			message2.setText("");
			ic.enable(Context.OK, true);
			return;
		}

	}

	public void execute() {
		getContext().switchto("Intro");
	}

	private void cleanup() {
		engine = null;
		myURL = null;
		if (myFile != null) {
			getContext().delete(myFile);
			myFile = null;
		}
	}

	/**
	 * Compares the last suff.length() characters of s without regard to case; a string shorter
	 * than suff gives a negative offset, for which regionMatches returns false.
	 */
	private boolean suffix(String s, String suff) {
		int len = suff.length();
		int ofs = s.length() - len;
		return s.regionMatches(true, ofs, suff, 0, len);
	}



	private Label		message1, message2; // status messages
	private URL		myURL;
	private Thread		engine;		// version checking thread
	private File 		myFile;		// version checking class
	private int		state = RESTART;
	private Meter pbar;
	private final static int RESTART = -1;
	private String os;
}
