/*
 * Posts an overview query for one ujian and session; unlike the room detail request, the ujian id
 * and session key are fixed when the request is built.
 */
package com.miterix.mysmansawabula

import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class MonitoringSumatifLoadRequest(
    url: String,
    private val activity: MonitoringSumatifKepsekActivity,
    private val targetUjianId: Int,
    private val targetSessionKey: String,
    listener: Response.Listener<String>,
    errListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errListener) {
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.put("mode", "overview")
        params.put("nip", activity.nipKepsek)
        params.put("ujian_id", targetUjianId.toString())
        params.put("session_key", targetSessionKey)
        return params
    }

    /**
     * Returning null leaves Volley with no stored entry, so the POST carries no conditional cache
     * headers.
     */
    override fun getCacheEntry(): Cache.Entry? {
        return null
    }
}
