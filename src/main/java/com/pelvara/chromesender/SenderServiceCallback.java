/*
 * Declares what an implementer must supply. This covers showing and hiding the remote text
 * keyboard, navigation and fragment changes, media projection, camera and mirroring, playback
 * commands, file sharing, and receiving authentication, streaming, moderation and server-state
 * results. It also covers getters for room info, settings, file-share state, the active function,
 * the last action and whether the activity is paused.
 */
package com.pelvara.chromesender;

public interface SenderServiceCallback {
    void showRemoteTextKeyboard();
    void hideRemoteTextKeyboard();
    void backToMain();
    void requestMediaProjectionPermission();
    void startRemoteView();
    void onStreamOpenFailure(String reason);
    void onPasswordRequire();
    void onAuthResult(int result);
    void onStreamingStateNotify(int state,int reason,String value);
    void stopVideoPlayback();
    void fullscreenVideoPlayback(boolean playback_fullscreen);
    void muteVideoPlayback(boolean mute,int reason);
    void pauseVideoPlayback(boolean pause);
    void seekToVideoPlayback(int video_time);
    void volumeUpDownVideoPlayback(int audioVolume);
    void changeToShareFragment();
    RoomInfo getRoomInfo();
    void setRoomInfo(RoomInfo info);
    void openCamera();
    void stopCameraStream();
    void setMirroring(boolean enable,boolean display);
    int getFileShareState();
    void startFileTransmission();
    void stopFileSharing();
    int getActiveFunction();
    String getLastAction();
    /**
     * Takes the same thirteen parameters, in the same order, as
     * SenderManager.onRemoteControlSetupResult.
     */
    void onRemoteControlSetupResult(int state, int reason, boolean projectionResult, boolean audioResult, boolean remoteViewResult, boolean screenControlResult, boolean smartControlResult, boolean fileTransferResult,
                                    boolean streamingResult, boolean remoteTextResult, boolean recordingResult, int role, int permission);
    void isSomeoneSharing(boolean active);
    void onReceiveFilesDone();
    void onReceiveFilesProgress(int progress);
    void onModerationRoleChangeResult(int role);
    void onModerationRequestControl(int cmd, int permission);
    void onServerStateSyncResult(String state);
    SettingsManager getSettingsManager();
    boolean isActivityPaused();
}
