/*
 * Records single-finger strokes as path and paint pairs, draws them over an optional background
 * bitmap, and offers capped undo and redo, pinch zoom, rotation and JPEG saving. While a finger
 * moves, the stroke grows in mDrawPath and per-move snapshots are each drawn once. On lift the
 * stroke is committed, with a copied paint, to the undoable list. Undo and redo move strokes
 * between that list and the redo list, and after an undo the next lift freezes the remaining
 * undoable strokes into a sticky list. Resizes, pinch transforms and rotation move every committed
 * stroke alike, and results are reported through PaintCallback.
 */
package com.pelvara.chromesender;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaintView extends View {

    @interface PainterType {
    }

    private static final String TAG = "PaintView";
    /**
     * Values for previousStatus; only undo changes how the next ACTION_UP treats the existing
     * strokes.
     */
    private static final int idle = 0, clear = 1, drawing = 2, undo = 3, redo = 4;
    /**
     * Only pointer id 0 is tracked: the path array and per-finger lists are sized by this, and the
     * touch handler rejects any action whose pointer id is at least this value.
     */
    private static final int MAX_SUPPORTED_FINGERS = 1;
    /**
     * Caps how many strokes can be undone since the last commit or clear; undo refuses once
     * mUndoCount reaches it.
     */
    private static final int MAX_UNDO_COUNT = 20;

    /**
     * mPaintColor is copied into mDrawPaint at the start of every onDraw; the setters only change
     * this field. mPreviousPaintColor keeps the paint's color from before the last change.
     */
    private int mPaintColor, mPreviousPaintColor;
    /**
     * Sizes are stored already multiplied by mFactor.
     */
    private float mBrushSize, mLastBrushSize, mEraserSize;
    private boolean mIsErasing = false;
    private boolean mIsImageLoaded = false;
    /**
     * True while a pinch is in progress or after setDisable(true); the touch handler then returns
     * false without drawing. The size setters clear it.
     */
    private boolean mIsDisabled = false;
    /**
     * Multiplier applied by the size setters when they run; changing it later does not rescale
     * sizes already set.
     */
    private float mFactor = 1f;
    /**
     * Undos since the last commit or clear. It stays equal to mUndoList's size, because undo,
     * redo, clear and a committed stroke change both together.
     */
    private int mUndoCount = 0;
    private int previousStatus;

    private Paint mDrawPaint;
    /**
     * Path being drawn by each tracked pointer. It is replaced with a fresh Path after each lift,
     * so the committed one is not extended.
     */
    private Path[] mDrawPath;
    /**
     * Canvas over mCanvasBitmap; it exists only after the first onSizeChanged.
     */
    private Canvas mDrawCanvas;
    private Paint mCanvasPaint;
    private Bitmap mCanvasBitmap;
    private PaintCallback mCallback;
    /**
     * Last touch point per pointer id, used to draw the eraser outline.
     */
    private SparseArray<Point> mPointMap;

    /**
     * Pointer ids currently down; the move handler extends only these.
     */
    private SparseBooleanArray mActivatedPointers;
    /**
     * Strokes taken off mMoveList by undo, newest at the end, so redo pops it first.
     */
    private CopyOnWriteArrayList<PaintPathPair> mUndoList = null;
    /**
     * One list per tracked pointer of snapshots added on each move. onDraw draws and then removes
     * them, so they hold only the moves since the last frame.
     */
    private CopyOnWriteArrayList<CopyOnWriteArrayList<PaintPathPair>> mCurrentMoveList = null;
    /**
     * Committed strokes that undo can still remove.
     */
    private CopyOnWriteArrayList<PaintPathPair> mMoveList = null;
    /**
     * Strokes frozen after an undo. They are drawn first and never undone, though transforms still
     * move them.
     */
    private CopyOnWriteArrayList<PaintPathPair> mStickyMoveList = null;
    private Context mContext;

    /**
     * Gates pinch handling in onTouchEvent; set through enableTransform.
     */
    private boolean mEnableTransform = false;
    /**
     * Set when a pinch ends: moves are ignored, and the next lift discards its path instead of
     * committing it.
     */
    private boolean mIgnoreOnceTouchEvent = false;
    /**
     * Built in a field initializer, which runs after the View constructor, so getContext() already
     * returns the context.
     */
    private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        PointF preMove;
        float preScale;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops drawing for the duration of the pinch.
            mIsDisabled = true;
            preScale = 1;
            // Baseline for the incremental focus shift and scale computed in onScale.
            preMove = new PointF(detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsDisabled = false;
            // The finger left down after the pinch must not commit a stroke.
            mIgnoreOnceTouchEvent = true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // scale related coordinates
            float factor = detector.getScaleFactor();
            // Because onScale returns false, the detector keeps its span from the pinch start, so
            // getScaleFactor is cumulative; dividing by the previous cumulative value gives the
            // step. Example: factors 1.1 then 1.21 yield steps 1.1 and 1.1.
            float scale = factor * (1/preScale);
            preScale = factor;

            // translate related coordinates
            PointF move = new PointF(detector.getFocusX(), detector.getFocusY());
            // Focus movement since the previous event, applied as a translation.
            PointF off = new PointF(move.x - preMove.x, move.y - preMove.y);
            preMove = move;

            // update
            setTransform(getWidth()/2, getHeight()/2, off.x, off.y, scale);

            // Returning true would make the detector's factor incremental, and the division above
            // would then shrink each step.
            return false;
        }
    });

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        previousStatus = idle;
        mMoveList = new CopyOnWriteArrayList<>();
        mStickyMoveList = new CopyOnWriteArrayList<>();
        mUndoList = new CopyOnWriteArrayList<>();
        // These lists must exist before setupDrawing, which appends one per-finger list to
        // mCurrentMoveList.
        mCurrentMoveList = new CopyOnWriteArrayList<>();
        mCanvasPaint = new Paint(Paint.DITHER_FLAG);

        setLayerType(View.LAYER_TYPE_SOFTWARE, mDrawPaint); // implicitly disable hardware acceleration for the view
        setupDrawing();
        mPointMap = new SparseArray<>();
    }

    /**
     * Marks the state as undo, so the next stroke end freezes the remaining undoable strokes.
     */
    private synchronized void addUndoCount() {
        previousStatus = undo;
        mUndoCount++;
    }

    /**
     * Records a redo; any status other than undo leaves the strokes alone at the next lift.
     */
    private synchronized void reduceUndoCount(){
        previousStatus = redo;
        mUndoCount--;
    }

    private synchronized void resetUndoCount() {
        Log.i(TAG, "Paint will resetUndoCount");
        mUndoCount = 0;
        Log.i(TAG, "Paint will resetUndoCount, mUndoCount now: " + mUndoCount);
    }

    /**
     * Empties every stroke list and the undo count. The per-finger lists are emptied but kept,
     * since touch handling indexes them by pointer id.
     */
    private void clearBrushes() {
        Log.i(TAG, "Paint will clearBrushes");
        // clear screen
        previousStatus = clear;
        resetUndoCount();
        mStickyMoveList.clear();
        mMoveList.clear();
        mUndoList.clear();
        for (int i = 0; i < MAX_SUPPORTED_FINGERS; i++) {
            mCurrentMoveList.get(i).clear();
        }
    }

    // setup paint color and brush size
    private void setupDrawing() {
        // Called once from the constructor, when mFactor is still 1, so brush size and stroke
        // width both start at 10. mPaintColor is still its default 0 here, but onDraw reapplies
        // the field each frame.
        mActivatedPointers = new SparseBooleanArray();
        mDrawPaint = new Paint();
        mDrawPath = new Path[MAX_SUPPORTED_FINGERS];
        for (int i = 0; i < MAX_SUPPORTED_FINGERS; i++) {
            mDrawPath[i] = new Path();
            mCurrentMoveList.add(new CopyOnWriteArrayList<>());
        }
        mBrushSize = 10f * mFactor;
        mLastBrushSize = mBrushSize;
        mDrawPaint.setColor(mPaintColor);
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStrokeWidth(mBrushSize * mFactor);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    // create bitmap with the drawing area size
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A new RGB_565 bitmap (no alpha) replaces the old one on every resize. A loaded background
        // image is copied into it; anything else drawn into the old one is dropped.
        Bitmap image = mCanvasBitmap;
        mCanvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mDrawCanvas = new Canvas(mCanvasBitmap);
        if (mIsImageLoaded) {
            // The identity matrix copies the old image unscaled at the top-left.
            mDrawCanvas.drawBitmap(image, new Matrix(), null);
        }

        // center the paths
        float scaleX = (float) w / oldw;
        float scaleY = (float) h / oldh;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY, w / 2, h / 2);
        matrix.preTranslate((w - oldw) / 2f, (h - oldh) / 2f);
        // Redoable strokes are moved too, so a later redo restores them in the current
        // coordinates.
        for (PaintPathPair ppp : getCommittedPaths()) {
            ppp.getPath().transform(matrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw background image
        if (mIsImageLoaded) {
            // Without a loaded image the bitmap exists but is not drawn.
            canvas.drawBitmap(mCanvasBitmap, 0, 0, mCanvasPaint);
        }

        // Reapplied every frame, so a color set with setColor shows on the next draw. The
        // in-progress snapshots share mDrawPaint and pick it up, while committed strokes keep the
        // copy made at lift.
        mDrawPaint.setColor(mPaintColor);
        for (PaintPathPair ppp : mStickyMoveList) {
            canvas.drawPath(ppp.getPath(), ppp.getPaint());
        }
        // get all the drawing trails from the list, draw them on canvas
        for (PaintPathPair ppp : mMoveList) {
            canvas.drawPath(ppp.getPath(), ppp.getPaint());
        }
        // The live stroke's snapshots all share one Path object, drawn once per snapshot and then
        // dropped. Removing while iterating works because a CopyOnWriteArrayList iterator walks a
        // fixed snapshot.
        for (CopyOnWriteArrayList<PaintPathPair> list : mCurrentMoveList) {
            for (PaintPathPair ppp : list) {
                canvas.drawPath(ppp.getPath(), ppp.getPaint());
                list.remove(ppp);
            }
        }
        // draw eraser
        if (this.mIsErasing) {
            mCanvasPaint.setStyle(Paint.Style.STROKE);
            mCanvasPaint.setStrokeWidth(3);
            // The loop counter is used as a key, not an index; with only pointer 0 tracked, the
            // map holds at most that one key.
            for (int i = 0; i < mPointMap.size(); i++)
            {
                Point p = mPointMap.get(i);
                if (p != null)
                    canvas.drawCircle(p.x, p.y, getEraserSize()/2f, mCanvasPaint);
            }
        }
    }

    // public interface
    public void startNewDrawing() {
        // Drops every stroke and stops drawing the background; the bitmap itself stays.
        clearBrushes();
        mIsImageLoaded = false;
        invalidate();
    }

    /**
     * Moves the newest committed stroke to mUndoList while under the cap. Example: after 20 undos,
     * mUndoCount equals MAX_UNDO_COUNT, so further calls change nothing and only report not
     * undoable.
     */
    public void undo() {
        if (mMoveList.size() > 0 && mUndoCount < MAX_UNDO_COUNT) {
            addUndoCount();
            mUndoList.add(mMoveList.get(mMoveList.size() - 1));
            mMoveList.remove(mMoveList.size() - 1);

            Log.i(TAG, "Paint will onRedoable true, current undoCount is: "+mUndoCount);
            mCallback.onRedoable(true);
        }

        // Checked even when nothing was undone, so the undo state is reported on every call.
        if (mMoveList.isEmpty() || mUndoCount == MAX_UNDO_COUNT) {
            Log.i(TAG, "Paint will onUndoable false");
            mCallback.onUndoable(false);
        }
        invalidate();
    }

    /**
     * Moves the newest undone stroke back to the end of mMoveList. Since mUndoCount tracks
     * mUndoList's size, redo is reported unavailable once the last one returns.
     */
    public void redo() {
        if (mUndoList.size() > 0)
        {
            reduceUndoCount();
            mMoveList.add(mUndoList.get(mUndoList.size() - 1));
            mUndoList.remove(mUndoList.size() - 1);

            Log.i(TAG, "Paint will onUndoable true, current undoCount is: "+mUndoCount);
            mCallback.onUndoable(true);
        }

        if (mUndoCount == 0) {
            Log.i(TAG, "Paint will onRedoable false");
            mCallback.onRedoable(false);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For ACTION_MOVE the action index is 0, so the check below uses the first pointer's id.
        int actionIndex = event.getActionIndex();
        int fingerPointer = event.getPointerId(actionIndex);

        // The detector is fed before the pointer filter, so a second finger, which is rejected
        // below, still reaches it.
        if (mEnableTransform && event.getPointerCount() <= 2)
        {
            mScaleDetector.onTouchEvent(event);
        }

        // we can only track <= MAX_SUPPORTED_FINGERS fingers pointers, and we don't track when do clear
        if (fingerPointer >= MAX_SUPPORTED_FINGERS || mIsDisabled)
            return false; // return false next move event won't come in

        try {

            float touchX = event.getX(actionIndex);
            float touchY = event.getY(actionIndex);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Starts the stroke at the touch point and records that point for the eraser
                    // outline.
                    mActivatedPointers.put(fingerPointer, true);
                    mDrawPath[fingerPointer].moveTo(touchX, touchY);
                    mPointMap.put(fingerPointer, new Point((int) touchX, (int) touchY));
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mIgnoreOnceTouchEvent)
                    {
                        for (int i = 0; i < mActivatedPointers.size(); i++) {
                            int pointerId = mActivatedPointers.keyAt(i);
                            // Returns -1 when the pointer is not in this event, and the check then
                            // skips it.
                            int pointerIndex = event.findPointerIndex(pointerId);
                            if (pointerIndex >= 0) {
                                mDrawPath[pointerId].lineTo(event.getX(pointerIndex), event.getY(pointerIndex));
                                // Each move adds another pair holding the shared paint and the
                                // same growing path, for onDraw to draw once.
                                mCurrentMoveList.get(pointerId).add(new PaintPathPair(mDrawPaint, mDrawPath[pointerId]));
                                // setValueAt takes an index, not a key; with only pointer 0 in the
                                // map, index 0 is its entry.
                                mPointMap.setValueAt(pointerId, new Point((int ) event.getX(pointerIndex), (int ) event.getY(pointerIndex)));
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    Log.i(TAG, "Paint will ACTION_POINTER_UP");
                    // after undoing, the remaining paths become sticky and can no longer be undone
                    if (previousStatus == undo){
                        // Example: strokes A, B, C and then one undo leave [A, B] here and C in
                        // mUndoList. This lift moves A and B to the sticky list, the new stroke D
                        // becomes the only undoable one, and C is cleared below.
                        mStickyMoveList.addAll(mMoveList);
                        mMoveList.clear();
                    }
                    previousStatus = drawing;
                    // we move path to move list, so that we are able to undo
                    int pointerId = event.getPointerId(actionIndex);
                    mActivatedPointers.delete(pointerId);
                    mPointMap.delete(pointerId);

                    // skip one event after zooming
                    if (mIgnoreOnceTouchEvent)
                    {
                        // The path is still discarded below, and the undo freeze above has already
                        // run.
                        mIgnoreOnceTouchEvent = false;
                    } else {
                        // The Paint is copied so later color or width changes leave this stroke as
                        // drawn; the Path is handed over as is.
                        mMoveList.add(new PaintPathPair(new Paint(mDrawPaint), mDrawPath[fingerPointer]));
                        mUndoList.clear();
                        // A new stroke ends any redo history.
                        resetUndoCount();

                        // The only callback use in this class that is guarded against a missing
                        // callback.
                        if (mCallback != null) {
                            mCallback.onRedoable(false);
                            mCallback.onUndoable(true);
                        }
                    }

                    // reset path and move list
                    mDrawPath[fingerPointer] = new Path();
                    mCurrentMoveList.get(fingerPointer).clear();
                    break;
                default:
                    // Other actions, such as cancel, return without redrawing or committing.
                    return false;
            }

        } catch (IllegalArgumentException e) {
            // Pointer lookups on the event can throw this; the handler still redraws.
            Log.e(TAG, "onTouchEvent: IllegalArgumentException");
        }

        invalidate();
        return true;
    }

    private void setIsErasing(boolean isErasing) {
        mIsErasing = isErasing;
        // The color read here is the paint's current one, which onDraw sets from mPaintColor each
        // frame.
        mPreviousPaintColor = mDrawPaint.getColor();
        int color = mPreviousPaintColor;
        // Color ints with alpha 0x80 or more are negative. Transparent 0 and opaque colors such as
        // 0xFF000000 therefore both take the red resource, and only a positive int keeps its
        // value.
        if (mPreviousPaintColor <= 0)
            color = mContext.getResources().getColor(R.color.red);

        if (isErasing) {
            mDrawPaint.setColor(Color.TRANSPARENT);
            // CLEAR makes the stroke wipe pixels in the view's layer rather than paint them.
            mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            mDrawPaint.setColor(color);
            mDrawPaint.setXfermode(null);
        }
    }

    public void setColor(String newColor) {
        mPreviousPaintColor = mDrawPaint.getColor();
        // Color.parseColor throws IllegalArgumentException for an unrecognized string.
        mPaintColor = Color.parseColor(newColor);

        invalidate();
    }

    public void setColor(int newColor) {
        mPreviousPaintColor = mDrawPaint.getColor();
        mPaintColor = newColor;

        invalidate();
    }

    public void setColor(int newColor, int opaque) {
        mPreviousPaintColor = mDrawPaint.getColor();
        // Bitwise mask: 0xFFFF0000 with 0x80FFFFFF gives 0x80FF0000, half-transparent red.
        mPaintColor = newColor & opaque;
        invalidate();
    }

    public float getBrushSize() {
        return mBrushSize;
    }

    /**
     * Re-enables touch and leaves erase mode. Example: with mFactor 2, setBrushSize(10) strokes 20
     * pixels wide.
     */
    public void setBrushSize(float newSize) {
        setDisable(false);

        mBrushSize = mFactor * newSize;
        mDrawPaint.setStrokeWidth(mBrushSize);

        setIsErasing(false);
    }

    public float getEraserSize() {
        return mEraserSize;
    }

    /**
     * The stored size also sets the eraser outline radius in onDraw.
     */
    public void setEraserSize(float newSize) {
        setDisable(false);

        mEraserSize = newSize * mFactor;
        mDrawPaint.setStrokeWidth(mEraserSize);

        setIsErasing(true);
    }

    public float getLastBrushSize() {
        return mLastBrushSize;
    }

    /**
     * Only stored for getLastBrushSize; the paint is unchanged.
     */
    public void setLastBrushSize(float lastSize) {
        mLastBrushSize = lastSize * mFactor;
    }

    /**
     * Needs the view laid out, since mDrawCanvas is created in onSizeChanged. After this,
     * mCanvasBitmap is the given image: onDraw draws it directly and the next resize copies it
     * into a fresh bitmap. The draw on the next line goes onto the older canvas bitmap.
     */
    public void setBackgroundImage(Bitmap image) {
        mIsImageLoaded = true;
        clearBrushes();
        mCanvasBitmap = image;
        mDrawCanvas.drawBitmap(mCanvasBitmap, new Matrix(), null);
        invalidate();
    }

    /**
     * Affects only size setters called afterwards.
     */
    public void setFactor(float factor)
    {
        mFactor = factor;
    }

    public void setDisable(boolean disable) {
        mIsDisabled = disable;
    }

    public boolean isEraseMode() { return mIsErasing; }

    /**
     * Counts only undoable strokes, so it is true after undoing all of them even if sticky strokes
     * remain.
     */
    public boolean isClean() {
        return mMoveList.size() == 0;

    }

    /**
     * Posted to the view's message queue. Crops a centered imageSize region out of the given
     * view's drawing cache, writes it as JPEG to cacheUri's path if one is given, then saves it to
     * the pictures folder. Example: a 1080x1920 cache and a 1080x1440 size start the crop at (0,
     * 240). Success is reported by saveImageToAppFolder, and failures here are reported as false.
     */
    public void saveImage(final View view, final Point imageSize, final Uri cacheUri, final String imagePath) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "saveImage++");
                Bitmap expectBitmap;
                try {
                    // create a view cache
                    view.setDrawingCacheEnabled(true);
                    Bitmap bmCache = view.getDrawingCache();
                    expectBitmap = Bitmap.createBitmap(bmCache,
                            (bmCache.getWidth() - imageSize.x) / 2,
                            (bmCache.getHeight() - imageSize.y) / 2,
                            imageSize.x, imageSize.y);
                    view.setDrawingCacheEnabled(false);

                    if (cacheUri != null)
                    { // save to cache
                        Log.v(TAG, "saveImage: uri = " + cacheUri.getPath());
                        // try-with-resources closes the cache file even if compress fails.
                        try (FileOutputStream out = new FileOutputStream(new File(cacheUri.getPath()))) {
                            expectBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.flush();
                        }
                    }
                    // and copy to pictures
                    saveImageToAppFolder(expectBitmap, imagePath);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "File not found: " + e.getMessage());
                    mCallback.onSaveImageResult(false);
                } catch (IOException e) {
                    Log.e(TAG, "Error accessing file: " + e.getMessage());
                    mCallback.onSaveImageResult(false);
                }
                Log.d(TAG, "saveImage--");
            }
        });
    }

    /**
     * Saves the given bitmap unchanged, posted to the view's message queue.
     */
    public void saveBitmapImage(final Bitmap textureBitmap, final String imagePath) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "saveBitmapImage++");
                try {
                    // and copy to pictures
                    saveImageToAppFolder(textureBitmap, imagePath);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "saveBitmapImage: File not found: " + e.getMessage());
                    mCallback.onSaveImageResult(false);
                } catch (IOException e) {
                    Log.e(TAG, "saveBitmapImage: Error accessing file: " + e.getMessage());
                    mCallback.onSaveImageResult(false);
                }
                Log.d(TAG, "saveBitmapImage--");
            }
        });
    }

    /**
     * Crops a region the size of the view, centered in its drawing cache, so the offsets are 0
     * when cache and view sizes match.
     */
    public void saveEditedImage(final View view, final String imagePath) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "saveEditedImage++");
                try {
                    // create a view cache
                    view.setDrawingCacheEnabled(true);
                    Bitmap bmCache = view.getDrawingCache();
                    Bitmap expectBitmap = Bitmap.createBitmap(bmCache,
                            (bmCache.getWidth() - view.getWidth()) / 2,
                            (bmCache.getHeight() - view.getHeight()) / 2,
                            view.getWidth(), view.getHeight());
                    view.setDrawingCacheEnabled(false);

                    // and copy to pictures
                    saveImageToAppFolder(expectBitmap, imagePath);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "saveEditedImage: File not found: " + e.getMessage());
                    mCallback.onSaveImageResult(false);
                } catch (IOException e) {
                    Log.e(TAG, "saveEditedImage: Error accessing file: " + e.getMessage());
                    mCallback.onSaveImageResult(false);
                }
                Log.d(TAG, "saveEditedImage--");
            }
        });
    }

    // api>=29, must use scoped storage
    private void saveImageToAppFolder(Bitmap bitmap, String imagePath) throws IOException {
        // On Android Q and later, a MediaStore row is inserted under Pictures/APP_FOLDER_NAME with
        // imagePath as display name, and requireNonNull throws if the insert returns null. Older
        // versions write imagePath straight into the public Pictures directory. The callback gets
        // compress's result, and then the stream is closed.
        OutputStream outputStream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //getting the contentResolver
            ContentResolver contentResolver = getContext().getContentResolver();
            //setting the content values
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imagePath);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + MainActivity.APP_FOLDER_NAME);

            //inserting the contentValues to contentResolver and getting the Uri
            Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            //opening an outputStream with the Uri that we got
            outputStream = contentResolver.openOutputStream(Objects.requireNonNull(imageUri));
        } else {
            //This is legacy
            String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File file = new File(imagesDir, imagePath);

            outputStream = new FileOutputStream(file);
        }
        // A false from compress reaches the callback just as the callers report an exception.
        mCallback.onSaveImageResult(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream));

        Objects.requireNonNull(outputStream).close();
    }

    public void setPathRotation(int degree, final float scaleX, final float scaleY)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // Each stroke turns about its own bounds center, is then shifted so that for a
                // quarter turn its box lands where (x, y) → (width − y, x) puts it, and is then
                // scaled about the top-right corner. Example, width 1000: the box x 100..300, y
                // 200..250 rotated 90 becomes x 175..225, y 125..325. A shift of (575, −25) then
                // moves it to x 750..800, y 100..300.
                for (PaintPathPair ppp : getCommittedPaths()) {
                    Path path = ppp.getPath();
                    Matrix matrix = new Matrix();
                    RectF boundOrig = new RectF();
                    RectF boundRet = new RectF();
                    path.computeBounds(boundOrig, true);
                    matrix.postRotate(degree, boundOrig.centerX(), boundOrig.centerY());
                    path.transform(matrix);

                    path.computeBounds(boundRet, true);
                    matrix.reset();
                    matrix.postTranslate(getWidth() - boundOrig.bottom - boundRet.left, -boundRet.bottom + boundOrig.right);
                    matrix.postScale(scaleX, scaleY, getWidth(), 0);
                    path.transform(matrix);
                }
                invalidate();
            }
        });
    }

    public void setTransform(float centerX, float centerY, float translateX, float translateY, float scale)
    {
        // Translation applies before the scale about the center. The matrix is built and the
        // callback told now, while committed strokes move later on the view's message queue.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, centerX, centerY);
        matrix.preTranslate(translateX, translateY);

        mCallback.onTransform(centerX, centerY, translateX, translateY, scale);

        // flush all canvas
        post(new Runnable() {
            @Override
            public void run() {
                for (PaintPathPair ppp : getCommittedPaths()) {
                    Path path = ppp.getPath();
                    Paint paint = ppp.getPaint();

                    // shall also scale the width
                    paint.setStrokeWidth(paint.getStrokeWidth() * scale);
                    path.transform(matrix);
                }
                invalidate();
            }
        });
    }

    /**
     * Every committed stroke: sticky, undoable and redoable ones, which transforms move alike.
     */
    private List<PaintPathPair> getCommittedPaths() {
        // Returns a new list, so callers iterate a snapshot; the in-progress path is not included.
        List<PaintPathPair> paths = new ArrayList<>(mStickyMoveList);
        paths.addAll(mMoveList);
        paths.addAll(mUndoList);
        return paths;
    }

    /**
     * Must be set before undo, redo, setTransform or any save, since those call it without a null
     * check.
     */
    public void setPaintCallback(PaintCallback callback) {
        mCallback = callback;
    }

    public void enableTransform(boolean enable)
    {
        mEnableTransform = enable;
    }

    /**
     * Implemented by the owner to track undo and redo availability, save results and pinch
     * transforms.
     */
    public interface PaintCallback {
        void onUndoable(boolean enable);
        void onRedoable(boolean enable);
        void onSaveImageResult(boolean result);
        void onTransform(float centerX, float centerY, float translateX, float translateY, float scale);
    }
}
