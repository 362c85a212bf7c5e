package com.pelvara.chromesender;

/**
 * Callbacks for server state sync, stream status and moderation changes.
 */
public interface ReceiverEvents {
    void onServerStateSyncResult(String stateInfo);
    void onStreamOpenFailure(String errorMsg);
    void onStreamingStateNotify(int streamState, int streamId, String streamDesc);
    void onModerationRequestControl(int id, int action);
    void onModerationRoleChanged(int bChanged);
}
