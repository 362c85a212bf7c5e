package com.pelvara.chromesender;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Page that shows how far the receiver has received an APK, and a message while someone else is
 * sharing. MainActivity replaces it with SmartControlFragment once the files are received.
 */
public class ApkInstallFragment extends BaseFragment {
    private static final String TAG = "ApkInstallFragment";

    private View mViewRoot;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private TextView mSharingMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.apk_install_page, container, false);
        mProgressBar = mViewRoot.findViewById(R.id.apk_install_progress);
        mProgressText = mViewRoot.findViewById(R.id.apk_install_progress_text);
        mSharingMessage = mViewRoot.findViewById(R.id.apk_install_sharing_message);
        WpsPageTitleView titleView = mViewRoot.findViewById(R.id.apk_install_page_top_menu);
        titleView.setButtonOnClickListener(0, v -> onBackPress());
        return mViewRoot;
    }

    /**
     * Called from the sender service's thread, so the views are updated on the main thread.
     */
    public void onReceiveFilesProgress(int progress) {
        Log.d(TAG, "onReceiveFilesProgress: progress = " + progress);
        mViewRoot.post(() -> {
            mProgressBar.setProgress(progress);
            mProgressText.setText(getString(R.string.apk_install_progress, progress));
        });
    }

    public void isSomeoneSharing(boolean sharing) {
        Log.d(TAG, "isSomeoneSharing: sharing = " + sharing);
        mViewRoot.post(() -> mSharingMessage.setVisibility(sharing ? View.VISIBLE : View.GONE));
    }
}
