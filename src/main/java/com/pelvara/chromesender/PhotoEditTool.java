/*
 * Custom view that wires a palette of colour buttons, pen and eraser buttons, and the page's own
 * undo, redo, save and cancel buttons to a PaintView laid over an ImageView of the photo. The page
 * sets the paint view, image view, Uri, external buttons and callback, then calls initPaintValues,
 * which registers this tool as the paint view's callback and selects red and the default brush.
 * PaintView reports through that callback whether undo and redo are possible, and the matching
 * buttons are enabled or dimmed. Save asks the paint view to write the photo-sized area and then
 * leaves the page through PhotoEditToolCallback.
 */
package com.pelvara.chromesender;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Editor bar of the photo edit page: pen, eraser and colours for the PaintView drawn over the
 * photo, and the undo, redo, save and cancel buttons the page hands over.
 */
public class PhotoEditTool extends LinearLayout implements PaintView.PaintCallback {
    private static final String TAG = "PhotoEditTool";

    /**
     * Types for setExternalButton, telling which action a page's button triggers.
     */
    static final int BUTTON_UNDO = 1;
    static final int BUTTON_REDO = 2;
    static final int BUTTON_SAVE = 3;
    static final int BUTTON_CANCEL = 4;

    /**
     * Pen width in dp, turned into pixels with Utilities.dp2px when set.
     */
    private static final int BRUSH_SIZE_DP = 6;
    private static final int ERASER_SIZE_DP = 24;
    /**
     * Colours offered besides R.color.red, which is the first one and the default.
     */
    private static final int[] COLORS = {Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};

    private PaintView mPaintView;
    private ImageView mImageView;
    private Uri mImageUri;
    private PhotoEditToolCallback mCallback;
    private View mUndoButton;
    private View mRedoButton;
    private final View mPenButton;
    private final View mEraserButton;
    private final LinearLayout mColorLayout;
    /**
     * Colour last picked; kept while erasing so its ring comes back when the pen is chosen again.
     */
    private int mColor;

    public interface PhotoEditToolCallback {
        void backPress();
    }

    public PhotoEditTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.photo_edit_tool, this, true);
        mPenButton = findViewById(R.id.photo_edit_tool_pen);
        mEraserButton = findViewById(R.id.photo_edit_tool_eraser);
        mColorLayout = findViewById(R.id.photo_edit_tool_colors);

        mPenButton.setOnClickListener(view -> selectPen());
        mEraserButton.setOnClickListener(view -> {
            Log.v(TAG, "eraser");
            // mPaintView is read at click time, so setPaintView must have been called by then;
            // updateToolState reads the mode back from the paint view instead of keeping its own.
            mPaintView.setEraserSize(Utilities.dp2px(getContext(), ERASER_SIZE_DP));
            updateToolState();
        });

        // Each colour button is a 32dp circle with 4dp margins, and its tag holds the colour for
        // updateToolState.
        int size = Utilities.dp2px(context, 32);
        int margin = Utilities.dp2px(context, 4);
        addColorButton(ContextCompat.getColor(context, R.color.red), size, margin);
        for (int color : COLORS) {
            addColorButton(color, size, margin);
        }
    }

    public void setPaintView(PaintView paintView) {
        mPaintView = paintView;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    /**
     * Shows the photo to edit; save writes the result back to this Uri when it is a file.
     */
    public void setImageUri(Uri uri) {
        mImageUri = uri;
        // Decodes the photo at full size; a failure is logged and leaves the image view as it was.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            mImageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "setImageUri: " + uri + ": " + e.getMessage());
        }
    }

    public void setExternalButton(View button, int type) {
        // Any other type is ignored and the button gets no listener.
        switch (type) {
            case BUTTON_UNDO:
                // Kept so onUndoable and onRedoable can enable or dim it; enableButton skips a
                // button that was never handed over.
                mUndoButton = button;
                button.setOnClickListener(view -> mPaintView.undo());
                break;

            case BUTTON_REDO:
                mRedoButton = button;
                button.setOnClickListener(view -> mPaintView.redo());
                break;

            case BUTTON_SAVE:
                button.setOnClickListener(view -> save());
                break;

            case BUTTON_CANCEL:
                button.setOnClickListener(view -> {
                    Log.v(TAG, "cancel");
                    backPress();
                });
                break;
        }
    }

    public void setCallback(PhotoEditToolCallback callback) {
        mCallback = callback;
    }

    public void initPaintValues() {
        // Needs setPaintView first; registering this tool is what lets undo, redo and save results
        // reach it.
        mPaintView.setPaintCallback(this);
        mColor = ContextCompat.getColor(getContext(), R.color.red);
        mPaintView.setColor(mColor);
        int brushSize = Utilities.dp2px(getContext(), BRUSH_SIZE_DP);
        mPaintView.setBrushSize(brushSize);
        // The last brush size is what selectPen restores after the eraser.
        mPaintView.setLastBrushSize(brushSize);
        // Disables undo and redo only if they were handed over before this call.
        onUndoable(false);
        onRedoable(false);
        updateToolState();
    }

    private void addColorButton(int color, int size, int margin) {
        View button = new View(getContext());
        button.setTag(color);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(view -> {
            mColor = color;
            mPaintView.setColor(color);
            // Choosing a colour while erasing goes back to the pen.
            selectPen();
        });
        mColorLayout.addView(button);
    }

    private void selectPen() {
        Log.v(TAG, "pen");
        mPaintView.setBrushSize(mPaintView.getLastBrushSize());
        updateToolState();
    }

    private void updateToolState() {
        boolean erasing = mPaintView.isEraseMode();
        mPenButton.setSelected(!erasing);
        mEraserButton.setSelected(erasing);
        // While erasing no colour counts as chosen, so every button gets the thin grey ring.
        for (int i = 0; i < mColorLayout.getChildCount(); i++) {
            View button = mColorLayout.getChildAt(i);
            // The tag was set from an int in addColorButton, so it unboxes back to the colour.
            int color = (int) button.getTag();
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            // The chosen colour gets a thick ring, the others a thin grey one so white shows.
            boolean chosen = !erasing && color == mColor;
            drawable.setStroke(Utilities.dp2px(getContext(), chosen ? 4 : 1), chosen ? Color.CYAN : Color.GRAY);
            button.setBackground(drawable);
        }
    }

    private void save() {
        Log.v(TAG, "save");
        View canvasView = (View) mPaintView.getParent();
        // A content Uri gives null, so only the timestamped name below is passed for it.
        Uri cacheUri = ContentResolver.SCHEME_FILE.equals(mImageUri.getScheme()) ? mImageUri : null;
        // Name built from the app folder name and the time to the second; Locale.US keeps the
        // digits ASCII in every locale.
        String imagePath = MainActivity.APP_FOLDER_NAME + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        mPaintView.saveImage(canvasView, getImageSize(canvasView), cacheUri, imagePath);
        // saveImage runs in a post on the paint view; this post follows it, so the gallery reads
        // the file after it is written.
        mPaintView.post(this::backPress);
    }

    /**
     * Size of the photo as the image view shows it (centred, scaled to fit), within the canvas.
     */
    private Point getImageSize(View canvasView) {
        // Starts from the canvas size, which is used as it is when the image view has no drawable
        // or one without a size.
        int width = canvasView.getWidth();
        int height = canvasView.getHeight();
        Drawable drawable = mImageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Fit-centre scale: a 4000x3000 photo in a 1080x1500 view gives min(0.27, 0.5) = 0.27,
            // so 1080x810 within a 1080x1500 canvas.
            float scale = Math.min((float) mImageView.getWidth() / drawable.getIntrinsicWidth(),
                    (float) mImageView.getHeight() / drawable.getIntrinsicHeight());
            width = Math.min(width, Math.round(drawable.getIntrinsicWidth() * scale));
            height = Math.min(height, Math.round(drawable.getIntrinsicHeight() * scale));
        }
        // At least 1 in each direction, so a view not yet laid out never yields an empty size.
        return new Point(Math.max(1, width), Math.max(1, height));
    }

    private void backPress() {
        if (mCallback != null) {
            mCallback.backPress();
        }
    }

    private void enableButton(View button, boolean enable) {
        if (button != null) {
            button.setEnabled(enable);
            // Besides ignoring clicks, disabled buttons are dimmed to 0.4 alpha.
            button.setAlpha(enable ? 1.0f : 0.4f);
        }
    }

    @Override
    public void onUndoable(boolean enable) {
        enableButton(mUndoButton, enable);
    }

    @Override
    public void onRedoable(boolean enable) {
        enableButton(mRedoButton, enable);
    }

    @Override
    public void onSaveImageResult(boolean result) {
        // Only logged: save() leaves the page through its own post, whatever the result.
        Log.d(TAG, "onSaveImageResult: result = " + result);
    }

    @Override
    public void onTransform(float centerX, float centerY, float translateX, float translateY, float scale) {
        // PaintView transforms only when enableTransform(true) is called, which this tool does not.
        Log.v(TAG, "onTransform: scale = " + scale);
    }
}
