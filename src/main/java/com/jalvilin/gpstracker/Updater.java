/*
 * Checks for an app update against a JSON feed as soon as an instance is constructed, showing a
 * prompt the user cannot cancel.
 */
package com.jalvilin.gpstracker;

import android.content.Context;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class Updater {
    /**
     * Field initializers run before the constructor body, so this property must be set before
     * construction to take effect.
     */
    String UpdateUrl = System.getProperty("tracker.update", "https://updates.example/Apps/GpsTracker/update.json");

    public Updater(Context ctx) {
        AppUpdater updater = new AppUpdater(ctx);
        updater.setUpdateFrom(UpdateFrom.JSON)
                .setUpdateJSON(getUpdateUrl())
                .setCancelable(false)
                .setButtonDoNotShowAgain(null)
                .start();
    }

    String getUpdateUrl() {
        return UpdateUrl;
    }
}
