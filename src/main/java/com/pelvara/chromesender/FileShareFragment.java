/*
 * Lets the user pick photos or one PDF with the system picker, copies the picks into the app cache
 * through AsyncFileHandler, and shows them in a horizontal, snapping RecyclerView that can be
 * streamed through the sender binder. Control runs from onActivityCreated, which launches the
 * picker, to onActivityResult, which starts the copy and builds the list; then onSaveOneDone
 * appends each copied Uri on the main thread, and onSaveAllDone sets the flag that lets the share
 * button turn on. The top play button starts a file stream and goes full screen, and
 * startFileTransmission hands the file paths to the binder and enters STATE_PLAY. From then on,
 * each finished scroll sends the current page index. mState, mImageIndex and mUriList are shared
 * by these paths, and the binder's lock and moderation state decide whether the share button and
 * moderation message are shown.
 */
package com.pelvara.chromesender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileShareFragment extends BaseFragment implements AsyncFileHandler.OnSaveListener {
    public static final String SHARE_TYPE = "SHARE_TYPE";
    private static final String TAG = "FileShareFragment";
    private static final int PICK_PHOTO_REQUEST_CODE = 2;
    private MainActivity mMainActivity;
    private RecyclerView mRecyclerView;
    /**
     * Backing list of shown items; the same list object is handed to FileShareAdapter in
     * initRecyclerView and is filled only by onSaveOneDone.
     */
    private List<Uri> mUriList = new ArrayList<>();
    private LinearSnapHelper mSnapHelper;
    private FileShareAdapter mAdapter;
    private WpsPageTitleView mTopWpsPageTitleView;
    private WpsPageTitleView mBottomWpsPageTitleView;
    private TextView mModerationMessage;
    /**
     * Position of the page currently shown; setPageIndex is the only writer and keeps the counter
     * text and arrow visibility in step with it.
     */
    private int mImageIndex = 0;
    public static final int STATE_NONE = 0;
    public static final int STATE_PICKER = 1;
    public static final int STATE_GALLERY = 2;
    public static final int STATE_EDIT = 3;
    public static final int STATE_PLAY = 4;
    /**
     * Page phase; setState writes it, and displayLockConstraints and the scroll listener read it,
     * with STATE_PLAY hiding the moderation message and turning scrolls into index messages.
     */
    private int mState = STATE_NONE;

    // file share type
    public static final int SHARE_TYPE_NONE = 0;
    public static final int SHARE_TYPE_PHOTO = 1;
    public static final int SHARE_TYPE_PDF = 2;
    private int mShareType = SHARE_TYPE_NONE;

    private ImageButton mPlayButton;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private ConstraintLayout mStopLayout;

    /**
     * Set once by onSaveAllDone; restrictLockFunctions keeps the share button disabled until it is
     * true.
     */
    private boolean mIsSaveAllDone = false;


    private View.OnClickListener mTopMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ptv_left_button:
                    Log.v(TAG, "mTopMenuClickListener: ptv_left_button");
                    // onBackPress in STATE_PLAY stops the stream and already sets STATE_GALLERY;
                    // otherwise it defers to BaseFragment.
                    onBackPress();
                    setState(STATE_GALLERY);
                    break;

                case R.id.ptv_right_button:
                    Log.v(TAG, "mTopMenuClickListener: ptv_right_button");
                    // While in full screen a second press is ignored, so the stream is not started
                    // twice.
                    if (mAdapter.mIsFullScreen) {
                        break;
                    }

                    // With nothing loaded yet there is nothing to stream, so the press does
                    // nothing.
                    if (!mUriList.isEmpty()) {
                        mMainActivity.getSenderBinder().startStream(SenderService.STREAM_TYPE_FILE);
                        mStopLayout.setVisibility(View.VISIBLE);
                        setFullScreen(true);
                    }
            }
        }
    };

    private View.OnClickListener mBottomMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ptv_left_button:
                    Log.v(TAG, "mBottomMenuClickListener: ptv_left_button");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.wps_dialog);
                    builder.setMessage(getString(R.string.file_share_delete_photo));

                    builder.setPositiveButton(getString(R.string.remove_photo_dialog_positive), (dialogInterface, i) -> {
                        // Chooses where to land after removal, using the page count before
                        // removal. Example with 3 items: deleting index 2 removes it and lands on
                        // 1; deleting index 0 removes it and stays on 0, which now holds the
                        // former second item.
                        int deletedPosition = mImageIndex;
                        int itemSize = mRecyclerView.getAdapter().getItemCount();
                        int maxPosition = itemSize - 1;

                        // With a single item the item is not removed; the page is left instead.
                        if (maxPosition == 0) {
                            // No more photos, go back to main page.
                            onBackPress();
                        } else if (deletedPosition == maxPosition) {
                            // Gone last photo, set to previous one.
                            mAdapter.removeItem(deletedPosition);
                            setPageIndex(deletedPosition - 1);
                        } else {
                            // Set the next photo as current item.
                            mAdapter.removeItem(deletedPosition);
                            setPageIndex(deletedPosition);
                        }

                    });
                    builder.setNegativeButton(getString(R.string.remove_photo_dialog_negative), null);
                    builder.setCancelable(false);
                    builder.show();
                    break;

                case R.id.ptv_right_button:
                    Log.v(TAG, "mBottomMenuClickListener: ptv_right_button");
                    // The edit page rewrites the current item's cache file; when this fragment is
                    // shown again, onHiddenChanged calls updateFileShareList to reload that item.
                    setState(STATE_EDIT);
                    Bundle bundle = new Bundle();
                    // The edit page receives the current item's Uri as a string under the
                    // "PHOTO_URI" key.
                    bundle.putString("PHOTO_URI", mUriList.get(mImageIndex).toString());

                    PhotoEditFragment fragment = new PhotoEditFragment();
                    fragment.setArguments(bundle);
                    mMainActivity.addPage(fragment);

                    break;
            }
        }
    };

    private View.OnTouchListener mPrevNextItemTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Both arrows share this listener; alpha 0.3 marks the pressed state, and the scroll
            // happens on release.
            int action = motionEvent.getAction();
            Log.d(TAG, "onTouch Action: " + action);
            switch (view.getId()) {
                case R.id.file_share_prev_arrow:
                    Log.d(TAG, "mPrevNextItemHoverListener: file_share_prev_arrow");
                    if (action == MotionEvent.ACTION_DOWN) {
                        mPrevButton.setAlpha(0.3f);
                    } else if (action == MotionEvent.ACTION_UP) {
                        mPrevButton.setAlpha(1.0f);
                        int screenWidth = Utilities.getWindowSize(getContext()).getWidth();
                        // Scrolls back by three quarters of the window width, e.g. 1080 px wide
                        // gives -810 px. The attached snap helper then settles on an item, and the
                        // scroll listener updates the index when scrolling goes idle.
                        mRecyclerView.smoothScrollBy(screenWidth * 3 / 4 * -1, 0);
                    }
                    break;

                case R.id.file_share_next_arrow:
                    Log.d(TAG, "mPrevNextItemHoverListener: file_share_next_arrow");
                    if (action == MotionEvent.ACTION_DOWN) {
                        mNextButton.setAlpha(0.3f);
                    } else if (action == MotionEvent.ACTION_UP) {
                        mNextButton.setAlpha(1.0f);
                        int screenWidth = Utilities.getWindowSize(getContext()).getWidth();
                        mRecyclerView.smoothScrollBy(screenWidth * 3 / 4, 0);
                    }
                    break;
            }

            // Returning false leaves the event unconsumed, so the button's own press handling
            // still runs.
            return false;
        }
    };

    /**
     * Mirrors the touch feedback for pointer hover: dimmed on enter, restored on exit, and the
     * event is never consumed.
     */
    private View.OnHoverListener mPrevNextItemHoverListener = new View.OnHoverListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onHover(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();

            switch (view.getId()) {
                case R.id.file_share_prev_arrow:
                    if (action == MotionEvent.ACTION_HOVER_ENTER) {
                        mPrevButton.setAlpha(0.3f);
                    } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                        mPrevButton.setAlpha(1.0f);
                    }
                    break;

                case R.id.file_share_next_arrow:
                    if (action == MotionEvent.ACTION_HOVER_ENTER) {
                        mNextButton.setAlpha(0.3f);
                    } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                        mNextButton.setAlpha(1.0f);
                    }
                    break;
            }
            return false;
        }
    };

    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the idle state is handled, so the index is read after the snap has finished
            // rather than during the fling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

                // No item may be fully visible, for example in the middle of a layout pass; the
                // old index is then kept.
                if (currentIndex == RecyclerView.NO_POSITION) {
                    return;
                }
                setPageIndex(currentIndex);
                Log.v(TAG, "onScrollStateChanged: position = " + currentIndex);
                // During a stream each settled page is reported to the receiver, so it follows the
                // user's swipes.
                if (mState == STATE_PLAY) {
                    sendFileIndex(currentIndex);
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity; the cast fails otherwise, and every binder call in this
        // class goes through it.
        mMainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.file_share_page, container, false);
        // The caller must put SHARE_TYPE into the arguments as an int; it selects the photo or PDF
        // flow for the rest of the page's life.
        mShareType = (int) getArguments().get(SHARE_TYPE);
        mRecyclerView = view.findViewById(R.id.file_share_page_recycler_view);
        mModerationMessage = view.findViewById(R.id.file_share_page_moderator_message);

        Log.d(TAG, "onCreateView share type: " + mShareType);
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Leaving the page always stops any stream the binder holds for it.
        mMainActivity.getSenderBinder().stopStream();
        super.onDestroyView();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView; getView() is non-null from this
        // point on.
        mStopLayout = getView().findViewById(R.id.file_share_page_stop_layout);
        mTopWpsPageTitleView = getView().findViewById(R.id.file_share_page_top_menu);
        mBottomWpsPageTitleView = getView().findViewById(R.id.file_share_page_bottom_menu);

        mTopWpsPageTitleView.setButtonOnClickListener(0, mTopMenuClickListener);
        mTopWpsPageTitleView.setButtonOnClickListener(1, mTopMenuClickListener);

        mBottomWpsPageTitleView.setButtonOnClickListener(0, mBottomMenuClickListener);
        mBottomWpsPageTitleView.setButtonOnClickListener(1, mBottomMenuClickListener);

        getView().findViewById(R.id.file_share_page_stop)
                .setOnClickListener(view -> {
                    Log.v(TAG, "btnClickListener: file_share_page_stop");
                    onBackPress();
                });
        mPlayButton = (ImageButton) mTopWpsPageTitleView.getButton(1);
        // The share button starts disabled and is enabled only later, through
        // restrictLockFunctions, once all files are saved.
        enableShareButton(false);

        mPrevButton = getView().findViewById(R.id.file_share_prev_arrow);
        mPrevButton.setOnTouchListener(mPrevNextItemTouchListener);
        mPrevButton.setOnHoverListener(mPrevNextItemHoverListener);
        // Posted so the button has been measured; before layout, getWidth() is 0. The margin is 30
        // dp minus half the button width, e.g. 90 px at density 3 minus 24 px gives 66 px, so the
        // button's centre sits 30 dp from the side it is attached to.
        mPrevButton.post(() -> {
            int margin = Utilities.dp2px(getContext(), 30) - mPrevButton.getWidth() / 2;
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mPrevButton.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = 0;
            mPrevButton.setLayoutParams(layoutParams);
        });

        mNextButton = getView().findViewById(R.id.file_share_next_arrow);
        mNextButton.setOnTouchListener(mPrevNextItemTouchListener);
        mNextButton.setOnHoverListener(mPrevNextItemHoverListener);
        // Same centring as the previous arrow, applied as a right margin.
        mNextButton.post(() -> {
            int margin = Utilities.dp2px(getContext(), 30) - mNextButton.getWidth() / 2;
            ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams) mNextButton.getLayoutParams();
            layout.topMargin = 0;
            layout.leftMargin = 0;
            layout.rightMargin = margin;
            layout.bottomMargin = 0;
            mNextButton.setLayoutParams(layout);
        });

        // The data, type and action given here are overridden below; the launched picker ends up
        // as ACTION_GET_CONTENT with the MIME type chosen per share type.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (mShareType == SHARE_TYPE_PHOTO) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Only photos allow several picks; the PDF flow takes one document.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else if (mShareType == SHARE_TYPE_PDF) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf");
            // The PDF flow hides the bottom left button, so its pages cannot be removed one by
            // one.
            mBottomWpsPageTitleView.getButton(0).setVisibility(View.GONE);
        }

        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back to onActivityResult under PICK_PHOTO_REQUEST_CODE.
        startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);

        setState(STATE_PICKER);
    }

    // Override onActivityResult to get picked photos.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PICK_PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Go back if a stream is already playing.
                int streamStatus = mMainActivity.getSenderBinder().getStreamStatus();
                // Relies on the StreamStatus values ordering PLAY and the states after it at or
                // above PLAY, so any active stream sends the user back instead of loading new
                // files.
                if (streamStatus >= SenderService.StreamStatus.PLAY) {
                    Log.d(TAG, "onActivityResult: stream playing, back to main");
                    onBackPress();
                    return;
                }

                // A new pick replaces the old list; the copies go to the activity's cache
                // directory.
                mUriList.clear();
                List<Uri> imageList;
                AsyncFileHandler asyncFileHandler = new AsyncFileHandler(getContext());
                asyncFileHandler.setOnSaveListener(this);
                asyncFileHandler.setPath(mMainActivity.getCacheDir().toString());

                if (mShareType == SHARE_TYPE_PHOTO) {
                    imageList = new ArrayList<>();
                    // A multiple selection arrives as ClipData, and a single pick only as
                    // getData(); ClipData is checked first so the multiple case is not cut to one
                    // item.
                    if (intent.getClipData() != null) {
                        int itemSize = intent.getClipData().getItemCount();
                        for (int i = 0; i < itemSize; i++) {
                            Uri imageUri = intent.getClipData().getItemAt(i).getUri();
                            Log.d(TAG, "onActivityResult: imageUri = " + imageUri.getPath());
                            imageList.add(imageUri);
                        }
                    } else if (intent.getData() != null) {
                        imageList.add(intent.getData());
                    }

                    if (!imageList.isEmpty()) {
                        asyncFileHandler.setImageUris(imageList);
                    }
                } else if (mShareType == SHARE_TYPE_PDF) {
                    if (intent.getData() != null) {
                        asyncFileHandler.setPdfUri(intent.getData());
                    }
                }

                // The handler is started only if the picker gave it something to copy; items reach
                // the list later, one by one, through onSaveOneDone.
                if (asyncFileHandler.isReady()) {
                    asyncFileHandler.start();
                }

                // The list view is set up even before any copy finishes; it fills as each save
                // completes.
                initRecyclerView();
            } else {
                // A cancelled or failed pick tells the activity by broadcast to go back to the
                // share page.
                mMainActivity.sendBroadcast(new Intent(MainActivity.ACTION_BACK_TO_SHAREPAGE));
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // do when fragment show.
            Log.d(TAG, "Fragment Show.");
            // Reloads the current item whenever the fragment is shown again, for example after
            // returning from the photo edit page.
            updateFileShareList();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Lock state is read fresh on each resume, since moderation can change while the page is
        // in the background. Presenter role counts as a client lock.
        boolean isServerLock = mMainActivity.getSenderBinder().isServerInLockState();
        boolean isClientLock = (mMainActivity.getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER);

        // Display layout constraint for lock states.
        displayLockConstraints(isServerLock, isClientLock);

        // Restrict functions for lock states.
        restrictLockFunctions(isServerLock, isClientLock);
    }

    @Override
    public void onBackPress() {
        Log.v(TAG, "onBackPress");
        // In STATE_PLAY, back only ends the stream and returns to the gallery and the share page,
        // and does not run BaseFragment's back handling.
        if (mState == STATE_PLAY) {
            mMainActivity.getSenderBinder().stopStream();
            mStopLayout.setVisibility(View.GONE);

            setState(STATE_GALLERY);
            mMainActivity.changeToShareFragment();
            return;
        }

        super.onBackPress();
    }

    private void initRecyclerView() {
        setState(STATE_GALLERY);

        // Horizontal list with one item per page, centred by the LinearSnapHelper attached below.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new FileShareAdapter(getContext(), mUriList);
        mRecyclerView.setAdapter(mAdapter);

        mSnapHelper = new LinearSnapHelper();
        // The scroll listener is added before the snap helper is attached, so index updates follow
        // the snap on idle.
        mRecyclerView.addOnScrollListener(mScrollListener);
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        // Starts on the first item; this also sets the counter text and arrow visibility.
        setPageIndex(0);
    }

    @Override
    public synchronized void onSaveOneDone(Uri uri) {
        Log.v(TAG, "onSaveOneDone");

        if (uri == null || uri.getPath().isEmpty()) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            Log.v(TAG, "onSaveOneDone: uri = " + uri.getPath());
            mUriList.add(uri);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            // Re-applies the current index so the "n / total" counter and the next arrow reflect
            // the new count, e.g. "1 / 3" after the third save.
            setPageIndex(mImageIndex);
        });
    }

    @Override
    public synchronized void onSaveAllDone() {
        Log.v(TAG, "onSaveAllDone");
        mIsSaveAllDone = true;
        onModerationRoleChanged(mMainActivity.getSenderBinder().getModerationRole());
        onModerationRequestControl(SenderManager.MODERATION_CONTROL_LOCK, mMainActivity.getSenderBinder().getModerationPermission());
    }

    // Moderation related functions and UI interaction.
    @Override
    public void onModerationRoleChanged(int role) {
        // Only the attendee and presenter roles change the display; other values are ignored. The
        // server lock comes from the binder.
        Log.v(TAG, "onModerationRoleChanged: role = " + role);
        boolean serverLock = mMainActivity.getSenderBinder().isServerInLockState();

        switch (role) {
            case SenderManager.MODERATION_ROLE_ATTENDEE:
                displayLockConstraints(serverLock, false);
                break;

            case SenderManager.MODERATION_ROLE_PRESENTER:
                displayLockConstraints(serverLock, true);
                break;
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);
        boolean serverLock = mMainActivity.getSenderBinder().isServerInLockState();

        switch (action) {
            case SenderManager.MODERATION_CONTROL_LOCK:
                restrictLockFunctions(serverLock, true);
                break;

            case SenderManager.MODERATION_CONTROL_UNLOCK:
                restrictLockFunctions(serverLock, false);
                break;
        }
    }

    @Override
    public void onServerStateSyncResult(String state) {
        Log.v(TAG, "onServerStateSyncResult: state = " + state);
        boolean clientLock = mMainActivity.getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER;

        // Any state other than the lock notification is handled as unlocked.
        if (state.equals(SenderManager.SERVER_STATE_NOTIFY_LOCK)) {
            displayLockConstraints(true, clientLock);
            restrictLockFunctions(true, clientLock);
        } else {
            displayLockConstraints(false, clientLock);
            restrictLockFunctions(false, clientLock);
        }
    }

    @Override
    public void onStreamOpenFailure(String cause) {

        // A lock rejection gets the server-lock message; any other cause gets the connection-limit
        // message. Confirming clears the activity's dialog flag and leaves through onBackPress.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.wps_dialog);
        if (cause.equals(SenderManager.REJECTION_CODE_REASON_LOCK))
            builder.setMessage(getString(R.string.message_server_lock_message));
        else
            builder.setMessage(getString(R.string.message_max_connection_reached));

        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                mMainActivity.setDialogShowing(false);
                onBackPress();
            }
        });
        builder.setCancelable(false);

        // Creation and display happen on the UI thread because this callback may arrive from
        // another thread.
        mMainActivity.runOnUiThread(() -> mMainActivity.popAlertDialog(builder.create()));
    }

    // Helper functions

    private synchronized void setPageIndex(int currentIndex) {
        Log.v(TAG, "setPageIndex: currentIndex = " + currentIndex + ", mImageIndex = " + mImageIndex);
        if (currentIndex != mImageIndex) {
            mAdapter.resetItem(mImageIndex);
            mAdapter.setCurrentPosition(currentIndex);
        }

        mImageIndex = currentIndex;
        int itemSize = mRecyclerView.getAdapter().getItemCount();
        mTopWpsPageTitleView.setCenterText((mImageIndex + 1) + " / " + itemSize);

        if (currentIndex == 0) {
            // Set state for button
            if (itemSize == 1) {
                showPrevNextButton(false, false);
            } else {
                showPrevNextButton(false, true);
            }
        } else if (currentIndex == mRecyclerView.getAdapter().getItemCount() - 1) {
            showPrevNextButton(true, false);
        } else {
            showPrevNextButton(true, true);
        }
    }

    private void sendFileIndex(int index) {
        Log.v(TAG, "sendFileIndex: index = " + index);
        // Reports the page to the receiver through controlStream with no control action, only the
        // index.
        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_NONE, index);
    }

    /**
     * Item sizes depend on the adapter's full-screen flag, so all items are rebound and the
     * current one re-centred first.
     */
    private void setFullScreen(boolean isFullScreen) {
        mAdapter.setFullScreen(isFullScreen);
        mAdapter.notifyDataSetChanged();
        snapToPosition(mImageIndex);

        // After 200 ms, the content area is re-anchored with an animated transition: to the
        // parent's edges in full screen, or between the top and bottom menus otherwise. The
        // fragment's root view must be a ConstraintLayout.
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition((ConstraintLayout) getView());
                ConstraintLayout constraintLayout = (ConstraintLayout) getView();
                ConstraintSet set = new ConstraintSet();
                set.clone(constraintLayout);
                if (isFullScreen) {
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                } else {
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.TOP, R.id.file_share_page_top_menu, ConstraintSet.BOTTOM);
                    set.connect(R.id.file_share_page_content_cl, ConstraintSet.BOTTOM, R.id.file_share_page_bottom_menu, ConstraintSet.TOP);
                }
                set.applyTo(constraintLayout);
            }
        }, 200);
    }

    /**
     * Jumps to the item, then corrects its offset so it is centred as the snap helper would centre
     * it.
     */
    private void snapToPosition(int targetPosition) {
        mRecyclerView.scrollToPosition(targetPosition);
        // Posted so the jump's layout pass is done; before it, findViewByPosition may return null
        // for the target.
        mRecyclerView.post(() -> {
            RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();

            View targetView = manager.findViewByPosition(targetPosition);

            if (targetView == null) {
                Log.e(TAG, "snapToPosition: cant find target View for initial snap");
                return;
            }

            // Gives the x and y pixels still needed to centre the view, e.g. a view whose centre
            // is 120 px right of the list centre gives {120, 0} and is scrolled by that amount.
            int[] snapDistance = mSnapHelper.calculateDistanceToFinalSnap(manager, targetView);

            if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                mRecyclerView.scrollBy(snapDistance[0], snapDistance[1]);
            }
        });
    }

    /**
     * Resolves each Uri to a File through FileUtil and sends the paths to the binder in list
     * order. A Uri whose copy throws is only logged and left out of the array. Entering STATE_PLAY
     * makes later scrolls send indices.
     */
    public void startFileTransmission() {
        Log.v(TAG, "startFileTransmission");
        ArrayList<String> filePathList = new ArrayList<>();
        for (Uri uri : mUriList) {
            Log.v(TAG, "startFileTransmission: uri = " + uri.getPath());

            try {
                File file = FileUtil.from(getContext(), uri);
                filePathList.add(file.getPath());
                Log.d(TAG, "startFileTransmission: file path: " + file.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String[] filePathArray = filePathList.toArray(new String[0]);
        mMainActivity.getSenderBinder().sendFilePaths(filePathArray);
        setState(STATE_PLAY);
    }

    public void stopFileSharing() {
        Log.v(TAG, "stopFileSharing");
        // Does nothing unless streaming; the view changes are posted so the method can be called
        // from any thread.
        if (mState == STATE_PLAY) {
            mMainActivity.getSenderBinder().stopStream();
            mStopLayout.post(() -> {
                mStopLayout.setVisibility(View.GONE);
                setFullScreen(false);
            });
            setState(STATE_GALLERY);
        }
    }

    public void updateFileShareList() {
        Log.v(TAG, "updateFileShareList: mImageIndex = " + mImageIndex);
        // mRecyclerView is null before the view exists. The current item is shown anew from its
        // own cache file, which the photo edit has rewritten.
        if (mRecyclerView != null) {
            // Reloads the current position with its same Uri so the adapter shows the rewritten
            // file.
            Uri uri = mUriList.get(mImageIndex);
            mAdapter.setItem(mImageIndex, uri);
        }
    }

    public void onReceiveFilesDone() {
        Log.v(TAG, "onReceiveFilesDone");
        // Once the receiver has all files, it is told which page to show first, namely the one the
        // user is on.
        sendFileIndex(mImageIndex);
    }

    /**
     * Posted to the button's queue so callers on any thread can use it; a disabled button is drawn
     * at 40% alpha.
     */
    public void enableShareButton(boolean flag) {
        Log.v(TAG, "enableShareButton: enable = " + flag);
        mPlayButton.post(() -> {
            mPlayButton.setEnabled(flag);
            mPlayButton.setAlpha(flag ? 1.0f : 0.4f);
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the arrows' space in the layout, so hiding one does not
     * move the other views.
     */
    public void showPrevNextButton(boolean prevBtn, boolean nextBtn) {
        Log.d(TAG, "prevBtn: " + prevBtn + " / nextBtn: " + nextBtn);

        mPrevButton.post(() -> {
            mPrevButton.setVisibility(prevBtn ? View.VISIBLE : View.INVISIBLE);
        });


        mNextButton.post(() -> {
            mNextButton.setVisibility(nextBtn ? View.VISIBLE : View.INVISIBLE);
        });

    }

    /**
     * mState is set before the display refresh because displayLockConstraints reads it when its
     * posted runnable runs. Only the gallery and play states refresh the moderation message.
     */
    private void setState(int state) {
        mState = state;
        boolean isServerLock = mMainActivity.getSenderBinder().isServerInLockState();
        boolean isClientLock = mMainActivity.getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER;
        switch (state) {
            case STATE_GALLERY:
            case STATE_PLAY:
                displayLockConstraints(isServerLock, isClientLock);
                break;
        }
    }

    public int getState() {
        return mState;
    }

    public int getShareType() {
        return mShareType;
    }

    private void displayLockConstraints(boolean isServerLock, boolean isClientLock) {
        Log.d(TAG, "displayLockConstraints: ServerLock: " + isServerLock + ", ClientLock: " + isClientLock);
        // Either lock counts. The header text names the server lock when there is one, and the
        // moderator otherwise. The message is shown only while locked and not playing.
        boolean isLockMode = isServerLock || isClientLock;
        mModerationMessage.post(() -> {
            if (isServerLock) {
                mModerationMessage.setText(R.string.message_server_lock_header);
            } else {
                mModerationMessage.setText(R.string.message_moderator_header);
            }

            if (isLockMode) {
                mModerationMessage.setVisibility((mState != STATE_PLAY) ? View.VISIBLE : View.GONE);
            } else {
                mModerationMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Server lock always disables sharing. Under a client lock, sharing needs the projection bit
     * clear in the binder's permission mask (a mask with that bit set ANDs to non-zero and
     * disables it) and saving finished; without locks only saving must be finished.
     */
    private void restrictLockFunctions(boolean isServerLock, boolean isClientLock) {
        Log.d(TAG, "restrictLockFunctions: ServerLock: " + isServerLock + ", ClientLock: " + isClientLock);
        if (isServerLock) {
            // Disable buttons.
            enableShareButton(false);
        } else if (isClientLock) {
            // Enable only without the permission bit set and after all files are saved.
            boolean enable = (mMainActivity.getSenderBinder().getModerationPermission() & SenderManager.MODERATION_PERMISSION_PROJECTION) == 0 && mIsSaveAllDone;
            enableShareButton(enable);
        } else {
            // Free to use.
            enableShareButton(mIsSaveAllDone);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "nConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // The adapter exists only after a pick has been handled; when it does, items are rebound
        // so they are laid out again for the new configuration.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
