// Stand-in for the APK expansion downloader library, which is not served: a client's connection to the service.
package com.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
