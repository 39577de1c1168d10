/*
 * Handles ujian spinner picks, skipping them while isSpinnerUjianInit is set or when the id is
 * unchanged; otherwise it stores the new id and reloads.
 */
package com.miterix.mysmansawabula

import android.view.View
import android.widget.AdapterView

class MonitoringSumatifUjianSelectedListener(
    private val activity: MonitoringSumatifKepsekActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        if (activity.isSpinnerUjianInit) return
        val option = activity.listUjianOpsi[pos]
        if (option.ujianId != activity.selectedUjianId) {
            activity.selectedUjianId = option.ujianId
            // The session key is cleared first, so the reload starts with no session chosen.
            activity.selectedSessionKey = ""
            activity.loadMonitoringSumatif(activity.selectedUjianId, "")
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
