/*
 * Holds the rooms shown in a RecyclerView and merges scan results into them. Callers pass batches
 * of scanned RoomInfo to addRooms. It updates stored rooms in place by hostname and adds the rest.
 * notifyListChange then drops rooms not seen for too long and sorts the list. It also posts a
 * redraw, and the visibility of the "can't find room" layout, to the UI thread. init must run
 * before the list is used, since it creates the list and finds that layout. Tapping a row checks
 * Wi-Fi, hands the chosen room to the activity and asks the controller for screen capture
 * permission.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class controls how to show rooms to users.
 */
public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.ViewHolder> {
    private static final String TAG = "RoomListAdapter";
    /**
     * Static lock taken by binding, counting and row clicks; addRooms and notifyListChange lock on
     * the adapter instance instead.
     */
    private static final Object mRoomListLock = new Object();
    /**
     * Eviction age in milliseconds, compared with differences of System.currentTimeMillis():
     * 10,000,000 ms is 10,000 s, about 2.8 hours.
     */
    private static final int MAX_ACCEPTABLE_MISS_TIME = 10_000_000;

    private Context mContext;
    private List<RoomInfo> mRoomList;
    private ViewHolderController controller;
    private MainActivity mMainActivity;
    private ConstraintLayout mCantFindRoomLayout;
    /**
     * Room picked by the last row click; it is an empty RoomInfo until a row is tapped.
     */
    private RoomInfo mCandidate = new RoomInfo();

    private int mRefreshId = 0;

    /**
     * True while a pull-to-refresh runs, and set and cleared by RoomListFragment; while it is
     * true, an empty list keeps the "can't find room" layout hidden.
     */
    public boolean isRefreshing = false;

    /**
     * This class provide ViewHolderController
     */
    public interface ViewHolderController {
        /**
         * Request permission to use Media projection
         */
        void requestPermission();
    }

    /**
     * This constructor set Context variable.
     */
    public RoomListAdapter(Context context, MainActivity activity, ViewHolderController controller) {
        mContext = context;
        mMainActivity = activity;
        this.controller = controller;
    }

    /**
     * Initiate room list information
     */
    public void init() {
        Log.d(TAG, "init");
        mRoomList = new ArrayList<>();
        // Looked up through the activity, so the layout must already be in the activity's view
        // hierarchy when init runs.
        mCantFindRoomLayout = mMainActivity.findViewById(R.id.room_list_cant_find_room_layout);
    }

    /**
     * Add scanned room list, and sync to UI.
     */
    public synchronized void addRooms(List<RoomInfo> scannedList) {
        // Collects scanned rooms whose hostname is not yet stored; matching rooms are updated in
        // place instead.
        List<RoomInfo> newRoomList = new ArrayList<>();

        for (RoomInfo foundRoom: scannedList) {
            RoomInfo storedRoom = null;
            // Linear search by hostname, so each batch costs scanned × stored comparisons. Two
            // scanned entries with the same new hostname are both added, since only mRoomList is
            // searched.
            for (RoomInfo room : mRoomList) {
                if (room.hostname.equals(foundRoom.hostname)) {

                    // Older scan data is ignored, but the room still counts as matched below, so
                    // it is not added a second time.
                    if (foundRoom.age >= room.age) { // Use newer info only.

                        // Device without mDNS (Wi-Fi beacon).
                        if (!room.hasMdns) {
                            room.level = foundRoom.level;

                            // Example: while connected to SSID "A", a beacon for "A" keeps the
                            // stored ip. A beacon for "B" with age 5 over a stored age 3 replaces
                            // ssid and ip. An equal age only updates level, age and colors.
                            if (!Utilities.getCurrentSsid().equals(foundRoom.ssid)) { // if same SSID is connected, keep the previous ip
                                if (foundRoom.age > room.age) { // only a strictly newer beacon replaces ssid & ip.
                                    room.ssid = foundRoom.ssid;
                                    room.ip = foundRoom.ip;
                                }
                            }

                        } else {  // MDNS
                            // For mDNS rooms only the address is taken from the newer record;
                            // level and ssid stay as stored.
                            room.ip = foundRoom.ip;
                        }

                        room.age = foundRoom.age;
                        room.color1 = foundRoom.color1;
                        room.color2 = foundRoom.color2;
                        // This timestamp is what notifyListChange checks for eviction, so a room
                        // that only receives older data keeps its old time and can still be
                        // evicted.
                        room.scanTime = System.currentTimeMillis();
                    }
                    storedRoom = foundRoom;
                }
            }
            if (storedRoom == null) {
                newRoomList.add(foundRoom);
            }
        }

        // Order here does not matter, because notifyListChange sorts the combined list.
        newRoomList.addAll(mRoomList);
        notifyListChange(newRoomList);
    }

    /**
     * Sync room list information to UI.
     */
    public synchronized void notifyListChange(List<RoomInfo> refreshList)
    {
        // The given list becomes the adapter's own list and is changed in place below, so callers
        // pass a list they no longer use.
        mRoomList = refreshList;

        // Evict room not update for long time.
        for(int i = 0; i < mRoomList.size(); i++)
        {
            RoomInfo room = mRoomList.get(i);
            if(System.currentTimeMillis() - room.scanTime > MAX_ACCEPTABLE_MISS_TIME) {
                mRoomList.remove(room);
                // Step back so the element shifted into index i is checked too.
                i--;
            }
        }

        // Refresh room list.
        Collections.sort(mRoomList);
        // The redraw and visibility change run on the UI thread through the layout's message
        // queue, after this call returns.
        mCantFindRoomLayout.post(() -> {
            notifyDataSetChanged();
            if(!isRefreshing && mRoomList.size() == 0)
                mCantFindRoomLayout.setVisibility(View.VISIBLE);
            else
                mCantFindRoomLayout.setVisibility(View.GONE);
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView itself adds the row to the list.
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_list_holder, parent, false);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        synchronized (mRoomListLock) {
            // Copies hostname, signal text and both colors of the room at this position into the
            // row view.
            holder.roomInfo.setHostname(mRoomList.get(position).hostname);
            // A level of -100 marks a room found by mDNS.
            String strLevel = mRoomList.get(position).level == RoomInfo.MDNS_LEVEL ? "mDNS" : String.valueOf(mRoomList.get(position).level);
            holder.roomInfo.setLevel(strLevel);
            int color1 = mRoomList.get(position).color1;
            int color2 = mRoomList.get(position).color2;
            holder.roomInfo.setColors(color1, color2);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mRoomListLock) {
            return mRoomList.size();
        }
    }

    /**
     * Inner class, so each row can reach the adapter's list, context, activity and controller.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private RoomInfoView roomInfo;

        /**
         * This constructor set room information and set listener for room selection.
         */
        ViewHolder(View itemView) {
            super(itemView);
            roomInfo = itemView.findViewById(R.id.room_info);

            // Row height is 9.3% of the screen height: on a 2000 px tall screen, 2000 × 0.093 =
            // 186 px.
            int preferHeight = (int) (Utilities.getScreenSize(mContext).getHeight() * 0.093f);
            ConstraintLayout.LayoutParams roomLayoutParams = (ConstraintLayout.LayoutParams) roomInfo.getLayoutParams();
            roomLayoutParams.height = preferHeight;
            roomInfo.setLayoutParams(roomLayoutParams);

            roomInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position at click time; it is NO_POSITION while the row is being removed or
                    // the list is being redrawn.
                    int position = getAdapterPosition();
                    Log.d(TAG, "ViewHolder onClick position = " + position);

                    // Wi-Fi is checked first; without station mode a hint dialog is shown and no
                    // room is selected.
                    if (!Utilities.isWifiStationEnabled()) {
                        mMainActivity.runOnUiThread(() ->
                                Utilities.showEnableWifiDialog(mContext, mContext.getResources().getString(R.string.message_enable_wifi_and_retry_hint)));
                        return;
                    }

                    synchronized (mRoomListLock) {
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        mCandidate = mRoomList.get(position);
                    }

                    // The room is handed to the activity before the permission request starts.
                    mMainActivity.setCurrentRoomInfo(mCandidate);
                    Log.d(TAG, "ViewHolder mCandidate: " + mCandidate.toString());
                    // In RoomListFragment this opens the system screen capture permission prompt.
                    controller.requestPermission();
                }
            });
        }
    }

    /**
     * This class control room list divider.
     */
    public static class RoomListDivider extends RecyclerView.ItemDecoration {
        private Drawable mDivider;

        /**
         * This constructor set room list divider drawable.
         * @param divider Drawable resource which stands for divider.
         */
        public RoomListDivider(Drawable divider) {
            mDivider = divider;
        }

        /**
         * onDrawOver draws after the rows, so each divider lies on top of them.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            // Example: width 1080 with 16 px padding on each side gives left 16 and right 1064.
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i <= childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
