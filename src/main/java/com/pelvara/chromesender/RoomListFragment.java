/*
 * Shows the room list page and fills it with rooms found by mDNS discovery of "_wps_pairing._tcp".
 * While the page is resumed, a connected network or a pull-to-refresh clears the list and stops
 * discovery. Discovery restarts 500 ms later, and a 10 s timer ends the spinner. Each found
 * service is resolved, and its PAIRING_INFO TXT value is parsed into a RoomInfo and added to the
 * adapter on the UI thread. Choosing a room asks for screen capture permission, and a granted
 * result opens the connecting page. onPause stops discovery, releases the multicast lock and
 * unregisters the receiver.
 */
package com.pelvara.chromesender;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class controls what view to be showed in front of room list page.
 */
public class RoomListFragment extends BaseFragment implements WpsIpEditTextView.WpsEditTextViewController {
    public static final String TAG = "RoomListFragment";
    public static final int ROOM_TYPE_NONE = 0;
    /**
     * Room type codes; ROOM_TYPE_MDNS is the one passed to RoomInfo.parseRoomInfo for resolved
     * services.
     */
    public static final int ROOM_TYPE_WIFI_BEACON = 1;
    public static final int ROOM_TYPE_MDNS = 2;

    /**
     * Longest time the refresh spinner stays on when no room answers.
     */
    private static final int MAX_REFRESH_TIME_MS = 10000;
    private static final String DEFAULT_SERVICE_TYPE = "_wps_pairing._tcp";
    private static final String PAIRING_INFORMATION_KEY = "PAIRING_INFO";
    /**
     * Static, so one scanning flag is shared by every instance of this fragment; it stops
     * discovery from being started twice.
     */
    private static Boolean isMdnsScan = false;

    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager mNsdManager;
    private BroadcastReceiver mConnectionReceiver;
    private WifiManager.MulticastLock mMulticastLock;

    /**
     * Lets adapter rows ask this fragment for screen capture permission.
     */
    private RoomListAdapter.ViewHolderController viewHolderController = new RoomListAdapter.ViewHolderController() {
        @Override
        public void requestPermission() {
            requestMediaProjectionPermission();
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity == null) return;

            if (view.getId() == R.id.ptv_right_button) {
                Log.d(TAG, "room_list_page_settings");
                mainActivity.addPage(new SettingsFragment());
            }
        }
    };

    /**
     * Token for the current discovery run, set to a random value from 0 to 999 on each start;
     * resolve listeners compare it before retrying.
     */
    private int mMdnsDiscoverId = 0;
    public RoomListFragment() {

        // Initiate mDNS callback
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "onStopDiscoveryFailed: errorCode = " + errorCode);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d(TAG, "onStartDiscoveryFailed: errorCode = " + errorCode);
            }

            @Override
            public void onServiceFound(NsdServiceInfo nsdServiceInfo) {

                // mNsdManager is set only in onCreateView. Each found service gets a new resolve
                // listener that records the current run token.
                if (mNsdManager != null) {
                    mNsdManager.resolveService(nsdServiceInfo, getResolveListener());
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.e(TAG, "onDiscoveryStopped serviceType: " + serviceType);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                mMdnsDiscoverId = (int) (Math.random() * 1000); // A random number.
            }

            @Override
            public void onServiceLost(NsdServiceInfo nsdServiceInfo) {}
        };

        // Initiate Network change event.
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every connectivity broadcast with a connected active network starts a full
                // refresh; a disconnect leaves the current list as it is.
                boolean isNetworkAvailable = isNetworkConnected();
                Log.d(TAG, "onReceive: Network connection: " + isNetworkAvailable);

                if (isNetworkAvailable) {
                    refreshListOnce();
                } else {
                    Log.d(TAG, "Network is not connected.");
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.room_list_page, container, false);
        WpsIpEditTextView wpsIpEditTextView = v.findViewById(R.id.room_list_page_ip_view);
        wpsIpEditTextView.setController(this);

        // Discovery and resolving both use this manager.
        mNsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.room_list_recycler_view);
        RoomListAdapter adapter = new RoomListAdapter(getContext(), (MainActivity) getActivity(), viewHolderController);
        // init must run before setAdapter, because getItemCount reads the list that init creates.
        adapter.init();
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RoomListAdapter.RoomListDivider(ContextCompat.getDrawable(view.getContext(), R.drawable.room_list_divider)));

        //SET Top Menu (button 1 is the right menu button)
        WpsPageTitleView wpsPageTitleView = view.findViewById(R.id.room_list_page_top_menu);
        wpsPageTitleView.setButtonOnClickListener(1, btnClickListener);

        SwipeRefreshLayout swipe = view.findViewById(R.id.room_list_swipe);
        // The user must pull 500 px before onRefresh fires.
        swipe.setDistanceToTriggerSync(500);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                refreshListOnce();
            }
        });
    }

    /**
     * Request Media projection permission.
     */
    @Override
    public void requestMediaProjectionPermission() {
        Log.d(TAG, "requestMediaProjectionPermission");
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getActivity().getApplication().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);

        // The capture intent comes from the system service, and its result returns to
        // onActivityResult below.
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();

        // Request code 1 is handled in onActivityResult.
        startActivityForResult(intent, MainActivity.CAPTURE_PERMISSION_REQUEST_CODE);
    }

    /**
     * This method will set current room information.
     */
    @Override
    public void setCurrentRoomInfo(RoomInfo roomInfo) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        mainActivity.setCurrentRoomInfo(roomInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        if (requestCode == MainActivity.CAPTURE_PERMISSION_REQUEST_CODE) {
            // Set information to prepare cast
            mainActivity.getSenderBinder().responseMediaProjectionPermission(resultCode, data);
            // The permission result goes to the sender binder either way; only a grant opens the
            // connecting page and clears the typed IP.
            if (resultCode == Activity.RESULT_OK) {
                mainActivity.addConnectingFragment();
                ((WpsIpEditTextView) getView().findViewById(R.id.room_list_page_ip_view)).clearIpText();
            } else {
                Log.i(TAG, "onActivityResult: User didn't give permission to capture the screen.");
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Paired with the unregister in onPause, so network changes trigger refreshes only while
        // the page is resumed.
        registerNetworkConnectionReceiver();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Discovery stops when the page leaves the foreground and starts again only through a new
        // refresh.
        stopMdnsScan();
        unregisterNetworkConnectionReceiver();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onBackPress() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        mainActivity.backPress();
    }

    /**
     * Create mDNS resolver callback object.
     */
    private NsdManager.ResolveListener getResolveListener() {
        return new NsdManager.ResolveListener() {
            // Run token at the time this listener was made; a retry is skipped once a newer
            // discovery run has started.
            final int id = mMdnsDiscoverId;
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                Log.d(TAG, "onResolveFailed: errorCode = " + errorCode);
                if(errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // The sleep blocks the NSD callback thread for 100 ms. The retry uses a new
                    // listener, which takes the token current at that moment.
                    Utilities.genericSleep(100); // another resolve is still active, retry after a short wait.
                    if (id == mMdnsDiscoverId) {
                        mNsdManager.resolveService(info, getResolveListener());
                    }
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "onServiceResolved");
                Map<String, String> deviceInformation = new HashMap<String, String>();
                // Builds a key/value map of the TXT record, decoding each value with the platform
                // default charset.
                for (Map.Entry<String, byte[]> entry : serviceInfo.getAttributes().entrySet()) {
                    // A TXT key without a value has a null value and is skipped.
                    if (entry.getValue() == null)
                        continue;
                    deviceInformation.put(entry.getKey(), new String(entry.getValue(), 0, (entry.getValue()).length));
                    Log.d(TAG, " resolved device = " + deviceInformation.get(entry.getKey()));
                }

                // Services without a PAIRING_INFO entry are ignored.
                if(!deviceInformation.containsKey(PAIRING_INFORMATION_KEY)) {
                    return;
                }

                String pairingInfo = deviceInformation.get(PAIRING_INFORMATION_KEY);
                List<RoomInfo> newRoomList = new ArrayList<>();
                RoomInfo resolvedRoom = RoomInfo.parseRoomInfo(pairingInfo, ROOM_TYPE_MDNS);
                newRoomList.add(resolvedRoom);

                // getView() is null once the view is destroyed, so late results are dropped.
                View rootView = getView();
                if(rootView == null) return;

                // This NSD callback runs on its own thread, so the views and the adapter's list
                // are changed on the UI thread.
                rootView.post(() -> {
                    RecyclerView recyclerView = rootView.findViewById(R.id.room_list_recycler_view);
                    RoomListAdapter adapter = (RoomListAdapter) recyclerView.getAdapter();
                    // The first resolved room ends a running refresh early, so the 10 s timer in
                    // refreshListOnce then only turns off a spinner that is already off.
                    if (adapter.isRefreshing) {
                        SwipeRefreshLayout swipe = rootView.findViewById(R.id.room_list_swipe);
                        swipe.setRefreshing(false);
                        adapter.isRefreshing = false;
                    }

                    adapter.addRooms(newRoomList);
                });
            }
        };
    }

    /**
     * You can call mDNS scan method.
     */
    private void startMdnsScan() {

        // A scan that is already running, or a start that comes after the page was paused, is
        // not started again.
        if(getActivity() == null || isMdnsScan || !isResumed()){
            return;
        }

        try {
            // The lock is kept in a field so stopMdnsScan can release it.
            mMulticastLock = Utilities.requestMulticastLockPermission(getContext());
            Log.v(TAG, "start mDNS scan");
            mNsdManager.discoverServices(DEFAULT_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            // The flag is set only after discoverServices returns without an exception; on
            // IllegalArgumentException it stays false so a later start can try again.
            setMdnsScan(true);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
            setMdnsScan(false);
        }
    }

    /**
     * You can call method to stop mDNS scan.
     */
    private void stopMdnsScan(){

        if(!isMdnsScan){
            return;
        }

        // The flag is cleared before stopping, so a failed stop still lets the next start go
        // ahead.
        setMdnsScan(false);

        try {
            Log.d(TAG, "stopMdnsScan");
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }catch (IllegalArgumentException e) {
            Log.e(TAG, "stopMdnsScan exception");
            e.printStackTrace();
        } finally {
            // The flag is static, so it can be set for a page that never took a lock.
            if(mMulticastLock != null && mMulticastLock.isHeld()){
                Log.d(TAG, "stopMdnsScan release");
                mMulticastLock.release();
            }
        }
    }

    /**
     * This method will clear room list and stop / start mDNS scan.
     */
    public synchronized void refreshListOnce() {
        Log.d(TAG, "refreshListOnce++");

        View rootView = getView();
        if(rootView == null) return;

        // These views and the adapter are captured by the posted tasks below, which run later on
        // the UI thread.
        SwipeRefreshLayout swipe = rootView.findViewById(R.id.room_list_swipe);
        RecyclerView recyclerView = rootView.findViewById(R.id.room_list_recycler_view);
        RoomListAdapter adapter = (RoomListAdapter) recyclerView.getAdapter();

        // Clearing runs on the UI thread with isRefreshing already true, so notifyListChange keeps
        // the not-found layout hidden during the scan.
        swipe.post(() -> {
            swipe.setRefreshing(true);
            adapter.isRefreshing = true;
            adapter.notifyListChange(Collections.emptyList());
        });

        restartScanRoom();

        // After MAX_REFRESH_TIME_MS (10 s) the refresh ends. If it is still running with no rooms,
        // the not-found layout is shown here, because notifyListChange is not called again.
        swipe.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.isRefreshing && adapter.getItemCount() == 0) {
                    ConstraintLayout notFoundLayout = rootView.findViewById(R.id.room_list_cant_find_room_layout);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
                swipe.setRefreshing(false);
                adapter.isRefreshing = false;
            }
        }, MAX_REFRESH_TIME_MS);

        Log.d(TAG, "refreshListOnce--");
    }

    synchronized void setMdnsScan(Boolean mdnsScan) {
        // Writes the static flag shared by all instances; callers on other threads go through this
        // synchronized setter.
        isMdnsScan = mdnsScan;
    }

    synchronized void restartScanRoom(){
        // Stopping first clears the flag, so startMdnsScan, which returns early while the flag is
        // set, can begin a new run.
        stopMdnsScan();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startMdnsScan();
            }
        };

        // A Handler made with no arguments binds to the calling thread's Looper, so this must run
        // on a thread that has one. The shown callers, a broadcast receiver and a refresh
        // listener, run on the main thread.
        new Handler().postDelayed(runnable, 500);
    }

    /**
     * This method will register network change event.
     */
    private void registerNetworkConnectionReceiver() {
        Log.d(TAG, "registerNetworkConnectionReceiver");
        IntentFilter filter = new IntentFilter();
        // The action string is the system connectivity change broadcast.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity == null) return;

        // Registered on the activity; the unregister uses getContext(), which for an attached
        // fragment is that same activity.
        mainActivity.registerReceiver(mConnectionReceiver, filter);
    }

    /**
     * Unregister network connection receiver.
     */
    private void unregisterNetworkConnectionReceiver() {
        Log.d(TAG, "unregisterNetworkConnectionReceiver");

        if (getContext() != null) {
            // Unregistering a receiver that is not registered throws, for example after
            // registerNetworkConnectionReceiver returned early; the exception is caught and
            // printed.
            try {
                getContext().unregisterReceiver(mConnectionReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Check network connection status
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives false, so a missing network never reaches isConnected().
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
}
