/*
 * Detects which companion package is installed and links this app to it. Install state is probed
 * by package name, a matching signature with the paid package unlocks features locally, and an
 * explicit broadcast asks the free package for its purchases. All calls use the shared static
 * context, which must be set before any of them run.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.commons.utils.StaticContextHolder;

public class IAPUtils {

  private static final String TAG = "skeleton.IAPUtils";

  public static final String STICKMAN_PAID_PKG = "com.lansatro.animation";
  public static final String STICKMAN_FREE_PKG = "ru.prinoto.stickman";

  public static final String ANSWER_BROADCAST = "ru.prinoto.stickman.iap.answer";
  public static final String REQUEST_BROADCAST = "ru.prinoto.stickman.iap.request";

  public static final String EXTRA_IAPS = "iaps";

  public static final String STICKMAN_IAP_PULL_FILTER = "ru.prinoto.stickman.utils.IAPReceiver";
  public static final String STICKMAN_IAP_PULL_ACTIVITY = "ru.prinoto.stickman.utils.RestoreIAPActivity";

  public static enum STICKMAN_STATE {FREE, PAID, TOO_OLD, NONE}

  public static STICKMAN_STATE isStickmanInstalled() {
    PackageManager pm = StaticContextHolder.mCtx.getPackageManager();

    // The paid package is checked first, so it wins when both are installed; the free one counts
    // as FREE only at version code 105 or higher, else TOO_OLD.
    try {
      pm.getPackageInfo(STICKMAN_PAID_PKG, PackageManager.GET_META_DATA);
      return STICKMAN_STATE.PAID;
    } catch (PackageManager.NameNotFoundException e) {
      Log.d(TAG, "no paid version");
    }

    try {
      PackageInfo pi = pm.getPackageInfo(STICKMAN_FREE_PKG, PackageManager.GET_META_DATA);
      if (pi.versionCode >= 105) {
        return STICKMAN_STATE.FREE;
      } else {
        return STICKMAN_STATE.TOO_OLD;
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.d(TAG, "no free version");
    }

    return STICKMAN_STATE.NONE;
  }

  public static boolean migrateFromPaid(Runnable uiCallback) {
    PackageManager pm = StaticContextHolder.mCtx.getPackageManager();
    // Matches only when both packages are signed with the same certificates; if the paid package
    // is absent the result is not a match, so this returns false without running the callback.
    int sigCheck = pm.checkSignatures(StaticContextHolder.mCtx.getPackageName(), STICKMAN_PAID_PKG);
    if (sigCheck == PackageManager.SIGNATURE_MATCH) {
      Toast.makeText(StaticContextHolder.mCtx, "unlocked via paid version", Toast.LENGTH_SHORT).show();
      uiCallback.run();
      return true;
    }
    return false;
  }

  public static void sendMigrateIAPRequest() {
    Intent intent = new Intent(IAPUtils.REQUEST_BROADCAST);
    // Naming the receiver class makes this an explicit broadcast delivered only to that component.
    intent.setClassName(IAPUtils.STICKMAN_FREE_PKG, IAPUtils.STICKMAN_IAP_PULL_FILTER);
    StaticContextHolder.mCtx.sendBroadcast(intent);
  }
}
