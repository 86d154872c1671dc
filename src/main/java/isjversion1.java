/**
 * Version checker: run by the VM under test with the accepted versions as arguments, it prints
 * 71 when that VM's version begins with one of them, else 22.
 */
public class isjversion1 {

    public static void main(String[] args) {
	String version = System.getProperty("java.version");
	for (int i = 0; i < args.length; i++) {
	    if (version.startsWith(args[i])) {
		System.out.println("71");
		return;
	    }
	}
	System.out.println("22");
    }
}
