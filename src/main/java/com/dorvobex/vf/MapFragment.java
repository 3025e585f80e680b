/*
 * Hosts an osmdroid map of vessels, fetches ship data for the visible area and reloads it in a
 * polling loop. Map zoom and scroll events, menu toggles, filter choices and resume commands all
 * go through refreshMap, which cancels any pending or running fetch and posts refreshRunnable
 * after a delay. Each finished download schedules the next fetch one interval later. The vessels,
 * track and scale-bar overlays share selection state through this class. Map position, zoom and
 * the user's toggles are saved in shared preferences so the next setUpMap and menu build can
 * restore them.
 */
package com.dorvobex.vf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvobex.vf.activities.BookmarksActivity;
import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.activities.ShipDetailsActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.MyShipsRemoteManager;
import com.dorvobex.vf.downloaders.VesselsDownloader;
import com.dorvobex.vf.interfaces.VFCallback;
import com.dorvobex.vf.overlays.TrackOverlay;
import com.dorvobex.vf.overlays.VesselsOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MapFragment extends Fragment
{
    private static final String LOG_TAG = "VF_MapFragment";
    /**
     * Fixed centre used by zoomExt, paired with the lowest allowed zoom.
     */
    private static final GeoPoint ZOOM_EXT_GP = new GeoPoint(21.09214, 4.101562);
    /**
     * Debounce delay in milliseconds: a burst of scroll or zoom events keeps restarting this
     * timer, so only one fetch starts once the map has been still for 300 ms.
     */
    private static final int DELAY_REFRESH_EVENT = 300;
    /**
     * Polling interval in milliseconds that downloadFinish uses for the next fetch. It is public,
     * static and mutable, so any code that changes it changes the rate for every instance.
     */
    public static int DELAY_REFRESH_AUTO = 60 * 1000;
    /**
     * Raised only while newFavoriteView copies the map into a bitmap. Any code that reads it sees
     * true only during that capture.
     */
    public static boolean thumb = false;
    /**
     * One handler carries every delayed refresh, so cancelDownload can drop them all at once with
     * removeCallbacksAndMessages(null).
     */
    private final Handler mHandler = new Handler();
    /**
     * Sends every zoom and scroll into the debounced refresh. A pan therefore cancels the fetch in
     * flight and starts a new one 300 ms after movement stops.
     */
    private final MapListener mapListener = new MapListener()
    {
        @Override
        public boolean onZoom(ZoomEvent e) {
            refreshMap(DELAY_REFRESH_EVENT);
            return false;
        }

        @Override
        public boolean onScroll(ScrollEvent e) {
            refreshMap(DELAY_REFRESH_EVENT);
            return true;
        }
    };
    /**
     * Screen width in density-independent pixels. It is computed in onCreateView and again in
     * calculateMinZoom, and it decides at 640 whether menu labels are shown.
     */
    int widthDp = 0;
    private VFApp myApp;
    private Vibrator vibrator;
    private Menu menu;
    private IMapController mapController;
    private VesselsOverlay vesselsOverlay;
    private VesselsDownloader vesselDownloader;
    private TrackOverlay trackOverlay;
    private MapView mapView;
    private TextView lblError;
    private TextView lblShipsNumber;
    private ScaleBarOverlay scaleBarOverlay;
    /**
     * Shared by the map's touch handler and the vessels overlay's long press. A second pointer
     * sets it, so a pinch that ends in a long press does not open the favourite-view dialog.
     */
    private boolean skipNewView = false;
    private SearchView searchView = null;
    /**
     * Working copy of the filter bit mask while the filter dialog is open. It is copied into
     * VesselsDownloader.FILTER only when OK is pressed.
     */
    private int selected_filter;
    private AccessMessages accessMessages = null;
    private ProgressBar progressBar;
    /**
     * Runs after each vessel download. It updates the access-level notices, the selected ship's
     * track and the ship count, then schedules the next automatic refresh.
     */
    private VesselsDownloader.CallbackInterface vesselsDownloaded = new VesselsDownloader.CallbackInterface()
    {
        @Override
        public void downloadFinish(int visible_ships, int total_ships, String result) {
            // A download can finish after the fragment has been detached, and then the resources,
            // prefs and views below are not usable.
            if (!isAdded() || getActivity() == null)
                return;

            // A cancelled download leaves the progress bar and the next download to the refresh
            // that cancelled it.
            if ("cancelled".equals(result))
                return;
            progressBar.setVisibility(View.GONE);
            // On a null or "error" result nothing is updated, but the next automatic refresh is
            // scheduled.
            if (result == null || result.equals("error")) {
                refreshMap(DELAY_REFRESH_AUTO);
                return;
            }

            // Built on first use because it reads string resources, which needs an attached
            // fragment.
            if (accessMessages == null)
                accessMessages = new AccessMessages(MapFragment.this);

            // newHeader holds the access bits from the result string, and lastHeader is the value
            // stored after an earlier download. When nothing is stored yet (-1), the header is
            // simply saved below without any message.
            int newHeader = AccessMessages.getHeader(result);
            int lastHeader = myApp.getPref().getInt(VFConstants.PREF_LAST_HEADER, -1);
            // With two bits, every differing pair matches one branch. For example, 3→2 goes
            // through the demotion branch and shows SAT_EXPIRED because the old value had the sat
            // bit. 0→3 shows SAT_ACTIVATED because the sat check comes before the pro check. So
            // the stored header is updated whenever it changes.
            if (lastHeader > -1 && newHeader != lastHeader) {
                String message = null;
                // Losing the pro bit is checked first. The message then depends on the old sat
                // bit, not the new one.
                if (AccessMessages.isPro(lastHeader) && !AccessMessages.isPro(newHeader)) {
                    // Demoted
                    if (AccessMessages.isSat(lastHeader)) {
                        message = accessMessages.SAT_EXPIRED;
                    } else {
                        message = accessMessages.PREMIUM_EXPIRED;
                    }
                } else if (AccessMessages.isSat(lastHeader) && !AccessMessages.isSat(newHeader)) {
                    message = accessMessages.SAT_EXPIRED;
                } else if (!AccessMessages.isSat(lastHeader) && AccessMessages.isSat(newHeader)) {
                    message = accessMessages.SAT_ACTIVATED;
                } else if (!AccessMessages.isPro(lastHeader) && AccessMessages.isPro(newHeader)) {
                    message = accessMessages.PREMIUM_ACTIVATED;
                }

                if (message != null) {
                    // Setting both sync stamps to 0 makes the elapsed-time test below pass, so the
                    // personal ship list is pulled again under the new access level.
                    myApp.showToast(message);
                    //refresh my ships
                    MyShipsRemoteManager.lastSync = 0;
                    MyShipsRemoteManager.lastModified = 0;
                    myApp.getPref().edit().putInt(VFConstants.PREF_LAST_HEADER, newHeader).apply();
                }
            }

            //store new header value
            if (lastHeader == -1)
                myApp.getPref().edit().putInt(VFConstants.PREF_LAST_HEADER, newHeader).apply();

            // Extends the drawn track only when the track being shown belongs to the ship that is
            // still selected, using the ship's freshly downloaded position.
            if (vesselsOverlay.getSelShipMMSI() != 0 && trackOverlay.lastTrackedMMSI == vesselsOverlay.getSelShipMMSI()) {
                IGeoPoint selGp = vesselsOverlay.getSelShipGP();
                if (selGp != null) {
                    trackOverlay.updateTrack(new GeoPoint(selGp));
                }
            }


            // The subtitle format takes the visible count first and then the total. It is left
            // untouched when the total is 0.
            if (total_ships > 0 && lblShipsNumber != null)
                lblShipsNumber.setText(String.format(Locale.US, getString(R.string.main_subtitle), visible_ships, total_ships));

            // postInvalidate queues a redraw, so the overlays draw the new data on the next frame.
            mapView.postInvalidate();
            //pull MyShips from server if the last sync is older than a minute
            if (!myApp.mergeDialogVisible && myApp.autoLogin && (System.currentTimeMillis() - MyShipsRemoteManager.lastSync) > 60 * 1000) {
                // Pulls the personal ship list at most once a minute, only for auto-login users,
                // and not while a merge dialog is open. The stamp is set right away, so the next
                // download within the minute skips this step.
                myApp.getMyShips().getList(null, false, null);
                MyShipsRemoteManager.lastSync = System.currentTimeMillis();
            }

            // Closes the polling loop: each completed download arms the next one, and any event
            // that calls refreshMap earlier replaces it.
            refreshMap(DELAY_REFRESH_AUTO);

        }
    };
    /**
     * Handles the two buttons of the vessel popup. Info opens the details screen with the selected
     * ship's MMSI, name and last map position. Track replaces the popup with that ship's track.
     */
    private View.OnClickListener vesselOverlayClickListener = view -> {
        switch (view.getId()) {
            case R.id.VesselDetailsBtnInfo:
                // Stops polling and any fetch in progress before leaving the map. onResume and
                // setNetworkErrorLbl start it again.
                cancelDownload();
                Intent intent = new Intent(getActivity(), ShipDetailsActivity.class);
                intent.putExtra("MMSI", vesselsOverlay.getSelShipMMSI());
                intent.putExtra("VNAME", vesselsOverlay.getSelShipName());
                intent.putExtra("FROM_MAP", true);
                IGeoPoint selShipPos = vesselsOverlay.getSelShipGP();
                if (selShipPos != null) {
                    intent.putExtra("MAP_LAT", selShipPos.getLatitude());
                    intent.putExtra("MAP_LON", selShipPos.getLongitude());
                }
                startActivity(intent);
                break;

            case R.id.VesselDetailsBtnTrack:
                // The popup is removed before the track is drawn, so the two never show at the
                // same time.
                vesselsOverlay.removePopUp();
                trackOverlay.showTrack(vesselsOverlay.getSelShipMMSI(), vesselsOverlay.getSelShipGP());
                break;

            default:
                break;
        }
    };
    /**
     * Only errors matter here, and a finished list ends a retry. The other personal-list events
     * are left empty.
     */
    private final MyShips.MyShipsEvents mse = new MyShips.MyShipsEvents() {
        /** Set while the list is fetched again after logging in again. */
        private boolean retried = false;

        @Override
        public void msGetListEnd() {
            retried = false;
        }

        @Override
        public void msEventAdd(boolean added) {
        }

        @Override
        public void msEventRemove(boolean removed) {
        }

        @Override
        public void msEventAction(boolean adding) {
        }

        @Override
        public void msOnError(int error_code) {
            // The limit error shows the maximum-lists alert and does not try to log in again.
            if (error_code == MyShips.CODE_MAX_ERROR) {
                // max number of personal lists reached
                myApp.showAlertMax();
                return;
            }

            // For any other error the stored email and password are used to log in again. This
            // happens only when both are present, and not again when the retry fails too.
            String email = myApp.getPref().getString(VFConstants.PREF_EMAIL, null);
            String password = myApp.getPref().getString(VFConstants.PREF_PASSWORD, null);

            // try re-login
            if (email != null && password != null && !retried) {
                retried = true;
                // After a successful re-login the list is fetched and the sync stamp is reset.
                // This is the same throttle stamp that downloadFinish checks.
                myApp.login(email, password, null, new VFCallback() {
                    @Override
                    public void call() {
                        if (myApp.authOK) {
                            myApp.getMyShips().getList(null, false, null);
                            MyShipsRemoteManager.lastSync = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void newStatus(String status) {

                    }
                });
            } else
                retried = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds prefs, login state and the personal ship list, and most
        // methods below use it. It stays null if there is no activity at create time.
        if (getActivity() != null)
            myApp = (VFApp) getActivity().getApplication();

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DisplayMetrics dm = inflater.getContext().getResources().getDisplayMetrics();
        widthDp = (int) (dm.widthPixels / dm.density);
        // The tile cache must point to the app cache directory before the tile provider below is
        // built.
        Configuration.getInstance().setOsmdroidTileCache(new File(VFApp.CACHE_DIR));
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();

        XYTileSource map_source;

        // Uses 512-pixel tiles only on screens with density of at least 1.5 when the heap limit is
        // at least 128 MB, because these tiles take about four times the memory of 256-pixel
        // tiles. For example, density 2.0 with a 96 MB limit still gets 256-pixel tiles.
        if (dm.density >= 1.5 && maxMemory >= (1024 * 128) * 1024)
            map_source = new XYTileSource("VF_BRIGHT@2x", 0, 18, 512, ".png", new String[] {"https://map.vesselfinder.net/bright@2x/"});
        else
            map_source = new XYTileSource("VF_BRIGHT", 0, 18, 256, ".png", new String[] {"https://map.vesselfinder.net/bright/"});

        // The SqlTileWriter stores downloaded tiles on disk under the cache path set above.
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(inflater.getContext(), map_source, new SqlTileWriter());
        // Sets the in-memory tile cache capacity to 20 and turns off automatic growth, so the
        // cache stays that size. onDraw also purges it when the heap runs low.
        tileProvider.getTileCache().ensureCapacity(20);
        tileProvider.getTileCache().setAutoEnsureCapacity(false);

        // The subclass changes touch handling so that a pinch does not leave stray pans or taps,
        // and it draws the selected vessel after everything else.
        mapView = new MapView(inflater.getContext(), tileProvider)
        {
            // After one finger of a pinch lifts, the next two move events are swallowed, so the
            // map does not jump to the finger that remains.
            private static final int IGNORE_MOVE_COUNT = 2; //moves ignored after a pointer goes up
            private int moveCount = 0;
            private boolean multi = false;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouchEvent(MotionEvent event) {
                // The map handles every event first. The cases below only change the value
                // returned and the local gesture state.
                super.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    // A new gesture clears the multitouch state and the move budget.
                    case MotionEvent.ACTION_DOWN:
                        moveCount = 0;
                        skipNewView = false;
                        multi = false;
                        break;

                    // Setting skipNewView here blocks the long-press favourite dialog for the rest
                    // of this gesture.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        multi = true;
                        skipNewView = true; // no favorite view on long press after multitouch

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Sets the move budget that the ACTION_MOVE case counts down.
                        moveCount = IGNORE_MOVE_COUNT;
                        break;

                    case MotionEvent.ACTION_UP:
                        // consume the release of a multitouch gesture
                        if (multi) {
                            // Reports the final release of a multitouch gesture as consumed.
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // For example, right after POINTER_UP with a count of 2, the first two
                        // moves return true and the third one falls through.
                        if (moveCount > 0) {
                            moveCount--;
                            return true;
                        }
                        break;

                    default:
                        break;

                }

                return false;
            }

            @Override
            public void onDraw(Canvas canvas)
            {
                super.onDraw(canvas);
                // Drawn after super.onDraw, so the selected vessel sits above the tiles and all
                // overlays.
                vesselsOverlay.drawSelected(canvas, this);
                //force clean-up if virtual memory is low
                final double usedMemory = runtime.totalMemory() - runtime.freeMemory();
                // Clears the tile cache when the used heap is more than 85% of the maximum. For
                // example, 220 MB used of 256 MB gives 0.86 and a purge. The tiles are then loaded
                // again from the provider.
                if ((usedMemory / maxMemory) > 0.85) {
                    Log.d(LOG_TAG, String.format(Locale.US, "Low memory -> Max: %d MB, Used: %.02f MB (%.02f%%), cache_size: %d (purge cache)", maxMemory / 1024 / 1024, usedMemory / 1024 / 1024, (usedMemory / maxMemory) * 100, tileProvider.getTileCache().getSize()));
                    tileProvider.getTileCache().clear();
                }
            }

        };
        mapView.setMaxZoomLevel(18.0);
        // Must be set before calculateMinZoom, which reads isTilesScaledToDpi to choose between dp
        // and raw pixels.
        mapView.setTilesScaledToDpi(myApp.getPref().getBoolean(VFConstants.PREF_MAP_SCALE_TO_DPI, true));
        // Also recomputes widthDp. mapController is still null at this point, so only the minimum
        // zoom level is set here.
        calculateMinZoom(getResources().getConfiguration());
        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            setUpShipFilter(activity);

        }
        // Overlays are built here rather than in onCreateView because the vessels overlay uses the
        // activity and the fragment's resources.
        setUpMapIfNeeded();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration conf) {
        // A rotation changes which side counts as width, so the minimum zoom and the visible area
        // are recomputed.
        calculateMinZoom(conf);
        refreshMap(DELAY_REFRESH_EVENT);
        // Clearing the menu and then invalidating it rebuilds the menu, so the labels that depend
        // on widthDp follow the new orientation.
        menu.clear();
        FragmentActivity activity = getActivity();
        if (null != activity) {
            ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
        }
        // Keeps the centred scale bar in the middle of the new screen width.
        if (scaleBarOverlay != null) {
            scaleBarOverlay.setScaleBarOffset(getResources().getDisplayMetrics().widthPixels / 2, 10);
        }
        super.onConfigurationChanged(conf);
    }

    private void setUpMapIfNeeded() {
        // setUpMap uses mapView, so nothing is done before onCreateView has created it.
        if (mapView == null)
            return;

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Drawable ship_ico = resources.getDrawable(R.drawable.ship_1_32);

        // Each overlay is created only once per fragment instance, so calling this again after
        // recreation keeps the same objects and selection state.
        if (vesselsOverlay == null && getActivity() != null) {
            vesselsOverlay = new VesselsOverlay(mapView, ship_ico, displayMetrics.density, vesselOverlayClickListener) {
                Spinner filterMyShips = null;

                @Override
                public void selShipChanged() {
                    // Selecting a ship clears any track that is shown.
                    if (getSelShip() != null)
                        trackOverlay.clearAll();
                }

                @Override
                public void showSatTrigger(boolean satVisible) {
                    // Finds the filter spinner once and keeps it. setSelection then goes through
                    // the spinner listener in setUpShipFilter, which sets HIDE_SAT and refreshes.
                    if (filterMyShips == null) {
                        Activity activity = MapFragment.this.getActivity();
                        if (activity != null)
                            filterMyShips = activity.findViewById(R.id.filter_my_ships);
                    }
                    if (filterMyShips != null) {
                        // Position 0 shows satellite ships and position 1 hides them.
                        filterMyShips.setSelection((satVisible ? 0 : 1));
                    }
                }

                @Override
                public boolean onLongPress(MotionEvent e, MapView mapView) {
                    // Opens the favourite-view dialog unless the gesture was a pinch. The flag is
                    // always cleared, so the next long press works.
                    if (!skipNewView)
                        newFavoriteView();
                    skipNewView = false;
                    return true;
                }
            };
        }
        if (trackOverlay == null) {
            // The track overlay's hit test is passed to the vessels overlay's skipTap flag.
            trackOverlay = new TrackOverlay(mapView) {
                @Override
                public void onHitTest(boolean result) {
                    vesselsOverlay.skipTap = result;
                }
            };
        }
        // Nautical units, centred, with text size and line width scaled by display density. The
        // horizontal offset is half the screen width, and onConfigurationChanged recomputes it.
        if (scaleBarOverlay == null) {
            scaleBarOverlay = new ScaleBarOverlay(mapView);
            scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.nautical);
            scaleBarOverlay.setCentred(true);
            scaleBarOverlay.setScaleBarOffset(displayMetrics.widthPixels / 2, 10);
            scaleBarOverlay.setTextSize(10 * displayMetrics.density);
            scaleBarOverlay.setLineWidth(1.33333f * displayMetrics.density);
        }

        // Runs on every call, even when the overlays already exist, so the controller, prefs and
        // overlay list are applied again.
        setUpMap();
    }

    private void setUpShipFilter(Activity activity) {
        final Spinner filter_my_ships = activity.findViewById(R.id.filter_my_ships);
        final TextView badgeShips = activity.findViewById(R.id.badgeShips);
        // Positions 0 and 1 set HIDE_SAT to 0 or 1. Position 2 sets MY_SHIPS_ONLY to 1 and is
        // accepted only for auto-login users. Every accepted choice is saved as "shipFilter". The
        // setSelection at the end restores the saved position through this same listener.
        filter_my_ships.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The badge marks any filter other than the default first position.
                badgeShips.setVisibility((position != 0) ? View.VISIBLE : View.GONE);

                // Reset on every selection, so only position 2 leaves my-ships-only switched on.
                VesselsDownloader.MY_SHIPS_ONLY = -1;
                switch (position) {
                    case 0:
                        VesselsDownloader.HIDE_SAT = 0;
                        myApp.getPref().edit().putInt(VFConstants.PREFS_SHIP_FILTER, position).apply();
                        break;

                    case 1:
                        VesselsDownloader.HIDE_SAT = 1;
                        myApp.getPref().edit().putInt(VFConstants.PREFS_SHIP_FILTER, position).apply();
                        break;
                    case 2:
                        if (myApp.autoLogin) {
                            VesselsDownloader.MY_SHIPS_ONLY = 1;
                            myApp.getPref().edit().putInt(VFConstants.PREFS_SHIP_FILTER, position).apply();
                        } else {
                            // Without auto-login the spinner returns to the last saved choice.
                            // That setSelection calls this listener again, which then refreshes
                            // with the earlier flags.
                            filter_my_ships.setSelection(myApp.getPref().getInt(VFConstants.PREFS_SHIP_FILTER, 0));
                            Toast.makeText(activity, "You are not logged", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // A delay of 0 still goes through the handler, so the fetch starts on a later
                // main-thread message.
                refreshMap(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        //restore the saved ship filter
        filter_my_ships.setSelection(myApp.getPref().getInt(VFConstants.PREFS_SHIP_FILTER, 0));
    }

    /**
     * Captures the current map as a thumbnail, records its bounding box and zoom, and asks for a
     * name. Confirming saves a PNG with a random UUID file name and then adds the view through
     * MyViews.
     */
    private void newFavoriteView() {
        // Clears the vessels overlay's additional items before the capture.
        vesselsOverlay.clearAdditional();
        View layout = View.inflate(getActivity(), R.layout.create_favorite_view, null);
        final EditText name = layout.findViewById(R.id.fav_view_name);
        ImageView thumbView = layout.findViewById(R.id.fav_view_thumbnail);

        // The flag and the disabled scale bar cover only the drawing-cache build, so both are back
        // to normal before the dialog opens.
        thumb = true;

        if (scaleBarOverlay != null)
            scaleBarOverlay.setEnabled(false);

        //extract thumbnail image
        mapView.setDrawingCacheEnabled(true);
        // createBitmap copies the cache, so it can be disabled right away without losing the
        // image.
        mapView.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(mapView.getDrawingCache());
        mapView.setDrawingCacheEnabled(false);

        if (scaleBarOverlay != null)
            scaleBarOverlay.setEnabled(true);

        thumb = false;

        //currently used map settings
        final BoundingBox new_bb = mapView.getBoundingBox();
        // Taken at capture time, so the saved view matches the thumbnail even if the map moves
        // while the dialog is open.
        final double new_zoom = mapView.getZoomLevelDouble();

        //cropping and resizing thumbnail image
        boolean isLandscape = bitmap.getWidth() > bitmap.getHeight();

        // Uses the display's longer side in portrait or landscape, converted to dp, to choose the
        // thumbnail size. For example, 1920 px at density 3 gives 640 dp and a 270×202 thumbnail.
        int widthPixels;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (!isLandscape) {
            widthPixels = displayMetrics.heightPixels;
        } else {
            widthPixels = displayMetrics.widthPixels;
        }

        int IMG_WIDTH, IMG_HEIGHT;

        if (widthPixels / displayMetrics.density >= 720) {
            IMG_WIDTH = 420;
            IMG_HEIGHT = 315;
        } else if (widthPixels / displayMetrics.density >= 640) {
            IMG_WIDTH = 270;
            IMG_HEIGHT = 202;
        } else if (widthPixels / displayMetrics.density >= 480) {
            IMG_WIDTH = 240;
            IMG_HEIGHT = 180;
        } else {
            IMG_WIDTH = 180;
            IMG_HEIGHT = 135;
        }

        // Centre-crops and scales to the chosen size. OPTIONS_RECYCLE_INPUT recycles the
        // full-screen capture, so bitmap is not used after this point.
        Bitmap newImg = ThumbnailUtils.extractThumbnail(bitmap, IMG_WIDTH, IMG_HEIGHT, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        thumbView.setMinimumHeight(IMG_HEIGHT);
        thumbView.setMinimumWidth(IMG_WIDTH);
        thumbView.setImageBitmap(newImg);

        //show dialog
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    String viewName = name.getText().toString();
                    String file_name = "";
                    // thumbnail file name
                    File thumbsDir = new File(VFApp.VIEWS_THUMBS);
                    OutputStream os;
                    try {
                        // The file name is set before the stream opens. If the write fails, the
                        // view is still added below with this name.
                        file_name = UUID.randomUUID().toString();
                        File out = new File(thumbsDir, file_name);
                        os = new FileOutputStream(out);
                        newImg.compress(Bitmap.CompressFormat.PNG, 80, os);
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error: can't save thumbnail", Toast.LENGTH_SHORT).show();
                    }
                    // save favorite view
                    Activity activity = getActivity();
                    // The view's bounding box is stored as south, west, north, east, followed by
                    // the zoom.
                    if (activity != null) {
                        MyViews myViews = new MyViews(activity.getApplicationContext());
                        myViews.addView(viewName, file_name, new_bb.getLatSouth(), new_bb.getLonWest(), new_bb.getLatNorth(), new_bb.getLonEast(), new_zoom);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        // setCancelable(false) means the dialog closes only through Add or Cancel.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.create_fav_view_title))
                .setPositiveButton(getString(R.string.create_fav_view_btn_add), dialogClickListener)
                .setNegativeButton(getString(R.string.create_fav_view_btn_cancel), dialogClickListener).setCancelable(false)
                .setView(layout);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // A short vibration confirms that the long press was recognised.
        vibrator.vibrate(20);
        // disable Ok if no view name
        // AlertDialog creates its buttons only during show(), so the Add button is looked up after
        // the call above.
        final Button dialogOkButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (dialogOkButton != null)
            dialogOkButton.setEnabled(false);

        //focus on text field
        if (!isLandscape) {
            // The keyboard is forced up only in portrait. In landscape it would cover most of the
            // dialog.
            name.requestFocus();
            Window window = alertDialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Text Watcher - enable Ok once the name is longer than 2 characters
        name.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
                // Add becomes enabled at three characters. For example, "ab" keeps it disabled and
                // "abc" enables it.
                if (dialogOkButton != null)
                    dialogOkButton.setEnabled((s.length() > 2));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Restores the saved zoom and centre, applies the zoom-button preference and rebuilds the
     * overlay list in a fixed drawing order.
     */
    private void setUpMap() {
        SharedPreferences pref = myApp.getPref();
        mapController = mapView.getController();

        // The preference key is the same one the zoom-button menu item writes.
        mapView.getZoomController().setVisibility(
                pref.getBoolean(VFConstants.PREF_MAP_BTN_ZOOM, false) ?
                        CustomZoomButtonsController.Visibility.ALWAYS :
                        CustomZoomButtonsController.Visibility.NEVER);

        mapView.setMultiTouchControls(true);

        // With no saved state the map opens at the current minimum zoom, centred on latitude 0,
        // longitude 0. onPause writes these keys.
        double zoomLevel = pref.getFloat(VFConstants.PREFS_ZOOM_LEVEL, (float) mapView.getMinZoomLevel());
        GeoPoint mapCenter = new GeoPoint(pref.getFloat(VFConstants.PREFS_CENTER_LAT, 0f), pref.getFloat(VFConstants.PREFS_CENTER_LON, 0f));

        mapController.setZoom(zoomLevel);
        mapController.setCenter(mapCenter);

        mapView.addMapListener(mapListener);

        // The scale-bar preference is written from isEnabled in onPause.
        scaleBarOverlay.setEnabled(pref.getBoolean(VFConstants.PREFS_SHOW_SCALE_BAR, true));

        // The list is cleared first, so calling this again does not add the overlays twice. Later
        // entries draw over earlier ones, and the scale bar is on top.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(vesselsOverlay);
        mapView.getOverlays().add(trackOverlay);
        mapView.getOverlays().add(scaleBarOverlay);
    }

    // animate the map to the given view; a zoom of -1 means no view
    public void showView(double new_zoom, double center_lat, double center_lon) {
        // Animates over 500 ms. A zoom of -1 is also the default that onResume reads when NEW_ZOOM
        // is missing.
        if (new_zoom > -1) {
            mapController.animateTo(new GeoPoint(center_lat, center_lon), new_zoom, 500L);
        }
    }

    /**
     * Chooses the lowest allowed zoom from orientation and screen size, so the world map fills the
     * view. The screen size is in dp when tiles are scaled to DPI and in raw pixels otherwise.
     */
    private void calculateMinZoom(android.content.res.Configuration conf) {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        widthDp = (int) (dm.widthPixels / dm.density);
        int widthPixels, heightPixels;
        // For example, a 1080 px portrait width at density 3 becomes 360 dp when scaled, which
        // gives a minimum of 2. Unscaled, it stays at 1080 and the minimum is 4.
        if (mapView.isTilesScaledToDpi()) {
            widthPixels = (int) (dm.widthPixels / dm.density);
            heightPixels = (int) (dm.heightPixels / dm.density);
        } else {
            widthPixels = dm.widthPixels;
            heightPixels = dm.heightPixels;
        }

        double newMinLevel;
        // Portrait uses width thresholds of 1080 and 720. Landscape gets 3 when the height is at
        // least 1080 or the width is at least 720. Any other case gets 2.
        if (conf.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            if (widthPixels >= 1080)
                newMinLevel = 4.0;
            else if (widthPixels >= 720)
                newMinLevel = 3.0;
            else
                newMinLevel = 2.0;
        } else if (conf.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                && (heightPixels >= 1080 || widthPixels >= 720)) {
            newMinLevel = 3.0;
        } else
            newMinLevel = 2.0;

        mapView.setMinZoomLevel(newMinLevel);

        // Raising the minimum does not move an existing zoom by itself, so the map is pushed up to
        // the new floor when it sits below it.
        if (mapController != null && mapView.getZoomLevelDouble() < newMinLevel)
            mapController.setZoom(newMinLevel);
    }

    @Override
    public void onPause() {
        //saving my preferences
        SharedPreferences.Editor ed = myApp.getPref().edit();
        // Saves centre, zoom and scale-bar state, which setUpMap reads on the next start.
        IGeoPoint cntr = mapView.getMapCenter();
        ed.putFloat(VFConstants.PREFS_CENTER_LAT, (float) cntr.getLatitude());
        ed.putFloat(VFConstants.PREFS_CENTER_LON, (float) cntr.getLongitude());
        ed.putFloat(VFConstants.PREFS_ZOOM_LEVEL, (float) mapView.getZoomLevelDouble());
        ed.putBoolean(VFConstants.PREFS_SHOW_SCALE_BAR, scaleBarOverlay.isEnabled());
        ed.apply();
        // Stops the polling loop and any fetch in flight while the fragment is not visible.
        cancelDownload();
        super.onPause();
    }

    @Override
    public void onResume() {
		// Closes a search that was left expanded when another screen opened.
		if (searchView != null)
			searchView.onActionViewCollapsed();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null)
            return;

        ActionBar ab = activity.getSupportActionBar();
        if (ab == null)
            return;

        // The ship-count label belongs to the activity layout and is looked up once.
        if (lblShipsNumber == null)
            lblShipsNumber = activity.findViewById(R.id.lblVisibleShips);

        // The title and subtitle are cleared, and the ship count goes to lblVisibleShips instead.
        ab.setTitle(null);
        ab.setSubtitle(null);

        super.onResume();

        activity.supportInvalidateOptionsMenu();
        setNetworkErrorLbl();

        //intent commands handler
        Intent intent = getActivity().getIntent();
        // VF_COMMAND is a bit set: 1 shows a saved view and 2 shows a ship. For example, 3 does
        // both. It is removed at once, so a later resume does not repeat the command.
        int command = intent.getIntExtra("VF_COMMAND", MainActivity.COMMAND_NONE);
        intent.removeExtra("VF_COMMAND");

        // show a map view
        if ((command & MainActivity.COMMAND_SHOW_VIEW) > 0 && mapView != null) {
            // Clears the vessels overlay's additional items and any track before moving to the
            // requested view.
            vesselsOverlay.clearAdditional();
            trackOverlay.clearAll();
            double new_zoom = intent.getDoubleExtra("NEW_ZOOM", -1);
            double center_lat = intent.getDoubleExtra("CENTER_LAT", 0);
            double center_lon = intent.getDoubleExtra("CENTER_LON", 0);
            String viewName = intent.getStringExtra("VIEW_NAME");

            // Each extra is removed after it is read, so the same intent does not repeat the move.
            intent.removeExtra("NEW_ZOOM");
            intent.removeExtra("CENTER_LAT");
            intent.removeExtra("CENTER_LON");
            intent.removeExtra("VIEW_NAME");

            // The view name is shown as a toast only when it is not empty.
            if (!viewName.isEmpty()) {
                myApp.showToast(viewName, Toast.LENGTH_SHORT);
            }
            showView(new_zoom, center_lat, center_lon);
        }
        if ((command & MainActivity.COMMAND_SHOW_SHIP_BY_MMSI) > 0 && mapView != null) {
            // show ship requested
            long mmsi = intent.getLongExtra("MMSI", 0);
            // Only a positive MMSI selects a ship, and the short delay starts a fetch that
            // includes it.
            intent.removeExtra("MMSI");
            if (mmsi > 0) {
                trackOverlay.clearAll();
                vesselsOverlay.showVessel(mmsi);
                refreshMap(50);
            }
        }

        // Personal-list errors come back to mse only for auto-login users.
        if (myApp.autoLogin)
            myApp.getMyShips().setEventsHandler(mse);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept in a field so that onConfigurationChanged can clear it.
        inflater.inflate(R.menu.map, menu);

        this.menu = menu;
        final MenuItem menuItemFilter = menu.findItem(R.id.map_menu_filter);
        if (menuItemFilter != null) {
            final View mapFilterView = menuItemFilter.getActionView();
            if (mapFilterView != null) {
                mapFilterView.setOnClickListener(v -> showMapFilterDialog());
                View badgeView = mapFilterView.findViewById(R.id.badge);
                if (badgeView != null) {
                    // The badge shows when any ship category is filtered out. 511 is the value the
                    // filter dialog uses for all boxes checked.
                    badgeView.setVisibility((VesselsDownloader.FILTER != 511) ? View.VISIBLE : View.INVISIBLE);
                }
                View titleView = mapFilterView.findViewById(R.id.title);
                if (titleView != null) {
                    // The filter label is shown only on screens at least 640 dp wide, the same
                    // limit used below for the bookmarks label.
                    titleView.setVisibility((widthDp >= 640 ? View.VISIBLE : View.GONE));
                }
            }
        }

        if (widthDp >= 640) {
            MenuItem mmBookmarks = menu.findItem(R.id.map_menu_bookmarks);
            if (mmBookmarks != null) {
                mmBookmarks.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        } else {
            MenuItem mmBookmarks = menu.findItem(R.id.map_menu_bookmarks);
            if (mmBookmarks != null) {
                mmBookmarks.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        MenuItem utc = menu.findItem(R.id.map_menu_utc);
        if (utc != null) {
            boolean isUTC = myApp.getPref().getBoolean(VFConstants.PREF_USE_UTC, false);
            utc.setChecked(isUTC);
        }

        MenuItem zoom_btn = menu.findItem(R.id.map_menu_btn_zoom);
        if (zoom_btn != null) {
            boolean zoomBtns = myApp.getPref().getBoolean(VFConstants.PREF_MAP_BTN_ZOOM, false);
            zoom_btn.setChecked(zoomBtns);
        }

        MenuItem scale_to_dpi = menu.findItem(R.id.map_menu_scale_to_dpi);
        if (scale_to_dpi != null) {
            boolean scale = myApp.getPref().getBoolean(VFConstants.PREF_MAP_SCALE_TO_DPI, true);
            scale_to_dpi.setChecked(scale);
        }

        MenuItem showNames = menu.findItem(R.id.map_menu_show_names);
        if (showNames != null) {
            boolean isEnabled = myApp.getPref().getBoolean(VFConstants.PREF_SHOW_NAMES, false);
            showNames.setChecked(isEnabled);
            // The download flag is synced from the stored preference each time the menu is built.
            VesselsDownloader.SHOW_NAMES = showNames.isChecked() ? 1 : 0;
        }

        MenuItem menuItem = menu.findItem(R.id.map_menu_search);
        if (menuItem != null) {
            // The SearchView is kept in a field, so onResume can collapse it.
            searchView = (SearchView) menuItem.getActionView();
            SearchManager searchManager = null;
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            }

            if (searchManager != null && searchView != null) {
                // Each rebuild starts with the search collapsed and linked to the activity's
                // searchable configuration.
                searchView.onActionViewCollapsed();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) { // in case no internet access
                        // Offline, the query is consumed with a toast. Returning false lets
                        // SearchView launch the search normally.
                        if (!MainActivity.isNetworkOk) {
                            Toast.makeText(getActivity(), getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The login item shows Logout or Login depending on the current auth state, and it is
        // updated each time the menu is invalidated.
        MenuItem itemLogin = menu.findItem(R.id.map_menu_login);
        if (itemLogin != null)
            itemLogin.setTitle(myApp.authOK ? R.string.menu_logout : R.string.menu_login);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.map_menu_scale_to_dpi: {
                // The new value is the opposite of the current check. Scaling changes the
                // effective pixel size, so the minimum zoom is recomputed before the refresh.
                boolean scale = !item.isChecked();
                if (mapView != null) {
                    mapView.setTilesScaledToDpi(scale);
                    calculateMinZoom(getResources().getConfiguration());
                    refreshMap(DELAY_REFRESH_EVENT);
                }
                myApp.getPref().edit().putBoolean(VFConstants.PREF_MAP_SCALE_TO_DPI, scale).apply();
                item.setChecked(scale);
                break;
            }
            case R.id.map_menu_btn_zoom: {
                boolean zoom_btn_visible = !item.isChecked();
                if (mapView != null) {
                    mapView.getZoomController().setVisibility(zoom_btn_visible ? CustomZoomButtonsController.Visibility.ALWAYS : CustomZoomButtonsController.Visibility.NEVER);
                }
                item.setChecked(zoom_btn_visible);
                myApp.getPref().edit().putBoolean(VFConstants.PREF_MAP_BTN_ZOOM, zoom_btn_visible).apply();
                break;
            }
            case R.id.map_menu_zoom_ext:
                zoomExt();
                return true;

            case R.id.map_menu_utc: {
                // The check is toggled first, and the new state then feeds the pref, VFConstants
                // and the redraw.
                item.setChecked(!item.isChecked());
                SharedPreferences.Editor ed = myApp.getPref().edit();
                ed.putBoolean(VFConstants.PREF_USE_UTC, item.isChecked());
                ed.apply();
                // Only a redraw is needed, because the time format is applied when drawing and no
                // new data is fetched.
                VFConstants.setUTC(item.isChecked());
                mapView.invalidate();
                break;
            }
            case R.id.map_menu_show_names: {
                item.setChecked(!item.isChecked());
                VesselsDownloader.SHOW_NAMES = item.isChecked() ? 1 : 0;
                // Vessel names are part of the download request, so the map is fetched again right
                // away.
                refreshMap(0);

                myApp.getPref().edit().putBoolean(VFConstants.PREF_SHOW_NAMES, item.isChecked()).apply();
                break;
            }
            case R.id.map_menu_bookmarks:
                // Polling stops before leaving. onResume starts it again.
                cancelDownload();
                startActivity(new Intent(getActivity(), BookmarksActivity.class));
                return true;

            case R.id.map_menu_login:
                if (!myApp.authOK) {
                    myApp.showLoginDialog(getActivity());
                } else {
                    // The logout callback removes the local personal ships, rebuilds the menu so
                    // the title switches to Login, and refreshes the map.
                    myApp.logout(getActivity(), new VFCallback() {
                        @Override
                        public void call() {
                            myApp.getMyShips().deleteAll();

                            AppCompatActivity activity = (AppCompatActivity) getActivity();
                            if (null != activity) {
                                activity.supportInvalidateOptionsMenu();
                            }

                            refreshMap(10);
                        }

                        @Override
                        public void newStatus(String status) {
                        }
                    });
                }
                break;

            case R.id.map_menu_clear:
                // Clears the track and the vessels overlay's additional items without a new fetch.
                trackOverlay.clearAll();
                vesselsOverlay.clearAdditional();
                mapView.postInvalidate();
                return true;
        }
        // Items that break out of the switch also reach super. Items that return true do not.
        return super.onOptionsItemSelected(item);
    }

    private void zoomExt() {
        // Shows the whole world: the current minimum zoom around ZOOM_EXT_GP.
        mapController.setZoom(mapView.getMinZoomLevel());
        mapController.setCenter(ZOOM_EXT_GP);
    }

    public void refreshMap(int delay) {
        // The progress bar belongs to the activity layout and is looked up on the first call.
        if (progressBar == null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null)
                progressBar = activity.findViewById(R.id.progressBar);
        }
        // Every refresh first drops pending posts and the running download, so at most one fetch
        // is ever in progress.
        cancelDownload();
        // When offline, nothing is scheduled. setNetworkErrorLbl calls this again when the network
        // state is updated.
        if (!MainActivity.isNetworkOk) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        // The runnable is posted again and again, and the previous post was removed above, so a
        // burst of calls leaves one fetch.
        mHandler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Starts one vessel download for the overlay's current bounding box. Creating the downloader
     * is the only step taken here.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run() {
            // Before the view exists, it retries after the debounce delay.
            if (mapView == null) {
                refreshMap(DELAY_REFRESH_EVENT);
                return;
            }
            // Nothing is fetched until the vessels overlay has a bounding box.
            if (vesselsOverlay.bbox != null) {
                // Stops a fling, so the area being downloaded matches what stays on screen.
                mapView.getScroller().forceFinished(true);
                progressBar.setVisibility(View.VISIBLE);
                vesselDownloader = new VesselsDownloader(vesselsOverlay, vesselsDownloaded);
            }
        }
    };

    private void cancelDownload() {
        // null removes every callback and message on this handler, which here is only
        // refreshRunnable.
        mHandler.removeCallbacksAndMessages(null);
        if (vesselDownloader != null) {
            vesselDownloader.cancel();
        }
    }

    /**
     * Shows the error label when offline and hides it when online. In both cases it calls
     * refreshMap, which starts a fetch or stops at the network check.
     */
    public void setNetworkErrorLbl() {
        if (lblError == null && getActivity() != null) {
            lblError = getActivity().findViewById(R.id.map_error_lbl);
        }
        if (lblError != null)
            lblError.setVisibility(MainActivity.isNetworkOk ? View.GONE : View.VISIBLE);

        refreshMap(100); // restart the download
    }

    // Show / Hide ships
    private void showMapFilterDialog() {
        // The dialog edits a copy, so Cancel leaves VesselsDownloader.FILTER unchanged.
        selected_filter = VesselsDownloader.FILTER;
        View layout = View.inflate(getActivity(), R.layout.filter_layout, null);
        final LinearLayout ll = layout.findViewById(R.id.layout);
        final CheckBox filter_all = ll.findViewById(R.id.filter_511);
        // The "all" box is checked only when every bit of 511 is set.
        filter_all.setChecked((selected_filter == 511));

        //set listener to check/uncheck all filters
        filter_all.setOnClickListener(v -> {
            // Setting each child box fires its check listener, which updates selected_filter and
            // then the "all" box itself.
            boolean checked = filter_all.isChecked();
            int numCheckBoxes = ll.getChildCount();
            for (int j = 0; j < numCheckBoxes; j++) {
                View v1 = ll.getChildAt(j);
                if (!v1.equals(filter_all) && v1 instanceof CheckBox) {
                    ((CheckBox) v1).setChecked(checked);
                }
            }
        });

        //set listener to check all if all boxes are checked
        CompoundButton.OnCheckedChangeListener checkListener = (buttonView, isChecked) -> {
            // Each box's tag is its bit value. For example, from 511, unchecking the box tagged 4
            // gives 507 and unchecks "all".
            final int tag = Integer.parseInt(buttonView.getTag().toString());
            if (isChecked) {
                selected_filter |= tag;
            } else {
                selected_filter &= ~tag;
            }
            // Kept in step with the mask after every single change.
            filter_all.setChecked((selected_filter == 511));
        };

        //set current map filter states
        int numCheckBoxes = ll.getChildCount();
        // Every non-"all" checkbox child gets its starting state from its bit in the mask. The
        // listener is attached after setChecked, so this setup does not change selected_filter.
        for (int i = 0; i < numCheckBoxes; i++) {
            View v = ll.getChildAt(i);
            if (!v.equals(filter_all) && v instanceof CheckBox) {
                CheckBox box = (CheckBox) v;
                // Any nonzero AND counts as checked, which also covers tags with more than one
                // bit.
                box.setChecked((Integer.parseInt(v.getTag().toString()) & selected_filter) > 0);
                box.setOnCheckedChangeListener(checkListener);
            }
        }

        // Only OK saves the mask to prefs, applies it to the downloader, refreshes, and rebuilds
        // the menu so the filter badge is updated.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(layout)
                .setPositiveButton("OK", (dialog, which) -> {
                    //store prefs
                    myApp.getPref().edit().putInt(VFConstants.PREF_MAP_FILTER, selected_filter).apply();

                    //refresh map
                    VesselsDownloader.FILTER = selected_filter;

                    refreshMap(DELAY_REFRESH_EVENT);

                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    if (null != activity) {
                        activity.supportInvalidateOptionsMenu();
                    }
                })
                .setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Turns access-level bits from a download result into notices. The bit tests are static, and
     * the notice texts are read from resources once per instance.
     */
    private static final class AccessMessages
    {
        final String SAT_EXPIRED;
        final String SAT_ACTIVATED;
        final String PREMIUM_EXPIRED;
        final String PREMIUM_ACTIVATED;
        private static final int PRO = 1;
        private static final int SAT = 2;

        /**
         * Reads all four strings at construction, so the fragment must be attached at that point.
         */
        AccessMessages(MapFragment fragment) {
            SAT_EXPIRED = fragment.getResources().getString(R.string.sat_access_expired);
            SAT_ACTIVATED = fragment.getString(R.string.sat_access_activated);
            PREMIUM_EXPIRED = fragment.getString(R.string.premium_access_expired);
            PREMIUM_ACTIVATED = fragment.getString(R.string.premium_access_activated);
        }

        /**
         * Only a 4-character result carries a header. Any other length gives 0, meaning neither
         * bit is set.
         */
        static int getHeader(String result) {
            return (result.length() == 4) ? getHeader(result.charAt(3)) : 0;
        }

        static int getHeader(char ch) {
            // Keeps the two low bits of the character code. For example, '3' (0x33) gives 3, both
            // bits, and 'A' (0x41) gives 1, pro only.
            return ch & 3;
        }

        /**
         * Bit 1 means pro. isSat below tests bit 2.
         */
        static boolean isPro(int h) {
            return (PRO & h) > 0;
        }

        static boolean isSat(int h) {
            return (SAT & h) > 0;
        }
    }

}
