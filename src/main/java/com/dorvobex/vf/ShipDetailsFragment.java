/*
 * Shows one vessel's details and lets the user add it to or remove it from the app's MyShips list.
 * When the activity is created, the fragment reads the MMSI, name, origin flag and optional map
 * position from the hosting activity's intent. It then shows the shared static data, or downloads
 * it first with the controls disabled. It registers itself as the MyShips event handler, whose
 * callbacks update the star, the checkbox icon and a sync progress dialog. On any error other than
 * the limit error it logs in again once and replays the toggle click.
 */
package com.dorvobex.vf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.activities.ShipDetailsActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.ShipInfoDownloader;
import com.dorvobex.vf.interfaces.VFCallback;

import java.util.Locale;

public class ShipDetailsFragment extends Fragment implements
        MyShips.MyShipsEvents {

    /**
     * Static, so it is shared across fragment instances; if it is already set when the activity is
     * created, no download runs and these values are shown as they are.
     */
    public  static  ShipInfoDownloader.ShipInfoData data=null;

    private VFApp myApp=null;
    private ShipDetailsActivity shipDetailsActivity=null;

    private boolean fromMap=false;
    private long MMSI=0;
    private String NAME=null;
    /**
     * 91 and 181 lie outside the valid latitude (±90) and longitude (±180) ranges, so they mean
     * "no position passed"; they are the intent defaults and are compared against in the download
     * callback.
     */
    private double map_lat=91.0,map_lon=181.0;
    private boolean isInMyShips=false;

    // flag & star
    private View flag_wrapper=null;
    private ImageView ship_flag=null, ship_star=null;

    private TextView ship_name=null, ship_type_year=null, ship_country=null, ship_IMO=null, ship_MMSI=null,
            ship_callsign=null, ship_lat=null, ship_lon=null, ship_size=null, ship_gt=null, ship_draught=null,
            ship_dwt=null, ship_speed=null, ship_course=null, ship_dest=null, ship_eta=null, ship_last_report=null;

    private Button btnShowOnMap=null,btnAddToFav=null;
    /**
     * Set in onActivityCreated and used by setMyShipsWidgets to double the checkbox icon size; it
     * must be computed before the first setMyShipsWidgets call.
     */
    private boolean xlarge=false;
    private ProgressDialog pDialog=null;
    /** Set while an add or remove is retried after logging in again. */
    private boolean retried=false;

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.ship_details_star:
                case R.id.ship_details_btn_atf:
                    // The toggle follows the current isInMyShips, which changes only when
                    // msEventAdd or msEventRemove reports back. The add branch reads data.imo, so
                    // it needs loaded data.
                    if (isInMyShips)
                        myApp.getMyShips().removeShip(MMSI);
                    else
                        myApp.getMyShips().addToMyShips(MMSI, data.imo,NAME);
                    break;
                case R.id.ship_details_btn_map:
                    // When opened from the map, finishing this activity returns to it; otherwise
                    // it navigates up to MainActivity with a command to show this MMSI.
                    if (fromMap)
                        shipDetailsActivity.finish();
                    else {
                        Intent upIntent = new Intent(shipDetailsActivity,MainActivity.class);
                        upIntent.putExtra("VF_COMMAND", MainActivity.COMMAND_SHOW_SHIP_BY_MMSI);
                        upIntent.putExtra("MMSI",MMSI);
                        NavUtils.navigateUpTo(shipDetailsActivity, upIntent);
                    }
                    break;
            }
        }
    };

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rl = inflater.inflate(R.layout.ship_details,  container, false);

        flag_wrapper=rl.findViewById(R.id.flag_wrapper);
        ship_flag = rl.findViewById(R.id.ship_details_Flag);
        ship_star = rl.findViewById(R.id.ship_details_star);
        ship_star.setOnClickListener(clickListener);
        ship_name = rl.findViewById(R.id.ship_details_name);
        ship_type_year = rl.findViewById(R.id.ship_details_type_year);
        ship_country = rl.findViewById(R.id.ship_details_country);
        ship_IMO = rl.findViewById(R.id.ship_details_IMO);
        ship_MMSI = rl.findViewById(R.id.ship_details_MMSI);
        ship_callsign = rl.findViewById(R.id.ship_details_CallSign);
        ship_lat = rl.findViewById(R.id.ship_details_Lat);
        ship_lon = rl.findViewById(R.id.ship_details_Lon);
        ship_size = rl.findViewById(R.id.ship_details_Size);
        ship_gt = rl.findViewById(R.id.ship_details_GT);
        ship_draught = rl.findViewById(R.id.ship_details_Draught);
        ship_dwt = rl.findViewById(R.id.ship_details_DWT);
        ship_speed = rl.findViewById(R.id.ship_details_Speed);
        ship_course = rl.findViewById(R.id.ship_details_Course);
        ship_dest = rl.findViewById(R.id.ship_details_Dest);
        ship_eta = rl.findViewById(R.id.ship_details_ETA);
        ship_last_report = rl.findViewById(R.id.ship_details_LastReport);

        // BUTTONS
        btnShowOnMap=rl.findViewById(R.id.ship_details_btn_map);
        // The map and add buttons get the listener only when the inflated layout contains them.
        if (btnShowOnMap!=null)
            btnShowOnMap.setOnClickListener(clickListener);
        btnAddToFav=rl.findViewById(R.id.ship_details_btn_atf);
        if (btnAddToFav!=null)
            btnAddToFav.setOnClickListener(clickListener);

        return rl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        shipDetailsActivity = (ShipDetailsActivity) getActivity();
        if (shipDetailsActivity == null) return;

        myApp = (VFApp) shipDetailsActivity.getApplication();

        // In landscape the height is used, so dpWidth is always the portrait width in dp. For
        // example, 1080 px at density 3.0 gives 360 dp (not xlarge), and 1600 px at density 2.0
        // gives 800 dp (xlarge).
        boolean landscape=shipDetailsActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        DisplayMetrics dms = shipDetailsActivity.getResources().getDisplayMetrics();
        float dp =dms.density;
        float dpWidth=landscape?(dms.heightPixels/dp):(dms.widthPixels/dp);
        xlarge=dpWidth>=720;

        MMSI=shipDetailsActivity.getIntent().getLongExtra("MMSI",0);
        NAME=shipDetailsActivity.getIntent().getStringExtra("VNAME");
        // An empty name is replaced by the MMSI digits, while a missing (null) name stays null.
        if (NAME!=null && NAME.isEmpty())
            NAME=String.valueOf(MMSI);

        fromMap=shipDetailsActivity.getIntent().getBooleanExtra("FROM_MAP",false);
        map_lat=shipDetailsActivity.getIntent().getDoubleExtra("MAP_LAT",91);
        map_lon=shipDetailsActivity.getIntent().getDoubleExtra("MAP_LON",181);

        // Membership is read before this fragment becomes the events handler, so the widgets start
        // in the right state before any callback arrives.
        isInMyShips=myApp.getMyShips().isInMyShips(MMSI);
        setMyShipsWidgets(isInMyShips);
        myApp.getMyShips().setEventsHandler(this);

        // The controls stay disabled until the download callback runs, so the toggle cannot read
        // data.imo while data is still null.
        if (data==null) {
            btnAddToFav.setEnabled(false);
            btnShowOnMap.setEnabled(false);
            ship_star.setEnabled(false);

            shipDetailsActivity.showProgress();
            new ShipInfoDownloader(d-> {
                data = d;
                // A position passed from the map replaces the downloaded one only when both
                // coordinates were given.
                if (map_lat!=91 && map_lon!=181) {
                    data.lat = map_lat;
                    data.lon = map_lon;
                }
                setValues();
                shipDetailsActivity.hideProgress();
                btnAddToFav.setEnabled(true);
                btnShowOnMap.setEnabled(true);
                ship_star.setEnabled(true);
            }).start(MMSI);
        } else {
            setValues();
            shipDetailsActivity.hideProgress();
        }
    }

    @Override
    public void onDestroy() {
        // A sync dialog still open would leak its window with the screen.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        super.onDestroy();
    }

    private void setMyShipsWidgets(boolean inMyShips) {
        ship_star.setImageResource(inMyShips ? R.drawable.star_on : R.drawable.star_off);
        Drawable d;
        if (inMyShips)
            d=getResources().getDrawable(R.drawable.ic_check_box_white_24dp);
        else
            d=getResources().getDrawable(R.drawable.ic_check_box_outline_blank_white_24dp);
        float dp=getResources().getDisplayMetrics().density;
        // For example, at density 2.0 the icon is 48 px, or 96 px on xlarge screens. The negative
        // padding of half that size pulls the button text toward the icon.
        int iconSize=(int) (24*(xlarge?2*dp:dp));
        d.setBounds(0,0,iconSize,iconSize);
        btnAddToFav.setCompoundDrawables(d, null, null, null);
        btnAddToFav.setCompoundDrawablePadding(-iconSize/2);
    }

    @Override
    public void msGetListEnd() {

    }

    @Override
    public void msEventAction(boolean adding) {
        // Any dialog still open is dismissed first, so only one sync dialog exists at a time.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog=null;
        }

        pDialog = ProgressDialog.show(shipDetailsActivity, null, getString(R.string.pdialog_sync));
    }

    @Override
    public void msEventRemove(boolean removed) {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }

        // removed == false means the ship is still in the list. Clearing retried lets a later
        // error get its one retry again.
        isInMyShips = !removed;
        setMyShipsWidgets(isInMyShips);
        retried = false;
    }

    @Override
    public void msEventAdd(boolean added) {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }

        // added == false leaves the ship out of the list, and the widgets are redrawn either way.
        isInMyShips = added;
        setMyShipsWidgets(isInMyShips);
        retried = false;
    }

    @Override
    public void msOnError(int err) {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }

        // The limit error shows the limit alert only. Any other error logs in again with the stored
        // credentials and then replays the add/remove click. That click toggles according to the
        // current isInMyShips.
        if (err==MyShips.CODE_MAX_ERROR)
            myApp.showAlertMax();
        else {
            // reauth if error happen, then retry the action
            String email = myApp.getPref().getString(VFConstants.PREF_EMAIL, null);
            String password = myApp.getPref().getString(VFConstants.PREF_PASSWORD, null);
            // Without both stored credentials, no retry happens and the error is dropped. A retry
            // that fails again ends here, so a lasting error is not retried forever.
            if (email != null && password != null && !retried) {
                retried = true;
                myApp.login(email, password,shipDetailsActivity, new VFCallback() {
                    public void call() {
                        // The click is replayed only if the login succeeded. Passing btnAddToFav
                        // selects the add/remove branch, which acts on the isInMyShips value at
                        // that moment.
                        if (myApp.authOK)
                           clickListener.onClick(btnAddToFav);
                    }
                    public void newStatus(String status) {}
                });
            } else
                retried = false;
        }
    }

    private void setValues() {
        try {
            if (data == null) return;
            // For example, type "Tanker" with year 2005 shows "Tanker, Built 2005", and a year of
            // 0 or below shows the type alone.
            ship_type_year.setText(data.year > 0 ? data.type + ", Built " + data.year : data.type);
            ship_last_report.setText(data.last_report);
            ship_name.setText(NAME);
            ship_MMSI.setText(String.valueOf(MMSI));
            ship_dest.setText(!data.dest.isEmpty() ? data.dest : "N/A");
            ship_IMO.setText(data.imo > 0 ? String.valueOf(data.imo) : "N/A");
            ship_callsign.setText(data.callsign);
            ship_lat.setText(VFApp.lat2Text(data.lat));
            ship_lon.setText(VFApp.lon2Text(data.lon));
            ship_size.setText(data.size);
            ship_gt.setText(data.gt > 0 ? String.valueOf(data.gt) : "N/A");
            // Draught is held in tenths of a metre: 85 shows "8.5 m". Locale.US keeps a dot as the
            // decimal separator whatever the device locale.
            ship_draught.setText((data.draught > 0) ? String.format(Locale.US, "%1$.1f m", data.draught / 10.) : "N/A");
            ship_dwt.setText(data.dwt > 0 ? String.valueOf(data.dwt) : "N/A");
            // Speed is in tenths of a knot, and 1023 is the AIS "not available" value: 123 shows
            // "12.3 kn".
            ship_speed.setText((data.sog == 1023) ? "N/A" : String.format(Locale.US, "%1$.1f kn", data.sog / 10.));
            // Course is in tenths of a degree, and 3600 is the AIS "not available" value: 2705
            // shows "270.5°".
            ship_course.setText((data.cog == 3600) ? "N/A" : String.format(Locale.US, "%1$.1f\u00B0", data.cog / 10.));
            ship_eta.setText(data.eta);

            // The country comes from the CInfo table, keyed by what VFApp.getMid returns for this
            // MMSI. The flag image is set only when the entry carries a positive resource id.
            VFConstants.CountryInfo ci = VFConstants.CInfo.get(VFApp.getMid(MMSI));
            if (ci != null) {
                ship_country.setText(ci.name);
                if (ci.flagRId > 0)
                    ship_flag.setImageResource(ci.flagRId);
            } else
                ship_country.setText("N/A");

            // The wrapper is made visible once every field is filled, even when the country is
            // unknown.
            flag_wrapper.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
