/*
 * Shows each file of a shared list as one page-size image in a RecyclerView, decoded from its Uri
 * at bind time and sampled down to about the window size. One position is the current item at full
 * opacity, and the rest are half transparent. Changing the current item sends only a mark payload,
 * so the image is not decoded again. In full-screen mode each item takes the window's size instead
 * of the parent's.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Gallery adapter of FileShareFragment. It shares the caller's list of saved files, so the caller
 * adds to the list and then notifies the adapter.
 */
public class FileShareAdapter extends RecyclerView.Adapter<FileShareAdapter.ViewHolder> {
    private static final String TAG = "FileShareAdapter";
    /**
     * Alpha of the items other than the current one, which show at the edges while scrolling.
     */
    private static final float OTHER_ITEM_ALPHA = 0.5f;
    /**
     * Payload of a change that only marks or unmarks the current item, without decoding anew.
     */
    private static final Object PAYLOAD_MARK = new Object();

    private final Context mContext;
    /**
     * removeItem and setItem change this list in place, so the caller sees those changes too.
     */
    private final List<Uri> mUriList;
    /**
     * Becomes RecyclerView.NO_POSITION after resetItem of the current item, so no item is marked.
     */
    private int mCurrentPosition = 0;
    /**
     * True while a stream plays: an item then fills the window instead of the gallery.
     */
    public boolean mIsFullScreen = false;

    public FileShareAdapter(Context context, List<Uri> uriList) {
        mContext = context;
        mUriList = uriList;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImageView;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.file_share_item_image);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.file_share_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView may merge several changes into one payload list, and an empty list means a
        // full rebind, so only a list made entirely of marks skips the decode.
        if (!payloads.isEmpty() && payloads.stream().allMatch(p -> p == PAYLOAD_MARK)) {
            holder.itemView.setAlpha(position == mCurrentPosition ? 1.0f : OTHER_ITEM_ALPHA);
            return;
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Size is set on every bind, since a recycled view keeps the size of the mode it was last
        // bound in.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (mIsFullScreen) {
            Size windowSize = Utilities.getWindowSize(mContext);
            layoutParams.width = windowSize.getWidth();
            layoutParams.height = windowSize.getHeight();
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        holder.itemView.setLayoutParams(layoutParams);
        holder.itemView.setAlpha(position == mCurrentPosition ? 1.0f : OTHER_ITEM_ALPHA);

        // The file is decoded on every bind, so a file rewritten under the same Uri shows anew.
        holder.mImageView.setImageBitmap(decode(mUriList.get(position)));
    }

    @Override
    public int getItemCount() {
        return mUriList.size();
    }

    public void setFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
    }

    /**
     * Only the new position is refreshed; the old current item keeps full opacity until resetItem
     * or another bind redraws it.
     */
    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
        notifyPosition(position);
    }

    public void resetItem(int position) {
        if (mCurrentPosition == position) {
            mCurrentPosition = RecyclerView.NO_POSITION;
        }
        notifyPosition(position);
    }

    public void removeItem(int position) {
        mUriList.remove(position);
        notifyItemRemoved(position);
        // Items after the removed one move down a position, so they are rebound to compare their
        // new position with mCurrentPosition: removing item 1 of 5 refreshes positions 1 to 3.
        notifyItemRangeChanged(position, mUriList.size() - position);
    }

    public void setItem(int position, Uri uri) {
        Log.v(TAG, "setItem: position = " + position + ", uri = " + uri.getPath());
        mUriList.set(position, uri);
        // No payload is given, so the item is fully rebound and the new Uri is decoded.
        notifyItemChanged(position);
    }

    private void notifyPosition(int position) {
        // Skips NO_POSITION and positions past the end of the list.
        if (position >= 0 && position < mUriList.size()) {
            notifyItemChanged(position, PAYLOAD_MARK);
        }
    }

    /**
     * Decodes the file no larger than needed for the window.
     */
    private Bitmap decode(Uri uri) {
        Size windowSize = Utilities.getWindowSize(mContext);
        // The window's long side: a 1080x2340 window gives 2340.
        int maxSize = Math.max(windowSize.getWidth(), windowSize.getHeight());
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Doubles only while the next halving still leaves the long side at least maxSize, so
            // an image larger than the window stays at least window size. An 8000x6000 photo stops
            // at 2 and decodes at 4000x3000. The maxSize check keeps a zero window size from
            // looping forever.
            while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "decode: " + uri + ": " + e.getMessage());
            // null makes setImageBitmap clear the item's image.
            return null;
        }
    }
}
