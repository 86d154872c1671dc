/*
 * Stand-in for the application that a deployment installs: its installer class. It installs for
 * real, writing a file into a folder under user.home that names the VM running it, and prints a
 * line per step.
 */

import java.io.File;
import java.io.FileWriter;

public class SampleApp {

    public static void main(String[] args) throws Exception {
	File dir = new File(System.getProperty("user.home"), "SampleApp");
	System.out.println("Creating " + dir);
	dir.mkdirs();
	File file = new File(dir, "installed.txt");
	System.out.println("Writing " + file);
	FileWriter out = new FileWriter(file);
	out.write("java.version=" + System.getProperty("java.version") + "\n"
		  + "java.home=" + System.getProperty("java.home") + "\n");
	out.close();
	System.out.println("SampleApp is installed.");
    }
}
