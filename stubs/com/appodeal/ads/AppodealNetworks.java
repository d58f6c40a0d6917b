// Stand-in for the Appodeal SDK, which is not served: the network names callers may disable.
package com.appodeal.ads;

public final class AppodealNetworks {
    public static final String A4G = "a4g";
    public static final String ADCOLONY = "adcolony";
    public static final String ADMOB = "admob";
    public static final String APPLOVIN = "applovin";
    public static final String APPODEAL = "appodeal";
    public static final String APPODEALX = "appodealx";
    public static final String BIDMACHINE = "bidmachine";
    public static final String CHARTBOOST = "chartboost";
    public static final String FACEBOOK = "facebook";
    public static final String INMOBI = "inmobi";
    public static final String IRONSOURCE = "ironsource";
    public static final String MINTEGRAL = "mintegral";
    public static final String MY_TARGET = "my_target";
    public static final String OGURY = "ogury";
    public static final String STARTAPP = "startapp";
    public static final String TAPJOY = "tapjoy";
    public static final String UNITY_ADS = "unity_ads";
    public static final String VUNGLE = "vungle";
    public static final String YANDEX = "yandex";

    private AppodealNetworks() {
    }
}
