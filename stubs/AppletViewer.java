/*
 * Stand-in for the browser that hosts the applet. Started with a page's path or URL, it reads the
 * page's first <applet> tag (code, width, height) and its <param name=... value=...> tags, hands
 * the applet its parameters, document base and status line, and shows it in a window; closing
 * the window ends the program. It runs the applet with all privileges.
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {

    Applet applet;
    Frame frame;
    Hashtable params = new Hashtable();
    private URL page;

    public AppletViewer(URL page) throws Exception {
	this.page = page;
	StringBuffer html = new StringBuffer();
	Reader in = new InputStreamReader(page.openStream(), "UTF-8");
	for (int c; (c = in.read()) != -1; ) {
	    html.append((char) c);
	}
	in.close();

	Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
	if (!tag.find()) {
	    throw new Exception("No <applet> tag in " + page);
	}
	String code = attr(tag.group(1), "code").replaceFirst("\\.class$", "");
	int width = Integer.parseInt(attr(tag.group(1), "width"));
	int height = Integer.parseInt(attr(tag.group(1), "height"));
	Matcher param = Pattern.compile("(?i)<param\\b([^>]*)>").matcher(tag.group(2));
	while (param.find()) {
	    params.put(attr(param.group(1), "name"), attr(param.group(1), "value"));
	}

	applet = (Applet) Class.forName(code).newInstance();
	applet.setStub(this);
	frame = new Frame(page.toString()) {
	    public boolean handleEvent(Event e) {
		if (e.id == Event.WINDOW_DESTROY) {
		    System.exit(0);
		}
		return super.handleEvent(e);
	    }
	};
	frame.add("Center", applet);
	frame.resize(width, height);
    }

    public void open() {
	applet.init();
	frame.show();
	applet.start();
    }

    public static void main(String[] args) throws Exception {
	File file = new File(args[0]);
	new AppletViewer(file.exists() ? file.toURI().toURL() : new URL(args[0])).open();
    }

    private static String attr(String tag, String name) {
	Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|([^\\s\"]+))").matcher(tag);
	if (!m.find()) {
	    return null;
	}
	return m.group(2) != null ? m.group(2) : m.group(3);
    }

    // AppletStub

    public boolean isActive() {
	// Reports the applet as active from construction on, even before open() calls start().
	// AppletStub expects an applet to be active only between start and stop.
	return true;
    }

    public URL getDocumentBase() {
	return page;
    }

    public URL getCodeBase() {
	try {
	    return new URL(page, ".");
	} catch (Exception e) {
	    return page;
	}
    }

    public String getParameter(String name) {
	return (String) params.get(name);
    }

    public AppletContext getAppletContext() {
	return this;
    }

    /**
     * Ignores the request, unlike a real applet host, which resizes the applet; the frame keeps
     * the tag's size.
     */
    public void appletResize(int width, int height) {
    }

    // AppletContext: the applet only shows its status.

    public void showStatus(String status) {
	// Prints the status to standard output instead of showing it on a status line.
	System.out.println(status);
    }

    public AudioClip getAudioClip(URL url) {
	return null;
    }

    public Image getImage(URL url) {
	return null;
    }

    public Applet getApplet(String name) {
	return null;
    }

    public Enumeration getApplets() {
	return null;
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
	return null;
    }

    public Iterator getStreamKeys() {
	return null;
    }
}
