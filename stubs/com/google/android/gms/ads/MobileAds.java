// Stand-in for the ad library's MobileAds: it takes the request configuration and contacts nothing.
package com.google.android.gms.ads;

public class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
