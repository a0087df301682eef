// Stand-in for Google Play services' GooglePlayServicesUtil: no Google Play services package is
// served here, so there is no licence text to give; it contacts nothing.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}
