/*
 * Shows a room as a hostname, one or two color dots and a level label, inflated from
 * room_info_view. The constructor reads custom attributes to style the text and set clickability;
 * a non-clickable instance is shrunk to its content with the level hidden. After construction,
 * setHostname, setLevel and setColors fill in each room. setLevel reads debug mode from the
 * hosting MainActivity.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;

public class RoomInfoView extends ConstraintLayout {
    private ImageView mColor1;
    private ImageView mColor2;
    private TextView mHostname;
    private TextView mLevel;

    public RoomInfoView(Context context) {
        this(context, null);
    }

    public RoomInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = inflate(context, R.layout.room_info_view, this);
        mColor1 = view.findViewById(R.id.riv_color1);
        mColor2 = view.findViewById(R.id.riv_color2);
        mHostname = view.findViewById(R.id.riv_hostname);
        mLevel = view.findViewById(R.id.riv_level);

        // An exception anywhere below is only logged. It leaves the rest of the setup undone.
        TypedArray a = null;
        try {
            // Attributes are read through their R.styleable.RoomInfoView_* indices. Defaults are
            // clickable true, 20 px text and a fully transparent color.
            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoomInfoView, defStyleAttr, 0);
            Drawable background = a.getDrawable(R.styleable.RoomInfoView_riv_background);
            boolean clickable = a.getBoolean(R.styleable.RoomInfoView_riv_clickable, true);
            String hostname = a.getString(R.styleable.RoomInfoView_riv_hostname);
            float fontSize = a.getDimensionPixelSize(R.styleable.RoomInfoView_riv_textSize, 20);
            int fontColor = a.getColor(R.styleable.RoomInfoView_riv_textColor, Color.TRANSPARENT);
            // Without a font attribute the id is 0 and the default typeface stays.
            int fontResId = a.getResourceId(R.styleable.RoomInfoView_riv_font, 0);
            Typeface typeface = (fontResId != 0) ? ResourcesCompat.getFont(context, fontResId) : null;

            int roomIconSize;
            setClickable(clickable);
            // Focusability follows clickability, so the view takes focus only when it can be
            // clicked.
            setFocusable(clickable); // for mark this view is clickable
            if (!clickable) {
                ConstraintLayout rootLayout = this.findViewById(R.id.riv_root);
                ConstraintSet set = new ConstraintSet();
                set.clone(rootLayout);
                set.constrainWidth(rootLayout.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
                set.setHorizontalWeight(R.id.riv_colors, 0);
                set.setHorizontalWeight(R.id.riv_hostname, 0);
                set.constrainWidth(R.id.riv_colors, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                set.constrainWidth(R.id.riv_hostname, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                set.setVisibility(R.id.riv_level, View.GONE);
                set.setMargin(R.id.riv_colors, ConstraintSet.END, 20);
                set.applyTo(rootLayout);

                // Without clickability, the dots match the text size, for example 20 px; with it
                // they grow by 10 to 30 px.
                roomIconSize = (int) fontSize;
            } else {
                roomIconSize = (int) fontSize + 10;
            }

            view.setBackground(background);
            mHostname.setText(hostname);
            mHostname.setTypeface(typeface);
            mHostname.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            mHostname.setTextColor(fontColor);
            // RelativeLayout params are set on both dots, which sizes them to roomIconSize.
            mColor1.setLayoutParams(new RelativeLayout.LayoutParams(roomIconSize, roomIconSize));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(roomIconSize, roomIconSize);
            // The second dot starts at 61% of the icon size, so it overlaps the first; for a 30 px
            // icon that is 18 px.
            params.leftMargin = (int) (roomIconSize * 0.61);
            mColor2.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setHostname(String hostname) {
        mHostname.setText(hostname);
    }

    public void setLevel(String level) {
        mLevel.setText(level);
        // The level text is shown only in debug mode, and the context must be a MainActivity.
        mLevel.setVisibility(((MainActivity)getContext()).getSettingsManager().getDebugMode() ? View.VISIBLE : View.GONE);
    }

    public void setColors(int color1, int color2) {
        // Two zero colors hide the whole dot group rather than drawing dots.
        if (color1 == 0 && color2 == 0) {
            ConstraintLayout rootLayout = this.findViewById(R.id.riv_root);
            ConstraintSet set = new ConstraintSet();
            set.clone(rootLayout);
            set.setVisibility(R.id.riv_colors, View.GONE);
            set.applyTo(rootLayout);
        } else {
            // mutate() keeps the tint from spreading to other views that share the drawable; the
            // backgrounds must be GradientDrawables.
            GradientDrawable bg = (GradientDrawable) mColor1.getBackground().mutate();
            bg.setColor(Color.parseColor(Utilities.colorIdToHexString(color1)));
            bg = (GradientDrawable) mColor2.getBackground().mutate();
            bg.setColor(Color.parseColor(Utilities.colorIdToHexString(color2)));
            // Equal colors show a single dot by hiding the second.
            mColor2.setVisibility((color1 == color2) ? View.GONE : View.VISIBLE);
        }
    }
}
