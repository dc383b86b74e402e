package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.firebase.Timestamp
import java.util.Date

/**
 * Location for clock-in/out through android.location.LocationManager.
 */
object LocationHelper {

    // The newest last-known fix of the enabled providers; null without permission or fix.
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(context: Context): Location? = try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (_: SecurityException) {
        null
    }

    fun toDict(loc: Location?): Map<String, Any?>? = loc?.let {
        mapOf(
            "lat" to it.latitude,
            "lng" to it.longitude,
            "accuracy" to it.accuracy.toDouble(),
            "clientTs" to Timestamp(Date(it.time))
        )
    }
}
