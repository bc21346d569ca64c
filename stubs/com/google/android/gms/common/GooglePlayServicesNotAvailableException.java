// Stand-in for Google Play services' "not available" error, thrown by the AdvertisingIdClient stand-in.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (" + errorCode + ")");
    }
}
