/*
 * Bridges Java and a native sender library that the static initializer loads. The native*
 * declarations are the entry points into that library. The int-returning on* methods log an event,
 * and most of them forward it to the SenderService.SenderBinder given at construction; each one
 * returns 0. WebSocket traffic goes through the single WsClient field: onWsConnect builds and
 * connects it, and onWsSend, onWsClose and onWsError act on that instance, so onWsConnect must
 * have succeeded before any of them. The constant groups supply the integer and string codes used
 * with these calls.
 */
package com.pelvara.chromesender;

import android.util.Log;
import android.view.Surface;

import java.net.URI;
import java.net.URISyntaxException;

import org.webrtc.CapturerObserver;
import org.webrtc.audio.WebRtcAudioRecord;

public class SenderManager {
	private static final String TAG = "SenderManagerJava";

	//client info type
	public static final int INFO_TYPE_USERNAME = 0;
	/**
	 * Values for the infoType argument of an update-sender-info call; SettingsFragment passes
	 * INFO_TYPE_USERNAME with the new display name to the binder's updateSenderInfo.
	 */
	public static final int INFO_TYPE_NONE     = 1;

	//server state notification
	public static final String SERVER_STATE_NOTIFY_LOCK = "Lock";
	public static final String SERVER_STATE_NOTIFY_UNLOCK = "UnLock";

	//rejection reason
	public static final String REJECTION_CODE_REASON_LOCK = "RejectMethodInLockMode";

	//authentication result
	public static final int AUTHENTICATION_RESULT_SUCCESS          = 0;
	public static final int AUTHENTICATION_RESULT_WRONG_LOGIN_CODE = 1;
	public static final int AUTHENTICATION_RESULT_SYNC_FAILURE     = 2;

	//control stream
	public static final int CONTROL_STREAM_PAUSE      = 0;
	public static final int CONTROL_STREAM_RESUME     = 1;
	public static final int CONTROL_STREAM_MUTE       = 2;
	public static final int CONTROL_STREAM_UNMUTE     = 3;
	public static final int CONTROL_STREAM_FULL_SCREEN = 4;
	public static final int CONTROL_STREAM_SPLIT_SCREEN = 5;
	public static final int CONTROL_STREAM_STOP		 = 6;
	public static final int CONTROL_STREAM_STOP_ALL		 = 7;
	public static final int CONTROL_STREAM_SEEK		   = 8;
	public static final int CONTROL_STREAM_VOLUME		 = 9;

	/**
	 * The real stream actions use the contiguous codes 0 to 9, so -1 can never collide with one of
	 * them.
	 */
	public static final int CONTROL_STREAM_NONE		   = -1;
	
	/**
	 * Also -1, used as the value for when no file index applies.
	 */
	public static final int CONTROL_STREAM_FILE_INDEX_NONE   = -1;

	//control stream reason
	public static final int CONTROL_STREAM_REASON_AUDIO_REQUEST_FAIL = 0;
	public static final int CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON   = 1;
	public static final int CONTROL_STREAM_REASON_NONE               = 2;

	//moderation role
	public static final int MODERATION_ROLE_ATTENDEE      = 0;
	public static final int MODERATION_ROLE_MODERATOR     = 1;
	public static final int MODERATION_ROLE_PRESENTER     = 2;
	public static final int MODERATION_ROLE_NONE          = 3;

	//moderation permission
	public static final int MODERATION_PERMISSION_PROJECTION     = 1 << 0;
	/**
	 * Each permission is a single bit, so several can be OR-ed into one mask: for example
	 * PROJECTION | AUDIO | SMARTCONTROL = 1 + 2 + 16 = 19. Test one with (mask &
	 * MODERATION_PERMISSION_AUDIO) != 0.
	 */
	public static final int MODERATION_PERMISSION_AUDIO          = 1 << 1;
	public static final int MODERATION_PERMISSION_REMOTEVIEW     = 1 << 2;
	public static final int MODERATION_PERMISSION_SCREENCONTROL  = 1 << 3;
	public static final int MODERATION_PERMISSION_SMARTCONTROL   = 1 << 4;

	//moderation control
	public static final int MODERATION_CONTROL_START                = 4;
	/**
	 * The moderation codes are not in declaration order. PAUSE to UNMUTE take 0 to 3, START and
	 * STOP take 4 and 5, and NONE is 11, so compare against the constants, never against
	 * positions.
	 */
	public static final int MODERATION_CONTROL_STOP                 = 5;
	public static final int MODERATION_CONTROL_PAUSE                = 0;
	public static final int MODERATION_CONTROL_RESUME               = 1;
	public static final int MODERATION_CONTROL_MUTE                 = 2;
	public static final int MODERATION_CONTROL_UNMUTE               = 3;
	public static final int MODERATION_CONTROL_DISCONNECT           = 6;
	public static final int MODERATION_CONTROL_DISCONNECT_ALL       = 7;
	public static final int MODERATION_CONTROL_THUMBNAIL            = 8;
	public static final int MODERATION_CONTROL_LOCK                 = 9;
	public static final int MODERATION_CONTROL_UNLOCK               = 10;
	public static final int MODERATION_CONTROL_NONE                 = 11;

	static {
		// Runs once when the class loads, so the library is bound before any instance or native
		// call exists. If loading fails, UnsatisfiedLinkError is thrown and the class cannot be
		// used.
		System.loadLibrary("NativeSenderManager");
	}

	/**
	 * 36 is the length of a UUID in its canonical hyphenated text form: 32 hex digits plus 4
	 * hyphens.
	 */
	public static final int MAX_UUID_LENGTH = 36;

	/**
	 * Null until onWsConnect runs, and replaced by each successful onWsConnect. onWsClose,
	 * onWsError and onWsSend dereference it without a check.
	 */
	private WsClient mWsClient;
	/**
	 * Several callbacks below use it without a null check, so the binder passed in must be
	 * non-null.
	 */
	private SenderService.SenderBinder mSenderBinder;

	public SenderManager(SenderService.SenderBinder binder) {
		mSenderBinder = binder;
	}

	/**
	 * Implemented in the NativeSenderManager library. The Java methods in this class that call a
	 * native method ignore its int result.
	 */
	public native int nativeStartStream(int stream_type, WebRtcAudioRecord recorder);
	public native int nativeStopStream();
	public native int nativeStartRemoteView();
	public native int nativeStopRemoteView();
	public native int nativeStartRemoteControl();
	public native int nativeStopRemoteControl();
	public native int nativeDisconnect();
	public native int nativeSetVideoStreamingUrl(String url);
	public native int nativeSyncConfig();
	public native int nativeUpdateSenderInfo(int infoType, String value);
	public native int nativeSetLoginCode(String loginCode);
	public native int nativeOnWsOpen();
	public native int nativeOnWsClose();
	public native int nativeOnWsError();
	public native int nativeOnWsMessage(String message);
	public native int[] nativeSetRemoteViewSurface(Surface remoteSurface);
	public native int nativeSendControlSimulatorTouchEvent(int touch_type, int x, int y, int pointer_id);
	public native int nativeSendControlSimulatorMouseEvent(int mouse_type, int x, int y, int button);
	public native int nativeSenderControlSimulatorRemoteCommandEvent(int remote_command);
	public native int nativeSenderControlSimulatorRemoteTextEvent(String remote_text);
	public native int nativeSendControlSimulatorKeyboardEvent(int keyboard_event_type, int keyboard_event);
	public native CapturerObserver nativeGetJavaVideoCapturerObserver();
	public native int nativeControlStream(int action, int file_index, String value);
	public native int nativeSendFilePaths(String[] file_paths);
	public native int nativeConnect(String url, String user_name, String sender_id);
	public native int nativeSendInstallFilePath(String file_path);
	private native int nativeInit();
	private native int nativeDeinit();

	/**
	 * init and deinit each only log and call their private native counterpart.
	 */
	public void init() {
		Log.d(TAG, "init");
		nativeInit();
    }

	public void deinit() {
		Log.d(TAG,"deinit");
		nativeDeinit();
    }

	/**
	 * Reports the error to the binder first, then notifies native code through nativeOnWsClose
	 * rather than nativeOnWsError.
	 */
	public void onWsErrorFromJava() {
		Log.d(TAG, "onWsErrorFromJava");
		mSenderBinder.onConnectError();
		nativeOnWsClose();
	}

    /**
     * With an unparsable URL this prints the stack trace and returns 0 without connecting or
     * notifying anyone, and any earlier client stays in place. The caller cannot tell this case
     * from success by the return value.
     */
    public int onWsConnect(String url) {
		Log.d(TAG, "onWsConnect: url = "+ url);
		URI uri;
		try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return 0;
        }

		mWsClient = new WsClient(uri);
		// The back-reference is set before connect(), so the client already holds this manager
		// when connecting starts.
		mWsClient.setSenderManager(this);
		mWsClient.connect();
		return 0;
	}

    public int onWsClose() {
		Log.d(TAG, "onWsClose:");
		// Throws NullPointerException if onWsConnect never created a client.
		mWsClient.close();
		
		return 0;
    }

    public int onWsError() {
		Log.d(TAG, "onWsError:");
		// The socket is closed before the binder is told, so the binder learns of the error after
		// the client is already shut.
		mWsClient.close();
		mSenderBinder.onConnectError();
		
		return 0;
    }

    public int onWsSend(String message) {
		Log.d(TAG, "onWsSend: message = "+ message);
		mWsClient.sendData(message);
		
		return 0;
    }
	
	public int onPasswordRequire(int length) {
		Log.d(TAG, "onPasswordRequire: passwordLength = "+ length);
		mSenderBinder.onPasswordRequire();
		return 0;
	}

	public int onAuthResult(int result) {
		Log.d(TAG, "onAuthResult: result = "+ result);
		mSenderBinder.onAuthResult(result);
		return 0;
	}

	public int onConnectResult(boolean accept, String reason) {
		Log.d(TAG, "onConnectResult");
		mSenderBinder.onConnectResult(accept, reason);
		return 0;
	}
	
	public int onConfigSyncResult(String config_info) {
		Log.d(TAG,"onConfigSyncResult");
		mSenderBinder.onConfigSyncResult(config_info);
		return 0;
	}

	public int onServerStateSyncResult(String state) {
		Log.d(TAG,"onServerStateSyncResult: " + state);
		mSenderBinder.onServerStateSyncResult(state);
		return 0;
	}

	/**
	 * supportTypes must hold at least supportTypeSize entries, or the logging loop throws
	 * ArrayIndexOutOfBoundsException before the binder is called. For example, a size of 2 with a
	 * one-element array fails at i = 1.
	 */
	public int onStreamingOpenSuccess(int clientId, boolean isSupportFileSharing, int supportTypeSize, String[] supportTypes) {
		Log.d(TAG,"onStreamingOpenSuccess: clientId = "+clientId+", isSupportFileSharing = "+isSupportFileSharing+", supportTypeSize = "+supportTypeSize);
		for(int i=0;i<supportTypeSize;i++){
			Log.d(TAG,"onStreamingOpenSuccess: support type = " + supportTypes[i]);
		}
		mSenderBinder.onStreamingOpenSuccess(clientId,isSupportFileSharing,supportTypeSize,supportTypes);
		return 0;
	}

	public int onStreamingOpenFailure(int clientId, String rejectCode) {
		Log.d(TAG,"onStreamingOpenFailure: clientId = "+clientId+", rejectCode = "+rejectCode);
		mSenderBinder.onStreamingOpenFailure(clientId, rejectCode);
		return 0;
	}

	/**
	 * Only logs; nothing is forwarded to the binder.
	 */
	public int onStreamingClosed(int clientId) {
		Log.d(TAG,"onStreamingClosed: clientId = "+clientId);
		return 0;
	}
	
	public int onStreamingStartResult(int sessionId, boolean result) {
		Log.d(TAG,"onStreamingStartResult: sessionId = "+sessionId+", result = "+result);
		if(mSenderBinder!=null){
			// sessionId is only logged; the binder receives just the result flag.
			mSenderBinder.onStreamingStartResult(result);
		}
		return 0;
	}
	
	public int onStreamingStopResult(int sessionId, boolean result) {
		Log.d(TAG,"onStreamingStopResult: sessionId = "+sessionId+", result = "+result);
		if(mSenderBinder!=null){
			mSenderBinder.onStreamingStopResult(result);
			// stopCapture runs whenever a binder exists, whether result is true or false.
			mSenderBinder.stopCapture();
		}
		return 0;
	}
	
	public int onStreamingStateNotify(int sessionId, int state, int reason, String value) {
		Log.d(TAG,"onStreamingStateNotify: sessionId = "+sessionId+", state = "+state+", reason = "+reason+", value = "+value);
		if(mSenderBinder!=null){
			// sessionId is dropped here as well; only state, reason and value reach the binder.
			mSenderBinder.onStreamingStateNotify(state,reason,value);
		}
		return 0;
	}
	
	public int onRemoteStreamingStartResult(int remoteId, String url, boolean result) {
		Log.d(TAG,"onRemoteStreamingStartResult: remoteId = "+remoteId+", url = "+url+", result = "+result);
		if(mSenderBinder!=null){
			mSenderBinder.onRemoteStreamingStartResult(remoteId, url, result);
		}
		return 0;
	}

	public int onRemoteStreamingStopResult(int remoteId, boolean result) {
		Log.d(TAG,"onRemoteStreamingStartResult: remoteId = "+remoteId+", result = "+result);
		if(mSenderBinder!=null){
			mSenderBinder.onRemoteStreamingStopResult(remoteId, result);
		}
		return 0;
	}

	public int onReceiveFilesDone() {
		Log.d(TAG,"onReceiveFilesDone");
		if(mSenderBinder!=null){
			mSenderBinder.onReceiveFilesDone();
		}
		return 0;
	}

	public int onReceiveFilesProgress(int progress) {
		Log.d(TAG,"onReceiveFilesProgress");
		if(mSenderBinder!=null){
			mSenderBinder.onReceiveFilesProgress(progress);
		}
		return 0;
	}

	public int onReceiveRemoteControlCommand(int cmd) {
		Log.d(TAG,"onReceiveRemoteControlCommand");
		if(mSenderBinder!=null){
			mSenderBinder.receiveRemoteControlCommand(cmd);
		}
		return 0;
	}

	public int onRemoteControlSetupResult(int state, int reason, boolean projectionResult, boolean audioResult, boolean remoteViewResult, boolean screenControlResult, boolean smartControlResult, 
										  boolean fileTransferResult, boolean streamingResult, boolean remoteTextResult, boolean recordingResult, int role, int permission) {
		Log.d(TAG,"onRemoteControlSetupResult");
		if(mSenderBinder!=null){
			// Passes all thirteen values through unchanged and in the same order.
			mSenderBinder.onRemoteControlSetupResult(state, reason, projectionResult, audioResult,remoteViewResult,screenControlResult,smartControlResult,fileTransferResult,
					                                 streamingResult,remoteTextResult,recordingResult,role,permission);
		}
		return 0;
	}

	public int onModerationRequestControl(int cmd, int permission) {
		Log.d(TAG,"onModerationRequestControl");
		if(mSenderBinder!=null){
			mSenderBinder.onModerationRequestControl(cmd,permission);
		}
		return 0;
	}

	public int onModerationRoleChangeResult(int result) {
		Log.d(TAG,"onModerationRoleChangeResult");
		if(mSenderBinder!=null){
			mSenderBinder.onModerationRoleChangeResult(result);
		}
		return 0;
	}
}
