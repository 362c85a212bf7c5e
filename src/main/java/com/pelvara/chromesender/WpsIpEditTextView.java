/*
 * Inflates its own layout into itself, and both the connect button and the keyboard's Go action
 * lead to connect(). connect() trims the text, shows an inline error for empty or malformed input,
 * and otherwise builds a RoomInfo marked as an IP connection. It then hands that RoomInfo to the
 * controller and asks the controller for screen-capture permission, in that order. The controller
 * given to setController is the only way out of the view, so without one a valid address has no
 * effect.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Field for a receiver's IPv4 address with a connect control. A valid address becomes the current
 * room (an IP connection) and starts the screen-capture request; anything else shows why not.
 */
public class WpsIpEditTextView extends LinearLayout {
    private static final String TAG = "WpsIpEditTextView";

    /**
     * One octet from 0 to 255 with no leading zero: "0", "42", "199", "249" and "255" match, while
     * "256" and "01" do not.
     */
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IPV4_PATTERN =
            Pattern.compile("^" + OCTET + "(\\." + OCTET + "){3}$");

    /**
     * What the view needs from its page to connect.
     */
    public interface WpsEditTextViewController {
        void requestMediaProjectionPermission();

        /**
         * connect() calls this before requestMediaProjectionPermission, so the room is already set
         * when the permission is asked for.
         */
        void setCurrentRoomInfo(RoomInfo roomInfo);
    }

    private WpsEditTextViewController mController;
    private EditText mIpText;
    private TextView mErrorText;

    public WpsIpEditTextView(Context context) {
        this(context, null);
    }

    public WpsIpEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WpsIpEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        inflate(context, R.layout.wps_ip_edit_text_view, this);
        mIpText = findViewById(R.id.wiv_ip_text);
        mErrorText = findViewById(R.id.wiv_error_text);

        findViewById(R.id.wiv_connect_button).setOnClickListener(v -> connect());
        mIpText.setOnEditorActionListener((v, actionId, event) -> {
            // Only Go is handled; returning false for any other action lets the editor's default
            // handling run.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                connect();
                return true;
            }
            return false;
        });
    }

    public void setController(WpsEditTextViewController controller) {
        mController = controller;
    }

    public void clearIpText() {
        mIpText.setText("");
        mErrorText.setVisibility(GONE);
    }

    private void connect() {
        String ip = mIpText.getText().toString().trim();
        Log.d(TAG, "connect: ip = " + ip);

        if (ip.isEmpty()) {
            showError(R.string.ip_connect_empty);
            return;
        }
        if (!IPV4_PATTERN.matcher(ip).matches()) {
            showError(R.string.ip_connect_invalid);
            return;
        }
        // The check comes after validation, so errors still show without a controller. A valid
        // address with no controller, however, leaves an earlier error message on screen.
        if (mController == null) {
            return;
        }

        // Clears the message left by an earlier failed attempt.
        mErrorText.setVisibility(GONE);
        Utilities.collapseSoftKeyboardByView(mIpText);

        RoomInfo roomInfo = new RoomInfo();
        roomInfo.ip = ip;
        roomInfo.isIpConnection = true;
        mController.setCurrentRoomInfo(roomInfo);
        mController.requestMediaProjectionPermission();
    }

    private void showError(int messageId) {
        mErrorText.setText(messageId);
        mErrorText.setVisibility(VISIBLE);
    }
}
