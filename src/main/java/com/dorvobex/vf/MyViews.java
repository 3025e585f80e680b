/*
 * Keeps an in-memory list of saved map views, each with a name, a thumbnail file name, a
 * latitude/longitude bounding box and a zoom, and mirrors that list to a private JSON file in app
 * storage. The constructor loads the file once. Every change that persists (addView, deleteView
 * with saving, or a caller that edits an item and then calls saveViews) rewrites the whole file,
 * sorted by name. Deleting a view also deletes its thumbnail image from the thumbnail directory.
 * Entries stored in the older E6 integer form are converted to degrees on load and written back at
 * once.
 */
package com.dorvobex.vf;

import android.content.Context;

import java.io.File;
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

public class MyViews {

	private static final String FILENAME = "my_views.json";

	/**
	 * Mutable record with package-visible fields, so callers can change a field such as name in
	 * place and then persist it with saveViews.
	 */
	static class FavoriteView {
		String name;
		String thumbname;
		double latMin, lonMin;
		double latMax, lonMax;
		double zoom;

		FavoriteView(String name, String thumbname,
					 double latMin, double lonMin,
					 double latMax, double lonMax, double zoom) {
			this.name = name;
			this.thumbname = thumbname;
			this.latMin = latMin;
			this.lonMin = lonMin;
			this.latMax = latMax;
			this.lonMax = lonMax;
			this.zoom = zoom;
		}
	}

	private final ArrayList<FavoriteView> myViews = new ArrayList<>();
	/**
	 * Uses String.compareTo, so the order is case-sensitive: "Zoo" sorts before "apple". A null
	 * name would throw during the sort.
	 */
	private final Comparator<FavoriteView> cmp = (lhs, rhs) -> lhs.name.compareTo(rhs.name);

	private final Context ctx;
	/**
	 * Directory that holds the thumbnail images; deleteView resolves each thumbname against it.
	 */
	private final File thumbFile;

	public MyViews(Context parent) {
		ctx = parent;
		thumbFile = new File(VFApp.VIEWS_THUMBS);
		loadViews();
	}

	/**
	 * Reads the whole file in 512-char chunks into one string. If the file cannot be opened or
	 * read, for example before anything has been saved, it returns with the list unchanged. On a
	 * JSON error the stack trace is printed, and entries parsed before the bad one stay in the
	 * list.
	 */
	private void loadViews() {
		String json;
		try (Reader in = new InputStreamReader(
				ctx.openFileInput(FILENAME), StandardCharsets.UTF_8)) {
			StringBuilder sb = new StringBuilder();
			char[] tmp = new char[512];
			while (true) {
				int nread = in.read(tmp);
				if (nread == -1) break;
				sb.append(tmp, 0, nread);
			}
			json = sb.toString();
		} catch (IOException ignored) {
			return;
		}

		JSONArray my_views;
		try {
			my_views = new JSONArray(json);
			myViews.clear();
			final int size = my_views.length();
			FavoriteView v;
			boolean needs_save = false;
			for (int i = 0; i < size; i++) {
				JSONObject jsonObj = my_views.getJSONObject(i);
				// The presence of the latMinE6 key selects the old format; entries without it
				// already hold degrees.
				if (!jsonObj.has("latMinE6")) {
					myViews.add(new FavoriteView(
							jsonObj.getString("name"),
							jsonObj.getString("thumbname"),
							jsonObj.getDouble("latMin"),
							jsonObj.getDouble("lonMin"),
							jsonObj.getDouble("latMax"),
							jsonObj.getDouble("lonMax"),
							jsonObj.getDouble("zoom")));
				} else {
					// convert from the old E6 format
					needs_save = true;
					// E6 values are millionths of a degree: 12345678 / 1e6 = 12.345678.
					v = new FavoriteView(
							jsonObj.getString("name"),
							jsonObj.getString("thumbname"),
							jsonObj.getInt("latMinE6") / 1e6,
							jsonObj.getDouble("lonMinE6") / 1e6,
							jsonObj.getDouble("latMaxE6") / 1e6,
							jsonObj.getDouble("lonMaxE6") / 1e6,
							jsonObj.getDouble("zoom"));
					myViews.add(v);
				}
			}
			// Rewrites the file once after the loop, so converted entries are stored under the
			// degree keys and are not converted again.
			if (needs_save)
				saveViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the list in place before writing, so list indexes can change after any save; a newly
	 * added view moves to its alphabetical position. The file is fully replaced. Failures are only
	 * printed, and the in-memory list is kept.
	 */
	void saveViews() {
		Collections.sort(myViews, cmp);
		final int size = myViews.size();
		try {
			JSONArray views_json = new JSONArray();
			FavoriteView v;
			for (int i = 0; i < size; i++) {
				v = myViews.get(i);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("name", v.name);
				jsonObj.put("thumbname", v.thumbname);
				jsonObj.put("latMin", v.latMin);
				jsonObj.put("lonMin", v.lonMin);
				jsonObj.put("latMax", v.latMax);
				jsonObj.put("lonMax", v.lonMax);
				jsonObj.put("zoom", v.zoom);
				views_json.put(jsonObj);
			}
			try (FileOutputStream stream = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
				stream.write(views_json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}

	void addView(String vname, String thumbname, double latMin, double lonMin,
				 double latMax, double lonMax, double zoom) {
		myViews.add(new FavoriteView(vname, thumbname, latMin, lonMin, latMax, lonMax, zoom));
		saveViews();
	}

	public void deleteView(int index) {
		deleteView(index, true);
	}

	/**
	 * Indexes at or past the end are ignored. Passing do_save=false lets a caller remove several
	 * entries and save once. The result of the thumbnail delete is ignored, so a missing image is
	 * not an error.
	 */
	void deleteView(int index, boolean do_save) {
		if (index < getSize()) {
			FavoriteView v = myViews.get(index);
			File thumb = new File(thumbFile, v.thumbname);
			//noinspection ResultOfMethodCallIgnored
			thumb.delete();
			myViews.remove(index);
			if (do_save) saveViews();
		}
	}

	public int getSize() {
		return myViews.size();
	}

	/**
	 * Returns the live object. Changes to it show in the list but reach the file only on the next
	 * saveViews.
	 */
	final FavoriteView getItem(int index) {
		return myViews.get(index);
	}

}
