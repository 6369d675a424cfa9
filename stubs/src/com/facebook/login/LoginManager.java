/*
 * Stand-in for the Facebook SDK's LoginManager (sign-in service; not rebuilt, see README). The login
 * starts an activity for result with LOGIN_ACTION; whoever stands for Facebook (a test, or a person
 * driving the app under Robolectric) answers RESULT_OK with the account's "id", "name", "email",
 * "first_name" and "last_name" as extras. That answer becomes the access token; any other answer is
 * a cancelled login.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.stub.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String[] PROFILE = {"id", "name", "email", "first_name", "last_name"};
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
                callback.onCancel();
                return;
            }
            JSONObject profile = new JSONObject();
            try {
                for (String field : PROFILE) {
                    profile.put(field, data.getStringExtra(field));
                }
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return;
            }
            callback.onSuccess(new LoginResult(new AccessToken(profile)));
        });
    }
}
