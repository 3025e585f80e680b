/*
 * Shows the results of a ship-name search and lets the user open a ship or add it to or remove it
 * from MyShips. An ACTION_SEARCH intent starts a ShipSearchDownloader that fills the list held by
 * the static adapter, and the searchFinish callback then updates the subtitle and the rows. The
 * static adapter and the clearAdapter flag carry results across recreation: saving state sets the
 * flag to 0, so the next onCreate restores the title and query from the bundle instead of
 * searching again, and onDestroy frees the adapter only while the flag is above 0. MyShips events
 * close the sync dialog and refresh the star icons. On most errors the activity logs in again and
 * repeats the last add or remove.
 */
package com.dorvobex.vf.activities;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvobex.vf.ArrayAdapterWithIcon;
import com.dorvobex.vf.MyShips;
import com.dorvobex.vf.R;
import com.dorvobex.vf.VFApp;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.constants.VFConstants.CountryInfo;
import com.dorvobex.vf.downloaders.ShipSearchDownloader;
import com.dorvobex.vf.downloaders.ShipSearchDownloader.ShipSearchResult;
import com.dorvobex.vf.interfaces.VFCallback;

import java.util.ArrayList;
import java.util.Locale;

import static com.dorvobex.vf.VFApp.getMid;
import static com.dorvobex.vf.constants.VFConstants.CInfo;

public class SearchResultsActivity extends AppCompatActivity implements MyShips.MyShipsEvents {

	private ProgressBar progressBar;
	private ProgressDialog pDialog = null;

	private ListView lstSearch;

	/**
	 * Static so the results outlive a recreated activity; it is built lazily in getViewsIfNeeded
	 * and dropped in onDestroy when clearAdapter is above 0.
	 */
	private static EfficientAdapter adapter;
	/**
	 * Length of the trimmed query, kept static so the static adapter can size the highlight span
	 * in getView.
	 */
	private static int querySize;
	/**
	 * Values used: 1 runs the search in onCreate and frees the adapter on destroy; 0 (set when
	 * state is saved) keeps the adapter and restores from the bundle; 2 (set when a row is tapped)
	 * is not turned into 0 by onSaveInstanceState.
	 */
	private static int	clearAdapter = 1;

	private SearchView searchView;
	private String query;
	VFApp myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp = (VFApp) getApplication();

		setContentView(R.layout.search_result);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		progressBar = findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.amber_900), PorterDuff.Mode.SRC_IN);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

		getViewsIfNeeded();

		// Above 0 means there are no kept results to show, so the intent's query is searched. At 0
		// the adapter still holds the previous results, and only the action bar text and the query
		// are restored.
		if(clearAdapter > 0) {
			handleIntent(getIntent());
		} else if(savedInstanceState != null) {
			String title = savedInstanceState.getString("ActionBarTitle");
			String subTitle = savedInstanceState.getString("ActionBarSubTitle");
			if(actionBar != null) {
				actionBar.setTitle(title);
				actionBar.setSubtitle(subTitle);
			}

			query = savedInstanceState.getString("QUERY");
		}
		// Reset so that a later destroy with no save in between frees the adapter.
		clearAdapter = 1;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that getIntent returns the newest search if the activity later reads it.
		setIntent(intent);
		handleIntent(intent);
		if(searchView != null) searchView.onActionViewCollapsed();
	}

	private void getViewsIfNeeded() {

		// Creates the adapter only when none survived from an earlier instance, so kept results
		// are reused.
		if(adapter == null) adapter = new EfficientAdapter(this, myApp.getMyShips());
		// A kept adapter inflates its rows for this instance, not the destroyed one.
		else adapter.mInflater = LayoutInflater.from(this);

		if(lstSearch == null) {
			lstSearch = findViewById(R.id.lstSearch);
			lstSearch.setOnItemLongClickListener(itemLongClickListener);
			lstSearch.setOnItemClickListener(itemClickListener);
		}

		progressBar.setVisibility(View.INVISIBLE);
		lstSearch.setAdapter(adapter);
	}

	private void handleIntent(Intent intent) {

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			// The trimmed text is both the title and the length of the highlight applied to
			// matching names.
			query = intent.getStringExtra(SearchManager.QUERY).trim();
			querySize = query.length();

			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setTitle(String.format(Locale.US, getString(R.string.search_activity_title), query));
				actionBar.setSubtitle(" ");
			}

			if(MainActivity.isNetworkOk) {

				// The downloader works on the adapter's own result list and calls searchFinish
				// when done. The progress bar stays visible until then.
				new ShipSearchDownloader(adapter.result, query, searchFinish);
				progressBar.setVisibility(View.VISIBLE);

			} else {
				Toast.makeText(this, getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_activity, menu);

		MenuItem searchItem = menu.findItem(R.id.menu_search);

		if (searchItem != null) {
			SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
			searchView = (SearchView) searchItem.getActionView();

			if (searchManager != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
				// Puts the current query back into the search field without submitting it, which
				// the false argument controls.
				searchView.setQuery(query, false);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home) {
			NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Leaves 2 untouched, so a save made after opening ship details still lets onDestroy free
		// the adapter.
		if(clearAdapter != 2) clearAdapter = 0;
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			outState.putString("ActionBarTitle", String.valueOf(actionBar.getTitle()));
			outState.putString("ActionBarSubTitle", String.valueOf(actionBar.getSubtitle()));
		}
		outState.putString("QUERY", query);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Registers again on every resume so MyShips events reach this instance, and redraws rows
		// because stars may have changed on another screen. Back on the results, a later destroy
		// frees the adapter unless a save comes first.
		clearAdapter = 1;
		myApp.getMyShips().setEventsHandler(this);
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Skipped when clearAdapter is 0 (a save happened), so the results survive recreation.
		if (clearAdapter > 0 && adapter != null) {
			adapter.clearResult();
			adapter = null;
		}
		if(pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		myApp.freeMyShips();
		super.onDestroy();
	}

	/**
	 * Renders ShipSearchResult rows using a view holder. It is static and its inflater is replaced
	 * by each new activity instance, so it can be kept across activity instances.
	 */
	private static class EfficientAdapter extends BaseAdapter {

		/**
		 * Public because the downloader fills it and the click listener reads it by list position.
		 */
		public ArrayList<ShipSearchResult> result = new ArrayList<>();
		private LayoutInflater mInflater;
		private final MyShips myShips;
		/**
		 * Background drawables for even and odd rows.
		 */
		private final int[] colors = new int[2];
		/**
		 * One span instance is reused for the highlighted part of every row.
		 */
		private final ForegroundColorSpan fgc;

		private EfficientAdapter(Context context, MyShips shipsIn) {
			myShips = shipsIn;
			mInflater = LayoutInflater.from(context);
			colors[0] = R.drawable.list_item_light_even;
			colors[1] = R.drawable.list_item_light_odd;
			fgc = new ForegroundColorSpan(Color.BLUE);
		}

		@Override
		public int getCount() {
			return result.size();
		}

		@Override
		public Object getItem(int position) {
			return result.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * After this, result is null and the adapter cannot be used, so it is called only just
		 * before the adapter itself is dropped.
		 */
		private void clearResult() {
			result.clear();
			result = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates a row and caches its child views only when no recycled row is passed in.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vessels_list_item, parent, false);

				holder = new ViewHolder();
				holder.vesselName = convertView.findViewById(R.id.vessels_list_item_name);
				holder.vesselIMO = convertView.findViewById(R.id.vessels_list_item_IMO);
				holder.vesselDest = convertView.findViewById(R.id.vessels_list_item_Dest);
				holder.vesselFlag = convertView.findViewById(R.id.vessels_list_item_txtFlag);
				holder.flag = convertView.findViewById(R.id.vessels_list_item_flag);
				holder.star = convertView.findViewById(R.id.vessels_list_item_star);
				holder.in_range = convertView.findViewById(R.id.vessels_list_item_in_range);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Alternates row shading by the low bit of the position: for example, position 3 gives
			// 3 & 1 = 1 and so the odd drawable.
			convertView.setBackgroundResource(((position & 0x01) == 0) ? colors[0] : colors[1]);

			ShipSearchResult item = result.get(position);
			// The country comes from the MMSI via getMid. It may be null, which the flag code
			// below handles.
			CountryInfo info =  CInfo.get(getMid(item.MMSI));

			// The styled name is built once per item and cached in item.Text. Pos of -1 means no
			// highlight. Otherwise querySize characters are colored from Pos, for example Pos 6
			// and querySize 4 color characters 6 to 9.
			if(item.Text == null) {
				item.Text = new SpannableString(item.Name);
				if(item.Pos != -1) {
					item.Text.setSpan(fgc, item.Pos, item.Pos + querySize, 0);
				}
			}

			holder.vesselName.setText(item.Text, TextView.BufferType.SPANNABLE);
			// An IMO of 0 or less, or an empty destination, is shown as N/A.
			holder.vesselIMO.setText(item.IMO > 0 ? String.valueOf(item.IMO) : "N/A");
			holder.vesselDest.setText(item.Dest.length() > 0 ? item.Dest: "N/A");
			holder.in_range.setImageResource(item.inRange ? R.drawable.signal_on : R.drawable.signal_off);
			// Reads MyShips membership on every bind, which is why add and remove events call
			// notifyDataSetChanged.
			holder.star.setImageResource(myShips.isInMyShips(item.MMSI) ? R.drawable.star_on : R.drawable.star_off);

			if(info != null) {
				holder.vesselFlag.setText(info.name);
				// A country with flagRId 0 falls back to the blank flag.
				holder.flag.setImageResource(info.flagRId != 0 ? info.flagRId : R.drawable.blank_flag);
			} else {
				holder.vesselFlag.setText("N/A");
				holder.flag.setImageResource(R.drawable.blank_flag);
			}

			return convertView;
		}

		static class ViewHolder {
			TextView vesselName;
			TextView vesselIMO;
			TextView vesselDest;
			TextView vesselFlag;
			ImageView flag;
			ImageView star;
			ImageView in_range;
		}
	}

	/**
	 * The last add or remove request, stored so msOnError can repeat it after logging in again;
	 * msMMSI is 0 once it is done or repeated.
	 */
	boolean add;
	long msMMSI, msIMO;
	String msName;

	@Override
	public void msGetListEnd() {
		// nothing to do
	}

	@Override
	public void msEventAction(boolean adding) {
		if(pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		pDialog = ProgressDialog.show(this, null, getString(R.string.pdialog_sync));
	}

	@Override
	public void msEventAdd(boolean added) {
		if(pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		msMMSI = 0;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void msEventRemove(boolean removed) {
		if(pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		msMMSI = 0;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void msOnError(int error) {

		if(pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}

		// The limit error shows the limit alert. Any other error logs in again with the saved email and
		// password, if both exist, and repeats the stored request, if one is pending, once authOK
		// is set. Without saved credentials nothing more happens.
		if(error == MyShips.CODE_MAX_ERROR) {
			myApp.showAlertMax();
		} else {
			String email = myApp.getPref().getString(VFConstants.PREF_EMAIL, null);
			String password = myApp.getPref().getString(VFConstants.PREF_PASSWORD, null);

			if(email != null && password != null) {

				myApp.login(email, password, this, new VFCallback() {

					@Override
					public void newStatus(String text) {
					}

					@Override
					public void call() {
						if(myApp.authOK && msMMSI != 0) {
							if (add) {
								myApp.getMyShips().addToMyShips(msMMSI, msIMO, msName);
							} else {
								myApp.getMyShips().removeShip(msMMSI);
							}
							// Repeated once: a further error finds no stored request.
							msMMSI = 0;
						}
					}
				});
			}
		}
	}
	
	private final OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {

			final ShipSearchResult item = (ShipSearchResult) parent.getItemAtPosition(position);

			if(item != null) {

				CountryInfo info =  CInfo.get(getMid(item.MMSI));

				// A ship already in MyShips gets removal as the first menu entry and
				// icon.
				boolean inMyShips = myApp.getMyShips().isInMyShips(item.MMSI);

				String[] vMenuList = {
						 getString(inMyShips ? R.string.search_list_cmenu_remove_ms : R.string.search_list_cmenu_add_ms)
						 ,getString(R.string.search_list_cmenu_show_onmap)
						 ,getString(R.string.search_list_cmenu_cancel)
				};

				// Icons are listed in the same order as the labels, so the click index which
				// matches both.
				Integer[] cmImages = {
						 inMyShips ? R.drawable.ic_menu_delete :R.drawable.ic_menu_add,
						 R.drawable.ic_menu_goto,
						 R.drawable.ic_menu_close_clear_cancel
				};
				
				Builder vMenu =  new Builder(SearchResultsActivity.this)
									.setTitle(item.Name)
									.setCancelable(true);

				if(info != null)
					vMenu.setIcon(info.flagRId);

				vMenu.setAdapter(new ArrayAdapterWithIcon(SearchResultsActivity.this, vMenuList, cmImages),
					(dialog, which) -> {

						switch (which) {
							// The request is stored in fields before MyShips is called, so an
							// error callback can repeat it.
							case 0: add = !inMyShips;
									msIMO = item.IMO;
									msName = item.Name;
									msMMSI = item.MMSI;

									if(add) {
										myApp.getMyShips().addToMyShips(msMMSI, msIMO, msName);
									} else {
										myApp.getMyShips().removeShip(msMMSI);
									}

									break;
							case 1: Intent intent = new Intent(SearchResultsActivity.this, MainActivity.class);
									// MainActivity receives command value 2 together with the
									// MMSI.
									intent.putExtra("VF_COMMAND", MainActivity.COMMAND_SHOW_SHIP_BY_MMSI);
									intent.putExtra("MMSI", item.MMSI);

									NavUtils.navigateUpTo(SearchResultsActivity.this, intent);
									break;
							default:
								break;
						}
					}
				);

				vMenu.create().show();

				return true;
			}

			// A null item leaves the long press unhandled.
			return false;
		}
	};

	private final OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			// Set to 2 so that saving state while ship details is on top does not set the flag to
			// 0.
			clearAdapter = 2;

			Intent intent = new Intent(SearchResultsActivity.this, ShipDetailsActivity.class);
			// The list position indexes result directly.
			intent.putExtra("MMSI", adapter.result.get(position).MMSI);
			intent.putExtra("VNAME", adapter.result.get(position).Name);

			startActivity(intent);
		}
	};

	/**
	 * Runs when the downloader finishes. The adapter null check skips the update if the activity
	 * was already destroyed and the adapter freed.
	 */
	private ShipSearchDownloader.CallbackInterface searchFinish = new ShipSearchDownloader.CallbackInterface() {
		@Override
		public void downloadFinish() {

			ActionBar ab = getSupportActionBar();
			if(adapter != null) {
				int result = adapter.getCount();
				// The subtitle shows how many results the adapter now holds.
				if(ab != null)
					ab.setSubtitle(String.format(Locale.US, getString(R.string.search_activity_subtitle), result));

				if(progressBar != null)
					progressBar.setVisibility(View.INVISIBLE);

				adapter.notifyDataSetChanged();

				if(searchView != null) {
					// Collapse the SearchView to close the keyboard.
					searchView.onActionViewCollapsed();

					// Set the IME options used for the next search.
					searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
				}
			}
		}
	};

}
