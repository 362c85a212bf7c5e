/*
 * Hosts the app's pages as fragments in one container, binds to SenderService and acts as its
 * callback, and turns connection and navigation events into dialogs or page changes. Events arrive
 * as in-app broadcasts handled by mMainReceiver; when the activity is stopped or a dialog is
 * already up, the action string is kept in mResumeBackReasonCode and broadcast again from
 * onResume. Navigation goes through addPage, backPress, backToPage and changeToPage, which all
 * return early while mIsStop is set and record the shown page's class name in mLastFragmentName,
 * which hideSystemUI and getLastAction read. Service callbacks go either to the top visible
 * BaseFragment when it has the matching type or to every ReceiverEvents fragment. onCreate also
 * asks Google Play whether an immediate update is available.
 */
package com.pelvara.chromesender;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity
        implements SenderServiceCallback, View.OnSystemUiVisibilityChangeListener {

    /**
     * Static, so it is shared by all instances; attachBaseContext overwrites it with the base
     * context of the most recently attached MainActivity, and getAppContext returns it.
     */
    private static Context mContext;

    private static final String TAG = "TxMainActivity";

    /**
     * Delay before onSystemUiVisibilityChange re-hides the bars once they become fully visible.
     */
    private static final int HIDE_UI_DELAY_TIME_MS = 3000;

    /**
     * True from onPause until the next onResume; the service reads it through isActivityPaused().
     */
    private boolean mIsPaused = false;

    /**
     * True from onStop until onResume, not onStart. While set, the navigation methods return
     * without acting, and the receiver stores actions for replay instead of handling them.
     */
    private boolean mIsStop = false;

    /**
     * UI flags used to hide both status bar and navigation bar
     */
    private final static int UI_HIDE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN;

    // Store the fragment name
    private String mLastFragmentName = null;
    private String mLastAction = ACTION_BACK_TO_MAIN;
    /**
     * Single slot for a deferred action, so a later deferral overwrites an earlier one. For
     * example, if connect-failed and then max-connection arrive while stopped, only max-connection
     * is broadcast again in onResume.
     */
    private String mResumeBackReasonCode = null;
    private int mResumeBackToMainCount = 0;

    // AlertDialog
    // Connection Error

    private AlertDialog mConnectionErrorDialog;
    // Connection Reject
    private AlertDialog mConnectionRejectDialog;
    // Smart Control Reject
    private AlertDialog mSmartControlRejectDialog;
    // Authentication Synchronization Failed
    private AlertDialog mAuthSyncFailedDialog;
    // Server Lock Reject
    private AlertDialog mServerLockRejectDialog;
    // Exceed Max Connection
    private AlertDialog mMaxConnectionDialog;
    // Moderation permission denied
    private AlertDialog mModerationDeniedDialog;
    // Current active function
    private int mActiveFunction = 0;
    /**
     * backToHome calls unregisterNetworkCallback() on this before it returns to the room list.
     */
    public ConnectionManager mConnectionManager;
    // Room Info
    private RoomInfo mCurrentRoomInfo;
    // Default system UI visibility
    private int mDefaultSystemUiVisibility;
    /**
     * Cached in onCreate; every system UI visibility read and write in this class goes through it.
     */
    private View mDecorView;
    // Sender binder
    private SenderService.SenderBinder mSenderBinder;
    // Settings
    private SettingsManager mSettingsManager;
    // Request code for Wi-Fi settings page
    public static final int WIFI_SETTINGS_REQUEST_CODE = 2;
    // Request code for Google Play OTA
    public static final int GOOGLE_PLAY_UPDATE_REQUEST_CODE = 9001;
    /**
     * Set by addMirroringFragment while stopped, so onResume adds the mirroring page then.
     * Back-to-main and back-to-share actions that arrive while stopped clear it, so the page is
     * not pushed on top of the page they lead to.
     */
    private boolean mDelayedPopMirroringPage = false;

    // BroadcastReceiver for dialog popup
    public static final String ACTION_POP_CONNECT_FAILED_DIALOG =
            "com.pelvara.sender.action.ACTION_POP_CONNECT_FAILED_DIALOG";
    /**
     * Each action string is both an entry in the receiver's IntentFilter and a possible value of
     * mResumeBackReasonCode, so a replay in onResume runs the same switch case again.
     */
    public static final String ACTION_POP_CONNECTION_REJECT_DIALOG =
            "com.pelvara.sender.action.ACTION_POP_CONNECTION_REJECT_DIALOG";
    public static final String ACTION_POP_AUTH_SYNC_FAILED_DIALOG =
            "com.pelvara.sender.action.ACTION_POP_AUTH_SYNC_FAILED_DIALOG";
    public static final String ACTION_POP_MAX_CONNECTION_DIALOG =
            "com.pelvara.sender.action.ACTION_POP_MAX_CONNECTION_DIALOG";
    /**
     * The string value differs from the constant's name, so match this action through the
     * constant, never through the literal.
     */
    public static final String ACTION_POP_SERVER_LOCK_REJECTION_DIALOG =
            "com.pelvara.sender.action.ACTION_POP_LOCK_MODE_DIALOG";
    public static final String ACTION_POP_SMART_CONTROL_REJECT_DIALOG =
            "com.pelvara.sender.action.ACTION_POP_SMART_CONTROL_REJECT_DIALOG";
    public static final String ACTION_BACK_TO_MAIN = "com.pelvara.sender.action.ACTION_BACK_TO_MAIN";
    public static final String ACTION_BACK_TO_SHAREPAGE = "com.pelvara.sender.action.ACTION_BACK_TO_SHAREPAGE";
    public static final String ACTION_POP_MODERATION_PERMISSION_DENIED_DIALOG =
            "com.pelvara.sender.action.ACTION_POP_MODERATION_PERMISSION_DENIED_DIALOG";

    // Request code for system capture
    public static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;

    public static final String APP_FOLDER_NAME = "CreativeCast";

    // Define polling timeout value in millisecond for Android Q and later version
    public static final int POLLING_TIMEOUT_MS_ANDROID_Q_METHOD = 15000;

    public static final int BACK_REASON_NONE = -1;

    /**
     * Set by popAlertDialog and cleared by every dialog's OK button or by setDialogShowing(false).
     * While it is true, the receiver defers every dialog action instead of showing it.
     */
    private boolean isDialogShowing = false;

    // Definition for active function
    public static final int FUNCTION_NONE = 0;
    /**
     * enableMirroring stores FUNCTION_MIRRORING or FUNCTION_NONE in mActiveFunction;
     * setActiveFunction can store any of these codes, and the service reads them through
     * getActiveFunction().
     */
    public static final int FUNCTION_MIRRORING = 1;
    public static final int FUNCTION_REMOTE_VIEW = 2;
    public static final int FUNCTION_PHOTO = 3;
    public static final int FUNCTION_DOCUMENT = 4;
    public static final int FUNCTION_VIDEO = 5;
    public static final int FUNCTION_CAMERA = 6;
    public static final int FUNCTION_SMART_CONTROL = 7;
    public static final int FUNCTION_APK_INSTALL = 8;
    public static final int FUNCTION_SCREEN_CONTROL = 9;
    public static final int FUNCTION_PERSONALIZE = 10;
    public static final int FUNCTION_SETTINGS = 11;

    // Define channel keys for CCP
    public static final String CCP_DEVELOP_CHANNEL_KEY = "YOUR_CCP_DEVELOP_CHANNEL_KEY";
    public static final String CCP_RELEASE_CHANNEL_KEY = "YOUR_CCP_RELEASE_CHANNEL_KEY";
    public static final String CCP_API_ACCESS_KEY = "YOUR_CCP_API_ACCESS_KEY";

    // Connection to SenderService
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Until this runs, mSenderBinder is null and getSenderBinder() returns null. Registering
        // the activity as the callback is what routes all the SenderServiceCallback methods below
        // to this instance.
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mSenderBinder = (SenderService.SenderBinder) service;
            mSenderBinder.getService().setCallback(MainActivity.this);
        }

        // Only logs; mSenderBinder and the callback registration are left as they were.
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceConnected");
        }
    };

    // BroadcastReceiver for replying connection
    private BroadcastReceiver mMainReceiver = new BroadcastReceiver() {
        // Actions follow one pattern: defer when stopped or a dialog is up, otherwise act now. The
        // two navigation actions check only mIsStop, so they run even while a dialog is showing.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "action = " + action);

            // The filter registered in onCreate lists exactly the actions handled here, so no
            // other action reaches this switch.
            switch (action) {
                case ACTION_POP_CONNECT_FAILED_DIALOG:
                    Log.d(TAG, "action = ACTION_POP_CONNECT_FAILED_DIALOG");

                    // Ignored when the room list is already on top. Otherwise the stream and
                    // connection are torn down before the deferral check, so teardown happens even
                    // when the dialog itself waits for onResume.
                    if (!(getTopFragment() instanceof RoomListFragment)) {

                        // when end the function, disconnect the stream and connection
                        getSenderBinder().stopStream();

                        getSenderBinder().disconnect();
                        // This call happens only on the connect-failed path.
                        mSenderBinder.setWifiChanged(true);

                        if (mIsStop || isDialogShowing) {
                            // Just pop the dialog in onResume()
                            mResumeBackReasonCode = ACTION_POP_CONNECT_FAILED_DIALOG;
                        } else {
                            popAlertDialog(mConnectionErrorDialog);
                            // Room info is cleared only when the dialog is shown now. On the
                            // deferred path, the replay from onResume re-enters this case, so
                            // stopStream and disconnect run a second time and room info is cleared
                            // at that point.
                            setCurrentRoomInfo(null);
                        }
                    }
                    break;
                case ACTION_POP_CONNECTION_REJECT_DIALOG:
                    Log.d(TAG, "action = ACTION_POP_CONNECTION_REJECT_DIALOG");

                    if (mIsStop || isDialogShowing) {
                        // Just pop the dialog in onResume()
                        mResumeBackReasonCode = ACTION_POP_CONNECTION_REJECT_DIALOG;
                    } else {
                        // The reject dialog's OK button calls backToHome, so no teardown is needed
                        // here.
                        popAlertDialog(mConnectionRejectDialog);
                    }
                    break;
                case ACTION_POP_AUTH_SYNC_FAILED_DIALOG:

                    Log.d(TAG, "action = ACTION_POP_AUTH_SYNC_FAILED_DIALOG");

                    if (mIsStop || isDialogShowing) {
                        // Unlike connect-failed, teardown happens only on the immediate path; a
                        // deferred action performs it when it is replayed in onResume.
                        mResumeBackReasonCode = ACTION_POP_AUTH_SYNC_FAILED_DIALOG;
                    } else {
                        // when end the function, disconnect the stream and connection
                        getSenderBinder().stopStream();
                        getSenderBinder().disconnect();

                        popAlertDialog(mAuthSyncFailedDialog);
                    }
                    break;
                case ACTION_POP_MAX_CONNECTION_DIALOG:

                    Log.d(TAG, "action = ACTION_POP_MAX_CONNECTION_DIALOG");

                    if (mIsStop || isDialogShowing) {
                        mResumeBackReasonCode = ACTION_POP_MAX_CONNECTION_DIALOG;
                    } else {
                        // The max-connection dialog's OK button only clears the flag, so the
                        // current page stays.
                        popAlertDialog(mMaxConnectionDialog);
                    }

                    break;
                case ACTION_POP_SERVER_LOCK_REJECTION_DIALOG:

                    Log.d(TAG, "action = ACTION_POP_SERVER_LOCK_REJECTION_DIALOG");

                    if (mIsStop || isDialogShowing) {
                        mResumeBackReasonCode = ACTION_POP_SERVER_LOCK_REJECTION_DIALOG;
                    } else {

                        // when end the function, disconnect the stream
                        getSenderBinder().stopStream();

                        // Only the stream is stopped and the connection is kept; the dialog's OK
                        // button moves to the share page.
                        popAlertDialog(mServerLockRejectDialog);
                    }

                    break;
                case ACTION_POP_SMART_CONTROL_REJECT_DIALOG:

                    Log.d(TAG, "action = ACTION_POP_SMART_CONTROL_REJECT_DIALOG");

                    if (mIsStop || isDialogShowing) {
                        mResumeBackReasonCode = ACTION_POP_SMART_CONTROL_REJECT_DIALOG;
                    } else {
                        // Update UI according to how host rejects remote control
                        changeToShareFragment();

                        // changeToShareFragment only sends ACTION_BACK_TO_SHAREPAGE, so the page
                        // swap happens in a later onReceive call, not before this dialog is
                        // queued.
                        popAlertDialog(mSmartControlRejectDialog);
                    }

                    break;
                case ACTION_POP_MODERATION_PERMISSION_DENIED_DIALOG:
                    if (mIsStop || isDialogShowing) {
                        mResumeBackReasonCode = ACTION_POP_MODERATION_PERMISSION_DENIED_DIALOG;
                    } else {
                        // The dialog's OK button only clears isDialogShowing, so the page stays as
                        // it is.
                        popAlertDialog(mModerationDeniedDialog);
                    }
                    break;
                case ACTION_BACK_TO_MAIN:
                    Log.d(TAG, "action = ACTION_BACK_TO_MAIN");

                    // Clearing the pending mirroring flag matters because onResume sends the
                    // replay broadcast before it checks that flag.
                    if (mIsStop) {
                        mDelayedPopMirroringPage = false;
                        mResumeBackReasonCode = ACTION_BACK_TO_MAIN;
                    } else {
                        backToHome();
                    }

                    break;
                case ACTION_BACK_TO_SHAREPAGE:
                    if (mIsStop) {
                        mDelayedPopMirroringPage = false;
                        mResumeBackReasonCode = ACTION_BACK_TO_SHAREPAGE;
                    } else {
                        // A fresh ShareFragment replaces every fragment in the container.
                        changeToPage(new ShareFragment());
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The theme must be set before setContentView inflates the layout, or the layout will not
        // use it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Log.d(TAG, "onCreate: targetSdkVersion = " + getApplicationContext().getApplicationInfo().targetSdkVersion);

        mSettingsManager = new SettingsManager(this);
        // init() runs before isUserNameEmpty() is read to choose the first page.
        mSettingsManager.init();

        mDecorView = getWindow().getDecorView();
        mDecorView.setOnSystemUiVisibilityChangeListener(this);
        // Saved before anything changes the flags, so setDefaultSystemUiVisibility can restore the
        // starting state.
        mDefaultSystemUiVisibility = mDecorView.getSystemUiVisibility();

        // Determine which function to show
        if (mSettingsManager.isUserNameEmpty()) {
            // Jump to UserNameEditFragment page
            addPage(new UserNameEditFragment());
        } else {
            // Jump to RoomListFragment page
            addPage(new RoomListFragment());
        }

        // The dialogs are built before the receiver is registered, so a broadcast can never reach
        // popAlertDialog with a null dialog.
        initDialogs();

        Utilities.requestPermissions(this);
        Utilities.hideAPIWarnings();

        // BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_POP_CONNECT_FAILED_DIALOG);
        filter.addAction(ACTION_POP_CONNECTION_REJECT_DIALOG);
        filter.addAction(ACTION_POP_AUTH_SYNC_FAILED_DIALOG);
        filter.addAction(ACTION_POP_MAX_CONNECTION_DIALOG);
        filter.addAction(ACTION_POP_SERVER_LOCK_REJECTION_DIALOG);
        filter.addAction(ACTION_POP_SMART_CONTROL_REJECT_DIALOG);
        filter.addAction(ACTION_BACK_TO_MAIN);
        filter.addAction(ACTION_POP_MODERATION_PERMISSION_DENIED_DIALOG);
        filter.addAction(ACTION_BACK_TO_SHAREPAGE);

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app, which covers every
        // sendBroadcast call in this class. It is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mMainReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(this, SenderService.class);
        // Binding completes asynchronously in onServiceConnected; BIND_AUTO_CREATE starts the
        // service if it is not running.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        // Created after bindService; queryGooglePlayOta then runs as the last step of onCreate.
        mConnectionManager = new ConnectionManager(this);

        // Query Google Play OTA
        queryGooglePlayOta();
    }

    @Override
    public void onDestroy() {

        // Undoes the receiver registration and the service binding made in onCreate.
        Log.d(TAG, "onDestroy");
        // Unregister Broadcast Receiver
        unregisterReceiver(mMainReceiver);

        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        // Set before super.onStop; from here on, page changes and dialog actions wait until
        // onResume.
        mIsStop = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
        mIsPaused = false;
        // Both flags are cleared before the replay below, so the replayed broadcast is handled
        // rather than deferred again, unless a dialog is still showing.
        mIsStop = false;

        // Keeps the screen on only while the activity is resumed; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // sendBroadcast is delivered asynchronously, so the reset below runs first, and a receiver
        // that defers the action again sets the field anew.
        if (mResumeBackReasonCode != null) {
            Log.d(TAG, "onResume: mResumeBackReasonCode = " + mResumeBackReasonCode);
            // Replay the broadcast
            sendBroadcast(new Intent(mResumeBackReasonCode));
            mResumeBackReasonCode = null;
        }

        // Runs after the replay is sent, so a back-to-main or back-to-share replay that cleared
        // this flag earlier stops the mirroring page here.
        if (mDelayedPopMirroringPage) {
            mDelayedPopMirroringPage = false;
            addMirroringFragment();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        mIsPaused = true;

        // Pairs with the addFlags call in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(config);
        // Only logs; orientation changes do not alter any state here.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "onSaveInstanceState VVVVVV");
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState VVVVVV");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent data) {

        Log.d(TAG, "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from Wi-Fi settings page
        if (requestCode == WIFI_SETTINGS_REQUEST_CODE) {
            // If current fragment is ConnectingFragment, go back to previous page
            if (getTopFragment() instanceof ConnectingFragment) {
                // Goes back from the connecting page whatever result the Wi-Fi settings page
                // returned.
                backPress();
            }
        }
        // Result of the screen capture permission request
        else if (requestCode == CAPTURE_PERMISSION_REQUEST_CODE) {
            // Completes the request started in requestMediaProjectionPermission by handing the
            // user's choice and data to the service binder.
            getSenderBinder().responseMediaProjectionPermission(resultCode, data);
        }
        // Result returned from Google Play OTA
        else if (requestCode == GOOGLE_PLAY_UPDATE_REQUEST_CODE) {
            // resultCode == Activity.RESULT_OK
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: Google Play update successfully");
            }
            // When update is cancelled
            else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: Google Play update canceled");
            } else {
                Log.w(TAG, "onActivityResult: Google Play update error");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Result of the runtime permission request
        if (requestCode == Utilities.PERMISSIONS_REQUEST_CODE) {
            // grantResults and permissions are parallel arrays. Each entry is only logged, and a
            // denial does not block any feature here.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "onRequestPermissionsResult: " + permissions[i] + " has been granted by user");
                    }
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d(TAG, "onRequestPermissionsResult: " + permissions[i] + " has been denied by user");
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // On the room list or user name page, back exits. Otherwise the first visible BaseFragment
        // in list order handles it, while getTopFragment scans from the end, so the two can pick
        // different fragments when several are visible.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        // Exit the APP
        if ((getTopFragment() instanceof RoomListFragment) ||
                (getTopFragment() instanceof UserNameEditFragment)) {
            finish();
        } else {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof BaseFragment) {
                    if (fragment.isVisible()) {
                        ((BaseFragment) fragment).onBackPress();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.d(TAG, "onSystemUiVisibilityChange");

        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            // Only the fully visible state schedules a re-hide. Each such change posts another
            // delayed runnable, and none are removed.
            mDecorView.postDelayed(this::hideSystemUI, HIDE_UI_DELAY_TIME_MS);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged hasFocus = " + hasFocus);
    }

    /**
     * The list is reversed so the most recently added visible BaseFragment wins. It returns null
     * when none is visible, and callers test it with instanceof, which is false for null, so the
     * forwarding methods then do nothing.
     */
    public BaseFragment getTopFragment() {

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        Collections.reverse(fragmentList);

        for (Fragment fragment : fragmentList) {
            if (fragment instanceof BaseFragment) {
                if (fragment.isVisible()) {
                    return (BaseFragment) fragment;
                }
            }
        }

        return null;
    }

    public void hideSystemUI() {
        // Hide the status and navigation bars
        if (mLastFragmentName.equals(RemoteViewFragment.class.getName())) {
            mDecorView.setSystemUiVisibility(UI_HIDE_FLAGS);
        }
    }

    public void setDefaultSystemUiVisibility() {
        // Display the status and navigation bars
        mDecorView.setSystemUiVisibility(mDefaultSystemUiVisibility);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so getAppContext has a value from then on.
        MainActivity.mContext = base;
    }

    public static Context getAppContext() {
        return MainActivity.mContext;
    }

    /**
     * Null until onServiceConnected runs.
     */
    public SenderService.SenderBinder getSenderBinder() {
        return mSenderBinder;
    }

    /**
     * Builds each dialog once and reuses it for every popAlertDialog call. All are non-cancelable,
     * so only the OK button closes them, and every OK button clears isDialogShowing.
     */
    private void initDialogs() {

        // Connection Error
        AlertDialog.Builder builderConnectError;
        builderConnectError = new AlertDialog.Builder(this, R.style.wps_dialog);
        builderConnectError.setTitle(getString(R.string.message_connection_error_title));
        builderConnectError.setMessage(getString(R.string.message_connection_error_message));
        // backToHome disconnects through the binder, unregisters the network callback and replaces
        // all pages with the room list; the flag is cleared afterwards.
        builderConnectError.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
            backToHome();
            isDialogShowing = false;
        });
        builderConnectError.setCancelable(false);

        mConnectionErrorDialog = builderConnectError.create();

        // Connection Reject
        AlertDialog.Builder builderConnectionReject;
        builderConnectionReject = new AlertDialog.Builder(this, R.style.wps_dialog);
        builderConnectionReject.setMessage(getString(R.string.message_connection_reject));
        builderConnectionReject.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
            backToHome();
            isDialogShowing = false;
        });
        builderConnectionReject.setCancelable(false);

        mConnectionRejectDialog = builderConnectionReject.create();

        // Authentication Synchronization Failed
        AlertDialog.Builder builderAuthSyncFailed;
        builderAuthSyncFailed = new AlertDialog.Builder(this, R.style.wps_dialog);
        builderAuthSyncFailed.setMessage(getString(R.string.message_auth_sync_failed));
        builderAuthSyncFailed.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
            backToHome();
            isDialogShowing = false;
        });
        builderAuthSyncFailed.setCancelable(false);

        mAuthSyncFailedDialog = builderAuthSyncFailed.create();

        // Max Connection Reached
        AlertDialog.Builder builderMaxConnection;
        builderMaxConnection = new AlertDialog.Builder(this, R.style.wps_dialog);
        builderMaxConnection.setMessage(getString(R.string.message_max_connection_reached));
        // Only clears the flag; the user stays on the current page.
        builderMaxConnection.setPositiveButton(getString(R.string.button_ok),
                (dialog, which) -> isDialogShowing = false);
        builderMaxConnection.setCancelable(false);

        mMaxConnectionDialog = builderMaxConnection.create();

        // Remote Server Lock
        AlertDialog.Builder builderServerLockReject;
        builderServerLockReject = new AlertDialog.Builder(this, R.style.wps_dialog);
        builderServerLockReject.setTitle(getString(R.string.message_server_lock_header));
        builderServerLockReject.setMessage(getString(R.string.message_server_lock_message));
        // changeToShareFragment broadcasts the share-page action, so the page swap goes through
        // the receiver.
        builderServerLockReject.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
            changeToShareFragment();

            isDialogShowing = false;
        });
        builderServerLockReject.setCancelable(false);

        mServerLockRejectDialog = builderServerLockReject.create();

        // Smart Control Reject
        AlertDialog.Builder builderSmartControlReject;
        builderSmartControlReject = new AlertDialog.Builder(this, R.style.wps_dialog);
        builderSmartControlReject.setMessage(getString(R.string.message_remote_control_reject));
        builderSmartControlReject.setPositiveButton(getString(R.string.button_ok),
                (dialog, which) -> isDialogShowing = false);
        builderSmartControlReject.setCancelable(false);

        mSmartControlRejectDialog = builderSmartControlReject.create();

        // Moderation permission denied
        AlertDialog.Builder builderModerationDenied;
        builderModerationDenied = new AlertDialog.Builder(this, R.style.wps_dialog);
        builderModerationDenied.setMessage(getString(R.string.moderation_permission_denied_message));
        builderModerationDenied.setPositiveButton(getString(R.string.moderation_permission_denied_ok_button),
                (dialog, which) -> isDialogShowing = false);
        builderModerationDenied.setCancelable(false);

        mModerationDeniedDialog = builderModerationDenied.create();
    }

    public void popAlertDialog(AlertDialog dialog) {

        // The new thread only posts to the UI thread, so the check and the show both run there. If
        // two calls come in quick succession, the first shows its dialog and sets the flag, and
        // the second is dropped rather than queued, because only the receiver defers actions.
        Thread simpleThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "popAlertDialog++");

                        runOnUiThread(() -> {
                            // isDialogShowing is set only here or through
                            // setDialogShowing(boolean). Every dialog is non-cancelable, so its OK
                            // button is the only thing that clears it again.
                            if (!dialog.isShowing() && !isDialogShowing) {
                                dialog.show();
                                isDialogShowing = true;
                            }
                        });

                        Log.d(TAG, "popAlertDialog--");
                    }
                });
        simpleThread.start();
    }

    public void addPage(Fragment fragment) {

        // A page requested while stopped is discarded; only addMirroringFragment stores such a
        // request for onResume.
        if (mIsStop) {
            return;
        }

        // The lock covers the whole transaction build and commit, which run on the calling thread,
        // since this method does not post to the UI thread.
        synchronized (getSupportFragmentManager()) {

            String tag = fragment.getClass().getName();

            if (getSupportFragmentManager().getFragments().size() > 0) {

                Fragment currentFragment = null;

                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

                // Keeps the last visible fragment in list order, and that is the one the new page
                // hides.
                for (Fragment f : fragmentList) {
                    if (f.isVisible()) {
                        currentFragment = f;
                    }
                }

                // If there is visible fragment
                if (currentFragment != null) {
                    // The class name serves as both the fragment tag and the back stack entry
                    // name, which lets backToPage pop by class name. commitAllowingStateLoss
                    // avoids an exception if state has already been saved.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_layout, fragment, tag)
                            .hide(currentFragment)
                            .addToBackStack(tag)
                            .commitAllowingStateLoss();
                } else {
                    // If there is no visible fragment
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_layout, fragment, tag)
                            .addToBackStack(tag)
                            .commitAllowingStateLoss();
                }
            } else {
                // If the first fragment
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_layout, fragment, tag)
                        .addToBackStack(tag)
                        .commitAllowingStateLoss();
            }

            // Update the last fragment name
            mLastFragmentName = tag;
        }
    }


    /**
     * popBackStack(tag, 0) pops every entry above the named one and keeps it. For example, with
     * the stack RoomList, Share, FileShare, passing ShareFragment's name leaves Share on top. If
     * no entry has that name, nothing is popped, yet mLastFragmentName still becomes the tag.
     */
    public void backToPage(String tag) {

        if (mIsStop) {
            return;
        }

        synchronized (getSupportFragmentManager()) {
            // The lock is released once the runnable is posted; the pop and the name update run
            // later on the UI thread.
            runOnUiThread(() -> {
                getSupportFragmentManager().popBackStack(tag, 0);
                mLastFragmentName = tag;
            });
        }
    }

    public void backPress() {

        if (mIsStop) {
            return;
        }

        synchronized (getSupportFragmentManager()) {

            FragmentManager fragmentManager = getSupportFragmentManager();

            // With one fragment or none, it falls back to the activity's default back handling.
            if (fragmentManager.getFragments().size() <= 1) {
                super.onBackPressed();
            } else {
                // Pops at once, so the getFragments call below already reflects the change; an
                // asynchronous pop would leave the old page visible in that loop.
                fragmentManager.popBackStackImmediate();

                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

                for (Fragment f : fragmentList) {
                    if (f.isVisible()) {

                        // Update the last fragment name
                        mLastFragmentName = f.getClass().getName();
                        // The class name of the first visible fragment is recorded, which matches
                        // the tag addPage gave it.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Replaces everything: each existing fragment is removed in its own transaction, then the new
     * page is added. Unlike addPage, the new page gets no back stack entry.
     */
    public void changeToPage(Fragment fragment) {

        if (mIsStop) {
            return;
        }

        synchronized (getSupportFragmentManager()) {
            runOnUiThread(() -> {
                FragmentManager fragmentManager = getSupportFragmentManager();

                List<Fragment> fragmentList = fragmentManager.getFragments();

                for (Fragment tempFragment : fragmentList) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(tempFragment)
                            .commit();
                }

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_layout, fragment, fragment.getClass().getName())
                        .commitAllowingStateLoss();

                // Update the last fragment name
                mLastFragmentName = fragment.getClass().getName();
            });
        }
    }

    /**
     * The order is disconnect, then unregister the network callback, then show the room list.
     * changeToPage does nothing while stopped, but the first two steps still run.
     */
    public void backToHome() {

        getSenderBinder().disconnect();
        mConnectionManager.unregisterNetworkCallback();
        changeToPage(new RoomListFragment());
    }

    /**
     * Synchronized for writes. It stores roomInfo.clone() rather than the passed reference; the
     * getter is not synchronized and returns the stored object itself.
     */
    public synchronized void setCurrentRoomInfo(RoomInfo roomInfo) {

        if (roomInfo == null) {
            Log.d(TAG, "clean roomInfo");
            mCurrentRoomInfo = null;
        } else {
            Log.d(TAG, "setCurrentRoomInfo: roomInfo = " + roomInfo.toString());
            mCurrentRoomInfo = roomInfo.clone();
        }
    }

    public RoomInfo getCurrentRoomInfo() {

        if (mCurrentRoomInfo != null) {
            Log.d(TAG, "getCurrentRoomInfo: roomInfo = " + mCurrentRoomInfo.toString());
        } else {
            Log.d(TAG, "getCurrentRoomInfo: roomInfo = null");
        }

        return mCurrentRoomInfo;
    }

    /**
     * Besides the dialog OK buttons, this is the only other way to change the flag. Setting it to
     * true makes the receiver defer every dialog action until it is cleared.
     */
    public void setDialogShowing(boolean isShowing) {
        this.isDialogShowing = isShowing;
    }

    @Override
    public void requestMediaProjectionPermission() {
        Log.d(TAG, "requestMediaProjectionPermission");

        // Uses the application's MediaProjectionManager to build the system capture consent
        // intent.
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplication().
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // This will result in a dialog asking to allow or disallow the creation from the permission
        // request
        Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
        // The user's choice comes back to onActivityResult() with CAPTURE_PERMISSION_REQUEST_CODE,
        // which hands it to the binder.
        startActivityForResult(permissionIntent, CAPTURE_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void setRoomInfo(RoomInfo roomInfo) {
        setCurrentRoomInfo(roomInfo);
    }

    @Override
    public RoomInfo getRoomInfo() {
        return getCurrentRoomInfo();
    }

    @Override
    public int getActiveFunction() {
        return mActiveFunction;
    }

    public void setActiveFunction(int function) {
        mActiveFunction = function;
    }

    /**
     * Returns the last page's class name as recorded by the navigation methods, not one of the
     * ACTION_ strings.
     */
    @Override
    public String getLastAction() {
        return mLastFragmentName;
    }

    /**
     * Returns STATE_NONE whenever the top page is not a FileShareFragment, including when no page
     * is visible.
     */
    @Override
    public int getFileShareState() {

        if (getTopFragment() instanceof FileShareFragment) {
            return ((FileShareFragment) getTopFragment()).getState();
        } else {
            return FileShareFragment.STATE_NONE;
        }
    }

    @Override
    public boolean isActivityPaused() {
        return mIsPaused;
    }

    @Override
    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    @Override
    public void setMirroring(boolean enable, boolean display) {
        // display is passed as enableMirroring's second parameter.
        enableMirroring(enable, display);
    }

    /**
     * This and the following page-specific commands act only when the top visible page has the
     * matching type; otherwise the call is dropped without notice.
     */
    @Override
    public void startFileTransmission() {
        if (getTopFragment() instanceof FileShareFragment) {
            ((FileShareFragment) getTopFragment()).startFileTransmission();
        }
    }

    @Override
    public void stopFileSharing() {
        if (getTopFragment() instanceof FileShareFragment) {
            ((FileShareFragment) getTopFragment()).stopFileSharing();
        }
    }

    @Override
    public void openCamera() {
        if (getTopFragment() instanceof CameraFragment) {
            ((CameraFragment) getTopFragment()).openCamera();
        }
    }

    @Override
    public void stopCameraStream() {
        // Returns by popping the back stack to the share page's entry, without checking which page
        // is on top.
        backToPage(ShareFragment.class.getName());
    }

    @Override
    public void stopVideoPlayback() {
        // Each video command is forwarded only to a VideoControlFragment on top; there is no
        // queueing if another page is shown.
        if (getTopFragment() instanceof VideoControlFragment) {
            ((VideoControlFragment) getTopFragment()).stopVideoPlayback();
        }
    }

    @Override
    public void pauseVideoPlayback(boolean pause) {
        if (getTopFragment() instanceof VideoControlFragment) {
            ((VideoControlFragment) getTopFragment()).pauseVideoPlayback(pause);
        }
    }

    @Override
    public void muteVideoPlayback(boolean enable, int reason) {
        if (getTopFragment() instanceof VideoControlFragment) {
            ((VideoControlFragment) getTopFragment()).muteVideoPlayback(enable, reason);
        }
    }

    @Override
    public void volumeUpDownVideoPlayback(int progress) {
        if (getTopFragment() instanceof VideoControlFragment) {
            ((VideoControlFragment) getTopFragment()).setVolumeOnVideoPlayback(progress);
        }
    }

    @Override
    public void fullscreenVideoPlayback(boolean isFullScreen) {
        if (getTopFragment() instanceof VideoControlFragment) {
            ((VideoControlFragment) getTopFragment()).fullscreenVideoPlayback(isFullScreen);
        }
    }

    @Override
    public void seekToVideoPlayback(int progress) {
        if (getTopFragment() instanceof VideoControlFragment) {
            ((VideoControlFragment) getTopFragment()).seekToVideoPlayback(progress);
        }
    }

    @Override
    public void onReceiveFilesDone() {
        // For a file share page, only the photo share type is notified, so other types get
        // nothing. For the APK install page, it is popped and SmartControlFragment is pushed; both
        // steps do nothing while stopped.
        if (getTopFragment() instanceof FileShareFragment) {
            if (((FileShareFragment) getTopFragment()).getShareType() == FileShareFragment.SHARE_TYPE_PHOTO) {
                ((FileShareFragment) getTopFragment()).onReceiveFilesDone();
            }
        } else if (getTopFragment() instanceof ApkInstallFragment) {

            backPress();
            addPage(new SmartControlFragment());
        }
    }

    @Override
    public void onReceiveFilesProgress(int progress) {
        // Progress reaches only the APK install page and is dropped for any other top page.
        if (getTopFragment() instanceof ApkInstallFragment)
            ((ApkInstallFragment) getTopFragment()).onReceiveFilesProgress(progress);
    }

    @Override
    public void isSomeoneSharing(boolean sharing) {
        // When someone is sharing
        if (getTopFragment() instanceof ApkInstallFragment) {
            ((ApkInstallFragment) getTopFragment()).isSomeoneSharing(sharing);
        }
    }

    @Override
    public void showRemoteTextKeyboard() {
        Log.d(TAG, "showRemoteTextKeyboard");
        // Keyboard show and hide requests reach only a SmartControlFragment on top.
        if (getTopFragment() instanceof SmartControlFragment) {
            ((SmartControlFragment) getTopFragment()).showRemoteTextKeyboard();
        }
    }

    @Override
    public void hideRemoteTextKeyboard() {
        Log.d(TAG, "hideRemoteTextKeyboard");
        if (getTopFragment() instanceof SmartControlFragment) {
            ((SmartControlFragment) getTopFragment()).hideRemoteTextKeyboard();
        }
    }

    @Override
    public void onRemoteControlSetupResult(int width, int height,
                                           boolean isCursorShown,
                                           boolean isVirtualMouseAvailable,
                                           boolean isTouchMouseAvailable,
                                           boolean isVirtualTouchAvailable,
                                           boolean isDisplayTouchAvailable,
                                           boolean isPenAsMouseAvailable,
                                           boolean isPenTouchAvailable,
                                           boolean isMouseWheelAvailable,
                                           boolean isRemoteTextKeyboardAvailable,
                                           int heightInPixels,
                                           int widthInPixels) {
        // Only logs. The logged availability ORs five of the capability flags: virtual touch,
        // display touch, pen as mouse, mouse wheel and remote keyboard.
        Log.d(TAG, "onRemoteControlSetupResult: " +
                "height = " + heightInPixels + ", " +
                "width = " + widthInPixels + ", " +
                "isSmartControlAvailable = " +
                (isVirtualTouchAvailable || isDisplayTouchAvailable || isPenAsMouseAvailable
                        || isMouseWheelAvailable || isRemoteTextKeyboardAvailable));
    }

    @Override
    public void onAuthResult(int result) {

        Log.d(TAG, "onAuthResult: result = " + result);

        // Success needs no action here, and a wrong login code goes only to a LoginFragment on
        // top. A sync failure is sent as a broadcast, so it takes the receiver's deferral and
        // teardown path. Any other value is only logged.
        switch (result) {
            case SenderManager.AUTHENTICATION_RESULT_SUCCESS: {
                break;
            }
            case SenderManager.AUTHENTICATION_RESULT_WRONG_LOGIN_CODE: {
                if (getTopFragment() instanceof LoginFragment) {
                    ((LoginFragment) getTopFragment()).onAuthResult(result);
                }
                break;
            }
            case SenderManager.AUTHENTICATION_RESULT_SYNC_FAILURE: {
                sendBroadcast(new Intent(ACTION_POP_AUTH_SYNC_FAILED_DIALOG));
                break;
            }
        }
    }

    @Override
    public void onModerationRoleChangeResult(int role) {
        // Update role when a user changes role, not related to permission granted state
        Log.d(TAG, "onModerationRoleChangeResult: role = " + role);

        // Unlike the top-page commands, this reaches every ReceiverEvents fragment, hidden ones
        // included; an empty list simply skips the loop.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        if (fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ReceiverEvents) {
                    ((ReceiverEvents) fragment).onModerationRoleChanged(role);
                }
            }
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.d(TAG, "onModerationRequestControl: action = " + action
                + ", permission = " + permission);

        // Same fan-out as the role change: every ReceiverEvents fragment gets the action and
        // permission, visible or not.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        if (fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ReceiverEvents) {
                    ((ReceiverEvents) fragment).onModerationRequestControl(action, permission);
                }
            }
        }
    }

    @Override
    public void onStreamingStateNotify(int state, int reason, String value) {

        Log.d(TAG, "onStreamingStateNotify: state = " + state + ", " +
                "reason = " + reason + ", value = " + value);

        // Streaming state goes to every ReceiverEvents fragment, so hidden pages stay in step with
        // the stream.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        if (fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ReceiverEvents) {
                    ((ReceiverEvents) fragment).onStreamingStateNotify(state, reason, value);
                }
            }
        }
    }

    @Override
    public void onServerStateSyncResult(String result) {

        Log.d(TAG, "onServerStateSyncResult: state = " + result);

        // Server state results are likewise sent to every ReceiverEvents fragment.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        if (fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ReceiverEvents) {
                    ((ReceiverEvents) fragment).onServerStateSyncResult(result);
                }
            }
        }
    }

    @Override
    public void onPasswordRequire() {
        // Replaces all pages with the login page, so it gets no back stack entry.
        changeToPage(new LoginFragment());
    }

    @Override
    public void startRemoteView() {
        // Pushing this page makes mLastFragmentName match the check in hideSystemUI, so the bars
        // can be hidden.
        addPage(new RemoteViewFragment());
    }

    /**
     * Goes through the receiver, so the switch is deferred to onResume while the activity is
     * stopped.
     */
    @Override
    public void changeToShareFragment() {
        // change to share fragment
        sendBroadcast(new Intent(ACTION_BACK_TO_SHAREPAGE));
    }

    @Override
    public void backToMain() {
        // Goes through the receiver, so while stopped, backToHome runs only after the replay in
        // onResume.
        sendBroadcast(new Intent(ACTION_BACK_TO_MAIN));
    }

    @Override
    public void onStreamOpenFailure(String reason) {
        Log.d(TAG, "onStreamOpenFailure: state = " + reason);

        // The failure reason goes to every ReceiverEvents fragment, visible or hidden.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        if (fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ReceiverEvents) {
                    ((ReceiverEvents) fragment).onStreamOpenFailure(reason);
                }
            }
        }
    }

    // Query Google Play Ota
    private void queryGooglePlayOta() {

        // It fetches update info asynchronously. Only when an update is available and the
        // immediate type is allowed does it start the update flow, whose result returns to
        // onActivityResult with GOOGLE_PLAY_UPDATE_REQUEST_CODE. Failed queries are only logged.
        Log.i(TAG, "queryGooglePlayOta");

        // Call create to obtain an instance of the manager interface
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Set up the task to obtain information about the update
        // This task returns the results of an operation to determine if update are available for the
        // host app and what update type is allowed
        Task appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // When the task is complete, the app checks for update availability and the update
        // type that is allowed
        appUpdateInfoTask.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()) {
                    // The task is used as a raw type, so its result must be cast to AppUpdateInfo.
                    AppUpdateInfo appUpdateInfo = (AppUpdateInfo) task.getResult();

                    Log.i(TAG, "queryGooglePlayOta: it.updateAvailability() = " + appUpdateInfo.updateAvailability());
                    Log.i(TAG, "queryGooglePlayOta: it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) = " +
                            appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));

                    // Determine if an update is available
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            // Determine where update type is allowed
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // Request the update
                        try {
                            // Pass the AppUpdateInfo returned by 'getAppUpdateInfo()'
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    // Return the result immediately or asynchronously
                                    AppUpdateType.IMMEDIATE,
                                    // The current activity making the update request
                                    MainActivity.this,
                                    // Update 'onActivityResult()' to handle results of the update
                                    GOOGLE_PLAY_UPDATE_REQUEST_CODE);
                            // Any exception from starting the flow is caught and printed, so
                            // onCreate's caller is unaffected.
                            Log.i(TAG, "queryGooglePlayOta: startUpdateFlowForResult");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "queryGooglePlayOta: failed");
                }
            }
        });
    }

    // Photo share page
    public void addPhotoSharePage() {
        // The share type goes into the fragment's arguments before addPage, so it is present when
        // the fragment is created.
        FileShareFragment fragment = new FileShareFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FileShareFragment.SHARE_TYPE, FileShareFragment.SHARE_TYPE_PHOTO);
        fragment.setArguments(bundle);
        addPage(fragment);
    }

    // Document share page
    public void addDocumentPage() {
        FileShareFragment fragment = new FileShareFragment();
        Bundle bundle = new Bundle();
        // Same setup as the photo page, but with the PDF share type.
        bundle.putInt(FileShareFragment.SHARE_TYPE, FileShareFragment.SHARE_TYPE_PDF);
        fragment.setArguments(bundle);
        addPage(fragment);
    }

    // Mirroring Fragment
    public void addMirroringFragment() {

        // When stopped, add the page later in onResume()
        if (mIsStop) {
            // onResume checks this flag after any replayed broadcast and then adds the page.
            mDelayedPopMirroringPage = true;
        } else {
            addPage(new MirroringControlFragment());
        }
    }

    // Connecting Fragment
    public void addConnectingFragment() {

        // The SSID is read only when the supplicant state is COMPLETED and is otherwise left
        // empty. The pattern strips one pair of enclosing quotes, so "\"Lab\"" becomes Lab, while
        // a string without both quotes, including the empty one, is left as it is.
        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = wifiManager.getConnectionInfo();
        // Check if the Wi-Fi is connected
        String currentConnectedSsid = "";
        if (info.getSupplicantState() == SupplicantState.COMPLETED) {
            currentConnectedSsid = info.getSSID();
        }

        final Pattern SSID_PATTERN = Pattern.compile("^\"(.*?)\"$");
        Matcher matcher = SSID_PATTERN.matcher(currentConnectedSsid);
        if (matcher.find()) {
            currentConnectedSsid = matcher.group(1);
        }

        // Get current RoomInfo
        RoomInfo roomInfo = getCurrentRoomInfo();
        // Without current room info, no connecting page is shown.
        if (roomInfo == null) {
            return;
        }

        addPage(new ConnectingFragment());
    }

    public void enableMirroring(boolean enable, boolean isLinkInvite) {

        Log.d(TAG, "enableMirroring: enable = " + enable);

        // The active function is recorded before the stream is started or stopped.
        mActiveFunction = enable ? FUNCTION_MIRRORING : FUNCTION_NONE;

        // Press mirroring icon on the ShareFragment
        // Enable mirroring
        if (enable) {
            // The screen stream is started first, then the mirroring page is added on the UI
            // thread; addMirroringFragment defers the page if the activity is stopped.
            getSenderBinder().startStream(SenderService.STREAM_TYPE_SCREEN);
            runOnUiThread(MainActivity.this::addMirroringFragment);
        } else {
            // Disable mirroring
            getSenderBinder().stopStream();
            // Stopping sends the share-page broadcast, so returning to the share page follows the
            // receiver's deferral rules.
            sendBroadcast(new Intent(ACTION_BACK_TO_SHAREPAGE));
        }
    }
}
