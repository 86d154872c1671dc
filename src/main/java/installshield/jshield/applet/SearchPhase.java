/*
 * Runs the installer's VM search step. On entry it picks a drone for the host OS, and a background
 * thread downloads it to the user's home directory, makes it executable, runs it with the vm.list
 * parameter and lists the VMs it reports. The state field stays -1 until at least one compatible
 * VM is listed, and while it is -1 the OK button returns to Intro instead of accepting a
 * selection.
 */
package installshield.jshield.applet;

import installshield.jshield.runtime.Meter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Searches the system for installed VMs with a downloaded drone
 * and lets the user choose a compatible one.
 */

public class SearchPhase extends Phase implements Runnable {

	public SearchPhase(Context ic, String title) {
		this(ic, title, false);
	}

	/**
	 * When doSearch is set and exactly one compatible VM is reported, run skips the list and
	 * switches straight to InstallApp; the two-argument constructor passes false.
	 */
	public SearchPhase(Context ic, String title, boolean doSearch) {
		super(ic, title);

		auto = doSearch; // do automatic search?

		// layout window
		Container 	cont = new Panel();
		cont.setLayout(new BorderLayout());
		add("Center", cont);

		cont.add("North", message = new Label("Searching for installed VMs..."));
		cont.add("South", pbar = new Meter(getBackground()));

		// add list of found VMs
		add("South", vmlist = new List(4, false));
		vmlist.setBackground(getBackground());

	}

	/**
	 * The thread is stopped, the drone deleted and OK re-enabled only if a search thread exists;
	 * in every case state goes back to -1, so the next OK returns to Intro.
	 */
	public void cancel() {
		if (engine != null) {
			engine.stop();
			cleanup();
			vmlist.clear();
		}
		state = -1;	// reset state machine
		message.setText("Terminated search. Please click OK to restart this installation.");
		pbar.setProgress(0);
	}


	public void run() {
		try {
			message.setText("Downloading drone...");
			pbar.show();
			getContext().netCopy(myURL, myFile, pbar);

			// The chmod step runs only where /bin/chmod exists; a thrown error or a nonzero exit
			// status becomes an IOException, which the handler below reports.
			if (getContext().exists(new File("/bin/chmod"))) {
				int status = -1;
				try {
					status = getContext().runCommand("/bin/chmod 755 "
											+ myFile.toString());
				} catch (Throwable t) {
					System.out.println(t);
					throw new IOException("Failed to run chmod on drone (" + t + ")");
				}
				if (status != 0)
					throw new IOException("Failed to set executable mode on drone");
			}
		} catch (IOException e) {
			cleanup();
			message.setText("Error: " + e.toString());
			return;
		}
		pbar.hide();

		message.setText("Running search...");
		try {
			String		cmd;

			// On Windows the drone path is quoted so that a home directory with spaces stays one
			// command argument.
			if (os.startsWith("Windows"))
				cmd = "\"" + myFile.toString() + "\" "
					+ getContext().getApplet().getParameter("vm.list");
			else	cmd = myFile.toString() + " "
					+ getContext().getApplet().getParameter("vm.list");

			DataInputStream in = new DataInputStream(
				getContext().outputCommand(cmd));

			// The first output line is the entry count, then one line per VM. A line starting "YES
			// " is compatible and drops those four characters, so "YES /usr/bin/java" lists as
			// "/usr/bin/java". Any other line drops its first three characters and gains the
			// marker that execute rejects; sel ends at the last compatible index.
			int num = Integer.parseInt(in.readLine());
			int selectable = 0;
			int sel = -1;
			for (int i = 0; i < num; i++)  {
				String full;
				String temp = in.readLine();
				if (temp.startsWith("YES ")) {
					full = temp.substring(4, temp.length());
					sel = i;
					selectable += 1;
				} else
					full = temp.substring(3, temp.length())
						+ " (NOT COMPATIBLE)";
				vmlist.addItem(full);
			}
			in.close();
			if (selectable > 0) {
				if (selectable == 1 && auto) {
					// Only one compatible VM found: use it directly.
					cleanup();
					getContext().putVMPath(vmlist.getItem(sel));
					getContext().switchto("InstallApp");
					return;
				}

				// Preselecting sel lets OK accept the last compatible VM unless the user picks
				// another.
				vmlist.select(sel);
				message.setText(selectable +
					" compatible VMs found. Please choose one and click OK.");
				state = 0;	// ready for input
			} else {
				if (auto)
					message.setText("No compatible VMs detected. Please click OK and specify an explicit path to a VM.");
				else
					message.setText("No compatible VMs found. Please click OK to restart installation.");
			}
		} catch (Throwable e) {
			cleanup();
			message.setText("Error: " + e.toString());
			return;
		}
		cleanup();

	}

	/**
	 * Uses Windows.drone saved as drone.exe on Windows, otherwise shell.drone saved as drone.sh if
	 * /bin/sh exists; with neither, no thread starts and OK is re-enabled.
	 */
	public void enter() {
		getContext().enable(Context.OK, false);
		state = -1;	// OK restarts until a compatible VM is listed

		vmlist.clear();
		message.setText("Determining OS...");
		os = getContext().getProperty("os.name");


		Applet applet = getContext().getApplet();
		try {
			if (os.startsWith("Windows")) {
				message.setText("Searching for installed VMs on " + os);
				myURL = new URL(applet.getDocumentBase(),
					applet.getParameter("Windows.drone"));
				myFile = new File(getContext().getProperty("user.home")
					+ File.separator + "drone.exe");
				engine = new Thread(this);
				engine.start();
				return;
			}

			if (getContext().exists(new File("/bin/sh"))) {
				message.setText("Searching for installed VMs on " + os);
				myURL = new URL(applet.getDocumentBase(),
					applet.getParameter("shell.drone"));
				myFile = new File(getContext().getProperty("user.home")
					+ File.separator + "drone.sh");
				engine = new Thread(this);
				engine.start();
				return;
			}

		} catch (MalformedURLException e) {
			message.setText("Internal error: " + e);
			getContext().enable(Context.OK, true);
			return;
		}

		message.setText("Sorry, no search possible for " + os);
		getContext().enable(Context.OK, true);
	}

	/**
	 * Once state is 0, the selection must be non-empty and unmarked before it is stored as the VM
	 * path.
	 */
	public void execute() {
		if (state == -1) {	// special re-enter state
			getContext().switchto("Intro");
			return;
		}

		String vm = vmlist.getSelectedItem();

		if (vm == null || vm.length() == 0) {
			message.setText("Please select a compatible VM from the list");
			return;
		}
		if (vm.endsWith(" (NOT COMPATIBLE)")) {
			message.setText(vm +
				"\n"
				+ " is not a compatible VM. Please choose another VM from the list");
			return;
		}
		getContext().putVMPath(vm);
		getContext().switchto("InstallApp");
	}

	/**
	 * Shared teardown for every finishing path: it deletes any downloaded drone and re-enables OK.
	 */
	private void cleanup() {
		engine = null;
		myURL = null;
		if (myFile != null)
			getContext().delete(myFile);
		myFile = null;
		getContext().enable(Context.OK, true);
	}

	private List 		vmlist;
	private String		os;
	private Label		message;
	private URL 		myURL;
	private Thread		engine;
	private File 		myFile;
	private Meter		pbar;
	private int		state = -1;
	private boolean		auto;
}
