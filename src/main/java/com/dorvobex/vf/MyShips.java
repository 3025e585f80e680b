/*
 * Keeps the user's list of followed vessels in memory and persists it as a JSON array in
 * app-private storage. When the app logs in automatically, adds and removes go through a remote
 * service first, and the local copy changes only after it reports success. The list is loaded once
 * at construction; save sorts it by name, rebuilds the MMSI-to-position index and rewrites the
 * file. Remote results arrive as integer codes that are mapped onto the events interface. getList
 * can replace the local list with the server's, optionally sending the local ships first for
 * merging.
 */
package com.dorvobex.vf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LongSparseArray;

import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.MyShipsRemoteManager;
import com.dorvobex.vf.interfaces.VFCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShips {

    private static final String FILENAME = "my_ships.json";
    /**
     * These result codes are shared with the remote callbacks: 1 means success, 2 means nothing
     * changed, and 3 means the ship limit was hit.
     */
    public static final int CODE_MAX_ERROR = 3;
    private static final int CODE_OK = 1;
    private static final int CODE_NOT_CHANGED = 2;
    private static final int ADD_MAX_ERROR = 2;

    /**
     * This limit is static and mutable: the constructor overwrites it with the value saved in
     * preferences, and successful remote results store its current value back.
     */
    public static int MAX_SHIPS = 50;

    /**
     * Maps an MMSI to its position in vessels. It is rebuilt only by loadShips and save, so
     * lookups through getMMSIidx reflect positions as of the last load or save.
     */
    private final LongSparseArray<Integer> mmsiIdx = new LongSparseArray<>();
    private final ArrayList<MyShip> vessels = new ArrayList<>();
    /**
     * Orders ships by name, treating a null ship or null name as the empty string so those sort
     * first; the comparison is case-sensitive.
     */
    private final Comparator<MyShip> cmp = (item1, item2) -> {
        final String name1 = item1 != null && item1.name != null ? item1.name : "";
        final String name2 = item2 != null && item2.name != null ? item2.name : "";
        return name1.compareTo(name2);
    };

    private final VFApp app;
    private MyShipsEvents eventsHandler;

    /**
     * Callbacks for the UI; every call site checks the handler for null, so with no handler set
     * the events are simply dropped.
     */
    public interface MyShipsEvents {

        void msEventAction(boolean adding);

        void msEventAdd(boolean added);

        void msEventRemove(boolean removed);

        void msGetListEnd();

        void msOnError(int code);

    }

    private MyShips(VFApp app, MyShipsEvents eventsHandler) {
        this.app = app;
        this.eventsHandler = eventsHandler;
        // The limit is read before loading; its default is whatever MAX_SHIPS already holds, which
        // is 50 if nothing has changed it.
        MyShips.MAX_SHIPS = this.app.getPref().getInt(VFConstants.PREF_MS_MAX, MyShips.MAX_SHIPS);
        loadShips();
    }

    MyShips(VFApp app) {
        this(app, null);
    }

    public void setEventsHandler(MyShipsEvents eventsHandler) {
        this.eventsHandler = eventsHandler;
    }

    private void loadShips() {
        final StringBuilder buf = new StringBuilder();
        try (FileInputStream fis = app.openFileInput(MyShips.FILENAME);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)
        ) {
            char[] inputBuffer = new char[512];
            int l;
            while ((l = isr.read(inputBuffer)) != -1) {
                buf.append(inputBuffer, 0, l);
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves the list empty and the index untouched, and no
            // error is reported.
            return;
        }
        try {
            final JSONArray ar = new JSONArray(buf.toString());
            final int sz = ar.length();
            // Both collections are cleared only after the text parses as a JSON array, so content
            // that is not an array keeps whatever was already in memory.
            this.mmsiIdx.clear();
            this.vessels.clear();
            JSONObject o;
            long mmsi;
            for (int i = 0; i < sz; i++) {
                o = ar.getJSONObject(i);
                mmsi = o.optLong("MMSI", 0);
                long imo = o.optLong("IMO", 0);
                String name = o.optString("NAME", "");
                // Entries without a positive MMSI are skipped; a missing IMO becomes 0 and a
                // missing NAME an empty string.
                if (mmsi > 0) {
                    this.vessels.add(new MyShip(mmsi, imo, name));
                    this.mmsiIdx.put(mmsi, this.vessels.size() - 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void save() {
        // Sorting first means the index built below maps each MMSI to its sorted position; e.g.
        // ships named B then A end up with A at 0 and B at 1.
        Collections.sort(vessels, cmp);
        // This local array shadows the field, which is why the loop reads this.vessels explicitly.
        final JSONArray vessels = new JSONArray();
        MyShip v;
        JSONObject obj;
        this.mmsiIdx.clear();
        for (int i = 0, sz = this.vessels.size(); i < sz; i++) {
            v = this.vessels.get(i);
            this.mmsiIdx.put(v.MMSI, i);
            obj = new JSONObject();
            try {
                obj.put("MMSI", v.MMSI);
                obj.put("IMO", v.IMO);
                obj.put("NAME", v.name);
                vessels.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The file is overwritten in full. Write failures are only logged, and the in-memory list
        // and index are already updated by then.
        try (FileOutputStream outputStream = app.openFileOutput(MyShips.FILENAME, Context.MODE_PRIVATE)) {
            outputStream.write(vessels.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The operation is local-only when autoLogin is off; otherwise the server is asked first.
     */
    public void addToMyShips(long mmsi, long imo, String name) {
        if (!app.autoLogin) {
            addToMyShipsLocal(mmsi, imo, name, true);
        } else {
            addToMyShipsRemote(mmsi, imo, name, true);
        }
    }

    private void addToMyShipsLocal(long mmsi, long imo, String name, boolean save) {
        // For a duplicate MMSI nothing is added and the handler receives msEventAdd(false).
        if (getMMSIidx(mmsi) != -1) {
            MyShipsEvents handler = this.eventsHandler;
            if (handler != null) {
                handler.msEventAdd(false);
            }
            return;
        }
        // The ship is appended unsorted; order and index are brought in line when save runs.
        this.vessels.add(new MyShip(mmsi, imo, name));
        if (save) {
            save();
        }
        MyShipsEvents handler = this.eventsHandler;
        if (handler != null) {
            handler.msEventAdd(true);
        }
    }

    private void addToMyShipsRemote(long mmsi, long imo, String name, boolean save) {
        new MyShipsRemoteManager(new MyShipsRemoteManager.CallbackInterface() {

            @Override
            public void onStart() {
                if (MyShips.this.eventsHandler != null) {
                    MyShips.this.eventsHandler.msEventAction(true);
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFinish(int result) {
                // "not changed" on add means the list limit was reached
                if (result == CODE_NOT_CHANGED) {
                    result = CODE_MAX_ERROR;
                }
                if (result == CODE_OK) {
                    // On success the current limit is persisted before the ship is added locally.
                    // Other codes, including the mapped limit error 3, go to msOnError.
                    app.getPref().edit().putInt(VFConstants.PREF_MS_MAX, MAX_SHIPS).apply();
                    addToMyShipsLocal(mmsi, imo, name, save);
                } else if (MyShips.this.eventsHandler != null) {
                    MyShips.this.eventsHandler.msOnError(result);
                }
            }

        }).add(mmsi);
    }

    /**
     * Unknown MMSIs are ignored without any remove event.
     */
    public void removeShip(long mmsi) {
        final int idx = getMMSIidx(mmsi);
        if (idx != -1) {
            removeShip(idx);
        }
    }

    private void removeShip(int position) {
        removeShip(position, true);
    }

    /**
     * As with adding, autoLogin decides between a direct local remove and a server round trip.
     */
    void removeShip(int position, boolean save) {
        if (!app.autoLogin) {
            removeShipLocal(position, save);
        } else {
            removeShipRemote(position, save);
        }
    }

    private void removeShipLocal(int position, boolean save) {
        // Out-of-range positions, including -1 from a failed MMSI lookup, produce
        // msEventRemove(false) instead of an exception.
        if (position >= 0 && position < getSize()) {
            vessels.remove(position);
            if (save) {
                save();
            }
            if (this.eventsHandler != null) {
                this.eventsHandler.msEventRemove(true);
            }
        } else {
            if (this.eventsHandler != null) {
                this.eventsHandler.msEventRemove(false);
            }
        }
    }

    private void removeShipRemote(int position, boolean save) {
        if (position < getSize()) {
            // The server request identifies the ship by MMSI, not by list position.
            final long mmsi = vessels.get(position).MMSI;
            new MyShipsRemoteManager(new MyShipsRemoteManager.CallbackInterface() {

                @Override
                public void onStart() {
                    if (MyShips.this.eventsHandler != null) {
                        MyShips.this.eventsHandler.msEventAction(false);
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFinish(int result) {
                    if (result == CODE_OK) {
                        // By the time the callback runs, the list may have been re-sorted or
                        // changed, so the ship is found again by its MMSI.
                        removeShipLocal(getMMSIidx(mmsi), save);
                    } else if (MyShips.this.eventsHandler != null) {
                        MyShips.this.eventsHandler.msOnError(result);
                    }
                }

            }).remove(mmsi);
        }
    }

    /**
     * Fetches the server's list. With merge, the local ships are sent as a form-encoded body. cb
     * runs only for the limit error, in place of msOnError.
     */
    void getList(Context ctx, boolean merge, VFCallback cb) {
        ArrayList<MyShip> vesselsSync = new ArrayList<>();
        // The last sync timestamp (default 1) reaches the remote manager through its static field
        // and is written back after an OK or not-changed result.
        MyShipsRemoteManager.lastModified = app.getPref().getLong(VFConstants.PREF_MS_LAST_TS, 1L);
        String post = null;
        if (merge) {
            int vsize = vessels.size();
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < vsize; i++) {
                MyShip ms = vessels.get(i);
                if (i > 0) buff.append('&');
                // Example: ships (111, 222) and (333, 0) give
                // ships[0][mmsi]=111&ships[0][imo]=222&ships[1][mmsi]=333&ships[1][imo]=0.
                buff.append("ships[").append(i).append("][mmsi]=").append(ms.MMSI).append("&ships[").append(i).append("][imo]=").append(ms.IMO);
            }
            post = buff.toString();
        }

        new MyShipsRemoteManager(new MyShipsRemoteManager.CallbackInterface() {

            private ProgressDialog pDialog = null;

            @Override
            public void onStart() {
                // The dialog is shown only when a context was given and none is already open; it
                // is dismissed on cancel and on finish.
                if (ctx != null && pDialog == null) {
                    pDialog = ProgressDialog.show(ctx, null, app.getString(merge ? R.string.pdialog_merge : R.string.pdialog_sync));
                }
            }

            @Override
            public void onCancelled() {
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }

            @Override
            public void onFinish(int result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
                if (result == CODE_OK || result == CODE_NOT_CHANGED) {
                    SharedPreferences.Editor editor = app.getPref().edit();
                    // Only result 1 replaces the local list with the contents of vesselsSync, the
                    // list handed to the remote manager, and re-saves; result 2 keeps local data
                    // and only updates the timestamp.
                    if (result == CODE_OK) {
                        editor.putInt(VFConstants.PREF_MS_MAX, MAX_SHIPS);
                        vessels.clear();
                        MyShips.this.vessels.addAll(vesselsSync);
                        vesselsSync.clear();
                        save();
                    }
                    editor.putLong(VFConstants.PREF_MS_LAST_TS, MyShipsRemoteManager.lastModified);
                    editor.apply();
                    if (MyShips.this.eventsHandler != null) {
                        MyShips.this.eventsHandler.msGetListEnd();
                    }
                } else {
                    // On the limit error with a callback present, cb runs and the handler is not
                    // notified.
                    if (result == CODE_MAX_ERROR && cb != null) {
                        cb.call();
                        return;
                    }
                    if (MyShips.this.eventsHandler != null) {
                        MyShips.this.eventsHandler.msOnError(result);
                    }
                }
            }

        }).getList(
                post,
                vesselsSync,
                merge
        );
    }

    public boolean isInMyShips(long mmsi) {
        return getMMSIidx(mmsi) != -1;
    }

    public int getSize() {
        return vessels.size();
    }

    /**
     * Lookup in the LongSparseArray, with -1 as the not-found value.
     */
    private int getMMSIidx(long mmsi) {
        return mmsiIdx.get(mmsi, -1);
    }

    public MyShip getItem(long mmsi) {
        final int idx = getMMSIidx(mmsi);
        return idx != -1 ? getItem(idx) : null;
    }

    /**
     * There is no bounds check here; an invalid position throws IndexOutOfBoundsException.
     */
    MyShip getItem(int position) {
        return vessels.get(position);
    }

    /**
     * Clears the list and rewrites an empty file; no server call is made.
     */
    void deleteAll() {
        vessels.clear();
        save();
    }

    /**
     * Holder for one ship, with package-visible mutable fields.
     */
    public static final class MyShip {

        long MMSI;
        long IMO;
        String name;

        public MyShip(long mmsi, long imo, String name) {
            this.IMO = imo;
            this.name = name;
            this.MMSI = mmsi;
        }

    }

}
