/*
 * Keeps one process-wide table from integer feature ids to string values. reset fills it with
 * defaults, updateFeatureConfig overwrites entries from a JSON object, and getFeatureConfig reads
 * a value back as an int, returning CONFIG_ERROR for unknown ids or non-numeric text.
 * getAutoLayoutConfigInNumber turns the auto-layout setting into a count from 1 to 4. getInstance
 * creates the single instance on its first call, and the table and context are static, so every
 * caller sees the same values.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureManager{


    private static final String TAG = "FeatureManager";
    /**
     * Null until the first getInstance call creates the instance.
     */
    private static FeatureManager mInstance = null;
    /**
     * Holds the application context, taken from whatever context first reaches getInstance.
     */
    private static Context mContext;
    /**
     * Values are stored as strings because updateFeatureConfig copies JSON string values in
     * unchanged, and getFeatureConfig parses them on every read.
     */
    private static HashMap<Integer, String> mConfiguration;

    // make sure the key values are in line with the JSON object
    //Platform specific
    public static final int FEATURE_WINDOWS_SENDER                    = 1;
    public static final int FEATURE_MAC_SENDER                        = 2;
    public static final int FEATURE_ANDROID_SENDER                    = 3;
    public static final int FEATURE_IOS_SENDER                        = 4;
    public static final int FEATURE_CHROME_BROWSER_SENDER             = 5;
    public static final int FEATURE_CHROME_BOOK_SENDER                = 6;

    //Receiver
    public static final int FEATURE_AIRPLAY                           = 101;
    public static final int FEATURE_MIRACAST                          = 102;
    public static final int FEATURE_CHROMECAST                        = 103;

    //Feature
    public static final int FEATURE_AUTO_LAYOUT                       = 201;
    public static final int FEATURE_WHITEBOARD                        = 202;
    public static final int FEATURE_ANNOTATION                        = 203;
    public static final int FEATURE_EXTENDED_WHITEBOARD               = 204;
    public static final int FEATURE_REMOTE_VIEW                       = 205;
    public static final int FEATURE_REMOTE_CONTROL                    = 206;
    public static final int FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR = 207;
    public static final int FEATURE_OSD_MODERATION                    = 210;
    public static final int FEATURE_ADVANCED_REMOTE_VIEW              = 211;
    public static final int FEATURE_ADVANCED_MODERATION               = 212;
    public static final int FEATURE_LOG_MANAGER                       = 213;
    public static final int FEATURE_AUTO_LAUNCH                       = 214;
    public static final int FEATURE_WATERMARK                         = 215;
    public static final int FEATURE_LOGIN_CODE_MODE                   = 216;
    public static final int FEATURE_WIFI_AP_5G_CHANNEL                = 217;
    public static final int FEATURE_POWER_ON_DLP_WHEN_CONNECT         = 218;
    public static final int FEATURE_RUN_IN_BACKGROUND_WHEN_AUTO_LAUNCH = 219;
    public static final int FEATURE_LOG_LEVEL                         = 220;
    public static final int FEATURE_APK_INSTALL                       = 221;
    public static final int FEATURE_APK_INSTALL_NEW                   = 224;
    public static final int FEATURE_SMART_CONTROL_POWER_KEY             = 225;
    public static final int FEATURE_SMART_CONTROL_OSD_MENU_KEY          = 226;
    public static final int FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE    = 229;
    public static final int FEATURE_SMART_CONTROL_TEXT_VOICE            = 230;
    public static final int FEATURE_SMART_CONTROL_SCREEN_CONTROL        = 231;
    public static final int FEATURE_SMART_CONTROL_LASER_POINTER         = 232;
    public static final int FEATURE_VIDEO_FILE_STREAMING                = 241;

    public static final int ENABLE_FIT_ASPECT_RATIO                   = 2001;


    public static final int CONFIG_FALSE = 0;
    public static final int CONFIG_TRUE = 1;
    /**
     * Auto-layout values 101 to 104 stand for one to four layouts, which
     * getAutoLayoutConfigInNumber turns into the counts 1 to 4.
     */
    public static final int CONFIG_ONE_LAYOUT = 101;
    public static final int CONFIG_TWO_LAYOUT = 102;
    public static final int CONFIG_THREE_LAYOUT = 103;
    public static final int CONFIG_FOUR_LAYOUT = 104;

    /**
     * Distinct from CONFIG_FALSE (0), so callers can tell a feature that is off from one that is
     * missing or has a non-numeric value.
     */
    public static final int CONFIG_ERROR = -1;

    /**
     * Private, so getInstance is the only way to build the instance; it sets the static context
     * and then fills the table.
     */
    private FeatureManager(Context context)
    {
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * Synchronized so two threads making the first call together create only one instance; the
     * context passed to any later call is ignored.
     */
    public static synchronized FeatureManager getInstance(final Context context) {
        if (mInstance == null)
        {
            mInstance = new FeatureManager(context);
        }
        return mInstance;
    }

    private void init()
    {
        Log.v(TAG, "init");

        // A fresh map is created before reset, because reset only puts entries and needs the map
        // to exist.
        mConfiguration = new HashMap<>();
        reset();
    }

    /**
     * Puts a default for each listed id: CONFIG_ONE_LAYOUT for auto layout and CONFIG_FALSE for
     * the rest. Entries added by updateFeatureConfig for ids not listed here survive a reset, and
     * ids such as FEATURE_WATERMARK (215) through FEATURE_APK_INSTALL (221) have no default, so
     * they read as CONFIG_ERROR until JSON supplies them.
     */
    public void reset()
    {
        //Platform specific
        mConfiguration.put(FEATURE_WINDOWS_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_MAC_SENDER,     String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ANDROID_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_IOS_SENDER,     String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROME_BROWSER_SENDER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROME_BOOK_SENDER, String.valueOf(CONFIG_FALSE));

        //Recevier mode
        mConfiguration.put(FEATURE_AIRPLAY,        String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_MIRACAST,       String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_CHROMECAST, String.valueOf(CONFIG_FALSE));

        //Feature
        mConfiguration.put(FEATURE_AUTO_LAYOUT,    String.valueOf(CONFIG_ONE_LAYOUT));
        mConfiguration.put(FEATURE_WHITEBOARD,     String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ANNOTATION,     String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_EXTENDED_WHITEBOARD, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_VIEW,    String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_CONTROL, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_OSD_MODERATION, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ADVANCED_REMOTE_VIEW, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_ADVANCED_MODERATION, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_LOG_MANAGER,    String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_AUTO_LAUNCH,    String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_APK_INSTALL_NEW,  String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_POWER_KEY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_OSD_MENU_KEY, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_ARROW_CURSOR_SWIPE, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_TEXT_VOICE, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_SCREEN_CONTROL, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_SMART_CONTROL_LASER_POINTER, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(FEATURE_VIDEO_FILE_STREAMING, String.valueOf(CONFIG_FALSE));
        mConfiguration.put(ENABLE_FIT_ASPECT_RATIO,       String.valueOf(CONFIG_FALSE)); // default value to false
    }

    /**
     * Each JSON name must parse as a decimal int and each value must be a JSON string, as the cast
     * to String requires. For example, {"202":"1"} stores "1" under FEATURE_WHITEBOARD, and a
     * later getFeatureConfig(202) returns 1. Text that is not valid JSON is only logged and leaves
     * the table unchanged.
     */
    public void updateFeatureConfig(String featureConfig)
    {
        try {
            JSONObject jObject = new JSONObject(featureConfig);

            for(int i = 0; i < jObject.length(); i++)
            {
                // names() is rebuilt on each pass, and its order follows the JSONObject's own
                // iteration, so the same index picks the same name for both the key and the value.
                int key = Integer.valueOf(jObject.names().getString(i));
                String value = (String) jObject.get(jObject.names().getString(i));
                mConfiguration.put(key, value);
                Log.d(TAG, "updateFeatureConfig: key = " + key + ", value = " + value);
            }
        }
            catch(JSONException e)
        {
            Log.e(TAG,"updateFeatureConfig: json exception: " + e.toString());
        }
    }

    public int getFeatureConfig(int featureId)
    {
        int ret = CONFIG_ERROR;

        // An id that was never put, for example 222, skips parsing and returns CONFIG_ERROR.
        if(mConfiguration != null && mConfiguration.containsKey(featureId))
        {
            try
            {
                // A stored "102" parses to 102. Text such as "yes" throws NumberFormatException,
                // which is printed, and the result stays CONFIG_ERROR.
                ret =  Integer.valueOf(mConfiguration.get(featureId));
            }
            catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "getFeatureConfig: featureId = " + featureId + ", ret = " + ret);
        return ret;
    }

    public int getAutoLayoutConfigInNumber()
    {
        int ret = 1;

        // Stored "103" gives 3. CONFIG_ERROR and any value outside 101 to 104 fall to the default
        // branch and give 1.
        switch(getFeatureConfig(FeatureManager.FEATURE_AUTO_LAYOUT)){
            case FeatureManager.CONFIG_ONE_LAYOUT:
                ret = 1;
                break;
            case FeatureManager.CONFIG_TWO_LAYOUT:
                ret = 2;
                break;
            case FeatureManager.CONFIG_THREE_LAYOUT:
                ret = 3;
                break;
            case FeatureManager.CONFIG_FOUR_LAYOUT:
                ret = 4;
                break;
            default:
                ret = 1;
                break;
        }

        return ret;
    }

}
