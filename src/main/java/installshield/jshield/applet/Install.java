/*
 * Applet that hosts the wizard and implements Context for its phases. init reads the bgcolor, font
 * and startPhase parameters, builds a CardLayout area with OK and Cancel buttons, registers six
 * phases under fixed tags and switches to the start phase. Button clicks reach the current phase
 * through action. Privileged operations ask PrivilegeManager for the file, exec or property
 * privilege before acting. The phases table, curPhase and vmpath are shared state: one phase
 * stores the VM path and a later one reads it.
 */
package installshield.jshield.applet;

import installshield.jshield.runtime.HRule;
import installshield.jshield.runtime.Meter;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

public class Install extends Applet implements Context {

    private Frame _dialogFrame;

    // beg context methods

    public String userFileDialog() {
	// Returns null when the dialog is dismissed without a choice. Otherwise trailing separators
	// are stripped from the directory before the file is appended: "/home/u/" plus "a.class" gives
	// "/home/u/a.class". The loop stops at index 0, so a root directory "/" is kept and gives
	// "/a.class".
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	if ( _dialogFrame == null ) {
	    _dialogFrame = new Frame("dummy");
	}
	FileDialog fd;
	fd = new FileDialog(_dialogFrame, "Open");
	fd.show();
	fd.toFront();
	String file = fd.getFile();
	String dir = fd.getDirectory();
	String realPath = null;

	if (file != null && dir != null) {
	    int last = dir.length() - 1;
	    for (; last > 0 && dir.charAt(last) == File.separatorChar;
		 last--);
	    dir = dir.substring(0, last + 1);
	    
	    if (last > 0) {
		realPath = dir + File.separator + file;
	    } else realPath = dir + file;
	}

	return realPath;
    }

    public Applet getApplet() {
	return this;
    }

    public boolean delete(File file) {
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	return file.delete();
    }

    public boolean exists(File file) {
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	return file.exists();
    }


     /**
      * Starts the class and returns its standard output at once without waiting for exit;
      * InstallAppPhase reads it line by line.
      */
     public InputStream runClassOutput(String vmPath, String classFile,
			       String optArgs) throws Exception {

	Process p;
	PrivilegeManager.enablePrivilege("UniversalExecAccess");
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	PrivilegeManager.enablePrivilege("UniversalPropertyRead");

	if (System.getProperty("os.name").startsWith("Windows")) {
	    p = runWindowsClass(vmPath, classFile, optArgs);
	} else {
	    p = runGenericClass(vmPath, classFile, optArgs);
	}

	return p.getInputStream();
    }


    /**
     * Same launch as runClassOutput, but it blocks until the process exits and returns its exit
     * code.
     */
    public int runClass(String vmPath, String classFile,
			String optArgs) throws Exception {
	Process p;
	PrivilegeManager.enablePrivilege("UniversalExecAccess");
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	PrivilegeManager.enablePrivilege("UniversalPropertyRead");

	if (System.getProperty("os.name").startsWith("Windows")) {
	    p = runWindowsClass(vmPath, classFile, optArgs);
	} else {
	    p = runGenericClass(vmPath, classFile, optArgs);
	}

	return p.waitFor();
    }

    /**
     * Returns the command's standard output without waiting for the process.
     */
    public InputStream outputCommand(String command) throws IOException {
	Runtime r = Runtime.getRuntime();
	Process p;

	PrivilegeManager.enablePrivilege("UniversalExecAccess");
	p = r.exec(command);
	return p.getInputStream();
    }
	

    public int runCommand(String command) throws Exception {
	Runtime r = Runtime.getRuntime();
	Process p;
	String os;
	int success;

	PrivilegeManager.enablePrivilege("UniversalExecAccess");
	os = getProperty("os.name");
	p = r.exec(command);
	System.out.println(command);
		
	// Only on Windows is the real exit code used. Elsewhere the result is 0 once the output has
	// been read to its end, or -1 if reading throws, whatever the exit status.
	if (os.startsWith("Windows"))	{
	    success = p.waitFor();
	} else {
	    success = 0;
	    try {
		// Drain the output until the process closes it.
		DataInputStream in = 
		    new DataInputStream(p.getInputStream());
		while (in.readLine() != null);
	    } catch (Throwable tt) {
		System.out.println(tt);
		success = -1;
	    }
	}

	return success;
    }

    public void switchto(String tag) {
	// The tag must have been registered through putPhase: for an unknown tag phases.get returns
	// null and enter throws a NullPointerException.
	clayout.show(main, tag);
	curPhase = (Phase) phases.get(tag);
	curPhase.enter();
    }

    public String getProperty(String key) {
	PrivilegeManager.enablePrivilege("UniversalPropertyRead");
	return System.getProperty(key);
    }

    public void netCopy(URL src, File dst, Meter pbar) throws IOException {
	PrivilegeManager.enablePrivilege("UniversalFileAccess");
	PrivilegeManager.enablePrivilege("UniversalPropertyRead");
	
	// The output file is created or truncated before connecting, so a failed connection leaves an
	// empty file at dst. The finally block closes both streams either way.
	FileOutputStream fout  = new FileOutputStream(dst);
	InputStream in = null;
	try {
	    URLConnection    conn  = src.openConnection();

	    conn.connect();

	    // A negative length means the server sent no content length; copy then reads to the end
	    // without updating the meter.
	    int    length = conn.getContentLength();
	    in = conn.getInputStream();
	
	    copy(in, fout, length, pbar);
	} finally {
	    if (in != null) in.close();
	    fout.close();
	}
    }

    public void putVMPath(String path) {
	vmpath = path;
    }

    public String getVMPath() {
	return vmpath;
    }

    /**
     * Adds the phase as a card and records it for switchto. Registering the same tag again
     * replaces the table entry.
     */
    public void putPhase(String tag, Phase p) {
	p.setBackground(bgcolor);
	main.add(tag, p);
	phases.put(tag, p);
    }

    public boolean action(Event event, Object arg) {

	if (event.target == ok) {
	    curPhase.execute();
	} else if (event.target == cancel) {
	    curPhase.cancel();
	} else return false;

	return true;
    }

    public Insets insets() {
	return _insets;
    }

    // Let the phase decide which button to enable/disable.

    public void enable(int button, boolean enabled) {
	switch (button) {
	case OK:
	    ok.enable(enabled);
	    break;
	case CANCEL:
	    cancel.enable(enabled);
	    break;
	default:
	    break;
	}
    }

    public void init() {
 	// bgcolor is required and must be hexadecimal, for example "FFFFFF" for white; parseInt throws
 	// when it is missing or malformed. A font is applied only when both font and fontSize are
 	// given.
 	bgcolor = new Color(Integer.parseInt(getParameter("bgcolor"), 16));
	setBackground(bgcolor);

        String fontName = getParameter("font");
        if ( fontName != null )
	{
            String size = getParameter("fontSize");
            if ( size != null )
	    {
                int i = Integer.parseInt(size);
                Font f = new Font(fontName, Font.PLAIN, i);
                if ( f != null )
		{
                    setFont(f);
		}
	    }
	}

        ctx = getAppletContext();
	try {
	    // Privileges are requested up front; if the request fails, the message is shown in the
	    // browser status line and init continues.
	    PrivilegeManager.enablePrivilege("UniversalFileAccess");
	    PrivilegeManager.enablePrivilege("UniversalExecAccess");
	    PrivilegeManager.enablePrivilege("UniversalPropertyRead");
	} catch (Throwable tt) {
	    info(tt.getMessage());
	}

	HRule hr = new HRule("InstallShield ", bgcolor);
	// Half the rule's height is taken off the vertical gaps: a rule 10 pixels high gives a gap of
	// 15 instead of 20.
	int hh = (hr.preferredSize()).height / 2;

	// horiz gap, vert gap

	// Set up the applet layout.

	setLayout(new BorderLayout(20, 20 - hh));
	add("Center", main = new Panel());
	main.setLayout(clayout = new CardLayout());
	main.setBackground(bgcolor);
	// Build the button panel.

	Panel bpanel = new Panel();
	bpanel.setLayout(new BorderLayout(10, 20 - hh));
	bpanel.setBackground(bgcolor);
	add("South", bpanel);
	bpanel.add("North", hr);

	Container bp = new Panel();
	bp.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
	bpanel.add("Center", bp);

	bp.add(ok = new Button("     OK     "));
	bpanel.add("East", cancel = new Button("    Cancel    "));

	ok.setBackground(Color.lightGray);
	cancel.setBackground(Color.lightGray);

	// Initialize the program.

	putPhase("Intro",            new VMPhase(Install.this, "InstallShield Wizard"));
	putPhase("DownloadVM",       new DownloadPhase(Install.this, "Downloading VM..."));
	putPhase("SearchVM",         new SearchPhase(Install.this, "Searching for VMs..."));
	// silent version
	putPhase("SilentSearchVM",   new SearchPhase(Install.this, "Searching for VMs...", true));
	putPhase("VerifyVM",         new VerifyVMPhase(Install.this, "Verifying VM..."));
	putPhase("InstallApp",       new InstallAppPhase(Install.this, "Installing application..."));

	String param = getParameter("startPhase");
	if (param == null) param = "Intro";
	switchto(param);
    }

    // end context methods

    private void copy(InputStream in, OutputStream out, 
		      int length, Meter pbar) throws IOException {
	byte [] b = new byte[1024];
	int read;

	if (length < 0) { // unknown, copy until read fails.
	    while ((read = in.read(b)) > 0) {
		out.write(b, 0, read);
	    }

	    return;
	}

	int total = length;
	// Guards the division below, although with length 0 the loop does not run.
	if (total == 0) total = 1;
	while (length > 0) {
	    read = in.read(b);
	    if (read < 0) throw new EOFException(); // ended before the announced length
	    out.write(b, 0, read);
	    length -= read;
	    // The long cast keeps the product from overflowing for large files. Example: with 4096
	    // announced bytes, after the first 1024 the meter shows 1024 * 100 / 4096 = 25.
	    pbar.setProgress((int) ((long) (total - length) * 100 / total));
	}
    }

    // Run a java bytecode class.

    private Process runGenericClass(String java, String classFile, 
				    String optArgs) throws IOException {
	// Splits the class file path into its directory, used as the class path, and its class name.
	// "/tmp/Setup.class" gives "/tmp" and "Setup".
	File cFile    = new File(classFile);
	String cName  = new File(classFile).getName();

	cName = cName.substring(0, cName.length() - 6); // Assume .class
	classFile = cFile.getParent();

	int idx;

	// The VM must sit in a directory that ends in bin. For "/opt/jdk/bin/java", jdir becomes
	// "/opt/jdk" after the separator and "bin" are cut off.
	if ((idx = java.lastIndexOf(File.separatorChar)) <= 0) {
	    throw new IOException("Unexpected organization for " + java);
	}

	String jdir = java.substring(0, idx);
	if (!suffix(jdir, "bin")) {
	    throw new IOException("Unexpected organization for " + java);
	}
	jdir = jdir.substring(0, jdir.length() - 4);

	String command;

	if (suffix(java, "jre")) {
	    command = java + " -cp " + classFile + " " + cName;
	} else if (suffix(java, "java")) {
	    // A java launcher also gets the JDK's lib/classes.zip on the class path, for example
	    // "/opt/jdk/lib/classes.zip:/tmp Setup"; a jre launcher gets only the class directory.
	    command = java + " -classpath " + 
		jdir + File.separator + "lib" + File.separator + "classes.zip" + File.pathSeparator + 
		classFile + " " + cName;
	} else {
	    throw new IOException("Sorry, don't know how to run " + java);
	}


	Runtime rt = Runtime.getRuntime();
	if (optArgs != null) {
	    command += " " + optArgs;
	}

	System.out.println(command);
	return rt.exec(command);
    }

    private Process runWindowsClass(String java, String classFile, 
				    String optArgs) throws IOException {
	String command;

	// jview is given the full class file path plus a class.location property, instead of a class
	// path and class name.
	if (suffix(java, "jview.exe")) {
 	    command = "\"" + java + "\" \"/d:class.location=" + classFile + "\" " + "\"" + classFile + "\"";
	} else {
	    File cFile    = new File(classFile);
	    String cName  = new File(classFile).getName();
	
	    cName = cName.substring(0, cName.length() - 6); // Assume .class
	    classFile = cFile.getParent();

	    int idx;

	    if ((idx = java.lastIndexOf(File.separatorChar)) <= 0) {
		throw new IOException("Unexpected organization for " + java);
	    }

	    String jdir = java.substring(0, idx);
	    if (!suffix(jdir, "bin")) {
		throw new IOException("Unexpected organization for " + java);
	    }
	    jdir = jdir.substring(0, jdir.length() - 4);

	    if (suffix(java, "jre.exe")) {

		// Prefer the windowless launcher when it exists.
		String jrew   = java.substring(0, java.length()-4) + "w.exe";
		File   jrewf  = new File(jrew);
		if (jrewf.exists()) java = jrew;
		// Paths are quoted so that directories containing spaces stay single arguments.
		command = "\"" + java + "\" -cp \"" + 
		    classFile + "\" " +  cName;

	    } else if (suffix(java, "java.exe")) {
		String javaw  = java.substring(0, java.length()-4) + "w.exe";
		File   javaf  = new File(javaw);
		if (javaf.exists()) java = javaw;
		command = "\"" + java + "\" -classpath \"" + 
		    jdir + File.separator + "lib" + File.separator + "classes.zip" + File.pathSeparator +
		    classFile + "\" " + 
		    cName;
	    } else {
		throw new IOException("Sorry, don't know how to run " + java);
	    }
	}

	Runtime rt = Runtime.getRuntime();
	if (optArgs != null) {
	    command += " " + optArgs;
	}

	System.out.println(command);
	return rt.exec(command);
    }

    private void info(String s) {
	// Writes the text to the browser status line through the AppletContext saved in init.
	ctx.showStatus(s);
    }


    // True iff the provided path ends with the given 'suffix'.

    private boolean suffix(String path, String suffix) {
	int l = suffix.length();

	// The match ignores case. When the path is shorter than the suffix the offset is negative and
	// the result is false.
	return path.regionMatches(true, path.length() - l, suffix, 0, l);
    }


    private static Insets _insets  = new Insets(20, 20, 20, 20);
    private Panel main;
    private Button ok;
    private Button cancel;
    private AppletContext ctx;
    private CardLayout clayout;
    private Phase curPhase;
    private Hashtable phases = new Hashtable();
    /**
     * Written by putVMPath; InstallAppPhase reads it through getVMPath to pick the VM that runs
     * the application.
     */
    private String vmpath;
    private Color bgcolor;
}
