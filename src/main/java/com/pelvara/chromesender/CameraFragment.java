/*
 * Shows the device camera's live preview on a TextureView of the page the sender captures.
 * openCamera() may be called from any thread: it posts to the main thread, opens the camera once,
 * and starts the preview either now or when the texture becomes available. A message takes the
 * preview's place when no camera can be opened. onDestroyView releases the camera so a later view
 * can open it again.
 */
package com.pelvara.chromesender;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

/**
 * Camera stream page. The screen capture of the camera stream is already running when
 * openCamera() is called; it opens the camera and shows its preview on this page, which the
 * capture sends to the receiver.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends BaseFragment {
    private static final String TAG = "CameraFragment";

    private View mViewRoot;
    private TextureView mPreview;
    private TextView mMessage;
    private Camera mCamera;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.camera_page, container, false);
        mPreview = mViewRoot.findViewById(R.id.camera_page_preview);
        mMessage = mViewRoot.findViewById(R.id.camera_page_message);
        WpsPageTitleView titleView = mViewRoot.findViewById(R.id.camera_page_top_menu);
        titleView.setButtonOnClickListener(0, v -> onBackPress());
        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Stops and releases the camera before the view goes; setting it to null lets a later
        // openCamera() on a new view open it again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onDestroyView();
    }

    /**
     * Called from the sender service's thread, so the camera is opened on the main thread.
     */
    public void openCamera() {
        mViewRoot.post(() -> {
            // A repeated call keeps the camera that is already open.
            if (mCamera != null) {
                return;
            }
            try {
                // Opens the first back-facing camera; it returns null when the device has none and
                // throws when the camera is busy or access is denied.
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "openCamera: " + e.getMessage());
            }
            if (mCamera == null) {
                mMessage.setText(R.string.camera_unavailable);
                return;
            }
            mMessage.setVisibility(View.GONE);
            // The texture is ready only once the view has been laid out; otherwise the preview
            // starts from the listener below.
            if (mPreview.isAvailable()) {
                startPreview(mPreview.getSurfaceTexture());
            } else {
                mPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        startPreview(surface);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });
            }
        });
    }

    private void startPreview(SurfaceTexture surface) {
        // The camera is null when the texture arrives after onDestroyView has released it.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview: " + e.getMessage());
        }
    }
}
