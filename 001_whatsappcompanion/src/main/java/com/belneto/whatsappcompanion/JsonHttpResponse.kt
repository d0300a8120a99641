/*
 * Pairs an HTTP status code with a response body held as a JSONObject.
 */
package com.belneto.whatsappcompanion

import org.json.JSONObject

data class JsonHttpResponse(
    val statusCode: Int,
    val body: JSONObject,
)
