/*
 * Holds the distribution channel the app is running as, in one static field that defaults to DEV
 * until init is called with a flavor name. The is... checks compare that field against one or two
 * channel values.
 */
package com.lansatro.commons.utils;

import java.util.HashMap;

public class BuildType {

  public enum BuildName {GPLAY, GPLAY_PAID, AMAZON_FREE, AMAZON_PAID,HUAWEI_FREE, DEV}

  public static BuildName sBuildName = BuildName.DEV;

  @SuppressWarnings("MethodParameterNamingConvention")
  public static void init(String flavor) {
    // A flavor missing from this map makes get return null, so sBuildName becomes null and every
    // is... check returns false.
    sBuildName = new HashMap<String, BuildName>() {
      {
        put("huaweiFree", BuildName.HUAWEI_FREE);
        put("amazonFree", BuildName.AMAZON_FREE);
        put("amazonPaid", BuildName.AMAZON_PAID);
        put("free", BuildName.GPLAY);
        put("full", BuildName.GPLAY_PAID);
        put("dev", BuildName.DEV);
      }
    }.get(flavor);
  }

  public static boolean isHuaweiFree() {
    return sBuildName == BuildName.HUAWEI_FREE;
  }

  public static boolean isAmazon() {
    return sBuildName == BuildName.AMAZON_FREE || sBuildName == BuildName.AMAZON_PAID;
  }

  public static boolean isDev() {
    return sBuildName == BuildName.DEV;
  }

  public static boolean isAmazonPaid() {
    return sBuildName == BuildName.AMAZON_PAID;
  }

  public static boolean isAmazonFree() {
    return sBuildName == BuildName.AMAZON_FREE;
  }

  public static boolean isGPlayPaid() {
    return sBuildName == BuildName.GPLAY_PAID;
  }

  public static boolean isGplayFree() {
    return sBuildName == BuildName.GPLAY;
  }
}
