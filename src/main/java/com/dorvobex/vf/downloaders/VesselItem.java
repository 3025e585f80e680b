/*
 * A map overlay item for one vessel. It holds the MMSI, a MID taken from the MMSI through
 * VFApp.getMid, the four dimension values, the heading, and a packed flags integer. The boolean
 * getters test single low bits of flags. The icon getters extract bit fields on their first call
 * and cache the result in fields that start at -1. A timestamp of 0 marks the vessel as in range,
 * and other timestamps are stored in milliseconds.
 */
package com.dorvobex.vf.downloaders;

import com.dorvobex.vf.VFApp;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

@SuppressWarnings("unused")
public final class VesselItem extends OverlayItem {
    public long MMSI;
    public short MID;
    public String name, lastSeen;
    public short a, b, c, d, heading;
    /**
     * Set to -1 at construction; nothing shown here assigns it any other value.
     */
    public double mpp_const;
    public long ts;
    private int flags;
    /**
     * -1 means not yet extracted from flags; each getter fills its field on first use.
     */
    private int iconSize = -1, iconIndex = -1, iconColor = -1;
    /*
     * 0     ==> Old
     * 1     ==> SAR
     * 2     ==> Phantom
     * 3     ==> Satellite
     * 4-7   ==> Color
     * 8-13  ==> Icon
     * 14-15 ==> Size + 1
     * */
    public boolean inrange;

    @SuppressWarnings("SameParameterValue")
    VesselItem(long MMSI, double lat, double lon, String name,
               short a, short b, short c, short d, short heading,
               int flags, long timeStamp, String lastSeen) {
        this(MMSI, new GeoPoint(lat, lon), name, a, b, c, d, heading, flags, timeStamp, lastSeen);
    }

    private VesselItem(long MMSI, GeoPoint geoPoint, String name,
                       short a, short b, short c, short d, short heading,
                       int flags, long timeStamp, String lastSeen) {
        super(name, "", geoPoint);

        this.MMSI = MMSI;
        this.MID = VFApp.getMid(MMSI);

        this.name = name;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.heading = heading;

        mpp_const = -1;

        this.flags = flags;

        // Centres the marker image on the vessel's position rather than anchoring it at a corner.
        setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

        // Seconds are stored as milliseconds; only a timestamp of 0 sets inrange.
        ts = timeStamp * 1000; //Millis from seconds
        inrange = (timeStamp == 0);
        this.lastSeen = lastSeen;
    }

    public boolean hasName() {
        return (name != null && !name.isEmpty());
    }

    public boolean isOld() {
        return (flags & 0x1) != 0;
    }

    public boolean isSAR() {
        return (flags & 0x2) != 0;
    }

    public boolean isPhantom() {
        return (flags & 0x4) != 0;
    }

    public boolean isSat() {
        return (flags & 0x8) != 0;
    }

    public int getIconColor() {
        // For example, flags 0x5A30 gives color 3, icon 26 and size 0, with none of the four low
        // status bits set.
        if (iconColor == -1) iconColor = (flags >> 4) & 0xF;
        return iconColor;
    }

    public int getIconIndex() {
        if (iconIndex == -1) iconIndex = (flags >> 8) & 0x3F;
        return iconIndex;
    }

    public int getIconSize() {
        // The stored bits hold size plus one, so the stored values 0 to 3 give -1 to 2.
        if (iconSize == -1) iconSize = ((flags >> 14) & 0x3) - 1;
        return iconSize;
    }
}
