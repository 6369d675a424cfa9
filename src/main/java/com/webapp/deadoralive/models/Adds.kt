/*
 * Holds one record of website, image, country, type and timing fields; Serializable so that a
 * serialized AddModel can include it.
 */
package com.webapp.deadoralive.models

import java.io.Serializable

data class Adds(
        val id: Int,
        val website: String,
        val image: String,
        val image_thumb: String,
        val country: String,
        val type: String,
        val seconds: Int,
        val created_at: String,
        val updated_at: String,
        val show_user: Int,
        val pause: Int
) : Serializable
