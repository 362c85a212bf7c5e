/*
 * Callbacks for receiver notifications: server state sync results, stream open failures, streaming
 * state changes, and moderation control requests and role changes.
 */
package com.pelvara.chromesender;

public interface ReceiverEvents {
    void onServerStateSyncResult(String stateInfo);
    void onStreamOpenFailure(String errorMsg);
    void onStreamingStateNotify(int state, int reason, String value);
    void onModerationRequestControl(int action, int permission);
    void onModerationRoleChanged(int role);
}
