/*
 * Posts a detail_ruang_sesi query for one room, pairing the room id fixed at construction with the
 * activity's nip, selected ujian and session key.
 */
package com.miterix.mysmansawabula

import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class MonitoringSumatifDetailRuangRequest(
    url: String,
    private val activity: MonitoringSumatifKepsekActivity,
    private val targetRuangId: Int,
    listener: Response.Listener<String>,
    errListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errListener) {
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.put("mode", "detail_ruang_sesi")
        // These values are read when Volley encodes the body, so later changes to the activity's
        // selection still reach a request that has not been sent yet.
        params.put("nip", activity.nipKepsek)
        params.put("ujian_id", activity.selectedUjianId.toString())
        params.put("ruang_id", targetRuangId.toString())
        params.put("session_key", activity.selectedSessionKey)
        return params
    }

    /**
     * With no cache entry, no revalidation headers are sent.
     */
    override fun getCacheEntry(): Cache.Entry? {
        return null
    }
}
