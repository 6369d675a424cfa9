/*
 * Stand-in for the Facebook SDK's AccessToken (sign-in service; not rebuilt, see README): the token
 * of an answered login, holding the profile that whoever stood for Facebook gave.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }
}
