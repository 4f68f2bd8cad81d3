package com.jalvilin.gpstracker.tracker

import android.location.Location
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Rounds to numDecimals places: 3.14159.round(2) is 3.14.
 */
fun Double.round(numDecimals: Int): Double {
    val multiplier = 10.0.pow(numDecimals.toDouble())
    return (this * multiplier).roundToLong() / multiplier
}

object LocationHelper {
    /**
     * Builds one comma-separated report; the latitude and longitude strings already carry their
     * hemisphere after a comma. Numbers use Locale.ROOT, so a decimal comma never adds a field.
     */
    fun getTrackerDataString(loc: Location): String {
        val fmtSpeed = DecimalFormat("000.00", DecimalFormatSymbols(Locale.ROOT))
        val fmtDirection = DecimalFormat("000", DecimalFormatSymbols(Locale.ROOT))

        // Speed Mi/h = Speed m/s * 2.23693629
        // Speed kn   = speed m/s * 1.94384
        val speedKnots = loc.speed * 1.94384

        /*
        0 	*HQ,
        1	$1234567890 (imei/device_id)
        2	V1
        3	121212 (time - 12h 12m 12s)
        4	A (location status)
        5	1234.7333 (Latitude)
        6	N (North) / S (South)
        7	03456.7345 (Longitude)
        8	E (East) / W (West)
        9	35.00 (speed in knots)
        10	045 (course/direction) 0-360 degrees (0 * = North
        11	151212 (date) 15th Dec 2012
        12	FFFF7BFF (status code)
        13	455,03,0,4401	(Magic No. parameters)
        14 	#
        */

        val res = mutableListOf<Any>()
        res.add("*HQ")
        // trackerId must be set before building a report, or this throws.
        res.add(TrackerSettings.trackerId.value!!)
        res.add("V1")
        res.add(getTimeString(loc.time))
        res.add("A")
        res.add(getLatitudeDM(loc.latitude))
        res.add(getLongitudeDM(loc.longitude))
        res.add(fmtSpeed.format(speedKnots))
        res.add(fmtDirection.format(loc.bearing))
        res.add(getDateString(loc.time))
        res.add("FFFF9FFF,429,02,103,392#")

        return res.joinToString(",")
    }

    private fun getTimeString(time: Long): String {
        // UTC keeps the time and date fields independent of the device time zone.
        val dateFormat = SimpleDateFormat("HHmmss", Locale.ROOT)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))

        return dateFormat.format(time)
    }

    private fun getDateString(time: Long): String {
        val dateFormat = SimpleDateFormat("ddMMyy", Locale.ROOT)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))

        return dateFormat.format(time)
    }

    /**
     * Degrees and minutes as ddmm.mmmm; 12.5 gives "1230.0000,N", and -12.5 gives the same digits
     * with S.
     */
    private fun getLatitudeDM(latitude: Double): String {
        var _latitude = Math.abs(latitude)
        val latDegrees = _latitude.toInt()
        _latitude -= latDegrees
        val latMinutes = _latitude * 60

        val digitFormat = DecimalFormat("00", DecimalFormatSymbols(Locale.ROOT))
        val decimalFormat = DecimalFormat("00.0000", DecimalFormatSymbols(Locale.ROOT))

        var res = ""
        res += digitFormat.format(latDegrees)
        res += decimalFormat.format(latMinutes)
        if (latitude < 0) res += ",S" else res += ",N"

        return res
    }

    /**
     * Uses three degree digits; -34.25 gives "03415.0000,W".
     */
    private fun getLongitudeDM(longitude: Double): String {
        var _longitude = Math.abs(longitude)
        val longDegrees = _longitude.toInt()
        _longitude -= longDegrees
        val longMinutes = _longitude * 60

        val digitFormat = DecimalFormat("000", DecimalFormatSymbols(Locale.ROOT))
        val decimalFormat = DecimalFormat("00.0000", DecimalFormatSymbols(Locale.ROOT))

        var res = ""
        res += digitFormat.format(longDegrees)
        res += decimalFormat.format(longMinutes)
        if (longitude < 0) res += ",W" else res += ",E"

        return res
    }
}
