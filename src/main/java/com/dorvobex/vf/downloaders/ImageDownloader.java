/*
 * Loads one ship photo and its details in two steps. On the caller's thread it calls
 * beforeDownload and cancels earlier requests for the same photo id. A pool thread then fetches
 * the JSON details synchronously, fills the shared PhotoInfo under its lock, and only then fetches
 * the bitmap. A final step posted to the app handler puts the bitmap into the ImageSwitcher and
 * calls downloadFinish. The switcher is held weakly, so a discarded view is not kept alive.
 */
package com.dorvobex.vf.downloaders;

import static com.dorvobex.vf.constants.VFConstants.HOST;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageSwitcher;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.dorvobex.vf.ShipPhotosFragment;
import com.dorvobex.vf.VFApp;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ImageDownloader {

    private final CallbackInterface callbackInterface;
    /**
     * If the switcher has been collected by the time the result arrives, neither the image nor
     * downloadFinish is delivered.
     */
    private WeakReference<ImageSwitcher> imageSwitcherRef;

    private static final String GET_USER_PHOTO_DETAILS_FORMAT = HOST + "/api/pro/photodetails/{photo_id}";
    private static final String GET_USER_PHOTO_FORMAT = "https://static.ship-tracker.example/ship-photo/{photo_name}/1";

    public ImageDownloader(ImageSwitcher imageSwitcher, CallbackInterface callbackInterface){
        this.callbackInterface = callbackInterface;
        imageSwitcherRef = new WeakReference<>(imageSwitcher);
    }

    public void start(int photoID, String photoName, ShipPhotosFragment.PhotoInfo photoInfo){

        final Handler appHandler = VFApp.getAppHandler();
        // Tags include the photo id, so a repeated start for the same photo cancels its earlier
        // requests while other photos keep loading.
        final String photoLoadTag = "ImageDownloaderPhoto" + photoID;
        final String photoInfoLoadTag = "ImageDownloaderDetails" + photoID;
        callbackInterface.beforeDownload();
        AndroidNetworking.forceCancel(photoLoadTag);
        AndroidNetworking.forceCancel(photoInfoLoadTag);
        // Both requests use the blocking execute calls, so they must run on the pool thread, never
        // on the caller's thread.
        VFApp.getThreadPool().execute(() -> {
            //get details
            JSONObject photoDetails = null;
            ANResponse<JSONObject> infoResponse = AndroidNetworking.get(GET_USER_PHOTO_DETAILS_FORMAT)
                    .addPathParameter("photo_id", String.valueOf(photoID))
                    .setTag(photoInfoLoadTag)
                    .build()
                    .executeForJSONObject();
            if (infoResponse.isSuccess()) {
                photoDetails = infoResponse.getResult();
            }
            // All three fields are reset to "N/A" and rewritten under photoInfo's lock; if the
            // details request fails, all three stay "N/A".
            synchronized (photoInfo){
                photoInfo.photographer = "N/A";
                photoInfo.place = "N/A";
                photoInfo.date = "N/A";
                if(photoDetails != null){
                    // A name that is missing, empty or only whitespace becomes "N/A".
                    photoInfo.photographer = photoDetails.optString("name", "").trim();
                    if(photoInfo.photographer.length() == 0){
                        photoInfo.photographer = "N/A";
                    }
                    JSONObject location = photoDetails.optJSONObject("location");
                    if (location != null) {
                        // A missing or empty place name becomes "N/A".
                        photoInfo.place = location.optString("name", "N/A");
                        if(photoInfo.place.isEmpty()){
                            photoInfo.place = "N/A";
                        }
                        // A missing date or "1970-01-01" falls back to the top-level "upl" field.
                        // For example, date "1970-01-01" with upl "x" gives "x". Without a
                        // location object, the date stays "N/A".
                        photoInfo.date = location.optString("date", "1970-01-01");
                        if(photoInfo.date.equals("1970-01-01")){
                            photoInfo.date = photoDetails.optString("upl", "N/A");
                        }
                    }
                }
            }

            //get image
            ANResponse<Bitmap> photoResponse = AndroidNetworking.get(GET_USER_PHOTO_FORMAT)
                    .addPathParameter("photo_name", photoName)
                    .setTag(photoLoadTag)
                    .build()
                    .executeForBitmap();
            // A failed photo still reports downloadFinish(false), so the caller ends its loading
            // state and shows the details.
            Bitmap bitmap = photoResponse.isSuccess() ? photoResponse.getResult() : null;
            // View updates and the callback run on the app handler's thread.
            appHandler.post(() -> {
                final ImageSwitcher imageSwitcher = imageSwitcherRef.get();
                // A live switcher is still told about failure, so downloadFinish fires with false
                // even when there is no bitmap.
                if (imageSwitcher != null) {
                    if (bitmap != null)
                        imageSwitcher.setImageDrawable(new BitmapDrawable(imageSwitcher.getContext().getResources(), bitmap));
                    callbackInterface.downloadFinish(bitmap != null);
                }
            });
        });
    }

    public interface CallbackInterface {
        void beforeDownload();
        void downloadFinish(boolean success);
    }

}
