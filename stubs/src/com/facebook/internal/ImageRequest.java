/*
 * Stand-in for the Facebook SDK's ImageRequest (sign-in service; not rebuilt, see README): the
 * address of a user's profile picture at the given size. Nothing fetches it.
 */
package com.facebook.internal;

import android.net.Uri;

public class ImageRequest {
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        return new Uri.Builder().scheme("https").authority("graph.facebook.com").appendPath(userId)
                .appendPath("picture").appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
