/*
 * Holds a status code, a message and one Adds record; Serializable, like Adds.
 */
package com.webapp.deadoralive.models

import java.io.Serializable

data class AddModel(
        val status_code: Int,
        val message: String,
        val data: Adds
) : Serializable
