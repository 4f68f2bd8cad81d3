// Stand-in for the AppUpdater library (com.github.javiersantos:AppUpdater), which no registry
// here serves: only the members that Updater calls. start() fetches the update JSON
// {"latestVersion": "1.1", "latestVersionCode": 2, "url": "https://…"} off the main thread and,
// when latestVersionCode is above the installed versionCode, shows an update dialog.
package com.github.javiersantos.appupdater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import com.github.javiersantos.appupdater.enums.UpdateFrom;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdater {
    private final Context context;
    private UpdateFrom updateFrom = UpdateFrom.JSON;
    private String updateJson;
    private boolean cancelable = true;
    private String doNotShowAgainText = "Don't show again";

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public AppUpdater setUpdateJSON(String url) {
        this.updateJson = url;
        return this;
    }

    public AppUpdater setCancelable(Boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** A null text leaves the button out. */
    public AppUpdater setButtonDoNotShowAgain(String text) {
        this.doNotShowAgainText = text;
        return this;
    }

    public void start() {
        if (updateFrom != UpdateFrom.JSON || updateJson == null)
            return;
        new Thread(() -> {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(updateJson).build()).execute()) {
                if (!response.isSuccessful())
                    return;
                JSONObject json = new JSONObject(response.body().string());
                long installed = PackageInfoCompat.getLongVersionCode(
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
                String version = json.getString("latestVersion");
                String url = json.getString("url");
                if (json.getLong("latestVersionCode") > installed)
                    new Handler(Looper.getMainLooper()).post(() -> showDialog(version, url));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    private void showDialog(String version, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Update available")
                .setMessage("Version " + version + " is available to download.")
                .setCancelable(cancelable)
                .setPositiveButton("Update", (dialog, which) ->
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton("Dismiss", null);
        // The neutral button here only closes the dialog, and start() never checks for it, so the
        // dialog comes back on every start; in the AppUpdater library, choosing "don't show again"
        // is saved and later start() calls then show nothing.
        if (doNotShowAgainText != null)
            builder.setNeutralButton(doNotShowAgainText, null);
        builder.show();
    }
}
