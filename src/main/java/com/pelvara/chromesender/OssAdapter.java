/*
 * Backs a list of open-source library notices read from the asset oss.json, where each row folds
 * or expands its content when clicked. init starts a thread that finds the asset by a
 * case-insensitive name match in the asset root and streams its JSON array of name and content
 * objects. The finished list goes to the UI thread, which swaps it in and notifies the view.
 * deInit interrupts the thread and waits for it to end, then clears and drops the list. Each
 * item's fold state lives in its OssInfo, so rows that are rebound keep their state.
 */
package com.pelvara.chromesender;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class OssAdapter extends RecyclerView.Adapter<OssAdapter.ViewHolder> {
    private static final String TAG = "OssAdapter";

    private Context mContext;
    /**
     * Starts empty, so the count is 0 until parsing finishes; it is replaced as a whole on the UI
     * thread, and deInit clears it and sets it to null.
     */
    private List<OssInfo> mOssList = new ArrayList<OssInfo>();
    private Thread mOssParseThread;
    private static final String OSS_JSON_FILE = "oss.json";

    private static final class OssInfo {
        public String title;
        public String content;
        /**
         * Fold state for the item; it starts folded and is read back on every bind.
         */
        public boolean expanded;

        public OssInfo(String title, String content) {
            this.title = title;
            this.content = content;
            this.expanded = false;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mOssLibraryName;
        private TextView mOssLibraryContent;
        private ImageView mExpandIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            mOssLibraryName = itemView.findViewById(R.id.oss_library_name_text);
            mOssLibraryContent = itemView.findViewById(R.id.oss_library_content_text);
            mExpandIcon = itemView.findViewById(R.id.oss_expandable_icon);

            // click for expand and fold
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current adapter position picks the item, so the click acts on
                    // whatever item this recycled row shows now.
                    int position = getAdapterPosition();
                    OssInfo ossInfo = getOssItem(position);
                    // The flag is flipped and the row's views are updated directly without a
                    // notify; the flag is what a later rebind shows.
                    if (ossInfo.expanded) {
                        Log.d(TAG, "oss change to folded");
                        ossInfo.expanded = false;
                        mOssLibraryContent.setVisibility(View.GONE);
                        mExpandIcon.setImageResource(R.drawable.ic_icon_folded_n);
                    } else {
                       Log.d(TAG, "oss change to expanded");
                       ossInfo.expanded = true;
                       mOssLibraryContent.setVisibility(View.VISIBLE);
                       mExpandIcon.setImageResource(R.drawable.ic_icon_dropdown_n);
                    }
                }
            } );
        }
    }

    public OssAdapter(Context ctx) {
        mContext = ctx;
    }

    /**
     * Parsing runs off the UI thread, so this returns at once.
     */
    public void init() {
        Log.d(TAG, "init");
        mOssParseThread = new Thread(scanOssItemTask);
        mOssParseThread.start();
    }

    public void deInit() {
        Log.d(TAG, "deInit");
        if (mOssParseThread != null) {
            // The interrupt is seen by the parse loop between objects; join then waits until the
            // thread has ended before the list is dropped.
            mOssParseThread.interrupt();
            try {
                mOssParseThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Oss parsing thread interrupted exception.");
                e.printStackTrace();
            }
            mOssParseThread = null;
        }
        mOssList.clear();
        mOssList = null;
    }

    private Runnable scanOssItemTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "scanOssItemTask++");
            AssetManager mgr = mContext.getAssets();
            String myAsset = null;
            try {
                // Only top-level asset names are listed; the match ignores case, so OSS.JSON would
                // be found and opened under its real name.
                for (String file : mgr.list("")) {
                    if (file.equalsIgnoreCase(OSS_JSON_FILE)) {
                        myAsset = file;
                        break;
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "OSS JSON file I/O exception");
                // If the assets cannot be listed, the task ends with the list still empty.
                return;
            }

            if (myAsset != null) {
                Log.d(TAG, "OSS file " + myAsset);
                // Read into a list of its own; the adapter's list changes only on the UI thread.
                List<OssInfo> ossList = new ArrayList<OssInfo>();
                try (InputStream inputStream = mgr.open(myAsset);
                     JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"))) {
                    reader.beginArray();
                    // Thread.interrupted() also clears the interrupt flag; it is checked once per
                    // array element, not inside an object.
                    while (!Thread.interrupted() && reader.hasNext()) {
                        // read the json file into ossList as RecyclerView item data
                        reader.beginObject();
                        String ossName = "";
                        String ossContent;
                        while (reader.hasNext()) {
                            String ossKey = reader.nextName();
                            // An item is added each time a content key is read, using the name
                            // seen so far. For example, name A then content B gives item A/B,
                            // content B then name A gives an item with an empty title, and two
                            // content keys give two items. Other keys are skipped.
                            switch (ossKey) {
                                case "name":
                                    ossName = reader.nextString();
                                    break;
                                case "content":
                                    ossContent = reader.nextString();
                                    Log.d(TAG, "Add oss library: " + ossName);
                                    ossList.add(new OssInfo(ossName, ossContent));
                                    break;
                                default:
                                    Log.e(TAG, "Unsupported JSON format");
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();

                    // The items are handed over and announced on the UI thread only after the whole
                    // array is read, and not at all if it is empty.
                    if (!ossList.isEmpty()) {
                        ((MainActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mOssList = ossList;
                                notifyDataSetChanged();
                            }
                        });
                    }
                } catch (IOException | IllegalStateException e) {
                    // An interrupt that ends the loop early leaves endArray to throw
                    // IllegalStateException.
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "No OSS json file is found.");
            }
            Log.d(TAG, "scanOssItemTask--");
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        View slotView = LayoutInflater.from(parent.getContext()).inflate(R.layout.oss_view_holder, parent, false);
        return new ViewHolder(slotView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: position = " + position);
        OssInfo oss = getOssItem(position);
        holder.mOssLibraryName.setText(oss.title);
        holder.mOssLibraryContent.setText(oss.content);
        if (oss.expanded) {
            holder.mOssLibraryContent.setVisibility(View.VISIBLE);
            holder.mExpandIcon.setImageResource(R.drawable.ic_icon_dropdown_n);
        } else {
            holder.mOssLibraryContent.setVisibility(View.GONE);
            holder.mExpandIcon.setImageResource(R.drawable.ic_icon_folded_n);
        }
    }

    @Override
    public int getItemCount() {
        return mOssList.size();
    }

    private OssInfo getOssItem(int position) {
        return mOssList.get(position);
    }
}
