/*
 * Offers the first choice of how to get a Java VM: install the recommended one, search the system,
 * or type a path. The constructor sets defaults from the os.name property, execute sends the
 * checked option to the DownloadVM, SearchVM or VerifyVM phase, and action enables the path field
 * only while the specify option is checked.
 */
package installshield.jshield.applet;

import installshield.jshield.runtime.TextDisplay;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.Event;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;

public class VMPhase extends Phase {
	private TextField	searchTf;
	private CheckboxGroup	cbg;
	private Checkbox	install;
	private Checkbox 	search;
	private Checkbox 	specify;
	private Button		browse;
	private TextDisplay	msg;
	private String		os;

	public VMPhase(Context ic, String title) {
		super(ic, title);

		Container t = new Panel();
		t.setLayout(new BorderLayout());
		t.add("North", msg =
			new TextDisplay("Welcome to the InstallShield Wizard, which will guide you through the process of installing this product.\n \n To begin installing, please choose a Java Virtual Machine option.\n \n ", getFont()));
		Container q = new Panel();
		q.setLayout(new GridLayout(0,1));
		CheckboxGroup group = new CheckboxGroup();
		q.add(install = makecb(group, "I want to install the recommended Virtual Machine", true));
		q.add(search = makecb(group, "I want to search my system for existing Virtual Machines", false));
		q.add(specify = makecb(group, "I want to specify an existing Virtual Machine", false));
		t.add("Center", q);

		Container z = new Panel();
		z.setLayout(new BorderLayout());
		z.add("Center", searchTf = new TextField());
		z.add("East", browse = new Button("    Browse...    "));
		t.add("South", z);

		add("Center", t);
		os = getContext().getProperty("os.name");
		tfenable(false);

		// Windows, and SunOS on sparc, keep the install option enabled and checked; every other
		// system falls through to the checks below.
		if (os.startsWith("Windows"))
			return;
		if (os.startsWith("SunOS")) {
			String arch = getContext().getProperty("os.arch");
			if (arch != null && arch.startsWith("sparc"))
				return;
		}

		install.enable(false);	// only windows & solaris/sparc supported

		// Checking search in the same CheckboxGroup unchecks the now-disabled install option;
		// without /bin/sh, specify is checked instead and its path field enabled.
		if (getContext().exists(new File("/bin/sh"))) {
			search.setState(true);
			return;
		}

		// no shell: no search
		search.enable(false);
		specify.setState(true);
		tfenable(true);
	}

	public void enter() {	// do nothing
	}
	public void cancel() {	// do nothing
	}
	public void execute() {
		if (install.getState()) {
			getContext().switchto("DownloadVM");
			return;
		}
		if (search.getState()) {
			getContext().switchto("SearchVM");
			return;
		}
		// The typed path is stored as given, and VerifyVM then checks it; an empty field keeps the
		// user here with a prompt.
		if (specify.getState()) {
			String vm;
			if ((vm = searchTf.getText()) != null && vm.length() > 0) {
				Context ic = getContext();
				ic.putVMPath(vm);
				ic.switchto("VerifyVM");
				return;
			}
			msg.setText("Please specify a path to a VM first");
			return;
		}
	}
	/**
	 * Returning true marks radio and Browse events as handled; any other event returns false.
	 */
	public boolean action(Event e, Object o) {
		if (e.target == specify) {
			tfenable(true);
			return true;
		}

		if (e.target == search || e.target == install) {
			tfenable(false);
			return true;
		}

		if (e.target == browse) {
			String name = getContext().userFileDialog();
			if (name != null)
				searchTf.setText(name);
			return true;
		}
		return false;
	}

	private final Checkbox makecb(CheckboxGroup cbg, String lb, boolean state) {
		Checkbox cb = new Checkbox(lb);
		cb.setCheckboxGroup(cbg);
		cb.setState(state);
		cb.setBackground(getBackground());
		return cb;
	}
	/**
	 * The path field follows state on every OS, while Browse follows it only on Windows.
	 */
	private final void tfenable(boolean state) {
		if (os.startsWith("Windows"))
			browse.enable(state);
		else	browse.enable(false); // browsing only supported on Windows
		searchTf.enable(state);
	}
}
