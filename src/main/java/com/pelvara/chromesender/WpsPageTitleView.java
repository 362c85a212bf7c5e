/*
 * Title bar that inflates its layout and reads four styled attributes, two icons and two strings,
 * once in the constructor. The two icon buttons and the right text are set to GONE when their
 * attribute is missing, but the centre text never has its visibility changed. Listeners and
 * lookups reach the four views through one index array, and an index outside 0 to 3 throws
 * ArrayIndexOutOfBoundsException. A default background is applied only when the layout or style
 * gave none.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Title bar of a page: a left and a right image button, a centre text and a right text button.
 * A button shows only when the layout gives its icon or text. Buttons are addressed by index:
 * 0 left button, 1 right button, 2 centre text, 3 right text.
 */
public class WpsPageTitleView extends ConstraintLayout {
    /**
     * Filled once in the constructor; setButtonOnClickListener and getButton index it directly,
     * with no range check.
     */
    private final View[] mButtons = new View[4];
    private TextView mCenterText;

    public WpsPageTitleView(Context context) {
        this(context, null);
    }

    public WpsPageTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WpsPageTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.wps_page_title_view, this);
        ImageButton leftButton = findViewById(R.id.ptv_left_button);
        ImageButton rightButton = findViewById(R.id.ptv_right_button);
        TextView rightText = findViewById(R.id.ptv_right_text);
        mCenterText = findViewById(R.id.ptv_center_text);
        mButtons[0] = leftButton;
        mButtons[1] = rightButton;
        mButtons[2] = mCenterText;
        mButtons[3] = rightText;

        // defStyleAttr is passed through, so a theme attribute can supply defaults; no default
        // style resource is used.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WpsPageTitleView, defStyleAttr, 0);
        try {
            Drawable leftIcon = a.getDrawable(R.styleable.WpsPageTitleView_ptv_left_icon);
            Drawable rightIcon = a.getDrawable(R.styleable.WpsPageTitleView_ptv_right_icon);
            String right = a.getString(R.styleable.WpsPageTitleView_ptv_right_text);
            String center = a.getString(R.styleable.WpsPageTitleView_ptv_center_text);

            leftButton.setImageDrawable(leftIcon);
            // GONE rather than INVISIBLE, so a missing button gives up its space in the layout.
            leftButton.setVisibility(leftIcon != null ? VISIBLE : GONE);
            rightButton.setImageDrawable(rightIcon);
            rightButton.setVisibility(rightIcon != null ? VISIBLE : GONE);
            rightText.setText(right);
            rightText.setVisibility(right != null ? VISIBLE : GONE);
            // Set even when the attribute is absent, which leaves the centre empty but still
            // visible.
            mCenterText.setText(center);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading an attribute
            // throws.
            a.recycle();
        }

        // By this point the super constructor has applied any background from the layout or style,
        // so only a bar with none gets the default colour.
        if (getBackground() == null) {
            setBackgroundResource(R.color.title_bar_background);
        }
    }

    /**
     * Index 2 makes the centre text itself clickable; SmartControlFragment uses index 0 for back.
     */
    public void setButtonOnClickListener(int index, View.OnClickListener listener) {
        mButtons[index].setOnClickListener(listener);
    }

    public View getButton(int index) {
        return mButtons[index];
    }

    public void setCenterText(String text) {
        mCenterText.setText(text);
    }
}
