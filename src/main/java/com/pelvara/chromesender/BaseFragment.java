package com.pelvara.chromesender;

import androidx.fragment.app.Fragment;

/**
 * Base of every page. The receiver events have empty defaults, so a page overrides only the ones
 * it needs. Back goes to MainActivity.backPress() unless a page overrides onBackPress().
 */
public class BaseFragment extends Fragment implements ReceiverEvents {

    @Override
    public void onServerStateSyncResult(String stateInfo) {
    }

    @Override
    public void onStreamOpenFailure(String errorMsg) {
    }

    @Override
    public void onStreamingStateNotify(int state, int reason, String value) {
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
    }

    @Override
    public void onModerationRoleChanged(int role) {
    }

    /**
     * Pops this page off the page stack. Subclasses that override it call super.onBackPress() to
     * leave the page.
     */
    public void onBackPress() {
        ((MainActivity) getActivity()).backPress();
    }
}
