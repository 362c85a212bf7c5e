/*
 * Holds one discovered room, parsed from a JSON record as either a Wi-Fi beacon or an mDNS entry.
 * compareTo orders rooms by signal level and then hostname, and clone gives a field-by-field copy.
 */
package com.pelvara.chromesender;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfo implements Comparable<RoomInfo> {
    /**
     * Level kept by entries that carry no signal reading, such as mDNS rooms, so they sort at the
     * weak end.
     */
    public static final int MDNS_LEVEL = -100;

    public int age = 0;
    public int color1 = 0;
    public int color2 = 0;
    public String hostname = "WPS";
    public String ip = "127.0.0.1";
    public String ssid = "";
    public int level = MDNS_LEVEL;
    public Long scanTime = 0L;
    public boolean isIpConnection = false;
    public boolean hasMdns  = false;

    @Override
    public String toString() {
        return String.format("age = %s, hostname = %s, ssid = %s, ip = %s, colors = [%d, %d], level = %d, hasMdns = %s",
                age, hostname, ssid, ip, color1, color2, level, hasMdns ? "true" : "false");
    }

    @Override
    public int compareTo(RoomInfo to) {
        // Order by desc
        int ret = (level - to.level) * -1;

        if (ret == 0) {
            return hostname.compareTo(to.hostname);
        }

        return ret;
    }

    /**
     * Any missing key or malformed JSON returns null. The two colors come from element 0 of the
     * first and second inner arrays of color_info_t. A from value matching neither type leaves
     * ssid empty, level at MDNS_LEVEL and hasMdns false.
     */
    public static RoomInfo parseRoomInfo(String json, int from) {
        try
        {
            JSONObject obj = new JSONObject(json);
            RoomInfo info = new RoomInfo();
            info.age = obj.getInt("age");
            info.color1 = obj.getJSONArray("color_info_t").getJSONArray(0).getInt(0);
            info.color2 = obj.getJSONArray("color_info_t").getJSONArray(1).getInt(0);
            info.hostname = obj.getString("hostname");
            info.ip = obj.getString("ipaddr");
            // The scan time is the moment of parsing, not a value from the JSON.
            info.scanTime = System.currentTimeMillis();

            if (from == RoomListFragment.ROOM_TYPE_WIFI_BEACON) {
                info.ssid = obj.getString("ssid");
                info.level = obj.getInt("level");
                info.hasMdns = false;
            } else if (from == RoomListFragment.ROOM_TYPE_MDNS) {
                info.hasMdns = true;
                info.ssid = "";
            }

            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public RoomInfo clone() {
        RoomInfo info = new RoomInfo();
        info.age = age;
        info.color1 = color1;
        info.color2 = color2;
        info.hostname = hostname;
        info.ip = ip;
        info.ssid = ssid;
        info.level = level;
        info.scanTime = scanTime;
        info.isIpConnection = isIpConnection;
        info.hasMdns = hasMdns;
        return info;
    }
}
