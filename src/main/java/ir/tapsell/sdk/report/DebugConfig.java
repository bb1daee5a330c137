package ir.tapsell.sdk.report;

public class DebugConfig {
    public static boolean isUnity() {
        return PlatformDetector.isUnity();
    }

    /**
     * True inside a B4A app, whose runtime class is then present.
     */
    public static boolean isB4A() {
        // Any Throwable, linkage errors included, means the class is absent and answers false.
        try {
            Class.forName("anywheresoftware.b4a.BA");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
