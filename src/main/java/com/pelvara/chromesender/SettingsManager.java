/*
 * Keeps an in-memory copy of three settings backed by a private SharedPreferences file named
 * "settings". The user name and debug flag are read from and written to that file, while
 * SW_VERSION comes from Utilities on each init and is never stored. init must run before any other
 * method, because it creates the cache, the preferences and the editor they all use. Callers get a
 * copy, change it and hand it back to updateSettingsInfo.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SettingsManager {
    private static final String TAG = "SettingsManager";

    private static final String USER_NAME  = "SETTINGS_USER_NAME";
    private static final String SW_VERSION = "SETTINGS_SW_VERSION";
    private static final String IS_DEBUG_MODE = "SETTINGS_IS_DEBUG_MODE";

    public class SettingsInfo {
        public String USER_NAME = "";
        public String SW_VERSION = "";
        public boolean IS_DEBUG_MODE = false;

        public SettingsInfo() {}

        public SettingsInfo(SettingsInfo settingsInfo) {
            USER_NAME = settingsInfo.USER_NAME;
            SW_VERSION = settingsInfo.SW_VERSION;
            IS_DEBUG_MODE = settingsInfo.IS_DEBUG_MODE;
        }

        @Override
        public String toString() {
            return String.format("USER_NAME = %s, SW_VERSION = %s, IS_DEBUG_MODE = %s", USER_NAME, SW_VERSION,
                    IS_DEBUG_MODE);
        }
    }

    private Context                      mContext;
    private SharedPreferences            mPreferences;
    private SharedPreferences.Editor     mEditor;
    private SettingsManager.SettingsInfo mSettingsInfo;

    public SettingsManager(Context context) {
        mContext = context;
    }

    public void init() {
        Log.d(TAG, "init");
        mSettingsInfo = new SettingsInfo();
        mPreferences = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
        mSettingsInfo.USER_NAME = mPreferences.getString(USER_NAME, "");
        mSettingsInfo.IS_DEBUG_MODE = mPreferences.getBoolean(IS_DEBUG_MODE, false);
        mSettingsInfo.SW_VERSION = Utilities.getAppVersionName();
        // The cache itself is passed here, so no field differs and nothing is committed; the call
        // just replaces the cache with a copy of itself.
        updateSettingsInfo(mSettingsInfo);
    }

    public SettingsInfo getSettingsInfo() {
        Log.d(TAG, "getSettingsInfo: " + mSettingsInfo.toString());
        // Returns a copy, so a caller's edits reach the cache and storage only when passed back
        // through updateSettingsInfo.
        return new SettingsInfo(mSettingsInfo);
    }

    public void updateSettingsInfo(SettingsInfo settingsInfo) {
        Log.d(TAG, "updateSettingsInfo");

        // Only changed fields are written. For example, the same name with a flipped debug flag
        // writes just the boolean. A null USER_NAME in the argument throws at the equals call.
        boolean needCommit = false;
        if (!settingsInfo.USER_NAME.equals(mSettingsInfo.USER_NAME)) {
            mEditor.putString(USER_NAME, settingsInfo.USER_NAME);
            mSettingsInfo.USER_NAME = settingsInfo.USER_NAME;
            needCommit = true;
        }
        if (settingsInfo.IS_DEBUG_MODE != mSettingsInfo.IS_DEBUG_MODE) {
            mEditor.putBoolean(IS_DEBUG_MODE, settingsInfo.IS_DEBUG_MODE);
            mSettingsInfo.IS_DEBUG_MODE = settingsInfo.IS_DEBUG_MODE;
            needCommit = true;
        }

        if (needCommit) {
            // commit writes to storage on the calling thread before returning.
            mEditor.commit();
        }

        // SW_VERSION is not persisted, so it reaches the cache only through this copy.
        mSettingsInfo = new SettingsInfo(settingsInfo);
    }

    public boolean getDebugMode() {
        return mSettingsInfo.IS_DEBUG_MODE;
    }

    public boolean isUserNameEmpty() {
        Log.d(TAG, "isUserNameEmpty");
        if (mSettingsInfo.USER_NAME.equals("")) {
            return true;
        }
        return false;
    }
}
