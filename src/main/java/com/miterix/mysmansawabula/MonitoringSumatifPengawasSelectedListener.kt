/*
 * Redraws the pengawas list on every spinner selection; the chosen position and id are not read
 * here.
 */
package com.miterix.mysmansawabula

import android.view.View
import android.widget.AdapterView

class MonitoringSumatifPengawasSelectedListener(
    private val activity: MonitoringSumatifKepsekActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        activity.renderPengawasList()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
