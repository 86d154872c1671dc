/*
 * Drives the install applet through its wizard end to end. page() loads the built install.html
 * into an AppletViewer and can override its params, and open() starts it. Each test then clicks
 * through click() and reads which phase panel is visible (tag()) and what text it shows (text()).
 * Work that finishes later is polled for by await and awaitTag, for up to about a minute. Tests
 * that fake os.name or os.arch restore them in finally, and some pass temp shell scripts to the
 * page by file URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import installshield.jshield.applet.Install;
import installshield.jshield.runtime.TextDisplay;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The wizard's jobs, run through Install as the stand-in host (AppletViewer) joins it, on the
 * page that the build serves.
 */
public class InstallTest {

    /**
     * Entry i names the i-th child of the applet's first panel, so tag() depends on this order
     * matching it exactly.
     */
    static final String[] TAGS = {"Intro", "DownloadVM", "SearchVM", "SilentSearchVM", "VerifyVM", "InstallApp"};
    /**
     * Checkbox labels are matched exactly by find(), without trimming, so these strings must equal
     * the applet's labels character for character.
     */
    static final String SEARCH = "I want to search my system for existing Virtual Machines";
    static final String SPECIFY = "I want to specify an existing Virtual Machine";
    static final File HOME = new File(System.getProperty("user.home"));
    /**
     * Search results and getVMPath() are expected to equal this exact string, the java binary of
     * the VM running the tests.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /**
     * Both fields are replaced on every page() call, and close() disposes only the latest frame.
     */
    AppletViewer viewer;
    Install applet;

    // The page, with some parameters changed; open() starts it.
    AppletViewer page(String... params) throws Exception {
	// Disposes the previous window first, so a test can open the page several times and leave only
	// one frame behind.
	close();
	// The path is relative to the working directory, so the page must already have been built into
	// target/classes.
	viewer = new AppletViewer(new File("target/classes/install.html").toURI().toURL());
	// Params come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
	// params[i + 1]. They are put before open(), so init() already sees them.
	for (int i = 0; i < params.length; i += 2) {
	    viewer.params.put(params[i], params[i + 1]);
	}
	applet = (Install) viewer.applet;
	return viewer;
    }

    void open(String... params) throws Exception {
	// Kept apart from page() so a test can act between construction and start, as the InstallApp
	// test does with putVMPath.
	page(params).open();
    }

    @After
    public void close() {
	// Null until the first page() call, for example when a test failed before opening anything.
	if (viewer != null) {
	    viewer.frame.dispose();
	}
    }

    // Clicks a button or checkbox as AWT delivers the click.
    void click(String label) throws Exception {
	Component c = find(applet, label);
	// invokeAndWait runs the dispatch on the AWT event thread and returns once the listeners have
	// finished. Effects that show up later still need await or awaitTag. A label that matches
	// nothing leaves c null, and the NullPointerException comes back wrapped in
	// InvocationTargetException.
	EventQueue.invokeAndWait(() -> {
	    if (c instanceof Checkbox) {
		((Checkbox) c).setState(true);
		c.dispatchEvent(new ItemEvent((Checkbox) c, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED));
	    } else {
		c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
	    }
	});
    }

    /**
     * Searches depth-first in component order and returns the first match, or null if there is
     * none. A String matches a button label after trimming or a checkbox label exactly. A Class
     * matches only components of exactly that class, not subclasses.
     */
    Component find(Container parent, Object what) {
	for (Component c : parent.getComponents()) {
	    if (c instanceof Button && ((Button) c).getLabel().trim().equals(what)
		|| c instanceof Checkbox && ((Checkbox) c).getLabel().equals(what)
		|| c.getClass() == what) {
		return c;
	    }
	    // Descends into every container that did not match itself, so a control nested inside a
	    // phase panel is still found.
	    Component found = c instanceof Container ? find((Container) c, what) : null;
	    if (found != null) {
		return found;
	    }
	}
	return null;
    }

    // The phases stand in the applet's first panel in the order Install registers them.
    String tag() {
	// If no child is visible, indexOf gives -1 and the array access throws, so a moment between
	// phases fails the test.
	return TAGS[Arrays.asList(((Container) applet.getComponent(0)).getComponents()).indexOf(shown())];
    }

    Container shown() {
	// Returns the first visible child of the applet's first panel, or null when none is visible.
	for (Component c : ((Container) applet.getComponent(0)).getComponents()) {
	    if (c.isVisible()) {
		return (Container) c;
	    }
	}
	return null;
    }

    /**
     * Throws NullPointerException when no phase is visible, because find() is then handed a null
     * parent.
     */
    List list() {
	return (List) find(shown(), List.class);
    }

    String text() throws Exception {
	StringBuilder sb = new StringBuilder();
	text(shown(), sb);
	return sb.toString();
    }

    /**
     * Appends each Label's text and each TextDisplay's text, each followed by a newline, and
     * recurses into other containers; buttons, checkboxes and lists add nothing. TextDisplay has
     * no getter, so its private text field is read by reflection.
     */
    void text(Container parent, StringBuilder sb) throws Exception {
	for (Component c : parent.getComponents()) {
	    if (c instanceof Label) {
		sb.append(((Label) c).getText()).append('\n');
	    } else if (c instanceof TextDisplay) {
		Field f = TextDisplay.class.getDeclaredField("text");
		f.setAccessible(true);
		sb.append(f.get(c)).append('\n');
	    } else if (c instanceof Container) {
		text((Container) c, sb);
	    }
	}
    }

    void await(String s) throws Exception {
	// Checks up to 600 times, 100 ms apart (about 60 s). The final assertion reports the whole
	// visible text as its message when the string never appears.
	for (int i = 0; i < 600 && !text().contains(s); i++) {
	    Thread.sleep(100);
	}
	assertTrue(text(), text().contains(s));
    }

    void awaitTag(String tag) throws Exception {
	// Polls the same way as await(), up to about 60 s.
	for (int i = 0; i < 600 && !tag().equals(tag); i++) {
	    Thread.sleep(100);
	}
	assertEquals(tag, tag());
    }

    // OK, once the phase has finished failing, goes back to Intro.
    void restart() throws Exception {
	// Clicks OK up to 50 times, 100 ms apart (about 5 s), because a click made while the phase is
	// still failing does not leave it.
	for (int i = 0; i < 50 && !tag().equals("Intro"); i++) {
	    click("OK");
	    Thread.sleep(100);
	}
	assertEquals("Intro", tag());
    }

    // A shell script as test data, for the page to name by URL.
    static String script(String body) throws Exception {
	// deleteOnExit removes the script when the test VM exits. The returned value is a file: URI,
	// so the page can name the script like any other URL.
	File f = File.createTempFile("script", ".sh");
	f.deleteOnExit();
	Files.write(f.toPath(), ("#!/bin/sh\n" + body).getBytes());
	return f.toURI().toString();
    }

    @Test
    public void introOffersThreeOptions() throws Exception {
	open();
	assertEquals("Intro", tag());
	// The recommended-VM option stays disabled here unless os.name claims Windows, as the second
	// half of this test shows.
	assertFalse(find(applet, "I want to install the recommended Virtual Machine").isEnabled());
	assertTrue(((Checkbox) find(applet, SEARCH)).getState());
	assertFalse(find(applet, TextField.class).isEnabled());
	assertFalse(find(applet, "Browse...").isEnabled());
	assertTrue(text().contains("Welcome"));

	click(SPECIFY);
	assertTrue(find(applet, TextField.class).isEnabled());
	// OK with Specify chosen but an empty path stays on Intro, and the error replaces the welcome
	// text.
	click("OK");
	assertEquals("Intro", tag());
	assertTrue(text().contains("Please specify a path to a VM first"));
	assertFalse(text().contains("Welcome"));

	String os = System.getProperty("os.name");
	try {
	    // os.name is restored right after open(), so the later assertions check what the applet
	    // decided while starting.
	    System.setProperty("os.name", "Windows 10");
	    open();
	} finally {
	    System.setProperty("os.name", os);
	}
	assertTrue(find(applet, "I want to install the recommended Virtual Machine").isEnabled());
	// Even on Windows, Browse stays disabled until Specify is chosen.
	assertFalse(find(applet, "Browse...").isEnabled());
	click(SPECIFY);
	assertTrue(find(applet, "Browse...").isEnabled());
    }

    @Test
    public void searchListsTheRunningVm() throws Exception {
	// The spec version makes the running VM acceptable. missing.class makes the InstallApp phase
	// reached here fail, as in the case further down, instead of installing SampleApp.
	open("vm.list", System.getProperty("java.specification.version"), "application.data", "missing.class");
	click("OK");
	assertEquals("SearchVM", tag());
	await("compatible VMs found. Please choose one and click OK.");
	// Selects the entry equal to JAVA, since the list can hold other VMs found on the machine.
	list().select(Arrays.asList(list().getItems()).indexOf(JAVA));
	click("OK");
	assertEquals("InstallApp", tag());
	assertEquals(JAVA, applet.getVMPath());
	// The search is expected to leave no drone.sh behind in the home directory.
	assertFalse(new File(HOME, "drone.sh").exists());

	// No current VM's version starts with 1.1, so the running VM is expected to be listed as NOT
	// COMPATIBLE.
	open("vm.list", "1.1");
	click("OK");
	await("No compatible VMs found. Please click OK to restart installation.");
	assertTrue(Arrays.asList(list().getItems()).contains(JAVA + " (NOT COMPATIBLE)"));
	click("OK");
	assertEquals("Intro", tag());
    }

    @Test
    public void searchChoicesAndRestart() throws Exception {
	// The drone answers its first argument for one VM, NO for another.
	open("shell.drone", script("echo 2\necho \"$1 /a/bin/java\"\necho NO /b/bin/java\n"),
	     "vm.list", "YES", "application.data", "missing.class");
	click("OK");
	await("1 compatible VMs found.");
	// Entry 1 is /b/bin/java, answered NO. Choosing it is refused with its list label, and the
	// phase stays on SearchVM.
	list().select(1);
	click("OK");
	assertTrue(text().contains("/b/bin/java (NOT COMPATIBLE)\n is not a compatible VM"));
	// With nothing selected, OK asks for a selection instead of leaving the phase.
	list().deselect(1);
	click("OK");
	assertTrue(text().contains("Please select a compatible VM from the list"));
	assertEquals("SearchVM", tag());

	list().select(0);
	click("OK");
	// /a/bin/java is accepted, so InstallApp runs and fails on the missing application data.
	await("Error: java.io.FileNotFoundException");
	restart();
	// AppletViewer's getParameter reads this same Hashtable, so the search started after this
	// reads NO, and the test expects no compatible VM.
	viewer.params.put("vm.list", "NO");
	click("OK");
	await("No compatible VMs found.");
	click("OK");
	assertEquals("Intro", tag());
    }

    @Test
    public void silentSearchTakesTheOnlyCompatibleVm() throws Exception {
	// startPhase skips Intro. With the full java.version as the only accepted version, the phase
	// is expected to pick JAVA and reach InstallApp without any clicks.
	open("startPhase", "SilentSearchVM", "vm.list", System.getProperty("java.version"),
	     "application.data", "missing.class");
	awaitTag("InstallApp");
	assertEquals(JAVA, applet.getVMPath());
    }

    void specify(String path) throws Exception {
	click(SPECIFY);
	((TextField) find(applet, TextField.class)).setText(path);
	click("OK");
    }

    @Test
    public void verifyPassesTheRunningVm() throws Exception {
	open("vm.list", System.getProperty("java.specification.version"), "application.data", "missing.class");
	specify(JAVA);
	awaitTag("InstallApp");
	assertEquals(JAVA, applet.getVMPath());
	// The version check is expected to leave no isjversion1.class copy in the home directory.
	assertFalse(new File(HOME, "isjversion1.class").exists());
    }

    @Test
    public void verifyRefusals() throws Exception {
	open("vm.list", "1.1");
	specify(JAVA);
	await(JAVA + " is not the right version.");
	click("OK");
	assertEquals("Intro", tag());

	specify("/nowhere/bin/java");
	// A missing path is refused at once, so the text is checked without await.
	assertTrue(text().contains("/nowhere/bin/java does not exist."));
	click("OK");
	specify("/bin/sh");
	// /bin/sh exists but is not taken as a VM the applet can run.
	assertTrue(text().contains("Sorry, don't know how to run /bin/sh"));
    }

    @Test
    public void installAppRunsTheInstallerWithTheChosenVm() throws Exception {
	File installed = new File(HOME, "SampleApp/installed.txt");
	// Clears output from earlier runs, so the content check below can only pass on this run's
	// file.
	installed.delete();
	// Built but not started, so putVMPath can set the VM before init, which skips choosing a VM.
	page("startPhase", "InstallApp");
	applet.putVMPath(JAVA);
	viewer.open();
	await("Installation has completed.");
	// Cancel is expected to be disabled once the installation has completed.
	assertFalse(find(applet, "Cancel").isEnabled());
	assertFalse(new File(HOME, "SampleApp.class").exists());
	// The SampleApp stub writes the java.version of the VM running it, so a match shows the
	// installer ran under JAVA.
	assertTrue(new String(Files.readAllBytes(installed.toPath()))
		   .contains("java.version=" + System.getProperty("java.version") + "\n"));
	installed.delete();
	// Removes the SampleApp folder, which is empty once installed.txt is gone.
	installed.getParentFile().delete();

	open("startPhase", "InstallApp", "application.data", "missing.class");
	await("Error: java.io.FileNotFoundException");
	restart();

	// A server that announces more bytes than it sends, then hangs up.
	ServerSocket server = new ServerSocket(0);
	// Serves a single connection. It reads request lines up to the blank line that ends the
	// headers, then announces 100 bytes but sends 3, and try-with-resources closes the socket, so
	// the download ends early with EOFException.
	new Thread(() -> {
	    try (Socket s = server.accept()) {
		BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
		while (!request.readLine().isEmpty());
		s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes());
	    } catch (IOException e) {
	    }
	}).start();
	open("startPhase", "InstallApp", "application.data", "http://localhost:" + server.getLocalPort() + "/SampleApp.class");
	await("Error: java.io.EOFException");
	restart();
	// Closed only after the restart, once the request has been served.
	server.close();
    }

    @Test
    public void downloadVmOnlyForWindowsAndSolarisSparc() throws Exception {
	open("startPhase", "DownloadVM");
	// The host's real os.name is expected to be neither Windows nor Solaris SPARC, so no default
	// VM is offered.
	assertTrue(text().contains("Sorry, no default VM available for " + System.getProperty("os.name")));
	click("OK");
	assertEquals("Intro", tag());

	// JDK 17's process launcher reads os.name once, at the first process.
	Runtime.getRuntime().exec("true").waitFor();
	String os = System.getProperty("os.name");
	String arch = System.getProperty("os.arch");
	File download = new File(HOME, "jre.bin");
	File marker = new File(HOME, "jre.bin.ran");
	try {
	    // Faking Solaris on SPARC makes the applet use the Solaris.sparc.jre script as its VM
	    // installer.
	    System.setProperty("os.name", "SunOS");
	    System.setProperty("os.arch", "sparc");
	    open("Solaris.sparc.jre", script("touch \"$0.ran\"\n"), "vm.list", System.getProperty("java.version"),
		 "application.data", "missing.class");
	    assertTrue(((Checkbox) find(applet, "I want to install the recommended Virtual Machine")).getState());
	    click("OK");
	    assertEquals("DownloadVM", tag());
	    await("Please click OK when the installation is complete");
	    // Waits up to about 30 s. The marker is named from $0, so jre.bin.ran shows the script ran
	    // as jre.bin in the home directory, and the download is expected to be deleted after it
	    // runs.
	    for (int i = 0; i < 300 && (download.exists() || !marker.exists()); i++) {
		Thread.sleep(100);
	    }
	    // Fails if the marker is missing, and removes it for the next run.
	    assertTrue(marker.delete());
	    click("OK");
	    // OK after the VM install starts a silent search, which moves on to InstallApp by itself
	    // because vm.list holds the running version.
	    assertEquals("SilentSearchVM", tag());
	    awaitTag("InstallApp");
	} finally {
	    System.setProperty("os.name", os);
	    System.setProperty("os.arch", arch);
	}
    }

    @Test
    public void cancelThenOkRestarts() throws Exception {
	open("startPhase", "DownloadVM");
	// Cancel during DownloadVM ends the phase with a message, and OK from there restarts at Intro.
	click("Cancel");
	assertTrue(text().contains("Terminated installation."));
	click("OK");
	assertEquals("Intro", tag());

	click("OK");
	await("compatible VMs found");
	// Cancelled only once results are shown, so the search has already run before Cancel.
	click("Cancel");
	assertTrue(text().contains("Terminated search. Please click OK to restart this installation."));
	click("OK");
	assertEquals("Intro", tag());
    }
}
