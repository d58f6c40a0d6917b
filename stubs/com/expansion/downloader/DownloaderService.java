// Stand-in for the APK expansion downloader library, which is not served: the download service. The
// download URLs come from the licence server, which always refuses here, so every run ends unlicensed.
package com.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloaderClientMarshaller.dispatchState(IDownloaderClient.STATE_FETCHING_URL);
        DownloaderClientMarshaller.dispatchState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
