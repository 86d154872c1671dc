/*
 * Stand-in for the browser's privilege API. The stand-in host (AppletViewer) runs the applet
 * with all privileges, so every target is granted.
 */
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String target) {
    }
}
