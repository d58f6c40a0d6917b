// Stand-in for the APK expansion downloader library, which is not served: a client's proxy to the
// download service.
package com.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
    private static int sFlags;

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void requestContinueDownload() {
                DownloaderClientMarshaller.startService();
            }

            @Override
            public void setDownloadFlags(int flags) {
                sFlags = flags;
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
            }
        };
    }
}
