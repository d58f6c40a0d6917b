// Stand-in for the APK expansion downloader library, which is not served: starts the download service when
// the expansion file is missing and relays the service's state to connected clients on the main thread.
package com.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final List<IDownloaderClient> sClients = new CopyOnWriteArrayList<>();
    private static int sState = 0;
    private static Context sContext;
    private static Class<?> sServiceClass;

    /**
     * The PendingIntent is ignored here, while the library passes it to the service for its
     * notification; this stub never returns DOWNLOAD_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        int obbVersion = Helpers.checkOBBMapping(context);
        if (obbVersion != -1 && Helpers.getObbByVersion(context, obbVersion).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sServiceClass = serviceClass;
        startService();
        return LVL_CHECK_REQUIRED;
    }

    static void startService() {
        if (sContext != null && sServiceClass != null) {
            sContext.startService(new Intent(sContext, sServiceClass));
        }
    }

    static void dispatchState(final int state) {
        sState = state;
        for (final IDownloaderClient client : sClients) {
            sMainHandler.post(() -> client.onDownloadStateChanged(state));
        }
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        final Messenger clientMessenger = new Messenger(new Handler(Looper.getMainLooper()));
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return clientMessenger;
            }

            // Unlike the library, which binds to the service, connect only registers the client
            // and posts a Messenger that reaches no service.
            @Override
            public void connect(Context c) {
                if (!sClients.contains(client)) {
                    sClients.add(client);
                }
                final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()));
                final int state = sState;
                sMainHandler.post(() -> {
                    client.onServiceConnected(serviceMessenger);
                    if (state != 0) {
                        client.onDownloadStateChanged(state);
                    }
                });
            }

            @Override
            public void disconnect(Context c) {
                sClients.remove(client);
            }
        };
    }
}
