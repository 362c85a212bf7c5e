/*
 * Shows the share menu for the current room: a title bar with two buttons, and five menu buttons
 * (mirroring, remote view, photo, document, video) that each hand off to MainActivity to start a
 * function. Whether those buttons are enabled, and whether a moderation banner shows, depends on
 * two flags read from the sender binder: the server lock state, and whether this sender holds the
 * presenter role. Those flags are read again on view creation, on unhide, on moderation role or
 * control events and on server state sync. UI changes are posted through runOnUiThread, so these
 * handlers can be called from any thread.
 */
package com.pelvara.chromesender;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ShareFragment extends BaseFragment {
    private final static String TAG = "ShareFragment";

    /******************************************************************************
     * class variables
     ******************************************************************************/
    private TextView mModerationMessage;
    private WpsPageTitleView mWpsPageTitleView;
    /**
     * Stays null until onCreateView runs; enableMenuItem does nothing while it is null.
     */
    private View mViewRoot = null;

    /******************************************************************************
     * OVERRIDEN METHODS of super class
     ******************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept so enableMenuItem can look buttons up by id later.
        mViewRoot = inflater.inflate(R.layout.share_page, container, false);
        return mViewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v(TAG, "onViewCreated");
        mModerationMessage = view.findViewById(R.id.share_page_moderator_message);
        mWpsPageTitleView = view.findViewById(R.id.share_page_top_menu);
        // Both title-bar buttons share btnClickListener, which tells them apart by view id.
        mWpsPageTitleView.setButtonOnClickListener(0, btnClickListener);
        mWpsPageTitleView.setButtonOnClickListener(1, btnClickListener);

        RoomInfo roomInfo = ((MainActivity) getActivity()).getCurrentRoomInfo();
        if (roomInfo != null) {
            // For an IP connection whose hostname is "Super Receiver", the IP is shown instead of
            // the hostname. A null room info shows "Unknown".
            if (roomInfo.isIpConnection && roomInfo.hostname.equals("Super Receiver")) {
                mWpsPageTitleView.setCenterText(roomInfo.ip);
            } else {
                mWpsPageTitleView.setCenterText(roomInfo.hostname);
            }
        } else {
            Log.e(TAG, "room info is null");
            mWpsPageTitleView.setCenterText("Unknown");
        }


        MenuButton mirroringBtn = view.findViewById(R.id.mirroring_btn);
        mirroringBtn.setOnClickListener(menuBtnListener);

        MenuButton remoteViewBtn = view.findViewById(R.id.remoteview_btn);
        remoteViewBtn.setOnClickListener(menuBtnListener);

        MenuButton photoBtn = view.findViewById(R.id.photo_btn);
        photoBtn.setOnClickListener(menuBtnListener);

        MenuButton documentBtn = view.findViewById(R.id.document_btn);
        documentBtn.setOnClickListener(menuBtnListener);

        MenuButton videoBtn = view.findViewById(R.id.video_btn);
        videoBtn.setOnClickListener(menuBtnListener);

        // hide the video button when the video feature is disabled
        if (FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_VIDEO_FILE_STREAMING) == FeatureManager.CONFIG_FALSE) {
            // Any config value other than CONFIG_FALSE leaves the button visible.
            // restrictLockFunctions may still enable it, but it stays GONE.
            videoBtn.setVisibility(View.GONE);
        }

        // Holding the presenter role counts as the client lock. Both flags drive both the banner
        // and the button state.
        boolean  isServerInLockState = ((MainActivity) getActivity()).getSenderBinder().isServerInLockState();
        boolean  isLockByMyself      = ((MainActivity) getActivity()).getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER;
        displayLockConstraints(isServerInLockState, isLockByMyself);
        restrictLockFunctions(isServerInLockState, isLockByMyself);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.v(TAG, "onHiddenChanged: " + hidden);
        // State is read again on becoming visible, so the page matches the binder even if the lock
        // changed while it was hidden.
        if (!hidden) {
            boolean  isServerInLockState = ((MainActivity) getActivity()).getSenderBinder().isServerInLockState();
            boolean  isLockByMyself      = ((MainActivity) getActivity()).getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER;
            displayLockConstraints(isServerInLockState, isLockByMyself);
            restrictLockFunctions(isServerInLockState, isLockByMyself);
        }
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onBackPress() {
        ((MainActivity) getActivity()).backToHome();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.v(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onModerationRoleChanged(int role)
    {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
        boolean  isServerInLockState = ((MainActivity) getActivity()).getSenderBinder().isServerInLockState();

        // Only the banner is updated here, not the buttons. Roles other than attendee and
        // presenter leave the banner unchanged.
        switch (role)
        {
            case SenderManager.MODERATION_ROLE_ATTENDEE:
            {
                displayLockConstraints(isServerInLockState, false);
                break;
            }
            case SenderManager.MODERATION_ROLE_PRESENTER:
            {
                displayLockConstraints(isServerInLockState, true);
                break;
            }
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission)
    {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);
        boolean  isServerInLockState = ((MainActivity) getActivity()).getSenderBinder().isServerInLockState();

        // Action 9 turns the client-lock restriction on and 10 turns it off. Any other value
        // is ignored.
        switch (action) {
            // Only the button state changes here; the banner is left as the last role or sync
            // event set it.
            case SenderManager.MODERATION_CONTROL_LOCK:
                restrictLockFunctions(isServerInLockState, true);
                break;
            case SenderManager.MODERATION_CONTROL_UNLOCK:
                restrictLockFunctions(isServerInLockState, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onServerStateSyncResult(String result) {
        Log.v(TAG, "onServerStateSyncResult: state = " + result);
        boolean  isLockByMyself = ((MainActivity) getActivity()).getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER;

        // Any result other than SERVER_STATE_NOTIFY_LOCK is treated as unlocked. A null result
        // throws at equals.
        if (result.equals(SenderManager.SERVER_STATE_NOTIFY_LOCK)) {
            displayLockConstraints(true, isLockByMyself);
            restrictLockFunctions(true, isLockByMyself);
        } else {
            displayLockConstraints(false, isLockByMyself);
            restrictLockFunctions(false, isLockByMyself);
        }
    }

    /******************************************************************************
     * PRIVATE METHODS of class itself
     ******************************************************************************/
    private void displayLockConstraints(boolean isServerInLockState, boolean isClientInLockState) {
        // The server-lock text takes precedence over the moderator text. The banner is shown when
        // either lock is set and hidden when neither is. For example, no server lock with the
        // client locked shows the moderator header.
        Log.d(TAG, "displayLockConstraints: ServerLock: "+isServerInLockState+", ClientLock: "+isClientInLockState);
        ((MainActivity) getActivity()).runOnUiThread(() -> {
            int messageId = (isServerInLockState)? R.string.message_server_lock_header : R.string.message_moderator_header;

            mModerationMessage.setText(messageId);
            if(isServerInLockState || isClientInLockState)
            {
                mModerationMessage.setVisibility(View.VISIBLE);
            }
            else
            {
                mModerationMessage.setVisibility(View.GONE);
            }
        });
    }

    private void restrictLockFunctions(boolean isServerInLockState, boolean isClientInLockState) {
        Log.d(TAG, "restrictLockFunctions: ServerLock: "+isServerInLockState+", ClientLock: "+isClientInLockState);

        // A server lock overrides the client lock, leaving remote view as the one enabled button.
        if(isServerInLockState)
        {
            enableMenuItem(R.id.mirroring_btn, false);
            enableMenuItem(R.id.remoteview_btn, true);
            enableMenuItem(R.id.photo_btn, false);
            enableMenuItem(R.id.document_btn, false);
            enableMenuItem(R.id.video_btn, false);
        }
        else
        {
            if (isClientInLockState)
            {
                // The permission is read at call time. For example, a value with the projection
                // bit set and the remote-view bit clear disables the mirroring, photo, document
                // and video buttons and enables remote view.
                int  permission          = ((MainActivity) getActivity()).getSenderBinder().getModerationPermission();
                // bit 0 blocks sharing, bit 2 blocks remote control
                boolean shareEnabled     = (permission & SenderManager.MODERATION_PERMISSION_PROJECTION) == 0;
                boolean controlEnabled   = (permission & SenderManager.MODERATION_PERMISSION_REMOTEVIEW) == 0;

                enableMenuItem(R.id.mirroring_btn, shareEnabled);
                enableMenuItem(R.id.remoteview_btn, controlEnabled);
                enableMenuItem(R.id.photo_btn, shareEnabled);
                enableMenuItem(R.id.document_btn, shareEnabled);
                enableMenuItem(R.id.video_btn, shareEnabled);
            }
            else
            {
                // With no lock at all, every button is enabled, including a video button hidden by
                // the feature config.
                enableMenuItem(R.id.mirroring_btn, true);
                enableMenuItem(R.id.remoteview_btn, true);
                enableMenuItem(R.id.photo_btn, true);
                enableMenuItem(R.id.document_btn, true);
                enableMenuItem(R.id.video_btn, true);
            }
        }
    }

    /**
     * The change is posted to the UI thread. It is skipped if the view root has not been created
     * yet or no button has that id.
     */
    private void enableMenuItem(int id, boolean isEnabled)
    {
        ((MainActivity) getActivity()).runOnUiThread(() -> {
            if (mViewRoot == null)
            {
                return;
            }

            MenuButton menuButton = mViewRoot.findViewById(id);
            if (menuButton != null)
            {
                menuButton.setEnabled(isEnabled);
            }
        });
    }

    /******************************************************************************
     * EVENT LISTENERS
     ******************************************************************************/
    private View.OnClickListener menuBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each handled click starts its function through MainActivity. Unknown ids return
            // early and leave the buttons untouched.
            switch (v.getId()) {
                case R.id.mirroring_btn:
                    Log.d(TAG, "share_mirror");
                    ((MainActivity) getActivity()).enableMirroring(true, false);
                    break;

                case R.id.remoteview_btn:
                    Log.d(TAG, "share_remote_view");
                    ((MainActivity) getActivity()).setActiveFunction(MainActivity.FUNCTION_REMOTE_VIEW);
                    ((MainActivity) getActivity()).getSenderBinder().startRemoteView();
                    break;

                case R.id.photo_btn:
                    Log.d(TAG, "share_photo");
                    ((MainActivity) getActivity()).setActiveFunction(MainActivity.FUNCTION_PHOTO);
                    ((MainActivity) getActivity()).addPhotoSharePage();
                    break;

                case R.id.document_btn:
                    Log.d(TAG, "share_document");
                    ((MainActivity) getActivity()).setActiveFunction(MainActivity.FUNCTION_DOCUMENT);
                    ((MainActivity) getActivity()).addDocumentPage();
                    break;

                case R.id.video_btn:
                    Log.d(TAG, "share_video");
                    ((MainActivity) getActivity()).setActiveFunction(MainActivity.FUNCTION_VIDEO);
                    ((MainActivity) getActivity()).addPage(new VideoControlFragment());
                    break;

                default:
                    Log.d(TAG, "Unhandled menu id" + v.getId() + " clicked.");
                    return;
            }
            // All five buttons are disabled so a second function cannot be started from this page.
            // They come back only through a later restrictLockFunctions call, such as on unhide or
            // a lock event.
            enableMenuItem(R.id.mirroring_btn, false);
            enableMenuItem(R.id.remoteview_btn, false);
            enableMenuItem(R.id.photo_btn, false);
            enableMenuItem(R.id.document_btn, false);
            enableMenuItem(R.id.video_btn, false);
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The left button clears the active function before going home. The right button marks
            // settings active and pushes the settings page. Other ids are ignored.
            switch (v.getId()) {
                case R.id.ptv_left_button:
                    Log.d(TAG, "ptv_left_button");
                    ((MainActivity) getActivity()).setActiveFunction(MainActivity.FUNCTION_NONE);
                    onBackPress();
                    break;

                case R.id.ptv_right_button:
                    Log.d(TAG, "ptv_right_button");
                    ((MainActivity) getActivity()).setActiveFunction(MainActivity.FUNCTION_SETTINGS);
                    ((MainActivity) getActivity()).addPage(new SettingsFragment());
                    break;
            }
        }
    };
}
