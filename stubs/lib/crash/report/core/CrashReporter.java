// Stand-in for the crash-report library that the club screen tags reports with: it keeps the user
// id and whether the screen is destroyed.
package lib.crash.report.core;

public class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();
    private String userId;
    private boolean destroyed;

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
