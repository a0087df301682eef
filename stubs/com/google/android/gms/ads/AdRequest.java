// Stand-in for the Google Mobile Ads AdRequest: no Google Play services package is served here.
// It holds no data and contacts nothing; only the members the app calls are given.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {
        /**
         * The id is dropped here; the real builder keeps it to mark a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
