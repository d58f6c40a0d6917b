/*
 * Ignores the Intent's action and, on every delivery, asks the shared Manifest singleton to reload
 * its data.
 */
package ru.prinoto.stickman.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.prinoto.stickman.units.manifest.Manifest;

public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // locale changed: reload the manifest
        context.getResources().getConfiguration().locale.getLanguage();

        Manifest.getInstance().requestReload();
    }
}
