/*
 * Lets the user pick a local video, checks that it can be read, and casts it by handing a wrapped
 * HTTP URL and the raw content URI to the sender binder of the hosting MainActivity before
 * starting a video stream. Button taps and drags on the seek and volume bars become controlStream
 * commands. The public methods pauseVideoPlayback, muteVideoPlayback, setVolumeOnVideoPlayback,
 * fullscreenVideoPlayback and seekToVideoPlayback write reported state back onto the views on the
 * UI thread. One play-state integer decides which overlay layer is shown, and seekToVideoPlayback
 * moves it from buffering to play or error. Moderation callbacks control the moderator message and
 * whether the volume button is enabled, and they assume onActivityCreated has already bound the
 * views.
 */
package com.pelvara.chromesender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoControlFragment extends BaseFragment {
    private static final String TAG = "VideoControlFragment";

    /**
     * Ten seconds per fast forward or backward tap, in the same units as seek bar progress,
     * because the bar's max is the duration in milliseconds.
     */
    public static final int SEEK_FAST_FORWARD_BACKWARD_MS = 10000;
    public static final int SEEK_VOLUME_PROGRESS_STEP = 5;
    /**
     * Interval at which the current thumb position is sent again while the user keeps dragging the
     * seek bar.
     */
    public static final int SEEK_NOTIFY_PERIOD_MS = 500;
    /**
     * How long a tapped control button stays disabled before it is enabled again.
     */
    public static final int VIDEO_CONTROL_BUTTON_DEBOUNCE_MS = 500;
    /**
     * Matched in onActivityResult to recognise the video picker's result.
     */
    private static final int PICK_VIDEO_REQUEST_CODE = 3;
    /**
     * Port placed in the URL built by wrapVideoUrl.
     */
    public static final int VIDEO_HTTP_LISTENING_PORT = 6120;

    /**
     * Values kept in mVideoPlayState, and setVideoPlayState maps each one to a set of overlay
     * visibilities.
     */
    private interface VideoPlayState {
        int VIDEO_LAUNCHING = 0;
        int VIDEO_BUFFERING = 1;
        int VIDEO_ON_ERROR = 2;
        int VIDEO_ON_PLAY = 3;
        int VIDEO_ON_VOLUME_CONTROL = 4;
    }

    /**
     * Inputs to setVolumeCondition; DISABLE greys out the volume button and leaves the mute icons
     * as they were.
     */
    private interface VolumeState {
        int MUTE = 0;
        int UNMUTE = 1;
        int DISABLE = 2;
    }

    /**
     * Chooses whether a pause/resume tap sends pause or resume; it follows reported state through
     * pauseVideoPlayback, not the tap itself.
     */
    private boolean isPlaying = false;
    /**
     * Last reported mute state; notifyVolumeMuteUnmute sends its opposite, so with the initial
     * true the first toggle sends unmute.
     */
    private boolean isMute = true;
    private boolean isFullscreen = false;
    /**
     * False from a user drag until the debounce thread in onStopTrackingTouch clears it; meanwhile
     * setVideoSeekBarPosition drops incoming positions so the thumb does not jump under the
     * finger.
     */
    private boolean isAllowedVideoSeekUpdate = true;
    /**
     * Written only inside the runnable posted by setVideoPlayState, so a read made off the UI
     * thread right after that call can still see the old state.
     */
    private int mVideoPlayState;
    private String mVideoDuration;
    /**
     * -1 when the retriever returns no duration, though launchVideoPlayback then rejects the video
     * anyway.
     */
    private long mVideoDurationInMilliSecond;
    /**
     * Format code reused by setVideoTimeLeft so the remaining time keeps the layout chosen for the
     * total duration.
     */
    private int mVideoDurationStringFormat;
    private Uri mSelectedVideoUri = null;
    /**
     * Exists only between onStartTrackingTouch and onStopTrackingTouch of a single drag.
     */
    private Timer mSeekTimer;

    private ConstraintLayout mClPlayStateHandle;
    private ImageView mIvPlayStateBackground;
    private ConstraintLayout mClOnBuffer;
    private ImageView mIvLoading;
    private ConstraintLayout mClOnError;
    private TextView mTvOnError;
    private ConstraintLayout mClOnVolumeControl;
    private SeekBar mVolumeSeekBar;
    private ImageButton mIbVolumeMute;
    private ImageButton mIbVolumeClose;

    private Animation mLoadingAnimation;
    private ImageView mIvThumbnail;
    private TextView mTvDuration;

    private ImageButton mIbStop;
    private ImageButton mIbPauseResume;
    private ImageButton mIbFastForward;
    private ImageButton mIbFastBackward;
    private ImageButton mIbVolume;
    private ImageButton mIbFocus;

    private SeekBar mVideoSeekBar;

    private MainActivity mMainActivity;

    //Moderator
    private TextView mModerationMessage;

    // file extensions that are rejected when casting a video.
    public static List<String> unsupportedFormat =
            Arrays.asList("wmv", "ogv", "flv", "avi", "asf", "mpeg", "mpg", "ogg");

    private SeekBar.OnSeekBarChangeListener mVideoSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "Video: onProgressChanged");
            // Only drags by the user block incoming updates; setProgress calls made by
            // setVideoSeekBarPosition arrive here with fromUser false.
            if (fromUser) {
                isAllowedVideoSeekUpdate = false;
            }
            //update remaining time display
            setVideoTimeLeft(progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "Video: onStartTrackingTouch");
            // A new timer per drag runs first at once (delay 0) and then every 500 ms, so the
            // stream follows the thumb during the drag and not only on release; the task runs on
            // the timer's own thread.
            mSeekTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    //call api to tell seek location
                    notifyVideoSeekPosition(seekBar.getProgress());
                }
            };
            mSeekTimer.schedule(timerTask, 0, SEEK_NOTIFY_PERIOD_MS);
        }

        // The final position is sent once more before the timer is cancelled and released.
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG, "Video: onStopTrackingTouch");
            //call api to tell seek location
            notifyVideoSeekPosition(seekBar.getProgress());
            mSeekTimer.cancel();
            mSeekTimer.purge();
            mSeekTimer = null;
            //debounce procedure started
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass increments count, then sleeps 100 ms and checks the bar; the flag
                    // is only restored on the eleventh pass, after ten sleeps, about 1000 ms. If
                    // the bar is pressed during any check, the thread exits and the flag stays
                    // false.
                    int count = 0;
                    try {
                        while (true) {
                            count++;
                            if (count > 10) {
                                //allow update after 1 sec
                                isAllowedVideoSeekUpdate = true;
                                break;
                            }
                            Thread.sleep(100);
                            if (mVideoSeekBar.isPressed()) {
                                //touched again, the next stop tracking starts a new debounce
                                break;
                            }
                        }
                        Log.d(TAG, "seekbar debounce update finished.");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    /**
     * Only user changes are sent, so applying a reported volume through setVolumeSeekBarPosition
     * does not echo a volume command back.
     */
    private SeekBar.OnSeekBarChangeListener mVolumeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "Volume: onProgressChanged from user: " + fromUser);
            if (fromUser) {
                notifyVolumeSeekPosition(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            //do nothing...
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // do nothing...
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.video_file_fast_forward:
                case R.id.video_file_fast_backward:
                    Log.d(TAG, "onClick: fast forward/backward");
                    // The new target comes from the bar's current progress, so at 25000 ms forward
                    // sends 35000 and backward sends 15000; the bar itself moves only when
                    // seekToVideoPlayback reports the new position.
                    int currentTime = getVideoSeekBarCurrentPosition();
                    if (view.getId() == R.id.video_file_fast_forward) {
                        currentTime += SEEK_FAST_FORWARD_BACKWARD_MS;
                    } else {
                        currentTime -= SEEK_FAST_FORWARD_BACKWARD_MS;
                    }
                    notifyVideoSeekPosition(currentTime);
                    break;
                case R.id.video_file_pause_resume:
                    Log.d(TAG, "onClick: pause/resume");
                    // The command follows isPlaying, so the icon and the next tap change only
                    // after pauseVideoPlayback reports the new state.
                    if (isPlaying) {
                        // pause
                        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_PAUSE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        // resume
                        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_RESUME, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    // Disabling the button for 500 ms makes a second tap in that window do
                    // nothing.
                    debounceImageButton(mIbPauseResume, VIDEO_CONTROL_BUTTON_DEBOUNCE_MS);
                    break;
                case R.id.video_file_stop:
                    stopVideoPlayback();
                    break;
                case R.id.video_file_volume_control:
                    Log.d(TAG, "onClick: volume control");
                    setVideoPlayState(VideoPlayState.VIDEO_ON_VOLUME_CONTROL);
                    break;
                case R.id.video_file_full_split_screen:
                    Log.d(TAG, "onClick: focus control");
                    // Like pause/resume, this follows isFullscreen, which only
                    // fullscreenVideoPlayback updates.
                    if (isFullscreen) {
                        // split screen
                        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_SPLIT_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    } else {
                        // full screen
                        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_FULL_SCREEN, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
                    }
                    debounceImageButton(mIbFocus, VIDEO_CONTROL_BUTTON_DEBOUNCE_MS);
                    break;
                case R.id.video_volume_exit:
                    Log.d(TAG, "onClick: volume page exit");
                    setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                    break;
                case R.id.video_error_ok:
                    Log.d(TAG, "onClick: on error ok");
                    stopVideoPlayback();
                    break;
                // A tap on the dimmed background closes only the volume overlay; the buffering and
                // error layers stay open.
                case R.id.video_control_page_play_state_background:
                    Log.d(TAG, "onClick: video page plat state background");
                    if (getVideoPlayState() == VideoPlayState.VIDEO_ON_VOLUME_CONTROL) {
                        setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                    }
                    break;
                case R.id.video_volume_mute_unmute:
                    Log.d(TAG, "onClick: video volume mute/un-mute");
                    notifyVolumeMuteUnmute();
                    debounceImageButton(mIbVolumeMute, VIDEO_CONTROL_BUTTON_DEBOUNCE_MS);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The cast requires the fragment to be hosted by MainActivity; every binder call in this
        // class goes through this field.
        mMainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.video_control_page, container, false);
        // Bound here, not in onActivityCreated, and used only by displayLockConstraints.
        mModerationMessage = view.findViewById(R.id.video_control_page_moderator_message);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // launch picker for video
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PICK_VIDEO_REQUEST_CODE);

        mClPlayStateHandle = getView().findViewById(R.id.video_control_page_play_state_handle);
        mIvPlayStateBackground = getView().findViewById(R.id.video_control_page_play_state_background);
        mIvPlayStateBackground.setOnClickListener(mClickListener);

        mClOnBuffer = getView().findViewById(R.id.video_file_on_buffering);
        mIvLoading = getView().findViewById(R.id.video_file_loading);
        // The spinner turns around its own center once per second with no end; the buffering state
        // starts it and the other states cancel and reset it.
        mLoadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setDuration(1000L);
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);
        mIvLoading.setAnimation(mLoadingAnimation);

        mClOnError = getView().findViewById(R.id.video_file_on_error);
        // This is the OK text on the error layer, and tapping it stops playback and leaves the
        // page.
        mTvOnError = getView().findViewById(R.id.video_error_ok);
        mTvOnError.setOnClickListener(mClickListener);

        mClOnVolumeControl = getView().findViewById(R.id.video_file_on_volume_control);
        mVolumeSeekBar = getView().findViewById(R.id.video_volume_seek);
        mVolumeSeekBar.setOnSeekBarChangeListener(mVolumeSeekBarChangeListener);
        mIbVolumeMute = getView().findViewById(R.id.video_volume_mute_unmute);
        mIbVolumeClose = getView().findViewById(R.id.video_volume_exit);
        mIbVolumeClose.setOnClickListener(mClickListener);
        mIbVolumeMute.setOnClickListener(mClickListener);

        mIvThumbnail = getView().findViewById(R.id.video_file_thumbnail);
        mTvDuration = getView().findViewById(R.id.video_file_duration);
        mIbStop = getView().findViewById(R.id.video_file_stop);
        mIbPauseResume = getView().findViewById(R.id.video_file_pause_resume);
        mIbFastForward = getView().findViewById(R.id.video_file_fast_forward);
        mIbFastBackward = getView().findViewById(R.id.video_file_fast_backward);
        mIbVolume = getView().findViewById(R.id.video_file_volume_control);
        mIbFocus = getView().findViewById(R.id.video_file_full_split_screen);
        mIbStop.setOnClickListener(mClickListener);
        mIbPauseResume.setOnClickListener(mClickListener);
        mIbFastForward.setOnClickListener(mClickListener);
        mIbFastBackward.setOnClickListener(mClickListener);
        mIbVolume.setOnClickListener(mClickListener);
        mIbFocus.setOnClickListener(mClickListener);
        mVideoSeekBar = getView().findViewById(R.id.video_file_seek);
        mVideoSeekBar.setOnSeekBarChangeListener(mVideoSeekBarChangeListener);

        //initial state
        setVideoPlayState(VideoPlayState.VIDEO_LAUNCHING);

        // The current role and lock state are applied right away instead of waiting for callbacks;
        // passing the lock action makes restrictLockFunctions treat the video as locked, and the
        // effect still depends on the binder's audio permission bit.
        onModerationRoleChanged(mMainActivity.getSenderBinder().getModerationRole());
        onModerationRequestControl(SenderManager.MODERATION_CONTROL_LOCK, mMainActivity.getSenderBinder().getModerationPermission());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, result);

        // Any result code other than RESULT_OK, such as a cancelled picker, sends the back
        // broadcast; an OK result with no data does nothing and leaves the page in the launching
        // state.
        switch (requestCode) {
            case PICK_VIDEO_REQUEST_CODE: {
                //video picking completed
                if (resultCode == Activity.RESULT_OK) {
                    if (result.getData() != null) {
                        mSelectedVideoUri = result.getData();
                        Log.d(TAG, "videoUri: " + mSelectedVideoUri.toString());

                        launchVideoPlayback(mSelectedVideoUri);
                    }
                } else {
                    //go back to previous page
                    mMainActivity.sendBroadcast(new Intent(MainActivity.ACTION_BACK_TO_SHAREPAGE));
                }
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        //stop current streaming
        mMainActivity.getSenderBinder().stopStream();

        super.onDestroyView();
    }

    @Override
    public void onModerationRoleChanged(int role) {
        Log.v(TAG, "onModerationRoleChanged: role = " + role);

        // An attendee sees the message only when the server is locked, a presenter always sees it
        // because isModerator is true, and the moderator role leaves the message as it is.
        boolean isServerInLocked = mMainActivity.getSenderBinder().isServerInLockState();
        switch (role) {
            case SenderManager.MODERATION_ROLE_ATTENDEE:
                displayLockConstraints(isServerInLocked, false);
                break;
            case SenderManager.MODERATION_ROLE_MODERATOR:
                break;
            case SenderManager.MODERATION_ROLE_PRESENTER:
                //just display, don't invoke lock function.
                displayLockConstraints(isServerInLocked, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onModerationRequestControl(int action, int permission) {
        Log.v(TAG, "onModerationRequestControl: action = " + action + ", permission = " + permission);
        boolean isServerInLocked = mMainActivity.getSenderBinder().isServerInLockState();
        switch (action) {
            case SenderManager.MODERATION_CONTROL_LOCK:
                // video lock
                restrictLockFunctions(isServerInLocked, true);
                break;
            case SenderManager.MODERATION_CONTROL_UNLOCK:
                // video unlock
                restrictLockFunctions(isServerInLocked, false);
                break;
        }
    }

    @Override
    public void onServerStateSyncResult(String state) {
        Log.v(TAG, "onServerStateSyncResult: state = " + state);
        // Only the presenter role counts here, and the flag serves both as the moderator flag for
        // the message and as the video-lock flag for the volume restriction.
        boolean isModerator = false;
        if (mMainActivity.getSenderBinder().getModerationRole() == SenderManager.MODERATION_ROLE_PRESENTER) {
            isModerator = true;
        }
        // Any state other than SERVER_STATE_NOTIFY_LOCK counts as unlocked.
        if (state.equals(SenderManager.SERVER_STATE_NOTIFY_LOCK)) {
            displayLockConstraints(true, isModerator);
            restrictLockFunctions(true, isModerator);
        } else {
            displayLockConstraints(false, isModerator);
            restrictLockFunctions(false, isModerator);
        }
    }

    @Override
    public void onStreamOpenFailure(String reason) {
        // A lock rejection gets the lock message and any other reason gets the connection-limit
        // message; the dialog cannot be cancelled, so only OK closes it, and OK stops playback and
        // leaves the page.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.wps_dialog);
        if (reason.equals(SenderManager.REJECTION_CODE_REASON_LOCK)) {
            builder.setMessage(getString(R.string.message_server_lock_message));
        } else {
            builder.setMessage(getString(R.string.message_max_connection_reached));
        }
        builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
            mMainActivity.setDialogShowing(false);
            stopVideoPlayback();
        });
        builder.setCancelable(false);
        // The dialog is built on the calling thread but handed to popAlertDialog on the UI thread.
        mMainActivity.runOnUiThread(() -> {
            mMainActivity.popAlertDialog(builder.create());
        });
    }

    /**
     * Stops the stream, resets the HTTP streaming URL and then calls onBackPress; it is
     * synchronized with the other synchronized methods of this fragment.
     */
    public synchronized void stopVideoPlayback() {
        Log.d(TAG, "stopVideoPlayback");
        mMainActivity.getSenderBinder().stopStream();
        mMainActivity.getSenderBinder().setHttpStreamingUrl("");
        onBackPress();
    }

    public void pauseVideoPlayback(boolean state) {
        Log.d(TAG, "pauseVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            // true means paused, so the button shows the play icon and isPlaying becomes false.
            if (state) {
                mIbPauseResume.setImageResource(R.drawable.ic_icon_video_play);
            } else {
                mIbPauseResume.setImageResource(R.drawable.ic_icon_video_pause);
            }
            isPlaying = !state;
        });
    }

    public void muteVideoPlayback(boolean mute, int reason) {
        Log.d(TAG, "muteVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            // reason 1 disables the volume button whatever mute says and closes an open volume
            // layer. isMute is still recorded, so notifyVolumeMuteUnmute sends the right toggle
            // once the button is enabled again.
            if (reason == SenderManager.CONTROL_STREAM_REASON_AUDIO_MUTE_IS_ON) {
                if (getVideoPlayState() == VideoPlayState.VIDEO_ON_VOLUME_CONTROL) {
                    setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                }
                setVolumeCondition(VolumeState.DISABLE);
            } else if (mute) {
                setVolumeCondition(VolumeState.MUTE);
            } else {
                setVolumeCondition(VolumeState.UNMUTE);
            }
            isMute = mute;
        });
    }

    /**
     * The bar is moved from code, so the volume listener sees fromUser false and sends nothing
     * back.
     */
    public void setVolumeOnVideoPlayback(int value) {
        Log.d(TAG, "setVolumeOnVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            setVolumeSeekBarPosition(value);
        });
    }

    public void fullscreenVideoPlayback(boolean state) {
        Log.d(TAG, "fullscreenVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            // In fullscreen the button shows the split-screen selector, which is the mode the next
            // tap asks for.
            if (state) {
                mIbFocus.setBackground(getActivity().getDrawable(R.drawable.button_video_share_splitscreen_selector));
            } else {
                mIbFocus.setBackground(getActivity().getDrawable(R.drawable.button_video_share_fullscreen_selector));
            }
            isFullscreen = state;
        });
    }

    public void seekToVideoPlayback(int msec) {
        Log.d(TAG, "seekToVideoPlayback");
        mMainActivity.runOnUiThread(() -> {
            // While buffering, the first reported position ends buffering: -1 switches to the
            // error layer, and any other value marks the video as playing, sets the pause icon,
            // places the thumb and switches to play. While playing, only the thumb moves. In the
            // launching, error and volume-overlay states the report is dropped.
            if (getVideoPlayState() == VideoPlayState.VIDEO_BUFFERING) {
                if (msec == -1) {
                    setVideoPlayState(VideoPlayState.VIDEO_ON_ERROR);
                } else {
                    isPlaying = true;
                    // pauseVideoPlayback posts its own runnable, which runs after this one and
                    // sets isPlaying to true again.
                    pauseVideoPlayback(false); //ensure that the button will be pause button
                    setVideoSeekBarPosition(msec);
                    setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
                }
            } else if (getVideoPlayState() == VideoPlayState.VIDEO_ON_PLAY) {
                setVideoSeekBarPosition(msec);
            }
        });
    }

    private void launchVideoPlayback(Uri uri) {
        try {
            Log.d(TAG, "launchVideoPlayback");
            // Buffering is shown first so that the checks below can replace it with the error
            // layer.
            setVideoPlayState(VideoPlayState.VIDEO_BUFFERING);
            for (int i = 0; i < unsupportedFormat.size(); ++i) {
                // Matching is by lowercase suffix of the whole URI string, so a content URI that
                // does not end in one of the extensions passes this check.
                if (uri.toString().toLowerCase().endsWith(unsupportedFormat.get(i))) {
                    Log.d(TAG, "unsupported format: " + unsupportedFormat.get(i));
                    setVideoPlayState(VideoPlayState.VIDEO_ON_ERROR);
                    return;
                }
            }

            //update thumbnail and duration
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The duration comes back as a string of milliseconds; the retriever is released
            // before the checks so it is freed on both paths.
            retriever.setDataSource(getContext(), uri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mVideoDurationInMilliSecond = (time == null) ? -1 : Long.parseLong(time);
            Bitmap frame = retriever.getFrameAtTime();
            retriever.release();
            // A video with no decodable frame or no duration entry is treated as unsupported.
            if (frame == null || time == null) {
                Log.d(TAG, "Not able to retrieve first frame or duration, considered unsupported format");
                setVideoPlayState(VideoPlayState.VIDEO_ON_ERROR);
                return;
            }

            mIvThumbnail.setImageBitmap(frame);
            // The total duration is shown at first, and setVideoTimeLeft replaces it with the
            // remaining time once the bar moves.
            mVideoDuration = VideoInfo.formatAsTimeString(mVideoDurationInMilliSecond,
                    VideoInfo.getInitialTimeStringFormat(mVideoDurationInMilliSecond));
            mTvDuration.setText(mVideoDuration);
            //min sec or hour min sec
            mVideoDurationStringFormat = VideoInfo.getInitialTimeStringFormat(mVideoDurationInMilliSecond);

            // Bar progress is in milliseconds, so positions from the bar can go straight into seek
            // commands.
            setVideoSeekBarRange((int) mVideoDurationInMilliSecond);
            // The volume bar runs 0 to 4, which gives five levels.
            setVolumeSeekBarRange(4);

            //send out
            mMainActivity.getSenderBinder().setVideoStreamingUrl(wrapVideoUrl(uri.toString(), Utilities.getWiFiIp()));
            mMainActivity.getSenderBinder().setHttpStreamingUrl(uri.toString());
            // start video stream
            mMainActivity.getSenderBinder().startStream(SenderService.STREAM_TYPE_VIDEO);
        } catch (Throwable t) {
            // Every throwable, checked ones from the retriever included, is rethrown unchanged
            // instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    private void setVideoTimeLeft(int position) {
        // Remaining time is duration minus position: at 45000 ms of a 120000 ms video it shows
        // 75000 ms in the stored format.
        mTvDuration.setText(VideoInfo.formatAsTimeString(mVideoDurationInMilliSecond - position, mVideoDurationStringFormat));
    }

    private void setVideoSeekBarPosition(int position) {
        // Positions that arrive while a user drag or its debounce is active are dropped, which
        // also leaves the time text unchanged.
        if (isAllowedVideoSeekUpdate) {
            mVideoSeekBar.setProgress(position);
            setVideoTimeLeft(position);
        } else {
            Log.d(TAG, "skip seek from receiver");
        }
    }

    private int getVideoSeekBarCurrentPosition() {
        return mVideoSeekBar.getProgress();
    }

    private void setVideoSeekBarRange(int max) {
        // setMin exists only from API 26; on older versions the bar keeps its default minimum of
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVideoSeekBar.setMin(0);
        }
        mVideoSeekBar.setMax(max);
    }

    private void setVolumeSeekBarRange(int max) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVolumeSeekBar.setMin(0);
        }
        mVolumeSeekBar.setMax(max);
    }

    private void setVolumeSeekBarPosition(int volume) {
        mVolumeSeekBar.setProgress(volume);
    }

    private void setVolumeCondition(int state) {
        // Commands are allowed only when the audio permission bit is clear, the same bit that
        // restrictLockFunctions checks.
        boolean isCommandAllowed = ((mMainActivity.getSenderBinder().getModerationPermission() &
                SenderManager.MODERATION_PERMISSION_AUDIO) == 0);
        switch (state) {
            // MUTE and UNMUTE swap the icons on both the main volume button and the overlay
            // button, while DISABLE leaves the icons and only greys out the button.
            case VolumeState.MUTE:
                mIbVolume.setBackground(getActivity().getDrawable(R.drawable.button_video_share_volume_mute_selector));
                mIbVolumeMute.setBackground(getActivity().getDrawable(R.drawable.ic_icon_volume_control_mute));
                enableVolumeButton(isCommandAllowed);
                break;
            case VolumeState.UNMUTE:
                mIbVolume.setBackground(getActivity().getDrawable(R.drawable.button_video_share_volume_unmute_selector));
                mIbVolumeMute.setBackground(getActivity().getDrawable(R.drawable.ic_icon_volume_control_unmute));
                enableVolumeButton(isCommandAllowed);
                break;
            case VolumeState.DISABLE:
                enableVolumeButton(false);
                break;
        }
    }

    private synchronized void setVideoPlayState(int state) {
        // The state field and the views change together on the UI thread; synchronized covers only
        // the posting, not the runnable.
        mMainActivity.runOnUiThread(() -> {
            mVideoPlayState = state;
            switch (state) {
                case VideoPlayState.VIDEO_LAUNCHING: {
                    //nothing to display
                    mLoadingAnimation.cancel();
                    mLoadingAnimation.reset();
                    mClOnBuffer.setVisibility(View.GONE);
                    mClPlayStateHandle.setVisibility(View.GONE);
                    mClOnError.setVisibility(View.GONE);
                    mClOnVolumeControl.setVisibility(View.GONE);
                    break;
                }
                case VideoPlayState.VIDEO_BUFFERING: {
                    //display loading layer
                    mLoadingAnimation.start();
                    mClOnBuffer.setVisibility(View.VISIBLE);
                    mClPlayStateHandle.setVisibility(View.VISIBLE);
                    mClOnError.setVisibility(View.GONE);
                    mClOnVolumeControl.setVisibility(View.GONE);
                    break;
                }
                case VideoPlayState.VIDEO_ON_ERROR: {
                    //display error layer
                    mClOnError.setVisibility(View.VISIBLE);
                    mClPlayStateHandle.setVisibility(View.VISIBLE);
                    //cancel existing animation (in case)
                    mLoadingAnimation.cancel();
                    mLoadingAnimation.reset();
                    mClOnBuffer.setVisibility(View.GONE);
                    mClOnVolumeControl.setVisibility(View.GONE);
                    break;
                }
                case VideoPlayState.VIDEO_ON_PLAY: {
                    //cancel existing animation
                    mLoadingAnimation.cancel();
                    mLoadingAnimation.reset();
                    // The play state hides only the outer handle, so the child layers keep their
                    // visibility but cannot be seen through the hidden container.
                    mClPlayStateHandle.setVisibility(View.GONE);
                    break;
                }
                case VideoPlayState.VIDEO_ON_VOLUME_CONTROL: {
                    //display volume control layer
                    mLoadingAnimation.cancel();
                    mLoadingAnimation.reset();
                    mClOnBuffer.setVisibility(View.GONE);
                    mClOnError.setVisibility(View.GONE);
                    mClOnVolumeControl.setVisibility(View.VISIBLE);
                    mClPlayStateHandle.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                    break;
            }
        });
    }

    public int getVideoPlayState() {
        return mVideoPlayState;
    }

    private String wrapVideoUrl(String url, String serverIp) {
        Log.d(TAG, "wrapVideoUrl");
        return "http://" + serverIp + ":" + VIDEO_HTTP_LISTENING_PORT + "/" + url.replace("content://", "");
    }

    //temporarily disable the button to debounce repeated taps
    private void debounceImageButton(ImageButton buttonView, int delayInMS) {
        // Re-enabling is posted to the main looper, so it runs on the UI thread whichever thread
        // calls this.
        buttonView.setEnabled(false);
        new Handler(Looper.getMainLooper()).postDelayed(enableImageButton(buttonView), delayInMS);
    }

    private Runnable enableImageButton(ImageButton view) {
        return new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        };
    }

    /**
     * Called both from the seek timer thread and from the UI thread; the position in milliseconds
     * is sent as a decimal string.
     */
    private synchronized void notifyVideoSeekPosition(int position) {
        // seek
        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_SEEK, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE, Integer.toString(position));
    }

    private synchronized void notifyVolumeSeekPosition(int volume) {
        // volume
        mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_VOLUME, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE, Integer.toString(volume));
    }

    private synchronized void notifyVolumeMuteUnmute() {
        // isMute changes only when muteVideoPlayback reports back, so taps made before that report
        // send the same command again.
        if (isMute) {
            // unmute
            mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_UNMUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
        } else {
            // mute
            mMainActivity.getSenderBinder().controlStream(SenderManager.CONTROL_STREAM_MUTE, SenderManager.CONTROL_STREAM_FILE_INDEX_NONE);
        }
    }

    /**
     * Enabling or disabling the button always closes an open volume overlay first; a disabled
     * button is drawn at 40% opacity.
     */
    private void enableVolumeButton(boolean enable) {
        Log.v(TAG, "enableVolumeButton: enable = " + enable);
        mMainActivity.runOnUiThread(() -> {
            if (getVideoPlayState() == VideoPlayState.VIDEO_ON_VOLUME_CONTROL) {
                setVideoPlayState(VideoPlayState.VIDEO_ON_PLAY);
            }
            mIbVolume.setEnabled(enable);
            mIbVolume.setAlpha(enable ? 1f : 0.4f);
        });
    }

    private void displayLockConstraints(boolean isServerInLocked, boolean isModerator) {
        Log.d(TAG, "displayLockConstraints: ServerLock: " + isServerInLocked + ", ClientLock: " + isModerator);
        mModerationMessage.post(() -> {
            // The header reads as the server-lock text whenever the server is locked, and
            // otherwise as the moderator text; the message is visible if either flag is true.
            int stringSrcId = (isServerInLocked) ? R.string.message_server_lock_header : R.string.message_moderator_header;
            mModerationMessage.setText(stringSrcId);
            if (isServerInLocked || isModerator) {
                mModerationMessage.setVisibility(View.VISIBLE);
            } else {
                mModerationMessage.setVisibility(View.GONE);
            }
        });
    }

    private void restrictLockFunctions(boolean isServerInLocked, boolean isVideoLocked) {
        Log.d(TAG, "restrictLockFunctions: ServerLock: " + isServerInLocked + ", ClientLock: " + isVideoLocked);
        int videoStatus = mMainActivity.getSenderBinder().getStreamStatus();
        // The button is disabled only when a lock (server or video) is in place and the audio
        // permission bit is set. For example, with the video locked and the bit set it is
        // disabled, and with the bit clear it stays enabled.
        boolean isEnable = !((isServerInLocked || isVideoLocked) &&
                ((mMainActivity.getSenderBinder().getModerationPermission() &
                        SenderManager.MODERATION_PERMISSION_AUDIO) != 0));
        // A paused stream disables the volume button whatever the lock state is.
        if (videoStatus == SenderService.StreamStatus.PAUSE) {
            enableVolumeButton(false);
        } else {
            enableVolumeButton(isEnable);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
