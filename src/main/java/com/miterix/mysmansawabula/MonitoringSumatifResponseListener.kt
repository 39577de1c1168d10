/*
 * Holds the views, list, container and position that one Volley reply needs, and when the response
 * string arrives, hands all of them, with that string, to the static handleSumatifResponse on
 * MonitoringSumatifKepsekActivity.
 */
package com.miterix.mysmansawabula

import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.Response

import java.util.ArrayList

class MonitoringSumatifResponseListener(
    private val text: String,
    private val textView1: TextView,
    private val textView2: TextView,
    private val textView3: TextView,
    private val textView4: TextView,
    private val textView5: TextView,
    private val textView6: TextView,
    private val activity: MonitoringSumatifKepsekActivity,
    private val items: ArrayList<*>,
    private val container: LinearLayout,
    private val position: Int
) : Response.Listener<String> {
    override fun onResponse(response: String) {
        // Arguments keep constructor order, with the response last.
        MonitoringSumatifKepsekActivity.handleSumatifResponse(text, textView1, textView2, textView3, textView4, textView5, textView6, activity, items, container, position, response)
    }
}
