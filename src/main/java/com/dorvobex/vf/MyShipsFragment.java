/*
 * Shows the user's saved ships as a list that can be searched, opened on the main map, and deleted
 * in batches, with each row showing name, MMSI/IMO and flag country. The fragment registers itself
 * as the MyShips events handler in onResume, and list, add, remove and error events come back
 * through the ms* callbacks to refresh the subtitle, hint and adapter. EfficientAdapter shows
 * either every ship or a sorted, highlighted filtered subset, mapping each row back to the ship's
 * index in MyShips. Batch deletion runs in an action mode: removed all at once locally when
 * autoLogin is off, otherwise one ship per remove event until forDelete is used up.
 */
package com.dorvobex.vf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvobex.vf.activities.BookmarksActivity;
import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.MyShipsRemoteManager;
import com.dorvobex.vf.interfaces.VFCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MyShipsFragment extends Fragment implements MyShips.MyShipsEvents {

    private VFApp myApp;
    private ListView lstMyShips;
    private TextView tvHint;
    private EfficientAdapter adapter;
    /**
     * Checkbox state keyed by the ship's index in MyShips, not by row position, so marks survive
     * filtering; cleared whenever the action mode ends or the fragment pauses.
     */
    private final SparseBooleanArray markedItems = new SparseBooleanArray();
    private boolean editMode = false;
    private ActionMode mMode;
    private SearchView searchView;
    private BookmarksActivity bookmarksActivity;
    /**
     * Number of ticked boxes, used only to enable the delete item; reset to 0 each time the action
     * mode starts.
     */
    private int checkedCount = 0;
    private MenuItem menuDelete;
    private boolean largeHint = false;
    private ProgressDialog pDialog = null;
    /** Set while a removal or sync is retried after logging in again. */
    private boolean retried = false;
    private ActionMode aMode = null;
    /**
     * Indexes queued for one-by-one remote deletion, in ascending order; deleteCount is the number
     * not yet confirmed, and the pending removal is always forDelete[deleteCount - 1].
     */
    private final ArrayList<Integer> forDelete = new ArrayList<>();
    private int deleteCount = 0;
    /**
     * Length of the current query, read by performFiltering to size the highlight span, so it must
     * be set before a filter is started.
     */
    private int lastSearch = 0;
    private AlertDialog hintDialog;

    public MyShipsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts pixels to dp, e.g. 1440 px at density 2.0 gives 720 dp, which just reaches the
        // large-hint threshold.
        final float screenWidthInDP = metrics.widthPixels / metrics.density;
        if (screenWidthInDP >= 720)
            largeHint = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorite_ships, container, false);
        lstMyShips = v.findViewById(R.id.fav_ships_lst);
        tvHint = v.findViewById(R.id.fav_ships_hint);
        if (largeHint)
            tvHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        searchView = v.findViewById(R.id.fav_ships_search);
        if (searchView != null) {
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
            searchView.setIconified(true);
            searchView.setOnQueryTextListener(filterTextListener);
            searchView.setOnCloseListener(() -> {
                searchView.setVisibility(View.GONE);
                return false;
            });
        }
        ImageButton btn_search = v.findViewById(R.id.fav_ships_btn_search);
        btn_search.setOnClickListener(v1 -> {
            if (myApp.getMyShips().getSize() == 0) {
                Toast.makeText(getContext(), "Empty List", Toast.LENGTH_SHORT).show();
                return;
            }
            if (searchView == null)
                return;
            // An open search box with text only loses focus, keeping the filter on screen; an
            // empty one is collapsed and hidden.
            if (searchView.getVisibility() == View.VISIBLE) {
                if (searchView.getQuery().length() != 0)
                    searchView.clearFocus();
                else {
                    searchView.setIconified(true);
                    searchView.setVisibility(View.GONE);
                }
            } else {
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Everything after this assumes the host is a BookmarksActivity; myApp is only assigned
        // here, and later callbacks dereference it without a check.
        bookmarksActivity = (BookmarksActivity) getActivity();
        if (bookmarksActivity == null)
            return;

        myApp = (VFApp) bookmarksActivity.getApplication();

        // Sets the subtitle before the adapter exists; it needs only myApp and the activity.
        setCountLbl();

        adapter = new EfficientAdapter(lstMyShips.getContext());
        lstMyShips.setAdapter(adapter);
        lstMyShips.setOnItemClickListener(itemClickListener);
        lstMyShips.setOnItemLongClickListener(itemLongClickListener);

        tvHint.setVisibility((myApp.getMyShips().getSize() > 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        // The hint dialog is rebuilt on every resume while the preference is true; the OK button
        // stores the inverse of the checkbox, so ticking it stops later showings.
        if (myApp.getPref().getBoolean(VFConstants.PREF_SHOW_MS_HINT, true)) {
            View msChkLayout = bookmarksActivity.getLayoutInflater().inflate(R.layout.dialog_show_my_ships_hint, (ViewGroup) bookmarksActivity.getWindow().getDecorView().getRootView(), false);
            if (msChkLayout != null) {
                CheckBox chkDontShow = msChkLayout.findViewById(R.id.dont_show);
                hintDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(null)
                        .setView(msChkLayout)
                        .setCancelable(false)
                        .setNeutralButton("OK", (dialog, which) -> {
                            SharedPreferences.Editor editor = myApp.getPref().edit();
                            editor.putBoolean(VFConstants.PREF_SHOW_MS_HINT, !chkDontShow.isChecked());
                            editor.apply();
                        }).create();
                hintDialog.show();
            }
        }
        // Registers for events before the sync below, so the list result reaches msGetListEnd.
        myApp.getMyShips().setEventsHandler(this);

        // sync My Ships
        if (myApp.autoLogin && ((System.currentTimeMillis() - MyShipsRemoteManager.lastSync) > 30000)) {
            myApp.getMyShips().getList(null, false, null);
            MyShipsRemoteManager.lastSync = System.currentTimeMillis();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Ending the action mode runs onDestroyActionMode, which resets edit mode and re-filters
        // before the marks are cleared here.
        if (mMode != null)
            mMode.finish();
        markedItems.clear();
        if (hintDialog != null) {
            // Dismissed on pause so the dialog's window is not left attached to a hidden activity;
            // onResume shows it again if still wanted.
            hintDialog.dismiss();
            hintDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemRemove = menu.findItem(R.id.fav_ships_menu_edit);
        if (itemRemove != null) {
            // Edit is offered only when there is at least one ship to mark.
            itemRemove.setVisible(myApp.getMyShips().getSize() > 0);
        }

        MenuItem itemLogin = menu.findItem(R.id.fav_ships_menu_login);
        if (itemLogin != null) {
            if (myApp.authOK)
                itemLogin.setTitle(R.string.menu_logout);
            else
                itemLogin.setTitle(R.string.menu_login);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isDetached()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        inflater.inflate(R.menu.fav_ships, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem itemRemove = menu.findItem(R.id.fav_ships_menu_edit);
        if (itemRemove != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            final float screenWidthInDP = metrics.widthPixels / metrics.density;
            // At 640 dp or wider the edit item may move to the action bar instead of the overflow.
            if (screenWidthInDP >= 640)
                itemRemove.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    private final AdapterView.OnItemLongClickListener itemLongClickListener = (parent, v, position, id) -> {
        // A long press enters edit mode without clearing earlier marks, unlike the edit menu item,
        // which clears them first.
        showActionMode();
        return true;
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fav_ships_menu_help:
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.menu_help))
                        .setMessage(tvHint.getText())
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                break;

            case R.id.fav_ships_menu_login:
                if (!myApp.authOK)
                    myApp.showLoginDialog(getActivity());
                else
                    myApp.logout(getActivity(), new VFCallback() {
                        @Override
                        public void call() {
                            // After logout the local list is emptied and msGetListEnd is called
                            // directly to redraw the subtitle, hint, rows and menu.
                            myApp.getMyShips().deleteAll();
                            msGetListEnd();
                        }

                        @Override
                        public void newStatus(String newStatus) {
                        }
                    });
                break;
            case R.id.fav_ships_menu_edit:
                markedItems.clear();
                showActionMode();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showActionMode() {
        // Entering edit mode resets the count and redraws all rows so getView shows the checkboxes
        // and binds their tags.
        mMode = bookmarksActivity.startSupportActionMode(new ActionModeMyShips());
        checkedCount = 0;
        editMode = true;
        adapter.notifyDataSetChanged();
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // getItemAtPosition goes through the adapter's getItem, so with a filter active the
            // row maps to the correct ship.
            MyShips.MyShip ship = (MyShips.MyShip) parent.getItemAtPosition(position);
            Intent prevIntent = new Intent(bookmarksActivity, MainActivity.class);
            prevIntent.putExtra("VF_COMMAND", MainActivity.COMMAND_SHOW_SHIP_BY_MMSI);
            prevIntent.putExtra("MMSI", ship.MMSI);
            NavUtils.navigateUpTo(bookmarksActivity, prevIntent);
        }
    };

    public void msEventAction(boolean adding) {
        // Shows the sync progress dialog only once; later action events while it is open do not
        // stack more dialogs.
        if (pDialog == null)
            pDialog = ProgressDialog.show(getActivity(), null, getString(R.string.pdialog_sync));
    }

    public void msEventAdd(boolean added) {
        setCountLbl();
    }

    public void msEventRemove(boolean removed) {
        retried = false;
        // Each remove event confirms one queued deletion; e.g. marks 1, 4, 7 start with
        // deleteCount 3 and index 7 removed, then events remove 4, then 1, and the fourth event
        // reaches zero and finishes.
        deleteCount--;
        if (deleteCount > 0) {
            myApp.getMyShips().removeShip(forDelete.get(deleteCount - 1), false);
        } else {
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            // Saves once after the whole batch, not after each removal.
            myApp.getMyShips().save();
            if (aMode != null) {
                aMode.finish();
                aMode = null;
            }
        }
        setCountLbl();
    }

    public void msOnError(int errorCode) {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
        // The limit error only shows the app's max alert and does not try to log in again.
        if (errorCode == MyShips.CODE_MAX_ERROR) {
            myApp.showAlertMax();
            return;
        }

        String email = myApp.getPref().getString(VFConstants.PREF_EMAIL, null);
        String password = myApp.getPref().getString(VFConstants.PREF_PASSWORD, null);
        // Retries only when both stored credentials exist; otherwise the error ends here with the
        // dialog already dismissed. A retry that fails again ends here too, so a lasting error is
        // not retried forever.
        if ((null != email) && (null != password) && !retried) {
            retried = true;
            myApp.login(email, password, getActivity(), new VFCallback() {
                @Override
                public void call() {
                    if (!myApp.authOK)
                        return;
                    // A non-null aMode means a batch delete was interrupted, so the same pending
                    // removal is re-sent; otherwise the list fetch is repeated and the sync time
                    // reset.
                    if (aMode != null)
                        myApp.getMyShips().removeShip(forDelete.get(deleteCount - 1), false);
                    else {
                        myApp.getMyShips().getList(null, false, null);
                        MyShipsRemoteManager.lastSync = System.currentTimeMillis();
                    }
                }

                @Override
                public void newStatus(String newStatus) {
                }
            });
        } else
            retried = false;
    }

    public void msGetListEnd() {
        retried = false;
        setCountLbl();
        // The hint replaces the empty list, so it is shown exactly when there are no ships.
        tvHint.setVisibility((myApp.getMyShips().getSize() > 0) ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        bookmarksActivity.supportInvalidateOptionsMenu();
    }

    private void setCountLbl() {
        // MAX_SHIPS is joined into the format string, so the subtitle reads like "fleet: 3/"
        // followed by that limit; Locale.US keeps Western digits.
        bookmarksActivity.setSubtitle(String.format(Locale.US, "fleet: %1$d/" + MyShips.MAX_SHIPS, myApp.getMyShips().getSize()));
    }

    private final SearchView.OnQueryTextListener filterTextListener = new SearchView.OnQueryTextListener() {
        public boolean onQueryTextSubmit(String query) {
            if (getActivity() != null)
                VFApp.hideKeyboard(getActivity());
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Stored before filtering; a filter that finishes after the query was cleared sees 0.
            lastSearch = newText.length();
            if (newText.isEmpty())
                adapter.clearFilter();
            else
                adapter.getFilter().filter(newText);
            return false;
        }
    };

    private final class ViewHolder {
        TextView vesselName;
        TextView country;
        ImageView flag;
        TextView imo_mmsi;
        CheckBox mark;
    }

    private final class FilterResult {
        /**
         * Position of the ship in MyShips; pos is where the query starts in its name, used both
         * for sorting and for the highlight.
         */
        int index;
        int pos;
        SpannableString Text = null;
    }

    private final class EfficientAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater mInflater;
        private final int[] colors = new int[2];
        private final ArrayList<FilterResult> filtered = new ArrayList<>();
        /**
         * Orders matches by where the query occurs, so names starting with it come first;
         * Collections.sort is stable, so ties keep list order.
         */
        private final Comparator<FilterResult> cmp = (r1, r2) -> (r1.pos - r2.pos);
        private final ForegroundColorSpan fgc;
        /**
         * Filter state: 0 means no filter (show all), -1 means the filter matched nothing, and a
         * positive value is the number of entries in filtered.
         */
        private int fSize = 0;
        private final MyShips myShips;
        private Filter filter;

        EfficientAdapter(Context context) {
            myShips = myApp.getMyShips();
            mInflater = LayoutInflater.from(context);
            colors[0] = R.drawable.list_item_light_even;
            colors[1] = R.drawable.list_item_light_odd;
            fgc = new ForegroundColorSpan(Color.BLUE);
        }

        void clearFilter() {
            filtered.clear();
            fSize = 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A filter with no matches shows an empty list rather than falling back to the full
            // list.
            if (fSize == -1)
                return 0;
            if (fSize > 0)
                return fSize;
            return myShips.getSize();
        }

        @Override
        public Object getItem(int position) {
            // With fSize -1 the filtered list is empty, but getCount returns 0 then, so this is
            // only reached with a valid position.
            return myShips.getItem((fSize != 0) ? filtered.get(position).index : position);
        }

        @Override
        public long getItemId(int position) {
            return (fSize != 0) ? filtered.get(position).index : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.myships_list_item, parent, false);
                holder = new ViewHolder();
                holder.vesselName = convertView.findViewById(R.id.myships_list_item_name);
                holder.imo_mmsi = convertView.findViewById(R.id.myships_list_item_imo_mmsi);
                holder.country = convertView.findViewById(R.id.myships_list_item_country);
                holder.flag = convertView.findViewById(R.id.myships_list_item_flag);
                holder.mark = convertView.findViewById(R.id.myships_list_item_mark);
                // The listener is attached once per inflated row and reads the tag at click time,
                // so recycled rows record the ship they currently show.
                holder.mark.setOnClickListener(v -> {
                            CheckBox chk = (CheckBox) v;
                            int idx = (int) chk.getTag();
                            boolean isChecked = chk.isChecked();
                            markedItems.put(idx, isChecked);
                            if (isChecked)
                                checkedCount++;
                            else
                                checkedCount--;
                            if (menuDelete != null)
                                menuDelete.setEnabled(checkedCount > 0);
                        }
                );
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int eIdx = (int) getItemId(position);
            // Shading follows the ship's underlying index, not the row, so a ship keeps its colour
            // when the list is filtered.
            convertView.setBackgroundResource((eIdx & 1) == 0 ? colors[0] : colors[1]);
            // Recycled rows may carry another ship's text and flag, so every field is reset before
            // filling.
            holder.vesselName.setText("N/A");
            holder.country.setText("N/A");
            holder.imo_mmsi.setText("N/A");
            holder.flag.setImageResource(R.drawable.blank_flag);
            holder.mark.setVisibility(editMode ? View.VISIBLE : View.GONE);

            MyShips.MyShip item = myShips.getItem(eIdx);
            if (editMode) {
                // Tag and checked state are only bound in edit mode; outside it the checkbox is
                // hidden.
                holder.mark.setChecked(markedItems.get(eIdx));
                holder.mark.setTag(eIdx);
            }

            // A country missing from CInfo leaves the "N/A" text and blank flag set above.
            VFConstants.CountryInfo ci = VFConstants.CInfo.get(VFApp.getMid(item.MMSI));

            if (fSize > 0) {
                FilterResult r = filtered.get(position);
                // Filtered rows use the prebuilt SpannableString carrying the blue highlight over
                // the match.
                holder.vesselName.setText(r.Text, TextView.BufferType.SPANNABLE);
            } else
                holder.vesselName.setText(item.name);

            if (item.IMO != 0) {
                holder.imo_mmsi.setText(String.format(Locale.US, "MMSI: %d, IMO: %d", item.MMSI, item.IMO));
            } else {
                holder.imo_mmsi.setText(String.format(Locale.US, "MMSI: %d", item.MMSI));
            }

            if (ci != null) {
                holder.country.setText(ci.name);
                holder.flag.setImageResource((ci.flagRId != 0) ? ci.flagRId : R.drawable.blank_flag);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter for all queries, so a newer query drops the pending older ones and
            // results publish in the order typed.
            if (filter == null) filter = new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // A query cleared meanwhile keeps the full list.
                    if (lastSearch == 0) return;
                    filtered.clear();
                    fSize = 0;
                    if ((results != null) && (results.values != null)) {
                        // A count of -1 passes straight into fSize to mark the no-match state.
                        fSize = results.count;
                        //noinspection unchecked
                        filtered.addAll((ArrayList<FilterResult>) results.values);
                    }
                    notifyDataSetChanged();
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults oReturn = new FilterResults();
                    final ArrayList<FilterResult> results = new ArrayList<>();
                    int rCount;

                    // The query is uppercased and found in each name with indexOf, so matching is
                    // case-sensitive against the name as stored.
                    final String upperQuery = constraint.toString().toUpperCase(Locale.US);
                    for (int i = 0; i < myShips.getSize(); i++) {
                        String name = myShips.getItem(i).name;
                        int pos = name.indexOf(upperQuery);
                        if (pos > -1) {
                            FilterResult r = new FilterResult();
                            r.index = i;
                            r.pos = pos;
                            r.Text = new SpannableString(name);
                            // Highlight covers the query's characters from the match; e.g. a
                            // query of length 3 matched at offset 4 colours characters 4 to 6.
                            r.Text.setSpan(fgc, r.pos, r.pos + upperQuery.length(), 0);
                            results.add(r);
                        }
                    }
                    Collections.sort(results, cmp);
                    rCount = results.size();
                    // Zero matches become -1 so publishResults can tell a filter with no matches
                    // from no filter at all.
                    oReturn.count = (rCount == 0) ? -1 : rCount;
                    oReturn.values = results;
                    return oReturn;
                }
            };
            return filter;
        }
    }

    private final class ActionModeMyShips implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item id -2 is the one onActionItemClicked handles; it starts disabled until a
            // checkbox is ticked.
            menuDelete = menu.add(Menu.NONE, -2, Menu.NONE, R.string.menu_delete);
            menuDelete.setEnabled(false)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that nothing in its menu changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case -2:
                    if (!myApp.autoLogin) {
                        MyShips ms = myApp.getMyShips();
                        // delete items from My Ships
                        for (int i = markedItems.size(); i > 0; i--) {
                            int key = markedItems.keyAt(i - 1);
                            if (markedItems.get(key))
                                ms.removeShip(key, false);
                        }
                        ms.save();
                        mode.finish();
                    } else {
                        // When logged in automatically, only the highest marked ship is removed
                        // now; msEventRemove continues with the next lower one after each
                        // confirmation.
                        forDelete.clear();
                        aMode = mode;
                        for (int i = 0; i < markedItems.size(); i++) {
                            int key = markedItems.keyAt(i);
                            if (markedItems.get(key)) {
                                forDelete.add(key);
                            }
                        }
                        deleteCount = forDelete.size();

                        if (deleteCount > 0)
                            myApp.getMyShips().removeShip(forDelete.get(deleteCount - 1), false);
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            markedItems.clear();
            editMode = false;
            // Filtered entries store indexes taken before the deletions, so an active query is run
            // again against the current list instead of only redrawing.
            String s = String.valueOf(searchView.getQuery());
            if (s.isEmpty())
                adapter.notifyDataSetChanged();
            else {
                adapter.clearFilter();
                adapter.getFilter().filter(s);
            }
            // An emptied list also closes the search box and shows the hint, as there is nothing
            // left to search.
            if (myApp.getMyShips().getSize() == 0) {
                searchView.setIconified(true);
                searchView.setVisibility(View.GONE);
                tvHint.setVisibility((myApp.getMyShips().getSize() > 0) ? View.GONE : View.VISIBLE);
            } else
                tvHint.setVisibility(View.GONE);
            // Rebuilds the options menu so the edit item's visibility follows the new ship count.
            bookmarksActivity.supportInvalidateOptionsMenu();
        }
    }

}
