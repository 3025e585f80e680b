/*
 * Sends login and logout requests to the server on the app's thread pool and reports each outcome
 * through one authFinish callback. Login posts the email, password and app version; logout is a
 * bare GET. Each result is posted to the app handler, so authFinish runs on that handler's thread.
 * Both requests carry the same tag, so starting either one cancels any pending login or logout
 * first.
 */
package com.dorvobex.vf.downloaders;

import static com.dorvobex.vf.constants.VFConstants.HOST;

import android.os.Handler;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dorvobex.vf.VFApp;

import org.json.JSONObject;

public class AuthManager {

    /**
     * These codes are compared against the server's "code" field; network errors report -1, which
     * matches none of them.
     */
    public static final int AUTH_FAILED = 0;
    public static final int AUTH_OK = 1;
    public static final int AUTH_ALREADY_LOGGED = 2;
    public static final int AUTH_NOT_EXISTS = 3;

    final AuthManagerEvents eventsHandler;
    private static final String LOGIN_URL = HOST + "/api/mv3/login";
    private static final String LOGOUT_URL = HOST + "/api/mv3/logout";

    public AuthManager(AuthManagerEvents eventsHandler){
        this.eventsHandler = eventsHandler;
    }

    public void login(String login, String password){
        // Login and logout share this tag, so whichever starts cancels a pending request of either
        // kind.
        AndroidNetworking.forceCancel("AuthManager");
        final Handler appHandler = VFApp.getAppHandler();
        AndroidNetworking.post(LOGIN_URL)
                .addBodyParameter("uemail", login)
                .addBodyParameter("upassword", password)
                .addBodyParameter("appver", String.valueOf(VFApp.VERSION_NUM))
                .setTag("AuthManager")
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing "code" reads as AUTH_FAILED and a missing "uid" as -1.
                        final int code = response.optInt("code", AUTH_FAILED);
                        final int uid = response.optInt("uid", -1);
                        appHandler.post(() -> eventsHandler.authFinish(code, uid, AuthAction.ACTION_LOGIN));
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Any request error reports status -1 and uid -1, keeping it apart from a
                        // server-side AUTH_FAILED.
                        appHandler.post(() -> eventsHandler.authFinish( -1, -1, AuthAction.ACTION_LOGIN));
                    }
                });
    }

    /**
     * Same flow as login, but it sends no parameters, and the result is tagged ACTION_LOGOUT.
     */
    public void logout(){
        AndroidNetworking.forceCancel("AuthManager");
        final Handler appHandler = VFApp.getAppHandler();
        AndroidNetworking.get(LOGOUT_URL)
                .setTag("AuthManager")
                .setExecutor(VFApp.getThreadPool())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final int code = response.optInt("code", AUTH_FAILED);
                        final int uid = response.optInt("uid", -1);
                        appHandler.post(() -> eventsHandler.authFinish(code, uid, AuthAction.ACTION_LOGOUT));
                    }

                    @Override
                    public void onError(ANError anError) {
                        appHandler.post(() -> eventsHandler.authFinish( -1, -1, AuthAction.ACTION_LOGOUT));
                    }
                });
    }

    /**
     * Lets the single authFinish callback tell which request has finished.
     */
    public enum AuthAction{
        ACTION_LOGIN,
        ACTION_LOGOUT
    }

    public interface AuthManagerEvents{
        /**
         * Not called by this class; VFApp calls it where a login or logout request starts.
         */
        void authStart();
        /**
         * Always invoked on the app handler's thread, with the server's code and uid or with -1
         * for both on error.
         */
        void authFinish(int authStatus, int uid, AuthAction action);
    }
}
