/*
 * Maps a route mode value to a flag and a label: 1 is bypass and 2 is global. Any other value
 * makes throw null raise a NullPointerException.
 */
package app.util;

public abstract class RouteMode {
    public static boolean isBypass(int mode) {
        switch (mode) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                throw null;
        }
    }


    public static String describe(int mode) {
        switch (mode) {
            case 1:
                return "绕过大陆";
            case 2:
                return "全局";
            default:
                throw null;
        }
    }

}
