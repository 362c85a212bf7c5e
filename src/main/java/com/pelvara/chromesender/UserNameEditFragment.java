/*
 * Collects the user's name before anything else: the views are looked up in onCreateView, then
 * wired in onViewCreated, which runs after it, so the listeners always find the fields set. A text
 * watcher keeps the confirm button in step with the field, and a tap writes the name into the
 * settings through SettingsManager, hides the keyboard and switches MainActivity to a new
 * RoomListFragment.
 */
package com.pelvara.chromesender;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * First page when no user name is stored. Confirm is enabled only when the name has a character
 * other than a space; it stores the name and replaces this page with the room list.
 */
public class UserNameEditFragment extends BaseFragment {
    private static final String TAG = "UserNameEditFragment";

    private MainActivity mMainActivity;
    private EditText mUserNameText;
    private TextView mConfirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.user_name_edit_page, container, false);
        mUserNameText = view.findViewById(R.id.user_name_edit_text);
        mConfirmButton = view.findViewById(R.id.user_name_edit_confirm_button);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Disabled up front because the watcher only fires on a change, and an untouched empty
        // field never produces one.
        mConfirmButton.setEnabled(false);
        mUserNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as SettingsFragment: only spaces are stripped.
                mConfirmButton.setEnabled(s.toString().replaceAll(" ", "").length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mConfirmButton.setOnClickListener(v -> {
            Log.d(TAG, "user_name_edit_confirm_button");
            SettingsManager settingsManager = mMainActivity.getSettingsManager();
            SettingsManager.SettingsInfo info = settingsManager.getSettingsInfo();
            // Stored exactly as typed, with leading and trailing spaces kept; the rest of the
            // returned settings is written back unchanged.
            info.USER_NAME = mUserNameText.getText().toString();
            settingsManager.updateSettingsInfo(info);
            // Hidden before the page change, while the field still belongs to the window whose
            // token the keyboard is closed by.
            Utilities.collapseSoftKeyboardByView(mUserNameText);
            mMainActivity.changeToPage(new RoomListFragment());
        });
    }
}
