/*
 * Shows a connecting page with a spinning loading image and, after a delay read from the
 * animFlipTime integer resource, starts the spin and decides from the current room info whether to
 * pass ConnectionManager's shared network callback to Utilities.requestNetwork. onCreateView
 * builds the view and the animation but does not start it, onActivityCreated schedules the delayed
 * work, and onDestroyView nulls the image reference, which the delayed runnable checks so it does
 * nothing once the page is gone.
 */
package com.pelvara.chromesender;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class ConnectingFragment extends BaseFragment 
{
    private static final String TAG = "ConnectingFragment";
    private ImageView mLoadingView;
    private Animation mLoadingAnimation;
    private MainActivity mMainActivity;
    private RoomInfo mRoomInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The cast requires the host activity to be MainActivity, whose room info and connection
        // manager the delayed runnable reads.
        mMainActivity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.connecting_page, container, false);
        mLoadingView = view.findViewById(R.id.connecting_page_loading);

        // Pivots at half the view's own width and height, so the image turns about its centre from
        // 0 to 360 degrees.
        mLoadingAnimation = new RotateAnimation(0, 360, 
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setDuration(1000);
        // One full turn per 1000 ms, repeated until clearAnimation is called in onDestroyView.
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        Log.d(TAG, "onDestroyView");
        mLoadingView.clearAnimation();
        // Nulling the reference is what tells a still-pending delayed runnable to return without
        // starting the animation or requesting a network.
        mLoadingView = null;

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Posting through the view delays the work by the animFlipTime resource in milliseconds,
        // so the spin and the network request start only after that delay.
        mLoadingView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The page may have been left before the delay ran out.
                if (mLoadingView == null)
                    return;

                mLoadingView.startAnimation(mLoadingAnimation);

                // With no current room, the spinner keeps turning and no network is requested.
                mRoomInfo = mMainActivity.getCurrentRoomInfo();
                if(mRoomInfo == null)
                    return;

                // The branches are tested in order, so an IP connection always requests a network,
                // whatever its ssid.
                if(mRoomInfo.isIpConnection) // connect by input IP
                {
                    Log.d(TAG, "onActivityCreated connect by input IP manually");
                    Utilities.requestNetwork(mMainActivity.mConnectionManager.mNetworkCallback);
                }
                else if(Utilities.getCurrentSsid().equals(mRoomInfo.ssid))
                {
                    Log.d(TAG, "onActivityCreated connect with same ssid");
                    Utilities.requestNetwork(mMainActivity.mConnectionManager.mNetworkCallback);
                }
                else if(mRoomInfo.ssid.isEmpty() && 
                        (mRoomInfo.hasMdns || 
                        Utilities.getCurrentSsid().equals(mRoomInfo.hostname)))
                {
                    // Reached only when the room's ssid is empty and either the room has mDNS data
                    // or the current SSID equals the room's hostname.
                    Log.d(TAG, "onActivityCreated connect by mDNS information");
                    Utilities.requestNetwork(mMainActivity.mConnectionManager.mNetworkCallback);
                }
                else if(!mRoomInfo.ssid.isEmpty())
                {
                    // A non-empty ssid that differs from the current one only logs here and makes
                    // no network request from this page.
                    Log.d(TAG, "onActivityCreated connect by Wifi beacon information");
                }
                else
                {
                    // Reached when the ssid is empty, hasMdns is false and the current SSID
                    // differs from the hostname; a network is still requested.
                    Log.e(TAG, "onActivityCreated unhandled case, room info = " + 
                            mRoomInfo.toString());
                    Utilities.requestNetwork(mMainActivity.mConnectionManager.mNetworkCallback);
                }
            }
        }, getContext().getResources().getInteger(R.integer.animFlipTime));
    }
}
