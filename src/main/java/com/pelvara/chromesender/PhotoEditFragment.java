/*
 * Sets up the photo editing page in onCreateView. It inflates the layout, reads the photo URI from
 * the fragment arguments, and hands the paint view, image view and URI to a PhotoEditTool. The
 * tool then gets the undo, redo, save and cancel buttons and this fragment as its callback before
 * initPaintValues runs. Back presses are forwarded to onBackPress.
 */
package com.pelvara.chromesender;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PhotoEditFragment extends BaseFragment implements PhotoEditTool.PhotoEditToolCallback {
    private static final String TAG = "PhotoEditFragment";
    /**
     * Argument key under which the caller must put the photo URI string.
     */
    public static final String PHOTO_URI = "PHOTO_URI";

    private View mViewRoot = null;
    private MainActivity mMainActivity;
    private Uri mUri;

    private PaintView mPaintView;
    private PhotoEditTool mEditor;
    private WpsPageTitleView mWpsPageTitleView;
    private ImageView mImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the hosting activity to be a MainActivity.
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.photo_edit_page, container, false);
        mWpsPageTitleView = mViewRoot.findViewById(R.id.photo_edit_page_top_menu);
        mImageView = mViewRoot.findViewById(R.id.photo_edit_page_image);
        mPaintView = mViewRoot.findViewById(R.id.photo_edit_page_paint);
        mEditor = mViewRoot.findViewById(R.id.photo_edit_page_editor);

        // parse bundle
        mUri = Uri.parse(this.getArguments().getString(PHOTO_URI));
        Log.v(TAG, "onCreateView: mUri = " + mUri.getPath());

        // initialize the data with outer data
        mEditor.setPaintView(mPaintView);
        mEditor.setImageView(mImageView);
        mEditor.setImageUri(mUri);

        // set external control button
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_undo), PhotoEditTool.BUTTON_UNDO);
        mEditor.setExternalButton(mViewRoot.findViewById(R.id.photo_edit_page_redo), PhotoEditTool.BUTTON_REDO);
        // Title bar button 1 acts as save, and button 0 as cancel.
        mEditor.setExternalButton(mWpsPageTitleView.getButton(1), PhotoEditTool.BUTTON_SAVE);
        mEditor.setExternalButton(mWpsPageTitleView.getButton(0), PhotoEditTool.BUTTON_CANCEL);
        mEditor.setCallback(this);

        mEditor.initPaintValues();
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume.");
        super.onResume();
    }

    @Override
    public void backPress() {
        // Forwards the back press to onBackPress.
        onBackPress();
    }
}
