// Stand-in for Play Core's AppUpdateInfo (Play Core 1.x is not served).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int mAvailability;

    AppUpdateInfo(int availability) {
        mAvailability = availability;
    }

    public int updateAvailability() {
        return mAvailability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
