/*
 * Exercises the login flow end to end under Robolectric against ShipApiServer: logging in from the
 * map menu, merging the local fleet, logging out, keeping the session across a restart, showing
 * login errors, refusing a merge past the fleet limit, and logging in again when the server has
 * dropped the session. The helpers drive the real dialogs and then wait on the server's request
 * log, on preferences or on widget state instead of fixed delays. loginFromMenu and awaitLogin
 * share the mapRequestsBefore count, so awaitLogin is only meaningful after loginFromMenu.
 */
package com.dorvobex.vf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvobex.vf.activities.MainActivity;
import com.dorvobex.vf.activities.SearchResultsActivity;
import com.dorvobex.vf.activities.ShipDetailsActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShipApiServer;

public class LoginTest extends AppTestBase {

    /**
     * Number of map downloads logged just before a login from the menu; awaitLogin compares
     * against it.
     */
    private int mapRequestsBefore;

    /** Logs in from the map menu's dialog and returns it. */
    private AlertDialog loginFromMenu(MainActivity main, String email, String password) {
        // Counted before the click so that any map download started by the login itself lands
        // above the mark.
        mapRequestsBefore = requests("GET /api/mv3/map").size();
        shadowOf(main).clickMenuItem(R.id.map_menu_login);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.email).setText(email);
        dialog.<EditText>findViewById(R.id.password).setText(password);
        // The dialog is returned still open, because the tests read its title and button state
        // while the request runs and after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Waits for the login and the map download after it, whose fleet sync would cancel a merge still running. */
    private void awaitLogin(MainActivity main) throws Exception {
        // Ends only once authOK is set and more map requests than mapRequestsBefore have been
        // logged, so the download that follows the login is already under way before a test
        // touches the merge dialog.
        waitForMap(main, "the login and the map download after it", () -> app().authOK
                && requests("GET /api/mv3/map").size() > mapRequestsBefore);
    }

    /**
     * Reads the text from the toast's toasterTextView, so it needs a toast built from that layout
     * to have been shown.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasterTextView)).getText().toString();
    }

    @Test
    public void loginMergesTheLocalFleetAndLogoutEndsTheSession() throws Exception {
        MainActivity main = launch();
        // A ship stored locally before the login gives the merge prompt something to offer.
        app().getMyShips().addToMyShips(211234567L, 9401234L, "ELBE TRADER");
        AlertDialog dialog = loginFromMenu(main, "skipper@example.org", "harbour42");
        // While the request runs, the login dialog's title shows the progress text.
        assertEquals("Logging in…", shadowOf(dialog).getTitle().toString());
        awaitLogin(main);
        assertFalse(dialog.isShowing());
        // A successful login stores the e-mail in the preferences.
        assertEquals("skipper@example.org", app().getPref().getString("email", null));

        // After the login the newest dialog is the merge prompt, and accepting it posts the local
        // fleet.
        AlertDialog merge = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        merge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // lastTstamp is read with a default of 1, so a value above 1 means a fleet list was
        // fetched and its stamp stored after the merge post.
        waitFor("the merge", () -> !requests("POST /api/mv3/mergemyfleet").isEmpty()
                && app().getPref().getLong("lastTstamp", 1) > 1);
        assertTrue(app().getMyShips().isInMyShips(211234567L));
        // the map's "my ships" choice shows the fleet alone, with the satellite positions
        main.<Spinner>findViewById(R.id.filter_my_ships).setSelection(2);
        TextView label = main.findViewById(R.id.lblVisibleShips);
        // The label shows visible markers over all markers, and the wait ends only when the
        // filtered map reads 4 of 15.
        waitFor("the fleet on the map", () -> label.getText().toString().equals("4 / 15 ships"));

        // The same menu item logs out once a session exists, showing a ProgressDialog while the
        // logout runs.
        shadowOf(main).clickMenuItem(R.id.map_menu_login);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The logout is done once that progress dialog is gone and autoLogin is cleared.
        waitFor("the logout", () -> !ShadowDialog.getLatestDialog().isShowing() && !app().autoLogin);
        // Logging out empties My Ships and writes authOK as false; the default of true makes a
        // missing key fail the check.
        assertEquals(0, app().getMyShips().getSize());
        assertFalse(app().getPref().getBoolean("authOK", true));
    }

    @Test
    public void theSessionCookieOutlivesARestart() throws Exception {
        MainActivity main = launch();
        loginFromMenu(main, "skipper@example.org", "harbour42");
        awaitLogin(main);
        // onCreate runs again on the same application object.
        app().onCreate(); // a new start builds a new client from the stored cookies
        // Resetting lastTstamp to the default lets the wait below tell a fresh fleet fetch from
        // the one made at login.
        app().getPref().edit().putLong("lastTstamp", 1).commit();
        app().getMyShips().getList(null, false, null);
        // This passes only if getList reaches the server with the session restored from storage.
        waitFor("the fleet", () -> app().getPref().getLong("lastTstamp", 1) > 1);
    }

    @Test
    public void wrongPasswordUnknownAccountAndNetworkErrorsAreShown() throws Exception {
        MainActivity main = launch();
        AlertDialog dialog = loginFromMenu(main, "skipper@example.org", "wrong");
        // The wait relies on the positive button being enabled again once the server's answer has
        // been handled.
        waitFor("the refusal", () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("Wrong e-mail or password", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());

        // An unknown account must get the same title as a wrong password.
        dialog.<EditText>findViewById(R.id.email).setText("nobody@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("Wrong e-mail or password", shadowOf(dialog).getTitle().toString());

        // Adding the path to ShipApiServer.failing makes the server fail the login request, which
        // must be shown as a failure rather than as a refusal.
        ShipApiServer.failing.add("/api/mv3/login");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the failure", () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("Login failed, try again later", shadowOf(dialog).getTitle().toString());
        // None of the three attempts may leave the app marked as logged in.
        assertFalse(app().authOK);
    }

    @Test
    public void aMergePastTheFleetLimitAlertsAndLogsOut() throws Exception {
        MainActivity main = launch();
        // Three local ships, one more than the limit of 2 that RulesTest asserts for
        // MyShips.MAX_SHIPS.
        app().getMyShips().addToMyShips(211234567L, 9401234L, "ELBE TRADER");
        app().getMyShips().addToMyShips(244123456L, 9312345L, "NORDIC STAR");
        app().getMyShips().addToMyShips(219345678L, 9505050L, "DANA QUEEN");
        loginFromMenu(main, "mate@example.org", "anchor77");
        awaitLogin(main);
        // The merge prompt is expected here just as in the first test.
        assertTrue(app().mergeDialogVisible);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused merge ends the session both locally and with a logout request to the server.
        waitFor("the logout", () -> !app().authOK && !requests("GET /api/mv3/logout").isEmpty());
        assertEquals("Your fleet is full: at most 2 ships", toastText());
    }

    /** Searches for "fjord" and adds its one result to My Ships from the long-press menu. */
    private static void addFjordSprinterFromSearch() throws Exception {
        // The search screen is started directly with an ACTION_SEARCH intent that carries the
        // query.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fjord");
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.lstSearch);
        waitFor("the results", () -> list.getAdapter().getCount() == 1);
        // The long press goes straight to the list's listener with a null view, and item 0 of the
        // menu it opens is the add.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
    }

    @Test
    public void anExpiredSessionLogsInAgainAndRetries() throws Exception {
        // MainActivity is never launched in this test, so its static network flag is set directly
        // before the login.
        MainActivity.isNetworkOk = true;
        app().login("skipper@example.org", "harbour42", null, null);
        waitFor("the login", () -> app().authOK);
        ShipApiServer.load(System.getProperty("standin.data")); // the server forgot the session
        // The add goes out with the old session and must trigger the re-login by itself.
        addFjordSprinterFromSearch();
        waitFor("the re-login's progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !requests("POST /api/mv3/login").isEmpty());
        waitFor("the retried add", () -> app().getMyShips().isInMyShips(257111222L));
        // Two fleet posts, the refused one and its retry, and a single login request.
        assertEquals(2, requests("POST /api/mv3/myfleet").size());
        assertEquals(1, requests("POST /api/mv3/login").size());
        waitFor("the progress dismissed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lets the network and the main looper run a while, so a retry loop would show in the counts. */
    private static void settle(String what, Callable<Boolean> condition) throws Exception {
        // The condition only proves that the expected requests arrived; the loop then moves the
        // main looper ten seconds on in one-second steps, sleeping 50 ms between steps, so an
        // extra retry would still be counted.
        waitFor(what, condition);
        for (int i = 0; i < 10; i++) {
            idle(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    @Test
    public void aLastingErrorIsRetriedOnceAfterLoggingInAgain() throws Exception {
        MainActivity.isNetworkOk = true;
        app().login("skipper@example.org", "harbour42", null, null);
        waitFor("the login", () -> app().authOK);
        // With the fleet endpoint failing every time, each add should cost exactly two posts: the
        // first try and one more after logging in again.
        ShipApiServer.failing.add("/api/mv3/myfleet");
        addFjordSprinterFromSearch();
        settle("the retried add", () -> requests("POST /api/mv3/myfleet").size() >= 2);
        // An exact count after settle shows that the retry stops after one round instead of
        // looping.
        assertEquals(2, requests("POST /api/mv3/myfleet").size());

        // Cleared so that the wait below sees details loaded by this activity and not by an
        // earlier one.
        ShipDetailsFragment.data = null;
        Intent intent = new Intent(app(), ShipDetailsActivity.class).putExtra("MMSI", 257111222L).putExtra("VNAME", "FJORD SPRINTER");
        ActivityController<ShipDetailsActivity> details = Robolectric.buildActivity(ShipDetailsActivity.class, intent).setup();
        waitFor("the details", () -> ShipDetailsFragment.data != null);
        // The star on the details screen is a second route to the same add, with the same single
        // retry.
        details.get().findViewById(R.id.ship_details_star).performClick();
        settle("the retried add", () -> requests("POST /api/mv3/myfleet").size() >= 4);
        assertEquals(4, requests("POST /api/mv3/myfleet").size());
        // The failures leave the ship out of My Ships.
        assertFalse(app().getMyShips().isInMyShips(257111222L));

        // a screen closed while its add is pending takes its progress dialog with it
        details.get().findViewById(R.id.ship_details_star).performClick();
        // The pending add shows a progress dialog that belongs to the details screen.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Running the activity through pause, stop and destroy must dismiss that dialog.
        details.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
