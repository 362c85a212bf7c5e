/*
 * A compound view that inflates menu_btn_layout into itself and reads its custom MenuButton
 * attributes. It keeps either the horizontal or the vertical sub-layout, hides the other one, and
 * applies the background, image, text, font, text size and text color to the kept pair. setEnabled
 * dims the whole button to show its state.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

public class MenuButton extends ConstraintLayout {
    private static final String TAG = "MenuButton";

    private ImageView mImageView;
    private TextView mTextView;
    private View mRootView;
    /**
     * Orientation attribute values; horizontal is also the default when the attribute is absent.
     */
    private static final int IS_HORIZONTAL_BUTTON = 1;
    private static final int IS_VERTICAL_BUTTON = 2;
    private Context mContext;

    public MenuButton(Context context) {
        this(context, null);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "MenuButton");
        mContext = context;
        // Passing this as the root attaches the layout to this view, and the returned view is this
        // view itself, so the lookups below search the whole inflated tree.
        mRootView = inflate(context, R.layout.menu_btn_layout, this);

        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MenuButton, defStyleAttr, 0);
            final Drawable backgroundDrawable = a.getDrawable(R.styleable.MenuButton_background);
            final Drawable src = a.getDrawable(R.styleable.MenuButton_image_src);
            final String text = a.getString(R.styleable.MenuButton_text);
            // Without a textSize attribute the size is 20 px; the int pixel value is widened to
            // float for setTextSize.
            final float textSize = a.getDimensionPixelSize(R.styleable.MenuButton_textSize, 20);
            final int fontResId = a.getResourceId(R.styleable.MenuButton_font, 0);
            // Without a textColor attribute the text is transparent.
            final int textColor = a.getColor(R.styleable.MenuButton_textColor, Color.TRANSPARENT);
            // Without a font attribute the id is 0 and the default typeface stays.
            Typeface font = (fontResId != 0) ? ResourcesCompat.getFont(context, fontResId) : null;

            // show text and image item according to the button orientation
            boolean isHorizontalButton = (a.getInt(R.styleable.MenuButton_orientation, IS_HORIZONTAL_BUTTON) == IS_HORIZONTAL_BUTTON);
            if (isHorizontalButton) {
                mRootView.findViewById(R.id.vertical_btn_cl).setVisibility(GONE);
                mImageView = mRootView.findViewById(R.id.horizontal_img_btn);
                mTextView = mRootView.findViewById(R.id.horizontal_text);
            } else {
                mRootView.findViewById(R.id.horizontal_btn_cl).setVisibility(GONE);
                mImageView = mRootView.findViewById(R.id.vertical_img_btn);
                mTextView = mRootView.findViewById(R.id.vertical_text);
            }

            setBackground(backgroundDrawable);
            mTextView.setText(text);
            mImageView.setImageDrawable(src);
            mTextView.setTypeface(font);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mTextView.setTextColor(textColor);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled buttons are drawn at 40% opacity over the whole inflated tree; enabled buttons
        // are fully opaque.
        mRootView.setAlpha((enabled) ? 1.0f : 0.4f);
    }
}
