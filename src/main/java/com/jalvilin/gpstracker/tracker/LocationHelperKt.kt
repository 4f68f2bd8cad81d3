@file:JvmName("LocationHelperKt")

package com.jalvilin.gpstracker.tracker

import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Rounds to numDecimals places: 3.14159.round(2) is 3.14.
 */
fun Double.round(numDecimals: Int): Double {
    val multiplier = 10.0.pow(numDecimals.toDouble())
    return (this * multiplier).roundToLong() / multiplier
}
