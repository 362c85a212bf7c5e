/*
 * Runs a bound Android service that links the app's screens to a native sender. Most SenderBinder
 * methods, both UI requests and results coming back from SenderManager, wrap their work in a
 * Runnable on one static single-thread executor, so status fields change in the order calls were
 * submitted. Those tasks update stream, connection and moderation state and then report to the
 * SenderServiceCallback, which setCallback must set before any task that uses it runs. onCreate
 * builds the EGL context, capture helper, HTTP server, notification and action receiver that
 * streaming needs, and onUnbind releases them. Notification actions map onto the same stream
 * controls the UI uses.
 */
package com.pelvara.chromesender;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.audio.WebRtcAudioRecord;

public class SenderService extends Service {
    /**
     * This value and SHOW_REMOTE_TEXT_KEYBOARD below are the only two nAction values
     * receiveRemoteControlCommand acts on; any other value is ignored there.
     */
    private static final int HIDE_REMOTE_TEXT_KEYBOARD = 1;
    private static final String TAG = "SenderService";
    /**
     * These five strings form the filter of mNotificationReceiver. ACTION_STOP_STREAM is also
     * broadcast by the service itself in onStreamingStateNotify state 6, so renaming it changes
     * both the notification path and that internal path.
     */
    private static final String ACTION_STOP_STREAM = "com.pelvara.sender.action.ACTION_STOP_STREAM";
    private static final String ACTION_FULL_SCREEN = "com.pelvara.sender.action.ACTION_FULL_SCREEN";
    private static final String ACTION_MUTE = "com.pelvara.sender.action.ACTION_MUTE";
    private static final String ACTION_SETTINGS = "com.pelvara.sender.action.ACTION_SETTINGS";
    private static final String ACTION_PLAY_PAUSE_STREAM = "com.pelvara.sender.action.ACTION_PLAY_PAUSE_STREAM";
    /**
     * The same id names the channel created on Android O and later and is also set on the builder,
     * so both must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "SENDER_CONTROLLER";
    private static final String NOTIFICATION_NAME = "WPS sender controller";
    /**
     * One id is shared by startForeground and enableNotification, so stopForeground(true) and
     * cancel in enableNotification(false) both act on the same posted notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Stream type values are not contiguous and are passed unchanged to nativeStartStream;
     * STREAM_TYPE_NONE marks that no stream is active and is restored at the end of stopStream.
     */
    public static final int STREAM_TYPE_NONE = 0;
    private static final int SHOW_REMOTE_TEXT_KEYBOARD = 0;
    public static final int STREAM_TYPE_SCREEN = 1;
    public static final int STREAM_TYPE_CAMERA = 6;
    public static final int STREAM_TYPE_FILE = 4;
    public static final int STREAM_TYPE_VIDEO = 9;
    public static final int STREAM_TYPE_BINARY = 7;
    private static final int AUDIO_RECORD_SAMPLE_RATE_HZ = 48000;
    /**
     * Codes for mirroringControl: STOP is handed to the UI, and the other three each toggle pause,
     * screen size or audio from the current state field.
     */
    public static final int MIRRORING_CONTROL_STOP = 0;
    public static final int MIRRORING_CONTROL_PLAY = 1;
    public static final int MIRRORING_CONTROL_SCREEN = 2;
    public static final int MIRRORING_CONTROL_AUDIO = 3;
    /**
     * Built once by initNotification and reused for every startForeground and notify call, so
     * onCreate must run initNotification before any stream starts.
     */
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    /**
     * Media projection grant stored by responseMediaProjectionPermission; startCapture only
     * proceeds when mResultCode equals Activity.RESULT_OK, and then hands mResultData to
     * ScreenCapturerAndroid.
     */
    private Intent mResultData;
    private int mResultCode;
    /**
     * Set by the startCapture task and cleared by stopVideoCapturer on the main thread; it is null
     * whenever no capturer has been made or the last stop succeeded.
     */
    public VideoCapturer mVideoCapturer;
    /**
     * Size chosen by getFitScreenSize on each startCapture and used for the startCapture width and
     * height.
     */
    private Size mCaptureSize;
    public SurfaceTextureHelper mSurfaceTextureHelper;
    /**
     * EGL context owned by the service; mSurfaceTextureHelper is created on it, so onUnbind
     * disposes the helper before releasing this.
     */
    private EglBase mEglBase;
    private SenderServiceCallback mCallback;
    private SenderManager mSenderManager;
    /**
     * Set to STOP in onCreate and afterwards only by executor tasks; the CONNECTING value is not
     * assigned anywhere in this class.
     */
    private int mStreamStatus; // 0: stop, 1: connecting, 2: play, 3: pause
    /**
     * connect sets CONNECTING, onPasswordRequire sets UNAUTHORIZED, a successful onConnectResult
     * sets AUTHORIZED and disconnect sets DISCONNECTED; a failed onConnectResult leaves the value
     * unchanged.
     */
    private int mConnectionStatus; // 0: disconnected, 1: connecting, 2: not auth., 3: auth.
    private int mStreamType = STREAM_TYPE_NONE;
    /**
     * Set by stream states 2 and 3 and reset to true by a successful onStreamingStopResult;
     * mirroringControl and the ACTION_MUTE receiver choose mute or unmute from it.
     */
    private boolean mIsMute = true; // Initially muted
    private boolean mIsFullScreen = false; // Initially restored window size
    /**
     * startStream and createAudioRecord both clear this and nothing in this class sets it true, so
     * the audio cases of onStreamingStateNotify reach the callback only for VIDEO streams.
     */
    private boolean mIsAudioRecordSupported = false;
    /**
     * Stored by setNetworkCallback; disconnect unregisters and clears it, while onUnbind only
     * unregisters it.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private boolean mWifiChanged = false;
    /**
     * Built by onRemoteStreamingStartResult and read by getRemoteViewUrl; it keeps its last value
     * until the next successful result.
     */
    private String mRemoteViewUrl;
    private int mModerationRole = SenderManager.MODERATION_ROLE_NONE;
    /**
     * Permission bits stored on MODERATION_CONTROL_LOCK; UNLOCK and disconnect reset them to 0.
     */
    private int mModerationPermission = 0;
    /**
     * True only while the last onServerStateSyncResult string equalled SERVER_STATE_NOTIFY_LOCK;
     * disconnect resets it.
     */
    private boolean mIsServerLocked = false;
    /**
     * Created in onCreate but started only for VIDEO streams in onStreamingOpenSuccess; stopStream
     * and onStreamingOpenFailure stop it for VIDEO, and onUnbind stops it and drops the reference.
     */
    private CustomHttpServer mHttpServer;

    private SenderBinder mSenderBinder;
    /**
     * Static, so every SenderService instance shares the one worker thread. Tasks run one at a
     * time in submission order, so a task that calls another binder method only queues that
     * method's work behind itself rather than running it inline.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Values stored in mConnectionStatus and returned by getConnectionStatus.
     */
    public interface ConnectionStatus {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int UNAUTHORIZED = 2;
        int AUTHORIZED = 3;
    }
    /**
     * Values stored in mStreamStatus and returned by getStreamStatus.
     */
    public interface StreamStatus {
        int STOP = 0;
        int CONNECTING = 1;
        int PLAY = 2;
        int PAUSE = 3;
    }

    public SenderService() {
        // Created in the constructor so the binder already exists when onCreate hands it to
        // SenderManager.
        mSenderBinder = new SenderBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started; the intent itself is not read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // SenderManager gets the binder before init runs; the binder's on* methods are the entry
        // points that queue state updates from results.
        mSenderManager = new SenderManager(mSenderBinder);
        mSenderManager.init();
        // Both status fields start at their idle values, which onConnectError and the mirroring
        // toggles compare against.
        mStreamStatus = StreamStatus.STOP;
        mConnectionStatus = ConnectionStatus.DISCONNECTED;
        // Pixel-buffer EGL with no shared parent context; it must exist before the next line
        // because the helper renders on its context.
        mEglBase = EglBase.create(null, EglBase.CONFIG_PIXEL_BUFFER);
        mSurfaceTextureHelper = SurfaceTextureHelper.create("VideoCapturerThread", mEglBase.getEglBaseContext());
        // Only constructed here; nothing listens on the port until onStreamingOpenSuccess starts
        // it for a VIDEO stream.
        mHttpServer = new CustomHttpServer(getApplicationContext(), VideoControlFragment.VIDEO_HTTP_LISTENING_PORT);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PLAY_PAUSE_STREAM);
        intentFilter.addAction(ACTION_STOP_STREAM);
        intentFilter.addAction(ACTION_MUTE);
        intentFilter.addAction(ACTION_FULL_SCREEN);
        intentFilter.addAction(ACTION_SETTINGS);
        // Marked not exported, so other apps cannot deliver these actions; broadcasts sent by this
        // service, such as state 6's stop, still arrive.
        ContextCompat.registerReceiver(this, mNotificationReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        initNotification();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy++");
        // Only the native manager is torn down here; the receiver, EGL, helper, network callback
        // and HTTP server are released in onUnbind.
        mSenderManager.deinit();
        Log.d(TAG, "onDestroy--");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Every client gets the same binder instance, so all clients share one set of state fields
        // and the one executor.
        return mSenderBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind++");
        // Unregistered first so no notification action can arrive while the capturer and its
        // helper are torn down below.
        unregisterReceiver(mNotificationReceiver);
        // This runs on the main thread, where the capturer is stopped, so it stops here at once,
        // before the helper and EGL below are released.
        if(mStreamStatus != StreamStatus.STOP){
            stopVideoCapturer();
        }
        if(mSurfaceTextureHelper != null){
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        if(mEglBase != null){
            mEglBase.release();
            mEglBase = null;
        }
        if (mNetworkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(mNetworkCallback);
        }
        if (mHttpServer != null) {
            // Stopped only when running, then the field is nulled so setHttpStreamingUrl,
            // stopStream and onStreamingOpenSuccess skip it through their null checks.
            if (mHttpServer.isAlive()) {
                mHttpServer.stop();
            }
            mHttpServer = null;
        }
        Log.d(TAG, "onUnbind--");
        // Returning false means the system will not call onRebind for later binds.
        return false;
    }

    /**
     * Stops and drops the capturer; runs on the main thread.
     */
    private void stopVideoCapturer() {
        // Does nothing when no capturer exists, so calling it twice is harmless.
        if(mVideoCapturer != null){
            try {
                mVideoCapturer.stopCapture();
                // The field is cleared only after stopCapture returns normally; if it throws, the
                // reference is kept and the exception is only logged.
                mVideoCapturer = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "stopCapture: InterruptedException");
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.e(TAG, "stopCapture: NullPointerException");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs on the caller's thread, not the executor, so the callback is in place for every task
     * that runs afterwards; tasks that use mCallback do not check it for null.
     */
    public void setCallback(SenderServiceCallback cb) {
        Log.d(TAG, "setCallback");
        mCallback = cb;
    }

    private Size getFitScreenSize() {
        // With the fit-aspect feature off, capture is always 1920x1080 whatever the screen shape.
        if (FeatureManager.getInstance(getApplicationContext()).getFeatureConfig(FeatureManager.ENABLE_FIT_ASPECT_RATIO) != FeatureManager.CONFIG_TRUE) {
            Log.d(TAG, "getFitScreenSize: fixed size = 1920x1080");
            return new Size(1920, 1080);
        }
        Size screenSize = Utilities.getScreenSize(getApplicationContext());
        // The fit box is portrait, 1080 wide by 1920 high, ratio 0.5625. A 720x1280 screen has the
        // same ratio, takes the else branch and gives 1920 * 0.5625 = 1080, so 1080x1920. A
        // 1920x1080 screen has ratio 1.778, takes the first branch and gives 1080 / 1.778 = 607.5,
        // truncated to 1080x607.
        Size maxResolution = new Size(1080, 1920);
        Size fitSize;
        float screen_ratio = (float) screenSize.getWidth() / (float) screenSize.getHeight();
        float max_resolution_ratio = (float) maxResolution.getWidth() / (float) maxResolution.getHeight();
        // A wider screen is limited by the box width and a narrower or equal one by its height, so
        // the result always fits inside 1080x1920 and keeps the screen ratio apart from the int
        // truncation.
        if (screen_ratio > max_resolution_ratio) {
            fitSize = new Size(maxResolution.getWidth(), (int) (maxResolution.getWidth() / screen_ratio));
        } else {
            fitSize = new Size((int) (maxResolution.getHeight() * screen_ratio), maxResolution.getHeight());
        }
        Log.d(TAG, "getFitScreenSize: screen size = " + screenSize.getWidth() + "x" + screenSize.getHeight());
        Log.d(TAG, "getFitScreenSize: fit size = " + fitSize.getWidth() + "x" + fitSize.getHeight());
        return fitSize;
    }

    private void initNotification() {
        // Builds the notification once; it is not posted here but only through startForeground or
        // enableNotification(true).
        Log.d(TAG, "initNotification");

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the channel silent; creating a channel that already exists with
            // this id does not add a second one.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(channel);
        } else {
            // Notification manager of devices with a Android OS version below O may still need to set these two configurations
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // Creates the notification.
        mNotification = notificationBuilder.build();
    }

    private void enableNotification(boolean enable) {
        // Posts or cancels the shared NOTIFICATION_ID entry; posting again just replaces it.
        if (enable) {
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        } else {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Ignores both arguments, clears mIsAudioRecordSupported and returns null, so
     * nativeStartStream receives no audio record for SCREEN or CAMERA either.
     */
    private WebRtcAudioRecord createAudioRecord(int resultCode, Intent data) {
        mIsAudioRecordSupported = false;
        return null;
    }

    /**
     * Handed to clients by onBind and to SenderManager by onCreate; its methods reach the outer
     * service fields directly.
     */
    class SenderBinder extends Binder {
        SenderService getService() {
            return SenderService.this;
        }

        /**
         * Stored on the executor, so a startCapture submitted after this call sees the new code
         * and data.
         */
        public void responseMediaProjectionPermission(int code, Intent intent){
            final Runnable runnable = () -> {
                mResultCode = code;
                mResultData = intent;
            };
            mExecutor.execute(runnable);
        }

        /**
         * The status becomes CONNECTING before the native call; the outcome arrives later through
         * onConnectResult, onPasswordRequire or onConnectError.
         */
        public void connect(String url){
            final Runnable runnable = () -> {
                Log.d(TAG, "connect");
                mConnectionStatus = ConnectionStatus.CONNECTING;
                String settingsUserName = mCallback.getSettingsManager().getSettingsInfo().USER_NAME;
                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // The device id is cut to its first MAX_UUID_LENGTH characters, so an id longer
                // than that limit is sent as its prefix while a shorter one is sent whole.
                if(androidId.length() > SenderManager.MAX_UUID_LENGTH){
                    androidId = androidId.substring(0, SenderManager.MAX_UUID_LENGTH);
                }
                mSenderManager.nativeConnect(url, settingsUserName, androidId);
            };
            mExecutor.execute(runnable);
        }

        public void disconnect(){
            final Runnable runnable = () -> {
                Log.d(TAG, "disconnect");
                // Repeated calls are no-ops once DISCONNECTED, so the native disconnect and the
                // network-callback unregister run at most once per connection.
                if (mConnectionStatus != ConnectionStatus.DISCONNECTED) {
                    mConnectionStatus = ConnectionStatus.DISCONNECTED;
                    mModerationRole = SenderManager.MODERATION_ROLE_NONE;
                    mModerationPermission = 0;
                    mIsServerLocked = false;
                    mSenderManager.nativeDisconnect();
                    if (mNetworkCallback != null) {
                        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        cm.unregisterNetworkCallback(mNetworkCallback);
                        // Cleared after unregistering so neither a later disconnect nor onUnbind
                        // unregisters the same callback a second time.
                        mNetworkCallback = null;
                    }
                }
            };
            mExecutor.execute(runnable);
        }

        public void startStream(int streamType){
            final Runnable runnable = () -> {
                Log.d(TAG, "startStream, type = " + streamType);
                // The type is stored before the switch and kept even for an unknown value, which
                // then only sets the type and starts nothing. mStreamStatus is not touched here;
                // onStreamingStartResult sets it later.
                mStreamType = streamType;
                mIsAudioRecordSupported = false;
                switch (streamType) {
                    case STREAM_TYPE_SCREEN: {
                        startForeground(NOTIFICATION_ID, mNotification);
                        // The audio record is always null because createAudioRecord returns null.
                        mSenderManager.nativeStartStream(mStreamType, createAudioRecord(mResultCode, mResultData));
                    }
                    break;

                    case STREAM_TYPE_CAMERA: {
                        startForeground(NOTIFICATION_ID, mNotification);
                        mSenderManager.nativeStartStream(mStreamType, createAudioRecord(mResultCode, mResultData));
                    }
                    break;

                    case STREAM_TYPE_FILE:
                    case STREAM_TYPE_VIDEO: {
                        startForeground(NOTIFICATION_ID, mNotification);
                        mSenderManager.nativeStartStream(mStreamType, null);
                    }
                    break;

                    // BINARY streams start without startForeground, so no notification is posted
                    // for them here.
                    case STREAM_TYPE_BINARY: {
                        mSenderManager.nativeStartStream(mStreamType, null);
                    }
                    break;

                    default:
                        break;
                }
            };
            mExecutor.execute(runnable);
        }

        public void stopStream(){
            final Runnable runnable = () -> {
                Log.d(TAG, "stopStream");
                // The status becomes STOP before the native stop, and the switch below reads the
                // old mStreamType, which is why it is reset to NONE only at the end.
                mStreamStatus = StreamStatus.STOP;
                mSenderManager.nativeStopStream();
                switch (mStreamType){
                    case STREAM_TYPE_SCREEN: {
                        // stopForeground(true) removes the foreground notification and
                        // enableNotification(false) cancels the same id again in case it had been
                        // posted by notify.
                        stopForeground(true);
                        enableNotification(false);
                    }
                    break;

                    case STREAM_TYPE_CAMERA: {
                        stopForeground(true);
                        enableNotification(false);
                    }
                    break;

                    case STREAM_TYPE_FILE: {
                        stopForeground(true);
                        enableNotification(false);
                    }
                    break;

                    case STREAM_TYPE_VIDEO: {
                        // The HTTP server only runs for VIDEO streams. It was started in
                        // onStreamingOpenSuccess, and onUnbind may have dropped it since.
                        if (mHttpServer != null) {
                            mHttpServer.stop();
                        }
                        stopForeground(true);
                        enableNotification(false);
                    }
                    break;

                    case STREAM_TYPE_BINARY:
                    default:
                        break;
                }
                // Cleared last; any callback that reads mStreamType after this task sees
                // STREAM_TYPE_NONE.
                mStreamType = STREAM_TYPE_NONE;
            };
            mExecutor.execute(runnable);
        }

        /**
         * This method and the forwarders below it up to sendControlSimulatorRemoteTextEvent each
         * queue one native call with the arguments unchanged and return before that call runs.
         */
        public void updateSenderInfo(int type, String value) {
            final Runnable runnable = () -> {
                mSenderManager.nativeUpdateSenderInfo(type, value);
            };
            mExecutor.execute(runnable);
        }

        public void setLoginCode(String loginCode){
            final Runnable runnable = () -> {
                mSenderManager.nativeSetLoginCode(loginCode);
            };
            mExecutor.execute(runnable);
        }

        public void sendFilePaths(String[] files) {
            final Runnable runnable = () -> {
                Log.v(TAG, "sendFilePaths");
                mSenderManager.nativeSendFilePaths(files);
            };
            mExecutor.execute(runnable);
        }

        public void sendInstallFilePath(String file) {
            final Runnable runnable = () -> {
                Log.v(TAG, "sendInstallFilePath");
                mSenderManager.nativeSendInstallFilePath(file);
            };
            mExecutor.execute(runnable);
        }

        public void setVideoStreamingUrl(String url) {
            final Runnable runnable = () -> {
                Log.v(TAG, "setVideoStreamingUrl");
                mSenderManager.nativeSetVideoStreamingUrl(url);
            };
            mExecutor.execute(runnable);
        }

        public void setHttpStreamingUrl(String url) {
            final Runnable runnable = () -> {
                Log.v(TAG, "setHttpStreamingUrl");
                if (mHttpServer != null) {
                    mHttpServer.setStreamingUrl(url);
                }
            };
            mExecutor.execute(runnable);
        }

        public void controlStream(int action, int file_index) {
            // The two-argument form passes an empty video matrix string.
            this.controlStream(action, file_index, "");
        }

        public void controlStream(int action, int file_index, String video_matrix) {
            final Runnable runnable = () -> {
                Log.v(TAG, "controlStream control = " + action + ", fileIndex = " + file_index + ", fileMatrix = " + video_matrix);
                mSenderManager.nativeControlStream(action, file_index, video_matrix);
            };
            mExecutor.execute(runnable);
        }

        public void sendControlSimulatorMouseEvent(int event, int x, int y, int button) {
            final Runnable runnable = () -> {
                mSenderManager.nativeSendControlSimulatorMouseEvent(event, x, y, button);
            };
            mExecutor.execute(runnable);
        }

        public void sendControlSimulatorKeyboardEvent(int eventCode, int keyCode) {
            final Runnable runnable = () -> {
                mSenderManager.nativeSendControlSimulatorKeyboardEvent(eventCode, keyCode);
            };
            mExecutor.execute(runnable);
        }

        public void sendControlSimulatorTouchEvent(int eventCode, int x, int y, int id) {
            final Runnable runnable = () -> {
                mSenderManager.nativeSendControlSimulatorTouchEvent(eventCode, x, y, id);
            };
            mExecutor.execute(runnable);
        }

        public void sendControlSimulatorRemoteTextEvent(String text) {
            final Runnable runnable = () -> {
                mSenderManager.nativeSenderControlSimulatorRemoteTextEvent(text);
            };
            mExecutor.execute(runnable);
        }

        public void onStreamingStartResult(boolean result){
            final Runnable runnable = () -> {
                Log.d(TAG, "onStreamingStartResult");
                // A failed start leaves the status at STOP; a successful one sets PLAY before the
                // type-specific work below.
                mStreamStatus = result ? StreamStatus.PLAY : StreamStatus.STOP;
                if (result) {
                    switch (mStreamType) {
                        case STREAM_TYPE_SCREEN:
                            // startCapture only queues another task, so capture begins after this
                            // task ends; the notification is posted now.
                            startCapture();
                            enableNotification(true);
                            break;

                        case STREAM_TYPE_CAMERA:
                            startCapture();
                            enableNotification(true);
                            // For CAMERA, capture is started through the same media projection
                            // path as SCREEN before the UI opens its camera.
                            mCallback.openCamera();
                            break;

                        case STREAM_TYPE_FILE:
                            enableNotification(true);
                            mCallback.startFileTransmission();
                            break;

                        // For BINARY, success tells the UI nobody else is sharing, and the failure
                        // branch below tells it someone is.
                        case STREAM_TYPE_BINARY:
                            mCallback.isSomeoneSharing(false);
                            break;

                        default:
                            break;
                    }
                } else if (mStreamType == STREAM_TYPE_BINARY) {
                    mCallback.isSomeoneSharing(true);
                }
            };
            mExecutor.execute(runnable);
        }

        public void onStreamingStopResult(boolean result){
            final Runnable runnable = () -> {
                Log.d(TAG, "onStreamingStopResult");
                if (result) {
                    // Only a successful stop resets the status, mute and full-screen flags to
                    // their starting values; a failed stop leaves them as they were.
                    mStreamStatus = StreamStatus.STOP;
                    mIsMute = true;
                    mIsFullScreen = false;
                }
            };
            mExecutor.execute(runnable);
        }

        public void onStreamingStateNotify(int state, int reason, String value){
            final Runnable runnable = () -> {
                Log.d(TAG, "onStreamingStateNotify state = " + state + ", reason = " + reason + ", value = " + value);
                // Cases 0 and 1 always update mStreamStatus; only SCREEN forwards the raw state to
                // the UI, and VIDEO maps it to pause or resume of local playback.
                switch (state){
                    case 0: // Stream paused
                    {
                        mStreamStatus = StreamStatus.PAUSE;
                        if (mStreamType == STREAM_TYPE_SCREEN) {
                            mCallback.onStreamingStateNotify(state, reason, value);
                        } else if (mStreamType == STREAM_TYPE_VIDEO) {
                            mCallback.pauseVideoPlayback(true);
                        }
                    }
                    break;

                    case 1: // Stream resumed
                    {
                        mStreamStatus = StreamStatus.PLAY;
                        if (mStreamType == STREAM_TYPE_SCREEN) {
                            mCallback.onStreamingStateNotify(state, reason, value);
                        } else if (mStreamType == STREAM_TYPE_VIDEO) {
                            mCallback.pauseVideoPlayback(false);
                        }
                    }
                    break;

                    case 2: // Audio stop
                    {
                        mIsMute = true;
                        if (mStreamType == STREAM_TYPE_SCREEN && mIsAudioRecordSupported) {
                            mCallback.onStreamingStateNotify(state, reason, value);
                        } else if (mStreamType == STREAM_TYPE_VIDEO) {
                            mCallback.muteVideoPlayback(true, reason);
                        }
                    }
                    break;

                    case 3: // Audio resume
                    {
                        mIsMute = false;
                        if (mStreamType == STREAM_TYPE_SCREEN && mIsAudioRecordSupported) {
                            mCallback.onStreamingStateNotify(state, reason, value);
                        } else if (mStreamType == STREAM_TYPE_VIDEO) {
                            mCallback.muteVideoPlayback(false, reason);
                        }
                    }
                    break;

                    case 4: // Full-Screen streaming
                    {
                        mIsFullScreen = true;
                        // Full-screen and restore are forwarded to the UI for every stream type,
                        // and VIDEO also resizes its local playback.
                        mCallback.onStreamingStateNotify(state, reason, value);
                        if (mStreamType == STREAM_TYPE_VIDEO) {
                            mCallback.fullscreenVideoPlayback(true);
                        }
                    }
                    break;

                    case 5: // Restore window size
                    {
                        mIsFullScreen = false;
                        mCallback.onStreamingStateNotify(state, reason, value);
                        if (mStreamType == STREAM_TYPE_VIDEO) {
                            mCallback.fullscreenVideoPlayback(false);
                        }
                    }
                    break;

                    case 6: // Broadcast stop
                    {
                        // Both branches broadcast ACTION_STOP_STREAM, which mNotificationReceiver
                        // handles like the notification stop button; FILE streams first return the
                        // UI to the share screen.
                        if (mStreamType == STREAM_TYPE_FILE) {
                            mCallback.changeToShareFragment();
                            sendBroadcast(new Intent(ACTION_STOP_STREAM));
                        } else {
                            sendBroadcast(new Intent(ACTION_STOP_STREAM));
                        }
                    }
                    break;

                    case 8: // Playback file progress
                    {
                        if (mStreamType == STREAM_TYPE_VIDEO) {
                            // value must be a decimal integer here. Otherwise parseInt
                            // throws NumberFormatException and this task ends without updating the
                            // playback.
                            mCallback.seekToVideoPlayback(Integer.parseInt(value));
                        }
                    }
                    break;

                    case 9: // Playback volume
                    {
                        // The same parseInt rule as state 8 applies: a non-integer value throws
                        // NumberFormatException and the volume is not changed.
                        if (mStreamType == STREAM_TYPE_VIDEO) {
                            mCallback.volumeUpDownVideoPlayback(Integer.parseInt(value));
                        }
                    }
                    break;

                    default:
                    {
                        // Any other state, including 7, is only logged.
                        Log.d(TAG, "onStreamingStateNotify: unhandled state = " + state);
                    }
                    break;
                }
            };
            mExecutor.execute(runnable);
        }

        public void onRemoteStreamingStartResult(int remoteId, String url, boolean result){
            final Runnable runnable = () -> {
                Log.d(TAG, "onRemoteStreamingStartResult");
                if (result) {
                    // For example, url "base" with remoteId 5 gives "base?remoteid=5"; the URL is
                    // kept even when the remote view function is not active, for a later
                    // getRemoteViewUrl.
                    mRemoteViewUrl = url + "?remoteid=" + remoteId;
                    if (mCallback.getActiveFunction() == MainActivity.FUNCTION_REMOTE_VIEW) {
                        mCallback.startRemoteView();
                    }
                }
            };
            mExecutor.execute(runnable);
        }

        public void onRemoteStreamingStopResult(int remoteId, boolean result){
            final Runnable runnable = () -> {
                // Only logs; no state changes when remote streaming stops.
                Log.d(TAG, "onRemoteStreamingStopResult");
            };
            mExecutor.execute(runnable);
        }

        public void onPasswordRequire(){
            final Runnable runnable = () -> {
                Log.d(TAG, "onPasswordRequire");
                // Marks the connection as waiting for a password before asking the UI;
                // setLoginCode is the request that answers it.
                mConnectionStatus = ConnectionStatus.UNAUTHORIZED;
                mCallback.onPasswordRequire();
            };
            mExecutor.execute(runnable);
        }

        public void onAuthResult(int result){
            final Runnable runnable = () -> {
                Log.d(TAG, "onAuthResult: result = " + result);
                // The result code is passed to the UI unchanged; mConnectionStatus is not changed
                // here.
                mCallback.onAuthResult(result);
            };
            mExecutor.execute(runnable);
        }

        public void onConnectResult(boolean result, String receiverName){
                final Runnable runnable = () -> {
                    Log.d(TAG, "onConnectResult");
                    Log.d(TAG, "onConnectResult: result = " + result + ", receiverName = " + receiverName);
                    if (result) {
                        RoomInfo roomInfo = mCallback.getRoomInfo();
                        // The receiver name replaces the room hostname before the status becomes
                        // AUTHORIZED; nativeSyncConfig then requests the configuration whose
                        // answer arrives in onConfigSyncResult.
                        roomInfo.hostname = receiverName;
                        mCallback.setRoomInfo(roomInfo);
                        mConnectionStatus = ConnectionStatus.AUTHORIZED;
                        mSenderManager.nativeSyncConfig();
                    } else {
                        // On rejection only a dialog broadcast is sent.
                        sendBroadcast(new Intent(MainActivity.ACTION_POP_CONNECTION_REJECT_DIALOG));
                    }
                };
                mExecutor.execute(runnable);
            }

        public void onConfigSyncResult(String configBuf) {
            final Runnable runnable = () -> {
                Log.d(TAG, "onConfigSyncResult");
                Log.d(TAG, "onConfigSyncResult: config = " + configBuf);
                // reset is called before updateFeatureConfig so the new buffer is applied to a
                // freshly reset FeatureManager, and the share screen is shown only afterwards.
                FeatureManager.getInstance(getApplicationContext()).reset();
                FeatureManager.getInstance(getApplicationContext()).updateFeatureConfig(configBuf);
                mCallback.changeToShareFragment();
            };
            mExecutor.execute(runnable);
        }

        public void onStreamingOpenSuccess(int clientId, boolean bFileShare, int supportTypeSize, String[] supportTypes) {
            final Runnable runnable = () -> {
                Log.d(TAG, "onStreamingOpenSuccess: clientId = " + clientId + ", isSupportFileSharing = " + bFileShare + ", supportTypeSize = " + supportTypeSize);
                // supportTypes must hold at least supportTypeSize entries, or the loop throws
                // ArrayIndexOutOfBoundsException before the HTTP server is started.
                for (int nIndex = 0; nIndex < supportTypeSize; nIndex++) {
                    Log.d(TAG, "onStreamingOpenSuccess: support type = " + supportTypes[nIndex]);
                }
                // Only VIDEO streams start the HTTP server; a start failure is logged and the
                // stream is left as it is.
                if (mStreamType == STREAM_TYPE_VIDEO && mHttpServer != null) {
                    try {
                        mHttpServer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Custom HTTP Server Start Exception.");
                    }
                }
            };
            mExecutor.execute(runnable);
        }

        public void onStreamingOpenFailure(int clientId, String msg) {
            final Runnable runnable = () -> {
                Log.d(TAG, "onStreamingOpenFailure: clientId = " + clientId);
                // A SCREEN failure both turns mirroring off here and falls through to the
                // max-connection dialog at the end, because SCREEN matches none of the other
                // branches; STREAM_TYPE_NONE also gets that dialog.
                if (mStreamType == STREAM_TYPE_SCREEN) {
                    mCallback.setMirroring(false, false);
                }
                if (mStreamType == STREAM_TYPE_VIDEO && mHttpServer != null) {
                    mHttpServer.stop();
                }
                if (mStreamType == STREAM_TYPE_BINARY) {
                    mCallback.isSomeoneSharing(true);
                } else if ( (mStreamType == STREAM_TYPE_CAMERA) ||
                        (mStreamType == STREAM_TYPE_VIDEO) ||
                        (mStreamType == STREAM_TYPE_FILE) ) {
                    mCallback.onStreamOpenFailure(msg);
                } else {
                    sendBroadcast(new Intent(MainActivity.ACTION_POP_MAX_CONNECTION_DIALOG));
                }
            };
            mExecutor.execute(runnable);
        }

        public void onConnectError() {
            final Runnable runnable = () -> {
                Log.d(TAG, "onConnectError");
                // The dialog is shown only if a stream or connection was active; the check must
                // come before the three calls below, because those queue tasks that reset both
                // fields.
                if (mStreamStatus != StreamStatus.STOP || mConnectionStatus != ConnectionStatus.DISCONNECTED) {
                    sendBroadcast(new Intent(MainActivity.ACTION_POP_CONNECT_FAILED_DIALOG));
                }
                // These calls queue their work behind this task, so the stream stops, then the
                // connection closes, then the capturer stop is posted to the main thread.
                stopStream();
                disconnect();
                stopCapture();
            };
            mExecutor.execute(runnable);
        }

        public void onReceiveFilesDone() {
            final Runnable runnable = () -> {
                Log.d(TAG, "onReceiveFilesDone");
                // Progress and completion of received files are passed to the UI unchanged.
                mCallback.onReceiveFilesDone();
            };
            mExecutor.execute(runnable);
        }

        public void onReceiveFilesProgress(int nProgress) {
            final Runnable runnable = () -> {
                Log.d(TAG, "onReceiveFilesProgress: progress = " + nProgress);
                mCallback.onReceiveFilesProgress(nProgress);
            };
            mExecutor.execute(runnable);
        }

        public void startCapture(){
            final Runnable runnable = () -> {
                Log.d(TAG, "startCapture");
                // SCREEN and CAMERA both capture the screen through ScreenCapturerAndroid; any
                // other type returns without touching mVideoCapturer.
                if ((mStreamType == STREAM_TYPE_SCREEN) || (mStreamType == STREAM_TYPE_CAMERA)) {
                    // Requires responseMediaProjectionPermission to have stored RESULT_OK earlier;
                    // otherwise capture is skipped and only logged.
                    if (mResultCode != Activity.RESULT_OK) {
                        Log.i(TAG, "startCapture: User didn't give permission to capture the screen.");
                        return;
                    }
                    mVideoCapturer = new ScreenCapturerAndroid(
                            mResultData, new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            Log.i(TAG, "ScreenCapturerAndroid: User revoked permission to capture the screen.");
                        }
                    });
                } else {
                    Log.i(TAG, "startCapture: not supported stream type for capture");
                    return;
                }
                // The capturer sends frames through the SurfaceTextureHelper from onCreate to the
                // observer the native manager supplies, at 30 frames per second and at the size
                // getFitScreenSize returns.
                if (mVideoCapturer != null) {
                    mVideoCapturer.initialize(mSurfaceTextureHelper, getApplicationContext(),
                            mSenderManager.nativeGetJavaVideoCapturerObserver());
                    mCaptureSize = getFitScreenSize();
                    mVideoCapturer.startCapture(mCaptureSize.getWidth(), mCaptureSize.getHeight(), 30);
                }
            };
            mExecutor.execute(runnable);
        }

        public void stopCapture(){
            final Runnable runnable = () -> {
                Log.d(TAG, "stopCapture");
                // Use main thread to stop capturer
                new Handler(Looper.getMainLooper()).post(() -> stopVideoCapturer());
            };
            mExecutor.execute(runnable);
        }

        public void startRemoteView() {
            final Runnable runnable = () -> {
                Log.d(TAG, "startRemoteView");
                mSenderManager.nativeStartRemoteView();
            };
            mExecutor.execute(runnable);
        }

        public void stopRemoteView() {
            final Runnable runnable = () -> {
                Log.d(TAG, "stopRemoteView");
                mSenderManager.nativeStopRemoteView();
            };
            mExecutor.execute(runnable);
        }

        public void startRemoteControl() {
            final Runnable runnable = () -> {
                Log.d(TAG, "startRemoteControl");
                mSenderManager.nativeStartRemoteControl();
            };
            mExecutor.execute(runnable);
        }

        public void stopRemoteControl() {
            final Runnable runnable = () -> {
                Log.d(TAG, "stopRemoteControl");
                mSenderManager.nativeStopRemoteControl();
            };
            mExecutor.execute(runnable);
        }

        public int[] setRemoteViewSurface(Surface surface) {
            Log.d(TAG, "setRemoteViewSurface");
            // Runs synchronously on the caller's thread, not on the executor, and returns the
            // native result array directly.
            return mSenderManager.nativeSetRemoteViewSurface(surface);
        }

        public Boolean getIsMute(){
            // The getters below read the fields directly without waiting, so they return the value
            // from the last task that has already run, not from tasks still queued.
            return mIsMute;
        }

        public Boolean getIsFullScreen(){
            return mIsFullScreen;
        }

        public int getStreamStatus(){
            return mStreamStatus;
        }

        public int getConnectionStatus(){
            return mConnectionStatus;
        }

        public int getModerationRole() {
            return mModerationRole;
        }

        public int getModerationPermission() {
            return mModerationPermission;
        }

        public String getRemoteViewUrl() {
            return mRemoteViewUrl;
        }

        public void receiveRemoteControlCommand(int nAction) {
            final Runnable runnable = () -> {
                // 0 shows and 1 hides the remote text keyboard; any other action does nothing.
                if (nAction == SHOW_REMOTE_TEXT_KEYBOARD) {
                    mCallback.showRemoteTextKeyboard();
                } else if (nAction == HIDE_REMOTE_TEXT_KEYBOARD) {
                    mCallback.hideRemoteTextKeyboard();
                }
            };
            mExecutor.execute(runnable);
        }

        public void onRemoteControlSetupResult(int hostOSType, int surfaceOrientation, boolean allowKey, boolean allowMouse, boolean allowTouch, boolean allowText, boolean allowClipboard, boolean allowFile, boolean allowAVrecord, boolean allowAVplayback, boolean allowQualitySetting, int width, int height) {
            final Runnable runnable = () -> {
                // All thirteen setup values pass to the UI unchanged.
                mCallback.onRemoteControlSetupResult(hostOSType, surfaceOrientation, allowKey, allowMouse, allowTouch, allowText, allowClipboard, allowFile, allowAVrecord, allowAVplayback, allowQualitySetting, width, height);
            };
            mExecutor.execute(runnable);
        }

        public void onModerationRequestControl(int action, int webinarPermissions) {
            final Runnable runnable = () -> {
                Log.d(TAG, "onModerationRequestControl: action = " + action + ", permission = " + webinarPermissions);
                switch (action) {
                    case SenderManager.MODERATION_CONTROL_START: {
                        // On START, a photo or document function leaves only its gallery or edit
                        // state for the share screen, the other listed functions always return
                        // there, and mirroring is then turned on in every case.
                        if (mCallback.getActiveFunction() == MainActivity.FUNCTION_PHOTO ||
                            mCallback.getActiveFunction() == MainActivity.FUNCTION_DOCUMENT) {
                            if (mCallback.getFileShareState() == FileShareFragment.STATE_GALLERY ||
                                mCallback.getFileShareState() == FileShareFragment.STATE_EDIT) {
                                mCallback.changeToShareFragment();
                            }
                        } else if (mCallback.getActiveFunction() == MainActivity.FUNCTION_REMOTE_VIEW ||
                                   mCallback.getActiveFunction() == MainActivity.FUNCTION_SMART_CONTROL ||
                                   mCallback.getActiveFunction() == MainActivity.FUNCTION_SCREEN_CONTROL ||
                                   mCallback.getActiveFunction() == MainActivity.FUNCTION_APK_INSTALL ||
                                   mCallback.getActiveFunction() == MainActivity.FUNCTION_VIDEO) {
                            mCallback.changeToShareFragment();
                        }
                        mCallback.setMirroring(true, true);
                    }
                    break;

                    case SenderManager.MODERATION_CONTROL_STOP: {
                        switch (mStreamType) {
                            case STREAM_TYPE_SCREEN: {
                                mCallback.setMirroring(false, true);
                            }
                            break;

                            case STREAM_TYPE_CAMERA: {
                                // stopStream queues behind this task, so the UI's camera stop runs
                                // before the native stream stops.
                                mSenderBinder.stopStream();
                                mCallback.stopCameraStream();
                            }
                            break;

                            case STREAM_TYPE_VIDEO: {
                                mCallback.stopVideoPlayback();
                            }
                            break;

                            case STREAM_TYPE_FILE: {
                                mCallback.stopFileSharing();
                                mCallback.changeToShareFragment();
                            }
                            break;

                            default:
                                break;
                        }
                    }
                    break;

                    case SenderManager.MODERATION_CONTROL_DISCONNECT: {
                        // disconnect is queued, so backToMain runs before the connection is
                        // closed.
                        disconnect();
                        mCallback.backToMain();
                    }
                    break;

                    case SenderManager.MODERATION_CONTROL_LOCK: {
                        // The lock stores the permission bits, and while the APK install function
                        // is active a denied dialog is also shown.
                        mModerationPermission = webinarPermissions;
                        if (mCallback.getActiveFunction() == MainActivity.FUNCTION_APK_INSTALL) {
                            sendBroadcast(new Intent(MainActivity.ACTION_POP_MODERATION_PERMISSION_DENIED_DIALOG));
                        }
                    }
                    break;

                    case SenderManager.MODERATION_CONTROL_UNLOCK: {
                        mModerationPermission = 0;
                    }
                    break;
                }
                // The UI hears about every action after the local handling, including action
                // values none of the cases match.
                mCallback.onModerationRequestControl(action, webinarPermissions);
            };
            mExecutor.execute(runnable);
        }

        public void onModerationRoleChangeResult(int role) {
            final Runnable runnable = () -> {
                Log.d(TAG, "onModerationRoleChangeResult");
                mModerationRole = role;
                mCallback.onModerationRoleChangeResult(role);
            };
            mExecutor.execute(runnable);
        }

        public void onServerStateSyncResult(String serverState) {
            final Runnable runnable = () -> {
                Log.d(TAG, "onServerStateSyncResult: " + serverState);
                // Any string other than SERVER_STATE_NOTIFY_LOCK unlocks; serverState must not be
                // null, since equals is called on it.
                if (serverState.equals(SenderManager.SERVER_STATE_NOTIFY_LOCK)) {
                    mIsServerLocked = true;
                } else {
                    mIsServerLocked = false;
                }
                mCallback.onServerStateSyncResult(serverState);
            };
            mExecutor.execute(runnable);
        }

        public void setWifiChanged(boolean changed) {
            final Runnable runnable = () -> {
               // Written on the executor while getWifiChanged reads directly, so a get just after
               // a set may still return the old value.
               mWifiChanged = changed;
            };
            mExecutor.execute(runnable);
        }

        public boolean getWifiChanged() {
           return mWifiChanged;
        }

        public void playCameraStream(final boolean play) {
            final Runnable runnable = () -> {
                // controlStream queues a second task, so the native pause or resume runs two hops
                // after this call.
                controlStream(play ? SenderManager.CONTROL_STREAM_RESUME : SenderManager.CONTROL_STREAM_PAUSE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
            };
            mExecutor.execute(runnable);
        }

        public int getStreamType() {
            Log.d(TAG, "getStreamType: type = " + mStreamType);
            return mStreamType;
        }

        public void setNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
            final Runnable runnable = () -> {
                // Stored on the executor; disconnect and onUnbind are the places that unregister
                // it.
                mNetworkCallback = networkCallback;
            };
            mExecutor.execute(runnable);
        }

        public void mirroringControl(int control) {
            // Runs on the caller's thread and reads the status fields directly; PLAY does nothing
            // while the status is STOP or CONNECTING.
            Log.d(TAG, "mirroringControl: control = " + control);
            switch (control) {
                case MIRRORING_CONTROL_STOP:
                    mCallback.setMirroring(false, false);
                    break;
                case MIRRORING_CONTROL_PLAY:
                    if(mStreamStatus == StreamStatus.PLAY) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_PAUSE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else if(mStreamStatus == StreamStatus.PAUSE) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_RESUME, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    break;
                case MIRRORING_CONTROL_SCREEN:
                    if (mIsFullScreen) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_SPLIT_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_FULL_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    break;
                case MIRRORING_CONTROL_AUDIO:
                    if (mIsMute) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_UNMUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_MUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    break;
            }
        }

        public boolean isServerInLockState() {
            return mIsServerLocked;
        }
    }

    /**
     * Handles the notification actions in two steps, first mapping the action string to a code and
     * then acting on it; an unknown action leaves the code at -1 and does nothing.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);

            int nAction = -1;
            switch (action) {
                case ACTION_PLAY_PAUSE_STREAM: {
                    nAction = 0;
                }
                break;
                case ACTION_STOP_STREAM: {
                    nAction = 1;
                }
                break;
                case ACTION_MUTE: {
                    nAction = 2;
                }
                break;
                case ACTION_FULL_SCREEN: {
                    nAction = 3;
                }
                break;
                case ACTION_SETTINGS: {
                    nAction = 4;
                }
                break;
            }

            switch (nAction) {
                case 0:
                {
                    Log.d(TAG, "action = ACTION_PLAY_PAUSE_STREAM");
                    // Same toggle as mirroringControl's PLAY: pause when playing, resume when
                    // paused, nothing otherwise.
                    if(mStreamStatus == StreamStatus.PLAY) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_PAUSE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else if(mStreamStatus == StreamStatus.PAUSE) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_RESUME, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                }
                break;

                case 1:
                {
                    Log.d(TAG, "action = ACTION_STOP_STREAM");
                    Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // service context rather than from an activity.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(activityIntent);
                    // Each stream type is stopped through the UI path that owns it; CAMERA also
                    // queues a native stopStream, which runs after stopCameraStream has been
                    // called, and BINARY or NONE only bring the activity forward.
                    if (mStreamType == STREAM_TYPE_SCREEN) {
                        mCallback.setMirroring(false, false);
                    } else if (mStreamType == STREAM_TYPE_CAMERA) {
                        mSenderBinder.stopStream();
                        mCallback.stopCameraStream();
                    } else if (mStreamType == STREAM_TYPE_FILE) {
                        mCallback.stopFileSharing();
                    } else if (mStreamType == STREAM_TYPE_VIDEO) {
                        mCallback.stopVideoPlayback();
                    }
                    // Asks to close the notification shade after a button in it is tapped. From
                    // Android 12 apps may no longer send it, so only older versions do.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                }
                break;

                case 2:
                {
                    Log.d(TAG, "action = ACTION_MUTE");
                    // Toggles from mIsMute, which only changes when states 2 and 3 arrive, so
                    // repeated taps before the reply send the same command again.
                    if(mIsMute) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_UNMUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_MUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                }
                break;

                case 3:
                {
                    Log.d(TAG, "action = ACTION_FULL_SCREEN");
                    // Toggles between split and full screen from mIsFullScreen, which only changes
                    // when states 4 and 5 arrive.
                    if(mIsFullScreen) {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_SPLIT_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        mSenderBinder.controlStream(SenderManager.CONTROL_STREAM_FULL_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                }
                break;

                case 4:
                {
                    Log.d(TAG, "action = ACTION_SETTINGS");
                    // Only brings the main activity forward and, before Android 12, closes the
                    // notification shade; no stream state changes.
                    Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(activityIntent);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                }
                break;
            }
        }
    };
}
