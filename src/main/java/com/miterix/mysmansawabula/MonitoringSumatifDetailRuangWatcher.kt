/*
 * Redraws the student list as a search box changes: after each edit, the full allSiswa list and
 * the current text go to renderSiswaList.
 */
package com.miterix.mysmansawabula

import android.widget.LinearLayout

class MonitoringSumatifDetailRuangWatcher(
    private val listContainer: LinearLayout,
    private val allSiswa: java.util.ArrayList<MonitoringSumatifKepsekActivity.SiswaAbsenItem>,
    private val activity: MonitoringSumatifKepsekActivity
) : android.text.TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: android.text.Editable?) {
        // A null Editable is treated as an empty query.
        val query: String = if (s != null) s.toString() else ""
        MonitoringSumatifKepsekActivity.renderSiswaList(listContainer, allSiswa, activity, query)
    }
}
