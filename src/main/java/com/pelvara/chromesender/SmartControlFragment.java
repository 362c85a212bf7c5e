package com.pelvara.chromesender;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Page for the receiver's text keyboard. When the receiver asks for text, a field is shown; each
 * text the user sends from it goes to the receiver, and the field hides again when the receiver
 * says so.
 */
public class SmartControlFragment extends BaseFragment {
    private static final String TAG = "SmartControlFragment";

    private View mViewRoot;
    private EditText mRemoteText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.smart_control_page, container, false);
        mRemoteText = mViewRoot.findViewById(R.id.smart_control_remote_text);
        WpsPageTitleView titleView = mViewRoot.findViewById(R.id.smart_control_page_top_menu);
        titleView.setButtonOnClickListener(0, v -> onBackPress());

        mRemoteText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                String text = mRemoteText.getText().toString();
                Log.d(TAG, "send remote text: " + text);
                ((MainActivity) getActivity()).getSenderBinder().sendControlSimulatorRemoteTextEvent(text);
                mRemoteText.setText("");
                return true;
            }
            return false;
        });
        return mViewRoot;
    }

    /**
     * Called from the sender service's thread, so the views are changed on the main thread.
     */
    public void showRemoteTextKeyboard() {
        mViewRoot.post(() -> {
            mRemoteText.setVisibility(View.VISIBLE);
            mRemoteText.requestFocus();
            ((InputMethodManager) mRemoteText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(mRemoteText, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    public void hideRemoteTextKeyboard() {
        mViewRoot.post(() -> {
            Utilities.collapseSoftKeyboardByView(mRemoteText);
            mRemoteText.setText("");
            mRemoteText.setVisibility(View.GONE);
        });
    }
}
