/*
 * Lists the saved views held by the host BookmarksActivity's MyViews. Each row shows a name, a
 * thumbnail and the four bounding coordinates in degrees, minutes and seconds. Tapping a row
 * navigates up to MainActivity with the box centre, the zoom and the name. A long press or the
 * edit menu item starts an action mode. In that mode rows show a rename button and a delete
 * checkbox, checked positions collect in markedForDeletion, and the Delete action removes them
 * together and saves once. Each row bind decodes its thumbnail off the main thread.
 */
package com.dorvobex.vf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.view.ActionMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvobex.vf.activities.BookmarksActivity;
import com.dorvobex.vf.activities.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class MyViewsFragment extends Fragment {

	// id of the "delete" item in the action mode menu
	private static final int MENU_ITEM_DELETE = -2;

	/**
	 * Action mode started by showActionMode; onPause finishes it.
	 */
	private ActionMode mMode;
	/**
	 * Created in onCreateActionMode. It is enabled only while checkedCount > 0.
	 */
	private MenuItem menuDelete;
	/**
	 * Incremented or decremented by each checkbox click and reset to 0 whenever the action mode
	 * starts.
	 */
	private int checkedCount = 0;
	private BookmarksActivity bookmarksActivity;
	private ListView lstViews;
	private EfficientAdapter adapter;
	/**
	 * True from showActionMode until onDestroyActionMode; getView switches the row layout on it.
	 */
	private boolean editMode = false;
	private TextView tvHint;
	/**
	 * Keys are list positions. Unchecking stores false rather than removing the key, so the delete
	 * loop must test each value.
	 */
	private final SparseBooleanArray markedForDeletion = new SparseBooleanArray();
	private float density;

	private MyViews myViews;
	private String cache_dir;

	private int widthDp;
	private boolean largeHint = false;

	/**
	 * Static, so it is shared by all instances. Row taps OR it with 1 into the VF_COMMAND extra.
	 */
	public static int cmd = 0;

	public MyViewsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width in dp, for example 1440 px at density 2.0 gives 720 dp, which turns on the 20 dp
		// hint text.
		largeHint = dm.widthPixels / dm.density >= 720;
		widthDp = (int) (dm.widthPixels / dm.density);
		density = dm.density;
	}

	@NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fl = inflater.inflate(R.layout.favorite_views, container, false);
		lstViews = fl.findViewById(R.id.fav_views_lst);
		tvHint = fl.findViewById(R.id.fav_views_hint);
		if (largeHint)
			tvHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		return fl;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bookmarksActivity = (BookmarksActivity) getActivity();
		// Without a host activity nothing below runs, so the list gets no adapter.
		if (bookmarksActivity == null) return;

		// Trailing slash because getView appends the thumbname directly to this prefix.
		cache_dir = VFApp.VIEWS_THUMBS + "/";

		// Shares the activity's MyViews instance, so edits made here are the activity's edits too.
		myViews = bookmarksActivity.myViews;

		adapter = new EfficientAdapter(lstViews.getContext());
		lstViews.setAdapter(adapter);
		lstViews.setOnItemClickListener(listener);
		lstViews.setOnItemLongClickListener(itemLongClickListener);

		// The hint is shown only for an empty list.
		tvHint.setVisibility(myViews.getSize() > 0 ? View.GONE : View.VISIBLE);

		setCountLbl();
	}

	@Override
	public void onPause() {
		// Finishing triggers onDestroyActionMode, which leaves edit mode and refreshes the list
		// before the fragment pauses.
		if (mMode != null)
			mMode.finish();
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isDetached()) {
			super.onCreateOptionsMenu(menu, inflater);
			return;
		}
		inflater.inflate(R.menu.fav_views, menu);
		MenuItem item = menu.findItem(R.id.fav_views_menu_edit);
		if (item != null) {
			// Edit appears only when there is something to edit. onDestroyActionMode invalidates
			// the menu, so this is checked again after deletions.
			item.setVisible(myViews.getSize() > 0);
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			// Puts Edit in the action bar only on screens at least 640 dp wide.
			if (dm.widthPixels / dm.density >= 640)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.fav_views_menu_edit: {
				showActionMode();
				return true;
			}
			// After showing the dialog this breaks out to the base implementation, which supplies
			// the return value.
			case R.id.fav_views_menu_help: {
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.menu_help))
						.setMessage(getString(R.string.fav_views_hint))
						.setPositiveButton(android.R.string.ok, null)
						.create()
						.show();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resets the count and the marks each time, so checks from an earlier session do not carry
	 * over. The list is redrawn so rows show their edit controls.
	 */
	private void showActionMode() {
		mMode = bookmarksActivity.startSupportActionMode(new ActionModeMyViews());
		checkedCount = 0;
		markedForDeletion.clear();
		editMode = true;
		adapter.notifyDataSetChanged();
	}

	private final AdapterView.OnItemLongClickListener itemLongClickListener =
			(parent, view, position, id) -> {
				showActionMode();
				return true;
			};

	private final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// The position is used directly as the MyViews index because the adapter reads the
			// same list in the same sorted order.
			final MyViews.FavoriteView fv = myViews.getItem(position);
			if (fv != null) {
				Intent intent = new Intent(bookmarksActivity, MainActivity.class);
				intent.putExtra("VF_COMMAND", cmd | MainActivity.COMMAND_SHOW_VIEW);
				// The centre is the midpoint of the bounds, for example latMin 10 and latMax 20
				// give 15.0.
				intent.putExtra("CENTER_LAT", (fv.latMin + fv.latMax) / 2.0);
				intent.putExtra("CENTER_LON", (fv.lonMin + fv.lonMax) / 2.0);
				intent.putExtra("NEW_ZOOM", fv.zoom);
				intent.putExtra("VIEW_NAME", fv.name);
				NavUtils.navigateUpTo(bookmarksActivity, intent);
			}
		}
	};

	private void setCountLbl() {
		// Locale.US keeps the digits ASCII whatever the device locale.
		bookmarksActivity.setSubtitle(String.format(Locale.US, "views: %1$d", myViews.getSize()));
	}

	/**
	 * Reads straight from myViews on every call and keeps no copy, so any change to the list needs
	 * notifyDataSetChanged.
	 */
	private final class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Drawable ids for alternating row backgrounds: index 0 for even positions, index 1 for
		 * odd.
		 */
		private final int[] colors = new int[2];
		/**
		 * Captured once when the adapter is built.
		 */
		private boolean landscape;

		EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			landscape = context.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE;
			colors[0] = R.drawable.list_item_light_even;
			colors[1] = R.drawable.list_item_light_odd;
		}

		public int getCount() {
			return myViews.getSize();
		}

		public Object getItem(int position) {
			return myViews.getItem(position);
		}

		public long getItemId(int position) {
			// The id is the position, so ids shift after deletes and re-sorts.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid unnecessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.myviews_list_item, parent, false);

				// Creates a ViewHolder and stores references to the child views.
				holder = new ViewHolder();
				holder.viewName = convertView.findViewById(R.id.myviews_list_item_name);
				holder.info = convertView.findViewById(R.id.myviews_list_item_info);
				holder.viewSouth = convertView.findViewById(R.id.myviews_list_item_south);
				holder.viewWest = convertView.findViewById(R.id.myviews_list_item_west);
				holder.viewNorth = convertView.findViewById(R.id.myviews_list_item_north);
				holder.viewEast = convertView.findViewById(R.id.myviews_list_item_east);
				holder.thumbnail = convertView.findViewById(R.id.myviews_list_item_thumbnail);
				// On screens 320 dp wide or less, thumbnails are at least 160 dp wide and 160 /
				// 1.333 ≈ 120 dp tall, a 4:3 box.
				if (widthDp <= 320) {
					holder.thumbnail.setMinimumWidth((int) (density * 160.0f));
					holder.thumbnail.setMinimumHeight((int) (density * 160.0f / 1.33333333333));
				}
				holder.thumbnail.setBackgroundResource(android.R.color.darker_gray);
				holder.btnRename = convertView.findViewById(R.id.myviews_list_item_btn_rename);
				// Set once per inflated row. The position comes from the tag written at bind time,
				// so a recycled row acts on its current item.
				holder.btnRename.setOnClickListener(v -> {
					int index = (Integer) v.getTag();
					final MyViews.FavoriteView fv = myViews.getItem(index);

					EditText input = new EditText(getActivity());
					input.setText(fv.name);
					input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.myviews_listitem_rename))
							.setView(input)
							.setPositiveButton(android.R.string.ok,
									(dialog1, which) -> {
										// Saving re-sorts the list, so the renamed row may move;
										// the marks move with their views, and the refresh then
										// redraws every row at its new position.
										ArrayList<MyViews.FavoriteView> marked = new ArrayList<>();
										for (int i = 0; i < myViews.getSize(); i++)
											if (markedForDeletion.get(i)) marked.add(myViews.getItem(i));
										fv.name = input.getText().toString();
										myViews.saveViews();
										markedForDeletion.clear();
										for (int i = 0; i < myViews.getSize(); i++)
											if (marked.contains(myViews.getItem(i))) markedForDeletion.put(i, true);
										adapter.notifyDataSetChanged();
									})
							.setNegativeButton(android.R.string.cancel, null)
							.create();
					dialog.show();
					input.requestFocus();
					input.selectAll();
					// show keyboard
					if (!landscape) {
						Window wnd = dialog.getWindow();
						if (wnd != null)
							wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});
				holder.cbMark = convertView.findViewById(R.id.myviews_list_item_chk_delete);
				holder.cbMark.setOnClickListener(v -> {
					CheckBox cb = (CheckBox) v;
					int pos = (Integer) cb.getTag();
					boolean checked = cb.isChecked();
					// Records the mark by position and keeps checkedCount in step, so Delete is
					// enabled exactly while the count is positive.
					markedForDeletion.put(pos, checked);
					if (checked) checkedCount++;
					else checkedCount--;
					if (menuDelete != null)
						menuDelete.setEnabled(checkedCount > 0);
				});
				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the child views.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			convertView.setBackgroundResource(colors[(position & 1) == 0 ? 0 : 1]);
			if (editMode) {
				// Positions never marked read as false.
				boolean mark = markedForDeletion.get(position);

				holder.cbMark.setChecked(mark);
				holder.cbMark.setTag(position);
				holder.btnRename.setTag(position);
				// In portrait the coordinate table is hidden to make room for the edit controls;
				// landscape keeps it.
				if (!landscape)
					holder.info.setVisibility(View.GONE);
				holder.btnRename.setVisibility(View.VISIBLE);
				holder.cbMark.setVisibility(View.VISIBLE);
			} else {
				holder.info.setVisibility(View.VISIBLE);
				holder.btnRename.setVisibility(View.GONE);
				holder.cbMark.setVisibility(View.GONE);
			}

			MyViews.FavoriteView fv = (MyViews.FavoriteView) getItem(position);
			holder.viewName.setText(fv.name);

			// Converts to degrees, minutes and seconds with the sign carried only by the
			// hemisphere letter. For example, -33.8675 gives S, deg 33, minutes 52.05, min 52 and
			// sec ≈ 3.0, which prints as " 33", "52" and "03.0".
			String hemisphere = fv.latMin < 0 ? "S" : "N";
			double coord = Math.abs(fv.latMin);
			int deg = (int) coord;
			float minutes = (float) ((coord - deg) * 60);
			int min = (int) minutes;
			float sec = (minutes - min) * 60;
			holder.viewSouth.setText(String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s",
					deg, (char) 176, min, (char) 180, sec, (char) 8243, hemisphere));

			// Same conversion for the west edge, using W/E for the sign.
			hemisphere = fv.lonMin < 0 ? "W" : "E";
			coord = Math.abs(fv.lonMin);
			deg = (int) coord;
			minutes = (float) ((coord - deg) * 60);
			min = (int) minutes;
			sec = (minutes - min) * 60;
			holder.viewWest.setText(String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s",
					deg, (char) 176, min, (char) 180, sec, (char) 8243, hemisphere));

			// Same conversion for the north edge.
			hemisphere = fv.latMax < 0 ? "S" : "N";
			coord = Math.abs(fv.latMax);
			deg = (int) coord;
			minutes = (float) ((coord - deg) * 60);
			min = (int) minutes;
			sec = (minutes - min) * 60;
			holder.viewNorth.setText(String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s",
					deg, (char) 176, min, (char) 180, sec, (char) 8243, hemisphere));

			// Same conversion for the east edge.
			hemisphere = fv.lonMax < 0 ? "W" : "E";
			coord = Math.abs(fv.lonMax);
			deg = (int) coord;
			minutes = (float) ((coord - deg) * 60);
			min = (int) minutes;
			sec = (minutes - min) * 60;
			holder.viewEast.setText(String.format(Locale.US, "  %3d%c%02d%c%04.1f%c %s",
					deg, (char) 176, min, (char) 180, sec, (char) 8243, hemisphere));

			//noinspection StringConcatenationMissingWhitespace
			new ThumbLoader(holder.thumbnail, cache_dir + fv.thumbname);

			return convertView;
		}

		/*
		 * ViewHolder pattern. Cache the children views of a list row.
		 */
		final class ViewHolder {
			TextView viewName;
			TextView viewSouth;
			TextView viewWest;
			TextView viewNorth;
			TextView viewEast;
			TableLayout info;
			ImageView thumbnail;
			Button btnRename;
			CheckBox cbMark;
		}
	}

	/**
	 * Callback for the edit action mode. It adds a single Delete item and restores the normal list
	 * when the mode ends.
	 */
	private final class ActionModeMyViews implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Starts disabled; checkbox clicks enable it once something is checked.
			menuDelete = menu.add(Menu.NONE, MENU_ITEM_DELETE,
					Menu.NONE, R.string.menu_delete);
			menuDelete.setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		/**
		 * SparseBooleanArray keys come out in ascending order, so each earlier removal shifts
		 * later indexes down by one. With positions 1 and 3 checked, index 1 is removed first,
		 * then 3 - 1 = 2.
		 */
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getItemId() == MENU_ITEM_DELETE) {
				int deleted = 0;
				int key;
				for (int i = 0; i < markedForDeletion.size(); i++) {
					key = markedForDeletion.keyAt(i);
					if (markedForDeletion.get(key)) {
						myViews.deleteView(key - deleted, false);
						deleted++;
					}
				}
				// One save after all removals; saving sorts, but the removals already happened
				// against the unsorted indexes.
				myViews.saveViews();
				markedForDeletion.clear();
				tvHint.setVisibility(myViews.getSize() > 0 ? View.GONE : View.VISIBLE);
				// Finishing runs onDestroyActionMode, which clears editMode, redraws the rows and
				// rebuilds the options menu.
				mode.finish();
				setCountLbl();
				return true;
			}
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
			editMode = false;
			adapter.notifyDataSetChanged();
			bookmarksActivity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Decodes one thumbnail file on a background thread and starts itself from its constructor, so
	 * each row bind launches one load. Only a weak reference to the ImageView is held, so a view
	 * that has been collected is skipped in onPostExecute.
	 */
	private final static class ThumbLoader extends AsyncTask<Object, Object, Bitmap> {
		private final String thumbPath;
		private WeakReference<ImageView> imageViewRef;

		ThumbLoader(ImageView imgView, String path) {
			imageViewRef = new WeakReference<>(imgView);
			thumbPath = path;
			execute();
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// BitmapFactory.decodeFile returns null for a missing or undecodable file; setting
			// that null clears the image, leaving the grey background.
			return BitmapFactory.decodeFile(thumbPath);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			final ImageView thumb = imageViewRef.get();
			if (thumb != null)
				thumb.setImageBitmap(bmp);
		}
	}
}
