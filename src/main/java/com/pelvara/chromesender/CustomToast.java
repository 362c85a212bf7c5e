/*
 * Builds a Toast whose view is inflated from generic_toast, with the given text set into its
 * toast_text view, and shows it on demand. The context must be a MainActivity, because the layout
 * inflater and the toast_layout root are taken from it.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast
{
    private Toast mToast;

    public CustomToast(Context context, CharSequence text, int duration)
    {
        MainActivity activity = (MainActivity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.generic_toast, activity.findViewById(R.id.toast_layout));
        TextView textView = customLayout.findViewById(R.id.toast_text);
        textView.setText(text);
        mToast = new Toast(context);
        mToast.setDuration(duration);
        mToast.setView(customLayout);
    }

    public void show()
    {
        mToast.show();
    }
}
