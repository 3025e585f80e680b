/*
 * Sets up process-wide state when the app process starts, then serves login, logout and their
 * dialogs. onCreate configures the HTTP client with a persisted cookie jar and a version-based
 * user agent, picks a writable cache directory, runs one-off cookie and thumbnail migrations
 * guarded by preference flags, and loads saved auth and filter settings into fields. login and
 * logout store the context and VFCallback, call authStart, then hand off to AuthManager, whose
 * authFinish result updates and persists the flags and drives the progress dialog and callback.
 * The login and merge dialogs build on that flow, and static helpers format coordinates and
 * extract a MID from an MMSI.
 */
package com.dorvobex.vf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.constants.VFConstants;
import com.dorvobex.vf.downloaders.AuthManager;
import com.dorvobex.vf.downloaders.VesselsDownloader;
import com.dorvobex.vf.interfaces.VFCallback;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class VFApp extends Application implements AuthManager.AuthManagerEvents
{
    /**
     * Runs once when the class loads: below API 21, AppCompat is told to load vector drawables
     * from resources.
     */
    static
    {
        if (Build.VERSION.SDK_INT < 21)
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set from the package versionCode in initNetwork; it stays 0 if the package lookup fails.
     */
    public static int VERSION_NUM = 0;

    /**
     * Absolute path of the thumbs directory under the app files dir; null until onCreate sets it
     * after the thumbnail migration.
     */
    public static String  VIEWS_THUMBS    = null;
    /**
     * External cache path when writable, otherwise the internal cache path; chosen in onCreate.
     */
    public static String  CACHE_DIR       = null;

    /**
     * Both are created on first use by their getters rather than at class load.
     */
    private static ExecutorService threadPool  = null;
    private static Handler         appHandler  = null;

    private static final String LOG_TAG = "VF_" + VFApp.class.getSimpleName();

    private SharedPreferences mPrefs = null;
    private MyShips myShips          = null;

    private ProgressDialog pDialog   = null;

    private Context ctx = null;

    /**
     * Created when the Application is constructed, so posted runnables run on that thread's
     * looper; it delays dialogRunnable after a login result.
     */
    private final Handler mHandler   = new Handler();

    /**
     * In-memory copies of persisted flags, loaded in onCreate and changed by authFinish.
     */
    public  boolean authOK           = false;
    public  boolean autoLogin        = false;
    public  boolean askForMerge      = false;

    public  MainActivity mainActivity = null;

    /**
     * Callback of the auth request in flight; login and logout replace it, and dialogRunnable and
     * the logout branch clear it after calling it.
     */
    private VFCallback vfCallback = null;

    /**
     * Credentials of the latest login attempt, kept so authFinish can persist them when the result
     * is AUTH_OK.
     */
    private String email    = null;
    private String password = null;

    /**
     * True from the moment the merge dialog is shown until either of its buttons is pressed.
     */
    public  boolean mergeDialogVisible = false;

    /**
     * The pool keeps 4 core threads and can grow to 8, with extra threads ending after 600 s idle.
     * With a bounded queue of 20, threads beyond the core 4 start only once the queue is full. A
     * task submitted while 8 threads are busy and 20 tasks wait is rejected by the default policy.
     */
    public static ExecutorService getThreadPool()
    {
        if(threadPool == null)
            threadPool = new ThreadPoolExecutor(4, 8, 600L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(20));

        return threadPool;
    }

    /**
     * Handler() binds to the calling thread's Looper, so the first caller decides where posted
     * work runs.
     */
    public static Handler getAppHandler()
    {
        if(appHandler == null)
            appHandler = new Handler();

        return appHandler;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Networking is initialised first, before anything below can issue requests.
        initNetwork();

        // getExternalCacheDir returns null when shared storage is unavailable, hence the fallback
        // to the internal cache.
        File CACHE_DIR_FILE = getExternalCacheDir();
        if(CACHE_DIR_FILE == null || !CACHE_DIR_FILE.canWrite())
            CACHE_DIR_FILE = getCacheDir();

        // This only warns; CACHE_DIR is still set to the unwritable path.
        if(!CACHE_DIR_FILE.canWrite())
            Toast.makeText(getApplicationContext(), "Can't find writable cache dir.\nCheck permission in app settings", Toast.LENGTH_LONG).show();

        CACHE_DIR = CACHE_DIR_FILE.toString();

        // The flag defaults to true, so the first start tries to delete cookies.json. It is stored
        // as true again only when the file exists and deletion failed, which makes the next start
        // retry.
        if(getPref().getBoolean("DELETE_OLD_COOKIES", true))
        {
            File cookiesFile = new File(getFilesDir(), "cookies.json");
            boolean retryDelete = cookiesFile.exists() && !cookiesFile.delete();

            getPref().edit().putBoolean("DELETE_OLD_COOKIES", retryDelete).apply();
        }

        File views = new File(getFilesDir(), "thumbs");
        if(!views.exists())
            views.mkdirs();

        // One-off move of thumbnails from the old cache locations; moveOldThumbs also clears this
        // flag itself.
        if(getPref().getBoolean("MOVE_OLD_THUMBS", true))
        {
            moveOldThumbs(views);
            getPref().edit().putBoolean("MOVE_OLD_THUMBS", false).apply();
        }

        VIEWS_THUMBS = views.toString();

        authOK           = getPref().getBoolean(VFConstants.PREF_AUTH_OK, false);
        autoLogin        = getPref().getBoolean(VFConstants.PREF_AUTO_LOGIN, false);
        askForMerge      = getPref().getBoolean(VFConstants.PREF_ASK_FOR_MERGE, true);

        VesselsDownloader.FILTER = getPref().getInt(VFConstants.PREF_MAP_FILTER, 511);

        // Pushes the saved UTC choice into VFConstants so that time formatting follows it.
        VFConstants.setUTC(getPref().getBoolean(VFConstants.PREF_USE_UTC, false));
    }

    /**
     * SetCookieCache keeps cookies in memory, and SharedPrefsCookiePersistor writes them to shared
     * preferences, so sessions survive restarts.
     */
    private void initNetwork()
    {

        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext()));

        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(cookieJar);

        AndroidNetworking.initialize(getApplicationContext(), builder.build());

        // The platform default agent, or null; the version name is prepended to it, giving
        // "prefix/v agent", or just "prefix/v" when null.
        String ua       = System.getProperty("http.agent");

        // If the package lookup fails, no user agent is set and VERSION_NUM stays 0.
        try
        {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            VERSION_NUM = packageInfo.versionCode;
            String verName = "VesselFinderPro/" + packageInfo.versionName;

            if(ua != null)
                ua = verName + " " + ua;
            else
                ua = verName;

            AndroidNetworking.setUserAgent(ua);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * getSharedPreferences returns one instance per name within the process, so freePref only
     * drops the cached reference and the next call fetches it again.
     */
    public SharedPreferences getPref()
    {
        if (mPrefs == null)
        {
            synchronized (SharedPreferences.class)
            {
                mPrefs = getSharedPreferences(VFConstants.PREFS_NAME, Context.MODE_PRIVATE);
            }
        }
        return mPrefs;
    }

    public void freePref()
    {
        mPrefs = null;
    }

    /**
     * Built lazily with this Application; freeMyShips(false) keeps the instance and only detaches
     * its events handler.
     */
    public MyShips getMyShips()
    {
        if(myShips == null)
        {
            synchronized (MyShips.class)
            {
                myShips = new MyShips(VFApp.this);
            }
        }

        return myShips;
    }

    public void freeMyShips()
    {
        freeMyShips(false);
    }

    /**
     * With destroy true the instance is also dropped, so the next getMyShips builds a new one.
     */
    public void freeMyShips(boolean destroy)
    {
        if(myShips != null)
        {
            myShips.setEventsHandler(null);
            if(destroy)
                myShips = null;
        }
    }

    public void login(String mail, String pass, Context activityContext, VFCallback callback)
    {
        // When offline, this returns before storing the callback, so the callback is never called.
        if(!MainActivity.isNetworkOk)
        {
            Toast.makeText(VFApp.this, R.string.error_no_internet, Toast.LENGTH_LONG).show();
            return;
        }

        vfCallback = callback;

        email    = mail;
        password = pass;

        // Cancels a pending dialogRunnable from an earlier attempt so it cannot dismiss the new
        // dialog or fire the new callback early.
        mHandler.removeCallbacksAndMessages(null);

        ctx = activityContext;

        // A leftover dialog is closed before authStart opens a new one.
        if(pDialog != null)
        {
            pDialog.dismiss();
            pDialog = null;
        }

        // ctx, vfCallback and the credentials must already be set here, because authStart and
        // authFinish read them.
        AuthManager am = new AuthManager(VFApp.this);
        authStart();
        am.login(mail, pass);
    }

    public void logout(Context activityContext, VFCallback callback)
    {
        if(!MainActivity.isNetworkOk)
        {
            Toast.makeText(VFApp.this, R.string.error_no_internet, Toast.LENGTH_LONG).show();
            return;
        }

        // Unlike login, this does not cancel pending mHandler messages. Callers pass a null
        // context, so no progress dialog is shown.
        vfCallback = callback;

        ctx = activityContext;
        if(pDialog != null)
        {
            pDialog.dismiss();
            pDialog = null;
        }

        AuthManager am = new AuthManager(VFApp.this);
        authStart();
        am.logout();
    }

    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager im   = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView        = activity.getCurrentFocus();

        // With nothing focused, a fresh unattached View stands in so a view is still there to
        // query.
        if(focusedView == null)
            focusedView = new View(activity);

        if(im != null)
            im.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    @Override
    public void authStart()
    {
        String authMsg = getString(R.string.auth_start);

        // A dialog is shown only when a context was passed. showLoginDialog passes null, so status
        // then reaches the user only through newStatus.
        if(ctx != null)
            pDialog = ProgressDialog.show(ctx, null, authMsg);

        if(vfCallback != null)
            vfCallback.newStatus(authMsg);
    }

    @Override
    public void authFinish(int resultCode, int uid, AuthManager.AuthAction action)
    {
        // PREF_LAST_HEADER is reset to -1 on every call, but the editor is applied only inside the
        // login and logout branches.
        SharedPreferences.Editor editor = getPref().edit();
        editor.putInt(VFConstants.PREF_LAST_HEADER, -1);

        String authMsg = "";

        if(action == AuthManager.AuthAction.ACTION_LOGIN)
        {
            // AUTH_ALREADY_LOGGED sets the flags in memory only; credentials and auth flags are
            // written for AUTH_OK alone.
            if (resultCode == AuthManager.AUTH_OK || resultCode == AuthManager.AUTH_ALREADY_LOGGED)
            {
                authOK = true;
                autoLogin = true;

                if(resultCode == AuthManager.AUTH_OK)
                {
                    editor.putString(VFConstants.PREF_EMAIL, email);
                    editor.putString(VFConstants.PREF_PASSWORD, password);
                    editor.putBoolean(VFConstants.PREF_AUTH_OK, authOK);
                    editor.putBoolean(VFConstants.PREF_AUTO_LOGIN, autoLogin);
                }

                editor.putBoolean(VFConstants.PREF_SHOW_MS_HINT, false);
                editor.apply();

                authMsg = getString(R.string.auth_ok);

                // With a dialog, the message shows for 300 ms and then dialogRunnable dismisses it
                // and calls the callback. Without a dialog, the callback runs at once and is kept.
                if(pDialog != null)
                {
                    pDialog.setMessage(authMsg);
                    mHandler.postDelayed(dialogRunnable, 300);
                }
                else if(vfCallback != null)
                {
                    vfCallback.newStatus(authMsg);
                    vfCallback.call();
                }
            }
            else
            {
                authOK          = false;

                editor.putLong(VFConstants.PREF_MS_LAST_TS, 1);
                editor.putBoolean(VFConstants.PREF_AUTH_OK,  authOK);
                editor.apply();

                // AUTH_FAILED and AUTH_NOT_EXISTS map to the "failed" text; any other code maps to
                // the unknown-error text.
                int resId = (resultCode == AuthManager.AUTH_FAILED || resultCode == AuthManager.AUTH_NOT_EXISTS) ? R.string.auth_failed : R.string.auth_unkown_error;

                authMsg = getString(resId);

                if(pDialog != null)
                {
                    pDialog.setMessage(authMsg);
                    // Failure text stays up for 2000 ms, compared with 300 ms on success, so the
                    // user can read it.
                    mHandler.postDelayed(dialogRunnable, 2000);
                }
                else if(vfCallback != null)
                {
                    vfCallback.newStatus(authMsg);
                    vfCallback.call();
                }
            }
        }
        else if(action == AuthManager.AuthAction.ACTION_LOGOUT)
        {
            // resultCode is not checked here: logout always clears the local session state.
            authOK = false;
            autoLogin = false;

            if(pDialog != null)
            {
                pDialog.dismiss();
                pDialog = null;
            }

            // The limit returns to 50 and is written through its own apply, separate from the
            // editor below.
            MyShips.MAX_SHIPS = 50;
            getPref().edit().putInt(VFConstants.PREF_MS_MAX, MyShips.MAX_SHIPS).apply();


            askForMerge = true;

            editor.putBoolean(VFConstants.PREF_ASK_FOR_MERGE, true);
            editor.putBoolean(VFConstants.PREF_AUTH_OK, authOK);
            editor.putBoolean(VFConstants.PREF_AUTO_LOGIN, autoLogin);
            editor.putLong(VFConstants.PREF_MS_LAST_TS, 1);
            editor.apply();

            VesselsDownloader.MY_SHIPS_ONLY = -1;

            // The logout callback runs immediately, not after a delay, and is then cleared.
            if(vfCallback != null)
            {
                vfCallback.call();
                vfCallback = null;
            }
        }
    }

    // Closes the progress dialog and fires the pending callback once
    private final Runnable dialogRunnable = () ->
    {
        // This runs on mHandler after the delay; login cancels it if a new attempt starts first.
        if(pDialog != null)
        {
            pDialog.dismiss();
            pDialog = null;
        }

        if(vfCallback != null)
        {
            vfCallback.call();
            vfCallback = null;
        }
    };

    public void showMergeDialog(Context context)
    {
        // Nothing happens unless logged in. A merge prompt appears only while askForMerge is set
        // and the local list is non-empty; otherwise the list is fetched with merge false.
        if(authOK)
        {
            if(askForMerge && getMyShips().getSize() > 0)
            {
                new AlertDialog.Builder(context)
                    .setTitle(R.string.merge_list_title)
                    .setMessage(R.string.merge_list_message)
                    .setCancelable(false)
                    .setPositiveButton("Yes", (DialogInterface dialog, int id) ->
                    {
                        mergeDialogVisible = false;
                        // Yes merges the local list, and the callback always shows the fleet-limit
                        // toast and then logs out; No logs out directly. So both buttons end in a
                        // logout.
                        getMyShips().getList(context, true, new VFCallback()
                        {
                            @Override
                            public void call()
                            {
                                showAlertMax();
                                logout(null, null);
                            }

                            @Override
                            public void newStatus(String newStatusText) { }
                        });
                    })
                    .setNegativeButton("No", (DialogInterface dialog, int id) ->
                    {
                        mergeDialogVisible = false;
                        logout(null, null);
                    })
                    .create()
                    .show();

                // show() does not block, so this is set right after the dialog appears.
                mergeDialogVisible = true;
            }
            else
                getMyShips().getList(context, false, null);
        }
    }

    public void showAlertMax()
    {
        // Fills the message with the current limit, for example 50 right after a logout.
        showToast(String.format(Locale.US, getResources().getString(R.string.max_fleet_error), MyShips.MAX_SHIPS));
    }

    public void showLoginDialog(Context context)
    {
        View signInLayout = View.inflate(context, R.layout.dialog_sign_in, null);
        if(signInLayout != null)
        {
            TextView txtHelp    = signInLayout.findViewById(R.id.txtHelp);
            EditText email      = signInLayout.findViewById(R.id.email);
            EditText password   = signInLayout.findViewById(R.id.password);

            // Fields are prefilled from the stored credentials, or left empty.
            email.setText(getPref().getString(VFConstants.PREF_EMAIL, ""));
            password.setText(getPref().getString(VFConstants.PREF_PASSWORD, ""));

            if(txtHelp != null)
            {
                txtHelp.setText(Html.fromHtml("<a href=\"https://www.shiptracker.example/registration\">Create an Account</a>"));
                txtHelp.setMovementMethod(LinkMovementMethod.getInstance());
            }

            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("Login")
                    .setView(signInLayout)
                    .setPositiveButton("Login", null)
                    .setNegativeButton("Cancel", null)
                    .setCancelable(false)
                    .create();

            dialog.show();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // For example, 1080 px at density 3.0 gives 360 dp, so the title becomes 18 dp; at 320
            // dp or less it becomes 16 dp.
            int wideDp = (int) (metrics.widthPixels / metrics.density);

            // Smaller title on narrow screens
            if(wideDp <= 600)
            {
                // Looks up the platform's alert title view by name. If the id is not found, the
                // instanceof check skips the resize.
                int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");
                View alertTitle = dialog.findViewById(alertTitleId);
                if(alertTitle instanceof TextView)
                    ((TextView) alertTitle).setTextSize(TypedValue.COMPLEX_UNIT_DIP, wideDp <= 320 ? 16.0f : 18.0f);
            }

            final Button btnLogin  = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if(btnLogin != null && btnCancel != null)
            {
                // Login is enabled only for a well-formed email and a password of at least 3
                // characters; "ab" keeps it disabled.
                boolean enabled = Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches() && password.getText().length() > 2;

                btnLogin.setEnabled(enabled);

                // Edits to either field rerun the same check.
                TextWatcher textWatcher = new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        btnLogin.setEnabled(Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches() && password.getText().length() > 2);
                    }
                };

                email.addTextChangedListener(textWatcher);
                password.addTextChangedListener(textWatcher);

                btnLogin.setOnClickListener(view ->
                {
                    // Offline, only a toast is shown and the buttons keep their state.
                    if(!MainActivity.isNetworkOk)
                    {
                        Toast.makeText(VFApp.this, R.string.error_no_internet, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Both buttons stay disabled until the callback's call() enables them again.
                    btnLogin.setEnabled(false);
                    btnCancel.setEnabled(false);
                    // With a null context no progress dialog appears. Status text goes into the
                    // dialog title, and call() comes straight from authFinish.
                    login(email.getText().toString(), password.getText().toString(), null, new VFCallback()
                    {
                        @Override
                        public void call()
                        {
                            btnLogin.setEnabled(true);
                            btnCancel.setEnabled(true);

                            // On failure the dialog stays open, with the error text left in its
                            // title.
                            if(authOK)
                            {
                                dialog.dismiss();
                                showMergeDialog(context);
                            }

                            // The menu and the map are refreshed whether or not login succeeded.
                            if(mainActivity != null)
                            {
                                mainActivity.supportInvalidateOptionsMenu();
                                mainActivity.mapFragment.refreshMap(10);
                            }
                        }

                        @Override
                        public void newStatus(String newStatusText)
                        {
                            dialog.setTitle(newStatusText);
                        }
                    });
                });
            }
        }
    }

    public static String lat2Text(double Lat)
    {
        // Zero and negative values get 'S'; abs then strips the sign.
        char neswMarker = (Lat > 0) ? 'N' : 'S';

        Lat = Math.abs(Lat);

        // Values of 90 or more, the poles included, return an empty string.
        if(Lat >= 90)
            return "";

        // For example, 43.5 gives 43 degrees, 0.5 × 60 = 30 minutes and 0 seconds, which prints as
        // "43° 30′ 00.000″ N"; %06.03f pads seconds to "00.000".
        int grad = (int) Lat;
        Lat = (Lat - grad) * 60;
        int minut = (int) Lat;
        double sec = (Lat - minut) * 60;

        return String.format(Locale.US, "%d\u00B0 %02d\u2032 %06.03f\u2033 %c",grad,minut,sec,neswMarker);
    }

    public static String lon2Text(double Lon)
    {
        // Zero and negative values get 'W'.
        char neswMarker = (Lon > 0) ? 'E' : 'W';

        Lon = Math.abs(Lon);

        // Values of 180 or more return an empty string; for example, -73.25 gives "73° 15′ 00.000″
        // W".
        if(Lon >= 180)
            return "";

        int grad = (int) Lon;
        Lon = (Lon - grad) * 60;
        int minut = (int) Lon;
        double sec = (Lon - minut) * 60;

        return String.format(Locale.US, "%d\u00B0 %02d\u2032 %06.03f\u2033 %c",grad,minut,sec,neswMarker);
    }

    // Extracts the country MID from an MMSI; 0 when none or out of range
    public static short getMid(long mmsi)
    {
        short mid = 0;
        byte n1,n2,n3;

        // Only values with 7 to 9 digits are examined. For 7 or 8 digits the leading digit n1 is
        // 0, so mid stays 0.
        if(mmsi >= 1000000 && mmsi <= 999999999)
        {
            n1 = (byte) (mmsi / 100000000);
            n2 = (byte) ((mmsi / 10000000) % 10);
            n3 = (byte) ((mmsi / 1000000)  % 10);

            // A leading 1 counts only when followed by 1 and 1; the MID is then digits 4 to 6. For
            // example, 111244567 gives 244567 / 1000 = 244.
            if(n1 == 1)
            {
                if(n2 == 1 && n3 == 1)
                    mid = (short) (mmsi % 1000000 / 1000);
            }
            else if(n1 >= 2 && n1 <= 7)
                mid = (short) (mmsi / 1000000);
        }

        // This branch always yields 200 to 799, so the range check can only zero a value from the
        // leading-1 case, such as 111050000, which gives 50 and becomes 0.
        if(mid != 0 && (mid < 200 || mid > 799))
            mid = 0;

        return mid;
    }

    private void moveOldThumbs(File thumbs)
    {
        ArrayList<File> dirs = new ArrayList<>();
        // Both the external and the internal cache are searched for the thumbs folder.
        dirs.add(new File(getExternalCacheDir() + "/files/thumbs"));
        dirs.add(new File(getCacheDir() + "/files/thumbs"));

        for(File oldCache : dirs)
        {
            Log.d(LOG_TAG, "check " + oldCache.toString() + " for files");
            if (oldCache.exists() && oldCache.isDirectory())
            {
                for (String children : oldCache.list())
                {
                    File oldFile = new File(oldCache, children);
                    File newFile = new File(thumbs, children);
                    Log.d(LOG_TAG, "move thumb " + oldFile.toString() + " -> " + newFile.toString());
                    // A file in the new folder with the same name is overwritten. The old file is
                    // deleted only after transferTo returns; on IOException it is logged and left
                    // in place.
                    try (FileChannel dest = new FileOutputStream(newFile).getChannel(); FileChannel src = new FileInputStream(oldFile).getChannel())
                    {
                        src.transferTo(0, src.size(), dest);
                        oldFile.delete();
                    } catch (IOException e)
                    {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
                // Deleting a directory fails while it still holds files, so a folder with failed
                // copies remains.
                oldCache.delete();
            }
        }

        // The flag is cleared even when some files failed, so those files are not tried again.
        getPref().edit().putBoolean("MOVE_OLD_THUMBS", false).apply();
    }

    public void showToast(String text)
    {
        // Uses the long duration by default.
        showToast(text, Toast.LENGTH_LONG);
    }

    public void showToast(String text, int duration)
    {
        // Inflated with the application context, because the toast is not tied to any Activity.
        View layout = LinearLayout.inflate(VFApp.this, R.layout.custom_toaster_access, null);
        TextView textToast = layout.findViewById(R.id.toasterTextView);
        textToast.setText(text);

        Toast toast = new Toast(VFApp.this);
        // The toast spans the full width and is centred vertically.
        toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
