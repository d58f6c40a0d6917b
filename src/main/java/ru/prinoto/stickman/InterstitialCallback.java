/*
 * Forwards ad calls to a delegate class named in sDelegate through reflection, so this class
 * builds without a compile-time link to it. Each call looks the class and method up again. Any
 * failure, including a missing class, is printed and swallowed, and the query methods then return
 * false. The lifecycle hooks and several other methods are empty.
 */
package ru.prinoto.stickman;

import android.app.Activity;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.widgets.AgeDialog;

public class InterstitialCallback {

  // ad delegate class, looked up by reflection
  private static String sDelegate = "ru.prinoto.stickman.AppodealDelegate";

  public static void initRewarded(Activity act) {
  }

  public static boolean isRewardedLoaded() {
    try {
      return (Boolean) Class.forName(sDelegate).getMethod("isRewardedLoaded").invoke(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static void loadRewarded() {
    try {
      Class.forName(sDelegate).getMethod("loadRewarded").invoke(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void showRewarded(Activity act) {
    try {
      Class.forName(sDelegate).getMethod("showRewarded", Activity.class).invoke(null, act);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the delegate's static TEST field; getDeclaredField finds it only if it is declared on
   * that class itself.
   */
  public static void setTest(boolean isTest) {
    try {
      Class.forName(sDelegate).getDeclaredField("TEST").setBoolean(null, isTest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The delegate's init receives the app id from a string resource and a Boolean that is true when
   * AgeDialog.isAdult returns false.
   */
  public static void init(Activity activity) {
    String id = activity.getString(R.string.appodeal);
    try {
      Class.forName(sDelegate).getMethod("init", String.class, Activity.class, Boolean.class).
          invoke(null, id, activity, !AgeDialog.isAdult());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void onDestroy(Activity activity) {
  }


  public static void onPause(Activity activity) {
  }


  public static void onResume(Activity activity) {
  }


  public static void onStop(Activity a) {
  }


  public static void showInterstitial(Activity activity) {
    try {
      Class.forName(sDelegate).getMethod("showInterstitial", Activity.class).invoke(null, activity);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void doLoadInterstitial(Activity activity) {
  }

  public static boolean isInterstitialLoaded() {
    try {
      return (Boolean) Class.forName(sDelegate).getMethod("isInterstitialLoaded").invoke(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }


  public static void onStart(Activity a) {
  }


  public static boolean onBackPressed() {
    return false;
  }

}
