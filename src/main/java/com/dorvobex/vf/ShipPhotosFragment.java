/*
 * Shows a ship's photos one at a time from the static id and name arrays, with the photographer,
 * place and date of each below it. onCreateView either shows the "none" view and hides the info
 * block when there are no ids, or wires the previous and next buttons and a tap on the switcher,
 * then loads the current index. showPhoto hands the id and name to an ImageDownloader together
 * with the shared PhotoInfo, which the finish callback then copies into the text views under that
 * object's lock. onBackPressed lets the host activity leave full view before it goes back.
 */
package com.dorvobex.vf;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvobex.vf.activities.ShipDetailsActivity;
import com.dorvobex.vf.downloaders.ImageDownloader;

/**
 * The photos tab of ShipDetailsActivity: shows the ship's photos one at a time with photographer,
 * place and date; tapping the photo shows it alone until back is pressed.
 */
public class ShipPhotosFragment extends Fragment {

    /** Filled by ShipInfoDownloader, matched by index; null when the ship has no photos. */
    public static int[] photo_ids = null;
    /**
     * Read at the same index as photo_ids, so it must be at least as long as that array.
     */
    public static String[] photo_names = null;

    public static class PhotoInfo {
        public String photographer, place, date;
    }

    /**
     * Passed to every download through start(), and read in downloadFinish while synchronized on
     * the object itself.
     */
    private final PhotoInfo photoInfo = new PhotoInfo();
    private ImageSwitcher imageSwitcher;
    private View info;
    private TextView photographer, place, date;
    /**
     * Index into photo_ids of the photo on screen; onCreateView reloads this index, so a recreated
     * view keeps the same photo.
     */
    private int current = 0;
    private boolean fullView = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ship_photos, container, false);
        imageSwitcher = v.findViewById(R.id.photo_switcher);
        imageSwitcher.setFactory(() -> new ImageView(getContext()));
        info = v.findViewById(R.id.photo_info);
        photographer = v.findViewById(R.id.photo_photographer);
        place = v.findViewById(R.id.photo_place);
        date = v.findViewById(R.id.photo_date);
        // A null array and an empty one both count as no photos; the early return leaves the
        // buttons without listeners, so showPhoto never runs against a null array.
        boolean noPhotos = photo_ids == null || photo_ids.length == 0;
        v.findViewById(R.id.photo_none).setVisibility(noPhotos ? View.VISIBLE : View.GONE);
        if (noPhotos) {
            info.setVisibility(View.GONE);
            return v;
        }
        // A step out of range, such as previous at index 0 giving -1, is dropped by showPhoto's
        // bounds check.
        v.findViewById(R.id.photo_prev).setOnClickListener(b -> showPhoto(current - 1));
        v.findViewById(R.id.photo_next).setOnClickListener(b -> showPhoto(current + 1));
        imageSwitcher.setOnClickListener(b -> setFullView(!fullView));
        showPhoto(current);
        return v;
    }

    private void showPhoto(int index) {
        // The check comes before current changes, so an ignored step keeps the old index.
        if (index < 0 || index >= photo_ids.length) return;
        current = index;
        // Taken once here; the callbacks test it for null in case the fragment has been detached
        // by then.
        final ShipDetailsActivity activity = (ShipDetailsActivity) getActivity();
        new ImageDownloader(imageSwitcher, new ImageDownloader.CallbackInterface() {
            @Override
            public void beforeDownload() {
                if (activity != null) activity.showProgress();
            }

            @Override
            public void downloadFinish(boolean success) {
                if (activity != null) activity.hideProgress();
                // Locks the same object the downloader receives, so the three fields are read
                // together.
                synchronized (photoInfo) {
                    photographer.setText(photoInfo.photographer);
                    place.setText(photoInfo.place);
                    date.setText(photoInfo.date);
                }
            }
        }).start(photo_ids[index], photo_names[index], photoInfo);
    }

    /**
     * Only the info block is hidden or shown; the image itself stays as it is.
     */
    private void setFullView(boolean full) {
        fullView = full;
        info.setVisibility(full ? View.GONE : View.VISIBLE);
    }

    /** Leaves the full view; false when there was none, so the activity goes back. */
    public boolean onBackPressed() {
        if (!fullView) return false;
        setFullView(false);
        return true;
    }
}
