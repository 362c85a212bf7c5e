package com.pelvara.chromesender;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke of PaintView: the path drawn and the paint it is drawn with.
 */
public class PaintPathPair {
    private final Paint mPaint;
    private final Path mPath;

    public PaintPathPair(Paint paint, Path path) {
        mPaint = paint;
        mPath = path;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public Path getPath() {
        return mPath;
    }
}
