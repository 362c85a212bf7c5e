/*
 * Shows a remote video stream in a TextureView sized to the stream's aspect ratio, with a toolbar
 * that slides in from either side and an editor overlay. onCreateView wires the views, the editor
 * callback and the shared touch and click listeners. onActivityCreated then measures the display,
 * which the drag handling reads. When the surface texture becomes available, its Surface goes to
 * the sender binder, which returns the stream size; that ratio drives resizeRemoteView, which also
 * runs on configuration changes and when the editor opens. Destroying the view stops the remote
 * view and recycles the tool array.
 */
package com.pelvara.chromesender;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class RemoteViewFragment extends BaseFragment
        implements TextureView.SurfaceTextureListener, RemoteViewEditTool.EditToolCallback {
    private static final String TAG = "RemoteViewFragment";

    /**
     * Shared by the slide and the fade, so both parts of the toolbar animation end together.
     */
    private static final int ANIMATE_DURATION_MS = 200;

    /**
     * 1. View references.
     */
    private View mViewRoot = null;
    private MainActivity mMainActivity;
    private TextureView mVideoView;
    private ConstraintLayout mEditorLayout;
    private RemoteViewEditTool mEditor;
    private ConstraintLayout mToolbar;
    /**
     * Holds the ids of the toolbar buttons that setToolBarAnimation re-anchors. It is recycled in
     * onDestroyView, so it must not be read after that.
     */
    private TypedArray mToolbarArray; // @ArrayRes R.array.remote_view_tools
    /**
     * Stays NONE until a menu button is clicked. setToolBarAnimation treats every value other than
     * LEFT as the right side, so NONE slides and anchors like RIGHT.
     */
    private int mToolActiveSide; // @ToolActiveSide
    /**
     * Stream width divided by height. It is set only in onSurfaceTextureAvailable and is 0 until
     * then; with 0, resizeRemoteView takes its else branch and gives a width of 0.
     */
    private float mStreamRatio;
    /**
     * Real display size, including system bars, filled in onActivityCreated and read by the drag
     * handling.
     */
    private DisplayMetrics mDm;

    /**
     * 2. Public interfaces.
     */
    public interface ToolActiveSide {
        int NONE = 0;
        int LEFT = 1;
        int RIGHT = 2;
    }

     /**
      * One thirtieth of the real screen height, for example 60 px on an 1800 px display; a
      * vertical travel beyond this turns a touch into a drag.
      */
     private float mToolbarMoveThreshold;

    /**
     * 4. Inner class
     */
     private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
         boolean hasMovement = false;
         float downY = 0;
         @Override
         public boolean onTouch(View v, MotionEvent event) {
             switch (event.getAction()) {
                 case MotionEvent.ACTION_DOWN:
                     // Each gesture starts fresh, so a drag in the previous gesture does not
                     // suppress this tap's click.
                     downY = event.getRawY();
                     hasMovement = false;
                     break;

                 case MotionEvent.ACTION_UP:
                     // Returning true after a drag consumes the up event, so the view never
                     // performs its click; a plain tap returns false and the click listener fires.
                     return hasMovement;

                 case MotionEvent.ACTION_MOVE:
                     // The bias is the finger's screen position as a fraction of the screen
                     // height; for example, raw Y 1500 on an 1800 px screen gives 0.833, which is
                     // clamped to 0.8.
                     float biasTo = (event.getRawY() / mDm.heightPixels);
                     // Once the threshold is crossed, hasMovement keeps the button following the
                     // finger even if it returns close to downY.
                     if (Math.abs(event.getRawY() - downY) > mToolbarMoveThreshold || hasMovement) {
                         biasTo = Math.max(0.2f, Math.min(0.8f, biasTo));

                         ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.remote_view_page_cl);
                         ConstraintSet set = new ConstraintSet();
                         set.clone(constraintLayout);
                         set.setVerticalBias(R.id.remote_view_menu_left_btn, biasTo);
                         set.applyTo(constraintLayout);
                         hasMovement = true;
                     }
                     break;

                 default:
                     break;
             }

             // Returning false lets the view's own touch handling run, so pressed state and click
             // detection still work.
             return false;
         }
     };

     private View.OnClickListener btnClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             switch (v.getId()) {
                 case R.id.remote_view_menu_left_btn:
                 case R.id.remote_view_menu_right_btn:
                     Log.d(TAG, "btnClickListener: remote_view_menu_left_btn/remote_view_menu_right_btn");
                     // The side must be stored before the animation, because setToolBarAnimation
                     // reads it for both direction and anchoring.
                     mToolActiveSide = (v.getId() == R.id.remote_view_menu_left_btn) ?
                             ToolActiveSide.LEFT : ToolActiveSide.RIGHT;
                     setToolBarAnimation(mToolbar, true);
                     break;
                 case R.id.remote_view_tool_collapse:
                     Log.d(TAG, "btnClickListener: remote_view_tool_collapse");
                     setToolBarAnimation(mToolbar, false);
                     break;
                 case R.id.remote_view_tool_exit:
                     Log.d(TAG, "btnClickListener: remote_view_tool_exit");
                     if (mEditorLayout.getVisibility() == View.VISIBLE) {
                         // With the editor open, the page is left only when showClearAllDialog
                         // returns false.
                         if (!mEditor.showClearAllDialog(false)) {
                             onBackPress();
                         }
                     } else {
                         onBackPress();
                     }
                     break;
             }
         }
     };

     /**
      * 5. Lifecycle events.
      */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The host must be a MainActivity; the binder, window manager and system UI calls below
        // all go through it.
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.remote_view_page, container, false);

        // 5.1 Init view references.
        mVideoView = mViewRoot.findViewById(R.id.remote_view_video);
        mEditorLayout = mViewRoot.findViewById(R.id.remote_view_editor_layout);
        mToolbar = mViewRoot.findViewById(R.id.remote_view_toolbar_cl);
        // Obtained here and recycled in onDestroyView, which pairs the two calls across the view's
        // lifetime.
        mToolbarArray = getContext().getResources().obtainTypedArray(R.array.remote_view_tools);
        mToolActiveSide = ToolActiveSide.NONE;

        // 5.2 Init page view.
        mEditor = mViewRoot.findViewById(R.id.remote_view_page_editor);
        // The editor is shown only when FEATURE_ADVANCED_REMOTE_VIEW is CONFIG_TRUE.
        mEditor.setVisibility((FeatureManager.getInstance(getContext()).getFeatureConfig(FeatureManager.FEATURE_ADVANCED_REMOTE_VIEW) == FeatureManager.CONFIG_TRUE) ?
                View.VISIBLE : View.GONE);
        // Lets the editor report status changes and moderation events back through this fragment's
        // callback methods.
        mEditor.setEditToolCallback(this);
        mEditor.setTextureView(mVideoView);
        mEditor.setImageView(mViewRoot.findViewById(R.id.remote_view_image));
        mEditor.setPaintView(mViewRoot.findViewById(R.id.remote_view_paint));
        mEditor.initPaintValues();

        int[] ids = new int[]{
                R.id.remote_view_menu_left_btn, R.id.remote_view_menu_right_btn,
                R.id.remote_view_tool_exit, R.id.remote_view_tool_collapse
        };
        // The touch listener is registered before the click listener on the same views; its
        // ACTION_UP return value decides whether the click runs.
        for (int id : ids) { mViewRoot.findViewById(id).setOnTouchListener(btnTouchListener); }
        for (int id : ids) { mViewRoot.findViewById(id).setOnClickListener(btnClickListener); }

        // Once the texture exists, this triggers onSurfaceTextureAvailable, which hands the
        // surface to the binder and starts the stream.
        mVideoView.setSurfaceTextureListener(this);

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mVideoView.setVisibility(View.VISIBLE);
        // Hides the transition view now that the video view is shown.
        mViewRoot.findViewById(R.id.remote_view_transition).setVisibility(View.GONE);

        mDm = new DisplayMetrics();
        // getRealMetrics reports the full display height, which the bias fraction and the drag
        // threshold both use.
        mMainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(mDm);
        mToolbarMoveThreshold = mDm.heightPixels / 30f;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Restores the default system UI, stops the remote view through the binder and releases
        // the tool array before the view is torn down.
        mMainActivity.setDefaultSystemUiVisibility();
        mMainActivity.getSenderBinder().stopRemoteView();
        mToolbarArray.recycle();

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The new size arrives in dp and is converted to pixels, so the video is fitted to the
        // rotated or resized window.
        int width = Utilities.dp2px(getContext(), newConfig.screenWidthDp);
        int height = Utilities.dp2px(getContext(), newConfig.screenHeightDp);
        resizeRemoteView(width, height);
    }

    /**
     * 6. Implements of TextureView.SurfaceTextureListener
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        Log.d(TAG, "onSurfaceTextureAvailable: width = " + w + ", height = " + h);
        Surface surface = new Surface(surfaceTexture);

        // The binder returns the stream size as width and height; for 1920x1080 the ratio becomes
        // about 1.778.
        int[] streamSize = mMainActivity.getSenderBinder().setRemoteViewSurface(surface);
        Log.d(TAG, "onSurfaceTextureAvailable: stream size: " + streamSize[0] + "x" + streamSize[1]);
        // A zero height would make the ratio infinite.
        mStreamRatio = streamSize[0] / (float) streamSize[1];
        resizeRemoteView(w, h);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged: width = " + width + ", height = " + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { }

    /**
     * 7. BaseFragment override {
     */
    @Override
    public void onBackPress() {
        Log.v(TAG, "onBackPress");
        // While the editor is open, back shows the clear-all dialog instead of leaving the page.
        if (mEditorLayout.getVisibility() == View.VISIBLE) {
            mEditor.showClearAllDialog(false);
            return;
        }

        super.onBackPress();
    }
    /* Override } */

    /**
     * 8. RemoteViewEditTool.EditToolCallback {
     */
    @Override
    public void onStatusChanged(int status) {
        Log.d(TAG, "onStatusChanged: status = " + status);
        // STATUS_EDITING swaps the video for the editor and fits it to the whole window, and
        // STATUS_CLOSED swaps back. Other values change nothing.
        if (status == RemoteViewEditTool.STATUS_EDITING) {
            mVideoView.setVisibility(View.GONE);
            mEditorLayout.setVisibility(View.VISIBLE);

            // Visibility is switched first, so that resizeRemoteView sees the editor as visible
            // and also sizes the paint view to the full window fit.
            Size size = Utilities.getWindowSize(getContext());
            resizeRemoteView(size.getWidth(), size.getHeight());
        } else if (status == RemoteViewEditTool.STATUS_CLOSED) {
            mVideoView.setVisibility(View.VISIBLE);
            mEditorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onModerationRoleChanged(int newRole) {
        Log.v(TAG, "onModerationRoleChanged: role = " + newRole);
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);
        // The broadcast is sent only when the action is lock and the permission has the remote-view bit.
        if (action == SenderManager.MODERATION_CONTROL_LOCK &&
                (permission & SenderManager.MODERATION_PERMISSION_REMOTEVIEW) != 0) {
            getContext().sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_POP_MODERATION_PERMISSION_DENIED_DIALOG"));
        }
    }
    /* Override } */

    /**
     * 9. Other non-public APIs.
     */
    private void setToolBarAnimation(View v, boolean show) {
        // The distance is twice the toolbar width, negative on the left. For a 120 px toolbar that
        // gives -240 for LEFT and +240 otherwise; show slides from there to 0, and hide slides
        // from 0 to there.
        int offset = ((mToolActiveSide == ToolActiveSide.LEFT) ? -1 : 1) * v.getWidth() * 2;

        int fromXDelta = show ? offset : 0;
        int toXDelta = show ? 0 : offset;

        // Temporary change constraint before animation
        ConstraintLayout parent = (ConstraintLayout) mToolbar.getParent();
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(parent);
        constraintSet.clear(mToolbar.getId(), ConstraintSet.START);
        constraintSet.clear(mToolbar.getId(), ConstraintSet.END);
        int side = (mToolActiveSide == ToolActiveSide.LEFT) ?
                ConstraintSet.START : ConstraintSet.END;
        constraintSet.connect(mToolbar.getId(), side, ConstraintSet.PARENT_ID, side);
        constraintSet.applyTo(parent);

        // Re-anchor toolbar buttons to the active side
        constraintSet = new ConstraintSet();
        constraintSet.clone(mToolbar);
        // Every button listed in the array gets the same single-side anchor. The collapse button
        // is mirrored with a 180° Y rotation on the left, so it faces the opposite way.
        for (int i = 0; i < mToolbarArray.length(); i++) {
            // An entry that is not a resource yields 0.
            int resId = mToolbarArray.getResourceId(i, 0);
            constraintSet.clear(resId, ConstraintSet.START);
            constraintSet.clear(resId, ConstraintSet.END);
            side = (mToolActiveSide == ToolActiveSide.LEFT) ?
                    ConstraintSet.START : ConstraintSet.END;
            constraintSet.connect(resId, side, ConstraintSet.PARENT_ID, side);

            if (resId == R.id.remote_view_tool_collapse) {
                constraintSet.setRotationY(resId, (mToolActiveSide == ToolActiveSide.LEFT) ?
                        180 : 0);
            }
        }
        constraintSet.applyTo(mToolbar);

        // Passing false keeps each child's own interpolator: the slide eases in and out, and the
        // fade uses the default.
        AnimationSet set = new AnimationSet(false);

        TranslateAnimation translate = new TranslateAnimation(
                fromXDelta, toXDelta, 0, 0);

        translate.setDuration(ANIMATE_DURATION_MS);
        translate.setInterpolator(new AccelerateDecelerateInterpolator()); // 加速跟減速進入動畫
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Need to make visible now if going in, or not if coming out.
                if (show) {
                    // The toolbar is made visible at the start of a slide-in, so the motion is
                    // seen.
                    v.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Need to make invisible at the end if going out, but not if coming in.
                if (!show) {
                    // INVISIBLE, not GONE, keeps the toolbar's layout space after it slides out.
                    v.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation alpha = new AlphaAnimation(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
        alpha.setDuration(ANIMATE_DURATION_MS);

        set.addAnimation(translate);
        set.addAnimation(alpha);

        v.startAnimation(set);
    }

    /**
     * Fits the stream ratio inside w x h. For a 1920x1080 stream (1.778) in a 1080x2340 portrait
     * layout (0.4615), the width limits it and the result is 1080x607. In a 2340x1080 landscape
     * layout (2.167), the height limits it and the result is 1920x1080.
     */
    private void resizeRemoteView(int w, int h) {
        Log.d(TAG, "resizeRemoteView");

        int outWidth, outHeight;

        float layoutRatioF = w / (float) h;
        if (mStreamRatio > layoutRatioF) {
            outWidth = w;
            outHeight = (int) (outWidth / mStreamRatio);
        } else {
            outHeight = h;
            outWidth = (int) (outHeight * mStreamRatio);
        }

        Log.d(TAG, "layout size: " + w + "x" + h);
        Log.d(TAG, "fit size: " + outWidth + "x" + outHeight);
        final int fw = outWidth;
        final int fh = outHeight;
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so the
        // constraint changes always happen on the UI thread.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.remote_view_page_cl);
                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);
                set.constrainWidth(mVideoView.getId(), fw);
                set.constrainHeight(mVideoView.getId(), fh);
                set.applyTo(constraintLayout);

                // The paint view is given the video size only while the editor is shown, so
                // drawings line up with the fitted frame.
                if (mEditorLayout.getVisibility() == View.VISIBLE) {
                    constraintLayout = mViewRoot.findViewById(R.id.remote_view_editor_layout);
                    set = new ConstraintSet();
                    set.clone(constraintLayout);
                    set.constrainWidth(R.id.remote_view_paint, fw);
                    set.constrainHeight(R.id.remote_view_paint, fh);
                    set.applyTo(constraintLayout);
                }
            }
        });
    }
}
