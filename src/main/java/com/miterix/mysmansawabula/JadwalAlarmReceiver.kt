/*
 * Posts a teaching reminder notification each time the broadcast arrives, using the mapel, kelas
 * and jam extras, with placeholder text when one is absent. On Android O and later it registers a
 * high-importance channel before posting, and tapping the notification opens DashboardGuruActivity
 * as a fresh task.
 */
package com.miterix.mysmansawabula

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

class JadwalAlarmReceiver : BroadcastReceiver() {

    private val CHANNEL_ID = "jadwal_mengajar_channel"
    private val CHANNEL_NAME = "Notifikasi Jadwal Mengajar"

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra does not fail: with no "kelas" extra the text reads, for example, "07:30
        // - Fisika di Kelas Kelas".
        val mapel = intent.getStringExtra("mapel") ?: "Pelajaran"
        val kelas = intent.getStringExtra("kelas") ?: "Kelas"
        val jam = intent.getStringExtra("jam") ?: "00:00"
        
        // Membuat ID unik pakai waktu sekarang agar jadwal lain di jam sama tidak tertimpa
        val notifId = System.currentTimeMillis().toInt()

        val intentTap = Intent(context, DashboardGuruActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes any activities already in the target task, so
        // the dashboard starts as its only screen.
        intentTap.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        
        // Android 12+: PendingIntent wajib memakai FLAG_IMMUTABLE atau FLAG_MUTABLE
        val pendingIntent = PendingIntent.getActivity(
            context, 
            0, 
            intentTap, 
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Menggunakan IMPORTANCE_HIGH (4) agar muncul di atas & bunyi
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Pengingat jadwal masuk kelas"
                enableLights(true)
                lightColor = android.graphics.Color.BLUE
                enableVibration(true)
            }
            // Creating the same channel again on every broadcast is allowed; Android keeps the
            // existing importance setting and only updates the name and description.
            notificationManager.createNotificationChannel(channel)
        }

        // The builder must use the same CHANNEL_ID as the channel created above, or Android O and
        // later will not show the notification.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Waktunya Mengajar! 🔔")
            .setContentText("$jam - $mapel di Kelas $kelas")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("Segera menuju kelas $kelas untuk mata pelajaran $mapel pada pukul $jam. Jangan terlambat!"))
            .setPriority(NotificationCompat.PRIORITY_HIGH) // Cadangan Pre-Oreo
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        notificationManager.notify(notifId, builder.build())
    }
}
