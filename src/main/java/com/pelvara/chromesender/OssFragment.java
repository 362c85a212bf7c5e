/*
 * Shows the open-source notices page. onActivityCreated creates an OssAdapter, starts its
 * background parse and attaches it to a vertical RecyclerView. onDestroyView detaches the adapter
 * and then shuts it down. The title view's left button leads to onBackPress.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class OssFragment extends BaseFragment {
    private static final String TAG = "OssFragment";

    private MainActivity mMainActivity;
    private View mViewRoot = null;
    private Context mContext;
    private RecyclerView mOssRecyclerview;
    private WpsPageTitleView mWpsPageTitleView;
    private OssAdapter mOssAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainActivity = (MainActivity) getActivity();
        mContext = getContext();
        mViewRoot = inflater.inflate(R.layout.oss_page, container, false);
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWpsPageTitleView = mViewRoot.findViewById(R.id.oss_page_top_menu);
        mWpsPageTitleView.setButtonOnClickListener(0, btnClickListener);

        mOssRecyclerview = mViewRoot.findViewById(R.id.oss_page_recycler_view);
        // init is called right away, so parsing overlaps with the RecyclerView setup; rows appear
        // once the adapter is notified.
        mOssAdapter = new OssAdapter(getContext());
        mOssAdapter.init();
        mOssRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        mOssRecyclerview.setAdapter(mOssAdapter);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // The adapter is detached before deInit clears its list and sets it to null, so the
        // RecyclerView no longer asks it for items.
        mOssRecyclerview.setAdapter(null);
        mOssAdapter.deInit();
    }

    // Handlers
    private View.OnClickListener btnClickListener = v -> {
        switch (v.getId()) {
            case R.id.ptv_left_button:
                Log.d(TAG, "ptv_left_button");
                onBackPress();
                break;
            default:
                break;
        }
    };

}
