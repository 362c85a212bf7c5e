/*
 * Shows the page where the user types a four-character login code for the current room and hands
 * that code to the sender binder. onCreateView only inflates the page and looks up its views.
 * onActivityCreated then wires the click, text and key listeners, sizes the code boxes from the
 * screen width and shows the room's IP or hostname as the title. The text watcher enables the join
 * button at exactly four characters, and the Enter key triggers that button. When onAuthResult
 * reports a wrong code, the entry is cleared and the failure text is shown.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mukesh.OtpView;

public class LoginFragment extends BaseFragment {
    private static final String TAG = "LoginFragment";
    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private WpsPageTitleView mWpsPageTitleView;
    /**
     * Code entry whose text is the login code; its length decides whether the join button is
     * enabled.
     */
    private OtpView mLoginCodeView;
    private ImageButton mHintButton;
    private TextView mJoinButton;
    private TextView mLoginFailedText;
    /**
     * Hint overlay inside this page's layout, made VISIBLE by the hint button and GONE by its own
     * close button.
     */
    private ConstraintLayout mLoginHintDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; going back, reading room info and sending the code all
        // go through it.
        mMainActivity = (MainActivity) getActivity();
        mViewRoot = inflater.inflate(R.layout.login_page, container, false);
        mWpsPageTitleView = mViewRoot.findViewById(R.id.login_page_top_menu);
        mLoginCodeView = mViewRoot.findViewById(R.id.login_code_view);
        mHintButton = mViewRoot.findViewById(R.id.login_hint_button);
        mJoinButton = mViewRoot.findViewById(R.id.login_code_join_button);
        mLoginFailedText = mViewRoot.findViewById(R.id.login_failed_text);
        mLoginHintDialog = mViewRoot.findViewById(R.id.login_code_hint_dialog_layout);
        return mViewRoot;
    }

    @Override
    public void onBackPress(){
        mMainActivity.backToHome();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set top menu listeners
        mWpsPageTitleView.setButtonOnClickListener(0, btnClickListener);
        // set buttons' onclick listener
        mHintButton.setOnClickListener(btnClickListener);
        mJoinButton.setOnClickListener(btnClickListener);
        // The close button sits inside the hint dialog, so it shares the same listener and is told
        // apart by its id.
        mViewRoot.findViewById(R.id.login_code_hint_dialog_close_button).setOnClickListener(btnClickListener);

        // resize the login code items according to screen size
        resizeLoginCodeView((int)(Utilities.getWindowSize(mMainActivity).getWidth() * 0.157F),
                (int)(Utilities.getWindowSize(mMainActivity).getWidth() * 0.053F));

        // show IME
        mLoginCodeView.post(() -> {
            // Runs as a posted task once the view is attached; the view takes focus first, so the
            // keyboard request has a focused target.
            mLoginCodeView.requestFocus();
            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mLoginCodeView, InputMethodManager.SHOW_IMPLICIT);
        });

        // set login code text listener
        mLoginCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only at length 4: three characters keep it disabled and
                // the fourth enables it. Any non-empty edit hides an earlier failure message, but
                // clearing the text to length 0 leaves the message as it is.
                mJoinButton.setEnabled(s.length() == 4);
                if (s.length() > 0) {
                    mLoginFailedText.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Enter and Tab are consumed for both key down and key up, so neither reaches default
        // handling such as moving focus. Only the Enter release clicks join, and only when join is
        // enabled, so one press sends the code at most once.
        mLoginCodeView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                int action = event.getAction();
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = true;
                    if (action == KeyEvent.ACTION_UP && mJoinButton.isEnabled()) {
                        Log.d(TAG, "login_code_join_button_enter");
                        mJoinButton.callOnClick();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                    result = true;
                }
                return result;
            }
        });

        // show the ip address for ip connections, otherwise the hostname
        RoomInfo roomInfo = mMainActivity.getCurrentRoomInfo();
        if (roomInfo.isIpConnection) {
            mWpsPageTitleView.setCenterText(roomInfo.ip);
        } else {
            mWpsPageTitleView.setCenterText(roomInfo.hostname);
        }
    }

    /**
     * Only a wrong-code result changes the page; every other result is just logged. The view
     * updates are posted so they run on the UI thread. Clearing the text fires the watcher, which
     * disables join and leaves the failure text alone because the length is 0; the failure text is
     * then made visible.
     */
    public void onAuthResult(int result) {
        Log.d(TAG, "onAuthResult: result = " + result);
        if (result == SenderManager.AUTHENTICATION_RESULT_WRONG_LOGIN_CODE) {
            mLoginCodeView.post(() -> {
                mLoginCodeView.setText("");
                mJoinButton.setEnabled(false);
                mLoginFailedText.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * One listener for every button on the page, dispatched by view id.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_hint_button:
                    Log.d(TAG, "login_hint_button");
                    // The keyboard is collapsed before the hint dialog appears, and a visible
                    // failure message is hidden along with it.
                    Utilities.collapseSoftKeyboardByView(v);
                    mLoginHintDialog.setVisibility(View.VISIBLE);
                    mLoginFailedText.setVisibility(View.INVISIBLE);
                    break;
                case R.id.login_code_hint_dialog_close_button:
                    Log.d(TAG, "login_code_hint_dialog_close_button");
                    mLoginHintDialog.setVisibility(View.GONE);
                    break;
                case R.id.login_code_join_button:
                    Log.d(TAG, "login_code_join_button");
                    // Sends the current text to the sender binder; because of the watcher, the
                    // button is only enabled when the text is four characters long.
                    mMainActivity.getSenderBinder().setLoginCode(mLoginCodeView.getText().toString());
                    break;
                // The left button of the title view, registered at index 0, returns home through
                // onBackPress.
                case R.id.ptv_left_button:
                    Log.d(TAG, "ptv_left_button");
                    onBackPress();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Same ratios as on creation, taken from the new width in pixels. For example, 360 px gives
        // size 56 (56.52) and spacing 19 (19.08).
        int width = Utilities.dp2px(getContext(), newConfig.screenWidthDp);
        resizeLoginCodeView((int)(width * 0.157F), (int)(width * 0.053F));
    }

    /**
     * Every item dimension is derived from size, all in pixels. For size 56 the radius is 9
     * (9.968), the line width is 3 (3.024) and the text is 39 px (39.2). Setting the text size in
     * px keeps it in proportion to the box rather than to the font scale.
     */
    private void resizeLoginCodeView (int size, int spacing) {
        mLoginCodeView.setItemWidth(size);
        mLoginCodeView.setItemHeight(size);
        mLoginCodeView.setItemSpacing(spacing);
        mLoginCodeView.setItemRadius((int)(0.178F * size));
        mLoginCodeView.setHideLineWhenFilled(true);
        mLoginCodeView.setLineWidth((int)(size * 0.054F));
        mLoginCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.7F * size));
    }
}
