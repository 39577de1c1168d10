/*
 * Switches the monitored session when the user picks another entry in the session spinner, then
 * reloads with the current ujian.
 */
package com.miterix.mysmansawabula

import android.view.View
import android.widget.AdapterView

class MonitoringSumatifSesiSelectedListener(
    private val activity: MonitoringSumatifKepsekActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        if (activity.isSpinnerSesiInit) return
        val option = activity.listSesiOpsi[pos]
        // Picking the key that is already selected does nothing, so no duplicate load is sent.
        if (option.sessionKey != activity.selectedSessionKey) {
            activity.selectedSessionKey = option.sessionKey
            activity.loadMonitoringSumatif(activity.selectedUjianId, activity.selectedSessionKey)
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
