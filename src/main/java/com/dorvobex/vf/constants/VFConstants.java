/*
 * Holds the keys for the app's saved preferences, the base address that the network classes build
 * their URLs from, and a date formatter that the whole app shares. Also holds an initially empty
 * map from short ids to country details, and a table of ship-type labels. The only behaviour is
 * setUTC, which changes the shared formatter in place, so every later format call anywhere uses
 * the new pattern and time zone.
 */
package com.dorvobex.vf.constants;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class VFConstants {

    public static final String PREFS_NAME = "com.dorvobex.vf.prefs";
    public static final String PREFS_CENTER_LAT = "canterLat";
    public static final String PREFS_CENTER_LON = "canterLon";
    public static final String PREFS_ZOOM_LEVEL = "zoomLevelFloat";
    public static final String PREFS_SHIP_FILTER = "shipFilter";
    public static final String PREFS_SHOW_SCALE_BAR = "showScaleBar";
    public static final String HOST = "https://www.ship-tracker.example";
    /**
     * A single shared instance: setUTC rewrites its pattern and zone in place rather than
     * replacing it.
     */
    public static final SimpleDateFormat VF_DT_FORMAT = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.US);
    public static final String PREF_SHOW_NAMES = "showNames";
    public static final String PREF_LAST_HEADER = "lastHeader";
    public static final String PREF_AUTH_OK = "authOK";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_PASSWORD = "password";
    public static final String PREF_AUTO_LOGIN = "autoLogin";
    public static final String PREF_MS_MAX = "my_ships_max";
    public static final String PREF_MS_LAST_TS = "lastTstamp";
    public static final String PREF_SHOW_MS_HINT = "showMyShipsHint";
    public static final String PREF_USE_UTC = "UTC";
    public static final String PREF_ASK_FOR_MERGE = "askForMerge";
    public static final String PREF_MAP_BTN_ZOOM = "map_btn_zoom";
    public static final String PREF_MAP_SCALE_TO_DPI = "map_scale_to_dpi";
    public static final String PREF_MAP_FILTER = "map_filter";

    //country id -> info
    public static final HashMap<Short, CountryInfo> CInfo = new HashMap<>();

    /**
     * Value type of CInfo: a display name plus an int flag id; the map itself is created empty
     * here.
     */
    public static class CountryInfo{
        public String name;
        public int flagRId;
    }

    /**
     * Labels are looked up by position 0 to 8; an index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] Color2ShipType = new String[]{
            "Other type / Auxiliary",
            "Unknown type",
            "High speed craft",
            "Passenger ship",
            "Cargo ship",
            "Fishing vessel",
            "Tanker",
            "SAR/Military",
            "Yacht / sailing vessel"
    };

    /**
     * Private constructor; the class only holds static members.
     */
    private VFConstants(){}

    /**
     * True adds the zone letter "z" to the pattern and fixes the zone to UTC; false restores the
     * pattern from the field's declaration and the device default zone.
     */
    public static void setUTC(boolean on){
        if(on){
            VF_DT_FORMAT.applyPattern("MMM dd, yyyy HH:mm z");
            VF_DT_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else{
            VF_DT_FORMAT.applyPattern("MMM dd, yyyy HH:mm");
            VF_DT_FORMAT.setTimeZone(TimeZone.getDefault());
        }
    }
}
