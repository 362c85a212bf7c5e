package com.pelvara.chromesender;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Annotation tool of the remote view page. Edit takes the TextureView's current frame into the
 * image view and lets the user draw over it with the PaintView (pen, eraser, a few colours,
 * undo/redo); save writes the annotated frame to Pictures. The owner hears through
 * EditToolCallback when the editor shows (1) and hides (2).
 */
public class RemoteViewEditTool extends LinearLayout implements PaintView.PaintCallback {
    private static final String TAG = "RemoteViewEditTool";

    /**
     * Values given to EditToolCallback.onStatusChanged.
     */
    static final int STATUS_EDITING = 1;
    static final int STATUS_CLOSED = 2;

    private static final int BRUSH_SIZE_DP = 4;
    private static final int ERASER_SIZE_DP = 24;

    /**
     * The colour buttons and the colour each one picks, in the same order.
     */
    private static final int[] COLOR_BUTTON_IDS = {
            R.id.remote_view_edit_tool_color_red, R.id.remote_view_edit_tool_color_yellow,
            R.id.remote_view_edit_tool_color_green, R.id.remote_view_edit_tool_color_blue
    };
    private static final int[] COLORS = {0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5};

    public interface EditToolCallback {
        void onStatusChanged(int status);
    }

    private EditToolCallback mCallback;
    private TextureView mTextureView;
    private ImageView mImageView;
    private PaintView mPaintView;
    private View mEditButton;
    private View mControls;
    private View mPenButton;
    private View mEraserButton;
    private View mUndoButton;
    private View mRedoButton;
    private int mStatus = STATUS_CLOSED;
    /**
     * In pixels; PaintView scales them by its factor, which stays 1 here.
     */
    private float mBrushSize;
    private float mEraserSize;

    public RemoteViewEditTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.remote_view_edit_tool, this, true);

        mEditButton = findViewById(R.id.remote_view_edit_tool_edit);
        mControls = findViewById(R.id.remote_view_edit_tool_controls);
        mPenButton = findViewById(R.id.remote_view_edit_tool_pen);
        mEraserButton = findViewById(R.id.remote_view_edit_tool_eraser);
        mUndoButton = findViewById(R.id.remote_view_edit_tool_undo);
        mRedoButton = findViewById(R.id.remote_view_edit_tool_redo);

        int[] ids = new int[]{
                R.id.remote_view_edit_tool_edit, R.id.remote_view_edit_tool_pen,
                R.id.remote_view_edit_tool_eraser, R.id.remote_view_edit_tool_undo,
                R.id.remote_view_edit_tool_redo, R.id.remote_view_edit_tool_clear,
                R.id.remote_view_edit_tool_save
        };
        for (int id : ids) { findViewById(id).setOnClickListener(btnClickListener); }
        for (int id : COLOR_BUTTON_IDS) { findViewById(id).setOnClickListener(colorClickListener); }

        float density = getResources().getDisplayMetrics().density;
        mBrushSize = BRUSH_SIZE_DP * density;
        mEraserSize = ERASER_SIZE_DP * density;
    }

    public void setEditToolCallback(EditToolCallback callback) {
        mCallback = callback;
    }

    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    public void setPaintView(PaintView paintView) {
        mPaintView = paintView;
    }

    /**
     * Needs the PaintView set first. Leaves the pen selected in the first colour.
     */
    public void initPaintValues() {
        mPaintView.setPaintCallback(this);
        mPaintView.setEraserSize(mEraserSize);
        selectColor(0);
        selectPen(true);
        onUndoable(false);
        onRedoable(false);
    }

    /**
     * With a drawing on the frame, asks whether to discard it and returns true; confirming clears
     * the drawing, and closes the editor too unless keepEditing. Without a drawing, closes the
     * editor (unless keepEditing) and returns false, so the caller may go on leaving the page.
     */
    public boolean showClearAllDialog(boolean keepEditing) {
        Log.d(TAG, "showClearAllDialog: keepEditing = " + keepEditing);
        if (mPaintView.isClean()) {
            if (!keepEditing) {
                closeEditor();
            }
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.wps_dialog);
        builder.setMessage(R.string.remote_view_edit_clear_all_message);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
            clearDrawing();
            if (!keepEditing) {
                closeEditor();
            }
        });
        builder.setNegativeButton(R.string.remote_view_edit_cancel, null);
        builder.setOnDismissListener(dialog -> setDialogShowing(false));
        builder.create().show();
        setDialogShowing(true);
        return true;
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.remote_view_edit_tool_edit:
                    Log.d(TAG, "remote_view_edit_tool_edit");
                    openEditor();
                    break;
                case R.id.remote_view_edit_tool_pen:
                    selectPen(true);
                    break;
                case R.id.remote_view_edit_tool_eraser:
                    selectPen(false);
                    break;
                case R.id.remote_view_edit_tool_undo:
                    mPaintView.undo();
                    break;
                case R.id.remote_view_edit_tool_redo:
                    mPaintView.redo();
                    break;
                case R.id.remote_view_edit_tool_clear:
                    showClearAllDialog(true);
                    break;
                case R.id.remote_view_edit_tool_save:
                    Log.d(TAG, "remote_view_edit_tool_save");
                    saveImage();
                    break;
            }
        }
    };

    private View.OnClickListener colorClickListener = v -> {
        for (int i = 0; i < COLOR_BUTTON_IDS.length; i++) {
            if (COLOR_BUTTON_IDS[i] == v.getId()) {
                selectColor(i);
            }
        }
        // Picking a colour means drawing with it.
        selectPen(true);
    };

    private void openEditor() {
        // The frame on screen now; null while the video has no surface yet, so there is nothing
        // to annotate.
        Bitmap frame = mTextureView.getBitmap();
        if (frame == null) {
            Log.w(TAG, "openEditor: no video frame");
            return;
        }
        mImageView.setImageBitmap(frame);
        clearDrawing();
        selectPen(true);
        mStatus = STATUS_EDITING;
        updateButtons();
        mCallback.onStatusChanged(STATUS_EDITING);
    }

    private void closeEditor() {
        clearDrawing();
        mImageView.setImageBitmap(null);
        mStatus = STATUS_CLOSED;
        updateButtons();
        mCallback.onStatusChanged(STATUS_CLOSED);
    }

    private void clearDrawing() {
        mPaintView.startNewDrawing();
        onUndoable(false);
        onRedoable(false);
    }

    private void updateButtons() {
        mEditButton.setVisibility((mStatus == STATUS_EDITING) ? View.GONE : View.VISIBLE);
        mControls.setVisibility((mStatus == STATUS_EDITING) ? View.VISIBLE : View.GONE);
    }

    private void selectPen(boolean pen) {
        if (pen) {
            mPaintView.setBrushSize(mBrushSize);
        } else {
            mPaintView.setEraserSize(mEraserSize);
        }
        mPenButton.setSelected(pen);
        mEraserButton.setSelected(!pen);
    }

    private void selectColor(int index) {
        mPaintView.setColor(COLORS[index]);
        for (int i = 0; i < COLOR_BUTTON_IDS.length; i++) {
            findViewById(COLOR_BUTTON_IDS[i]).setSelected(i == index);
        }
    }

    /**
     * The frame and the drawing share the centre of the editor layout, so its centred region of
     * the PaintView's size is the annotated frame.
     */
    private void saveImage() {
        View editorLayout = (View) mImageView.getParent();
        String name = "RemoteView_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        Log.d(TAG, "saveImage: " + name);
        mPaintView.saveImage(editorLayout, new Point(mPaintView.getWidth(), mPaintView.getHeight()), null, name);
    }

    private void setDialogShowing(boolean showing) {
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).setDialogShowing(showing);
        }
    }

    private void showToast(int resId) {
        if (getContext() instanceof MainActivity) {
            new CustomToast(getContext(), getContext().getString(resId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * PaintView.PaintCallback {
     */
    @Override
    public void onUndoable(boolean enable) {
        mUndoButton.setEnabled(enable);
    }

    @Override
    public void onRedoable(boolean enable) {
        mRedoButton.setEnabled(enable);
    }

    /**
     * A saved frame ends the editing; a failed save keeps the drawing.
     */
    @Override
    public void onSaveImageResult(boolean result) {
        Log.d(TAG, "onSaveImageResult: result = " + result);
        showToast(result ? R.string.remote_view_edit_saved : R.string.remote_view_edit_save_failed);
        if (result) {
            closeEditor();
        }
    }

    @Override
    public void onTransform(float centerX, float centerY, float translateX, float translateY, float scale) { }
    /* PaintCallback } */
}
