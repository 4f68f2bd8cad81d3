package com.jalvilin.gpstracker

import android.app.Application
import android.content.Context

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class App : Application() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // appContext is only set here. Reading it earlier, as TrackerRegistration's preferences
        // do, throws on lateinit access.
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext : Context
        /**
         * Parsed in UTC with the US locale, and falls back to 0 if parsing yields null.
         */
        val Expiry : Long = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse("2023/10/01 00:00:00")?.time ?: 0L
    }
}
