// Stand-in for the ad library's AdRequest, which no registry here serves: it carries nothing and
// contacts no ad service.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
