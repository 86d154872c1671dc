/*
 * Contract through which wizard phases drive the host applet: they register and switch tagged
 * panels, keep the chosen VM path, read properties, download files, run commands or Java classes,
 * and toggle the OK and Cancel buttons.
 */
package installshield.jshield.applet;

import installshield.jshield.runtime.Meter;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface Context {

    // constants that describe the controls that can be enabled/disabled
    public static final int OK     = -1;
    public static final int CANCEL = -2;

    public void switchto(String tag);
    public void putPhase(String tag, Phase p);

    public void putVMPath(String path);
    public String getVMPath();
    public String userFileDialog();
    public String getProperty(String name);

    public void netCopy(URL src, File dst, Meter pbar) throws IOException;
    public boolean exists(File f);
    public boolean delete(File f);

    public int runCommand(String cmd) throws Exception;
    public InputStream outputCommand(String cmd) throws IOException;
    public int runClass(String java, String classPath, String args) 
	throws Exception;

    public InputStream runClassOutput(String java, String classPath, String args) 
	throws Exception;


    public Applet getApplet();

    // Enable/Disable a button.
    public void enable(int button, boolean enable);
}
