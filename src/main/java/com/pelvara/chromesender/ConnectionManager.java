/*
 * Holds one NetworkCallback that pages such as the connecting page pass to network requests. When
 * the requested network comes up, it binds the whole process to it and, 50 ms later, asks the
 * sender binder to connect to the current room's IP. When the request cannot be met or the network
 * is lost, it broadcasts ACTION_POP_CONNECT_FAILED_DIALOG and unregisters itself. The
 * ConnectivityManager is fetched lazily from the activity by whichever path needs it first and is
 * then shared by all of them.
 */
package com.pelvara.chromesender;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.util.Log;

public class ConnectionManager
{
    private static final String TAG = "ConnectionManager";

    private MainActivity mMainActivity;
    /**
     * Null until first needed; each user fetches it from the activity if it is still null.
     */
    private ConnectivityManager mConnectivityManager;

    public ConnectionManager(MainActivity mainActivity)
    {
        mMainActivity = mainActivity;
    }

    /**
     * Unregistering a callback that is not registered throws, and the exception is only logged, so
     * this may be called after the callback has already unregistered itself.
     */
    public void unregisterNetworkCallback()
    {
        if(mConnectivityManager == null)
            mConnectivityManager = mMainActivity.getSystemService(ConnectivityManager.class);

        try{
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        catch(Exception e)
        {
            Log.e(TAG, "NetworkCallback was already unregistered");
            e.printStackTrace();
        }
    }

    /**
     * Public so every request uses this same instance, which is the instance
     * unregisterNetworkCallback must be given for ConnectivityManager to match it.
     */
    public ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() 
    {
        // when the requested network becomes available, bind the process to it
        // and then try to connect to the device on that network.
        @Override
        public void onAvailable(Network network) {
            Log.d(TAG, "networkCallback: onAvailable");
            Runnable connectRunnable = new Runnable() 
            {
                @Override
                public void run() 
                {
                    if(mConnectivityManager == null)
                        mConnectivityManager = mMainActivity.getSystemService(ConnectivityManager.class);
                    // Binding routes the process's new sockets over this network rather than the
                    // default one, so the connect below goes through the requested network.
                    mConnectivityManager.bindProcessToNetwork(network);
                    Log.d(TAG, "networkCallback try to connect device to " + 
                            mMainActivity.getCurrentRoomInfo().toString());
                    // The room info is read when the runnable runs, 50 ms after onAvailable, not
                    // when the network appeared.
                    mMainActivity.getSenderBinder().connect(mMainActivity.getCurrentRoomInfo().ip);
                }
            };
            new Handler().postDelayed(connectRunnable, 50); 
        }

        @Override
        public void onUnavailable() {
            Log.d(TAG, "networkCallback: onUnavailable");
            // onUnavailable reports that the request could not be satisfied, so the user is shown
            // the connect-failed dialog.
            mMainActivity.sendBroadcast(new Intent(MainActivity.ACTION_POP_CONNECT_FAILED_DIALOG));

            if(mConnectivityManager == null)
                mConnectivityManager = mMainActivity.getSystemService(ConnectivityManager.class);
            try{
                // Unregistering here stops further events for this request and lets the same
                // callback be registered again by a later request.
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            }
            catch(Exception e)
            {
                Log.e(TAG, "NetworkCallback was already unregistered");
                e.printStackTrace();
            }
        }

        @Override
        public void onLost(Network network) {
            Log.d(TAG, "networkCallback: onLost");
            mMainActivity.sendBroadcast(new Intent(MainActivity.ACTION_POP_CONNECT_FAILED_DIALOG));

            if(mConnectivityManager == null)
                mConnectivityManager = mMainActivity.getSystemService(ConnectivityManager.class);
            try{
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            }
            catch(Exception e)
            {
                Log.e(TAG, "NetworkCallback was already unregistered");
                e.printStackTrace();
            }
        }
    };
}
