/*
 * Runs the control page shown during mirroring. The stop, play and screen buttons send mirroring
 * control commands through the sender binder. A moderation message appears while the server is
 * locked or while this client is the presenter, and it is recomputed on role changes and server
 * state syncs. Streaming state notifications swap the play and screen button icons. A Timer
 * invalidates the play button at a fixed rate from onActivityCreated until onDestroyView. Every
 * callback changes views only through post, so the updates run on the UI thread.
 */
package com.pelvara.chromesender;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MirroringControlFragment extends BaseFragment {
    private static final String TAG = "MirroringControlFragment";

    private View mViewRoot = null;
    private MainActivity mMainActivity;
    private ImageButton mExitButton;
    private Button mPlayButton;
    private Button mScreenButton;
    private TextView mModerationMessage;
    /**
     * Used as the timer rate: 1000 / 25 gives a 40 ms period.
     */
    private static final int SCREEN_REFRESH_FPS = 25;
    private Timer mScreenRefreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.mirroring_control_page, container, false);
        mExitButton = mViewRoot.findViewById(R.id.mirroring_control_page_stop);
        mPlayButton = mViewRoot.findViewById(R.id.mirroring_control_page_control_play);
        mScreenButton = mViewRoot.findViewById(R.id.mirroring_control_page_control_screen);
        mModerationMessage = mViewRoot.findViewById(R.id.mirroring_control_page_moderator_message);
        mExitButton.setOnClickListener(btnClickListener);
        mPlayButton.setOnClickListener(btnClickListener);
        mScreenButton.setOnClickListener(btnClickListener);
        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Cancels the timer so its task stops posting to views that have been destroyed.
        stopScreenRefresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first message state comes from the binder's current lock state and role, using the
        // same rule as the later callbacks.
        boolean isServerLock = mMainActivity.getSenderBinder().isServerInLockState();
        displayLockConstraints(isServerLock, (mMainActivity.getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER));
        startScreenRefresh();
    }

    @Override
    public void onBackPress() {
        Log.v(TAG, "onBackPress");
        // The stop command is sent before the base back handling, so the stop button and the back
        // key both end mirroring the same way.
        mMainActivity.getSenderBinder().mirroringControl(SenderService.MIRRORING_CONTROL_STOP);
        super.onBackPress();
    }

    @Override
    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
        boolean isServerLock = mMainActivity.getSenderBinder().isServerInLockState();

        // A switch to moderator leaves the message unchanged, as does any role not listed; an
        // attendee counts as unlocked on the client side.
        switch (role) {
            case SenderManager.MODERATION_ROLE_ATTENDEE:
                displayLockConstraints(isServerLock, false);
                break;
            case SenderManager.MODERATION_ROLE_MODERATOR:
                break;
            case SenderManager.MODERATION_ROLE_PRESENTER:
                displayLockConstraints(isServerLock, true);
                break;
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);
    }

    @Override
    public void onServerStateSyncResult(String status) {
        Log.v(TAG, "onServerStateSyncResult: state = " + status);
        boolean isClientLock = (mMainActivity.getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER);
        // Any status other than the lock notification counts as unlocked, and the client side
        // still follows the presenter role.
        if (status.equals(SenderManager.SERVER_STATE_NOTIFY_LOCK)) {
            displayLockConstraints(true, isClientLock);
        } else {
            displayLockConstraints(false, isClientLock);
        }
    }

    @Override
    public void onStreamingStateNotify(int state, int reason, String value) {
        Log.v(TAG, "onStreamingStateNotify: state = " + state + ", reason = " + reason + ", value = " + value);
        // State 0 shows the play icon and 1 the pause icon; 4 and 5 set the screen button to split
        // and full screen; 2 and 3 change nothing.
        switch (state) {
            case 0:
                mPlayButton.post(() -> mPlayButton.setBackgroundResource(R.drawable.ic_play));
                break;
            case 1:
                mPlayButton.post(() -> mPlayButton.setBackgroundResource(R.drawable.ic_pause));
                break;
            case 2:
            case 3:
                break;
            case 4:
                mScreenButton.post(() -> mScreenButton.setBackgroundResource(R.drawable.ic_split_screen));
                break;
            case 5:
                mScreenButton.post(() -> mScreenButton.setBackgroundResource(R.drawable.ic_full_screen));
                break;
            default:
                Log.d(TAG, "onStreamingStateNotify: unhandled state = " + state);
                break;
        }
    }

    private View.OnClickListener btnClickListener = v -> {
        switch (v.getId()) {
            case R.id.mirroring_control_page_stop:
                Log.d(TAG, "mirroring_control_page_stop");
                // Goes through onBackPress so the stop command is sent in a single place.
                onBackPress();
                break;
            case R.id.mirroring_control_page_control_play:
                Log.d(TAG, "mirroring_control_page_control_play");
                mMainActivity.getSenderBinder().mirroringControl(SenderService.MIRRORING_CONTROL_PLAY);
                break;
            case R.id.mirroring_control_page_control_screen:
                Log.d(TAG, "mirroring_control_page_control_screen");
                mMainActivity.getSenderBinder().mirroringControl(SenderService.MIRRORING_CONTROL_SCREEN);
                break;
            default:
                break;
        }
    };

    private void enableButton(View view, boolean enabled) {
        Log.v(TAG, "enableButton: enable = " + enabled);
        view.post(() -> {
            view.setEnabled(enabled);
            view.setAlpha((enabled) ? 1f : 0.4f);
        });
    }

    /**
     * The text depends only on the server lock, and visibility on either flag. For example, server
     * unlocked with presenter shows the moderator header; server locked shows the server lock
     * header; both false hides the message.
     */
    private void displayLockConstraints(boolean isServerLock, boolean isClientLock) {
        Log.d(TAG, "displayLockConstraints: ServerLock: " + isServerLock + ", ClientLock: " + isClientLock );
        mModerationMessage.post(() -> {
            mModerationMessage.setText((isServerLock) ? R.string.message_server_lock_header : R.string.message_moderator_header);
            mModerationMessage.setVisibility((isServerLock || isClientLock) ? View.VISIBLE : View.GONE);
        });
    }

    private void startScreenRefresh() {
        Log.d(TAG, "startScreenRefresh");
        // An existing timer is cancelled first, so repeated starts leave a single timer running.
        if (mScreenRefreshTimer != null) {
            mScreenRefreshTimer.cancel();
            mScreenRefreshTimer.purge();
            mScreenRefreshTimer = null;
        }
        mScreenRefreshTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the invalidate is posted to the UI
                // thread.
                mPlayButton.post(() -> mPlayButton.invalidate());
            }
        };
        mScreenRefreshTimer.schedule(refreshTask, 0, 1000 / SCREEN_REFRESH_FPS);
    }

    private void stopScreenRefresh() {
        // When no timer is running this does nothing, so a second call is a no-op.
        if (mScreenRefreshTimer != null) {
            Log.d(TAG, "stopScreenRefresh");
            mScreenRefreshTimer.cancel();
            mScreenRefreshTimer.purge();
            mScreenRefreshTimer = null;
        }
    }
}
