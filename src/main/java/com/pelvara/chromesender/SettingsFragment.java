/*
 * Shows the settings page. It loads the display name, software version and debug flag from the
 * activity's SettingsManager into the views, and hides the developer-debug rows. A Save text in
 * the title bar appears only after the name changes to a non-blank value different from the stored
 * one, or after the debug switch changes. Tapping Save writes both values back and, when the
 * sender binder reports AUTHORIZED, sends the new name with INFO_TYPE_USERNAME. The back button
 * restores the stored values and leaves without saving. onCreateView must run before
 * onActivityCreated, because the latter uses the views and the activity that it stores.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class SettingsFragment extends BaseFragment {
    private static final String TAG = "SettingsFragment";
    private View mViewRoot = null;
    private MainActivity mMainActivity;
    private Context mContext;
    /**
     * Four string fields that start as empty strings rather than null.
     */
    class OtaInfo {
        public String packageName = "";
        public String versionName = "";
        public String uri = "";
        public String checksum = "";
    }

    private WpsPageTitleView mWpsPageTitleView;
    private TextView mSaveButton;
    private EditText mUserNameText;
    private SwitchCompat mDebugSwitch;
    private ConstraintLayout mLoadingLayout;
    private ImageView mLoadingView;
    private Animation mLoadingAnimation;
    private SettingsManager mSettingsManager;
    private OtaInfo mOtaInfo = new OtaInfo();

    public SettingsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity)getActivity();
        mContext = getContext();
        mViewRoot = inflater.inflate(R.layout.settings_page, container, false);
        mWpsPageTitleView = mViewRoot.findViewById(R.id.settings_page_top_menu);
        mUserNameText = mViewRoot.findViewById(R.id.settings_display_name_text);
        mDebugSwitch = mViewRoot.findViewById(R.id.settings_developer_debug_switch);
        mLoadingLayout = mViewRoot.findViewById(R.id.settings_loading_layout);
        mLoadingView = mViewRoot.findViewById(R.id.settings_loading_image);
        // Spins a full turn per second about the view's centre and repeats forever. It is only
        // built here, not started.
        mLoadingAnimation = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        mLoadingAnimation.setDuration(1000);
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSettingsManager = mMainActivity.getSettingsManager();
        // 0: left button, 3: right text
        mWpsPageTitleView.setButtonOnClickListener(0,btnClickListener);

        mWpsPageTitleView.setButtonOnClickListener(3,btnClickListener);
        mSaveButton = (TextView) mWpsPageTitleView.getButton(3);
        // Stays hidden until an edit gives something to save.
        mSaveButton.setVisibility(View.GONE);


        mViewRoot.findViewById(R.id.settings_about_oss_button).setOnClickListener(btnClickListener);

        mUserNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isFilledWithSpace = false;
                // The stored name is fetched again on every keystroke, so the comparison always
                // uses the saved value rather than the one shown when the page opened.
                boolean isSameWithLast = s.toString().equals(mMainActivity.getSettingsManager().getSettingsInfo().USER_NAME);

                // Only space characters are stripped, so "   " counts as blank and hides Save,
                // while a name made only of tabs does not count as blank.
                if (s.toString().replaceAll(" ","").length() <= 0 ) {
                    isFilledWithSpace = true;
                }
                if(!isSameWithLast&&!isFilledWithSpace) {
                    mSaveButton.setVisibility(View.VISIBLE);
                } else {
                    mSaveButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Any state change shows Save, even switching back to the stored value. The listener also
        // fires for a setChecked call that changes the state, such as the one in setDebugMode.
        mDebugSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSaveButton.setVisibility(View.VISIBLE);
        });

        SettingsManager.SettingsInfo info = mMainActivity.getSettingsManager().getSettingsInfo();
        hideDeveloperOption();
        // setUserName fires onTextChanged with the stored name itself, so isSameWithLast is true
        // and Save stays hidden.
        setUserName(info.USER_NAME);
        setSwVersion(info.SW_VERSION);
        setDebugMode(info.IS_DEBUG_MODE);
    }

    private void hideDeveloperOption() {
        // Cloning copies the layout's current constraints, so applyTo changes only the three
        // visibilities.
        ConstraintSet set = new ConstraintSet();
        ConstraintLayout layout = mViewRoot.findViewById(R.id.settings_page_cl);
        set.clone(layout);
        set.setVisibility(R.id.settings_page_horizontal_splitter_5,View.GONE);
        set.setVisibility(R.id.settings_developer_debug,View.GONE);
        set.setVisibility(R.id.settings_developer_debug_switch,View.GONE);
        set.applyTo(layout);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ptv_left_button:
                    Log.d(TAG,"ptv_left_button");
                    SettingsManager.SettingsInfo info = mSettingsManager.getSettingsInfo();
                    // Resetting both views before leaving means unsaved edits do not stay in the
                    // fields.
                    setUserName(info.USER_NAME);
                    setDebugMode(info.IS_DEBUG_MODE);
                    onBackPress();
                    break;
                case R.id.ptv_right_text:
                    Log.d(TAG,"ptv_right_text");
                    SettingsManager.SettingsInfo newInfo = mSettingsManager.getSettingsInfo();
                    // The name is saved exactly as typed, including any leading or trailing
                    // spaces.
                    newInfo.USER_NAME = mUserNameText.getText().toString();
                    newInfo.IS_DEBUG_MODE = mDebugSwitch.isChecked();
                    mSettingsManager.updateSettingsInfo(newInfo);
                    // 3: connected
                    if(mMainActivity.getSenderBinder().getConnectionStatus()==SenderService.ConnectionStatus.AUTHORIZED) {
                        mMainActivity.getSenderBinder().updateSenderInfo(SenderManager.INFO_TYPE_USERNAME,newInfo.USER_NAME);
                    }
                    onBackPress();
                    break;
                case R.id.settings_about_oss_button:
                    Log.d(TAG,"settings_about_oss_button");
                    mMainActivity.addPage(new OssFragment());
                    break;
                default:
                    break;
            }
            // Runs after every click, including unmatched ids, to close the soft keyboard for the
            // currently focused view.
            Utilities.collapseSoftKeyboardByView(mMainActivity.getCurrentFocus());
        }
    };


    private void setUserName(String userName) {
        mUserNameText.setText(userName);
    }

    private void setSwVersion(String version) {
        TextView swVersionText = mViewRoot.findViewById(R.id.settings_about_version_text);
        swVersionText.setText(version);
    }

    private void setDebugMode(boolean isDebugModeOn) {
        mDebugSwitch.setChecked(isDebugModeOn);
    }
}
