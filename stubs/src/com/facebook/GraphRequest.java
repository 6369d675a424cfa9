/*
 * Stand-in for the Facebook SDK's GraphRequest (sign-in service; not rebuilt, see README): the "me"
 * request answers, on the main thread, with the fields asked for from the token's profile.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = new JSONObject();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            try {
                me.putOpt(field.trim(), accessToken.profile.opt(field.trim()));
            } catch (org.json.JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        GraphResponse response = new GraphResponse(me);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, response));
    }
}
