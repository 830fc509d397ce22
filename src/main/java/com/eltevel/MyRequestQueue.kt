/*
 * A lazily made, process-wide Volley queue for GET requests that answer with a JSON array.
 * getInstance is synchronized, so concurrent first calls still build only one queue. The queue is
 * built from the application context rather than the caller's, so keeping it in a static field
 * does not hold on to an activity.
 */
package com.eltevel

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import org.json.JSONArray

/**
 * One Volley queue for the whole app.
 */
class MyRequestQueue private constructor(context: Context) {
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun sendBasicArrayRequest(url: String, listener: Response.Listener<JSONArray>, errorListener: Response.ErrorListener) {
        requestQueue.add(JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener))
    }

    companion object {
        private var instance: MyRequestQueue? = null

        @Synchronized
        fun getInstance(context: Context): MyRequestQueue =
            instance ?: MyRequestQueue(context).also { instance = it }
    }
}
