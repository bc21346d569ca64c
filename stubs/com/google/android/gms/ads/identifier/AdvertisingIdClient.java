// Stand-in for Google Play services' advertising ID client, an ad service not rebuilt here.
// Its answer is set with setAnswer: an ID (tracking allowed or limited), or no Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class AdvertisingIdClient {
    private static volatile Info answer = null;

    /** id null: Play services not available. */
    public static void setAnswer(String id, boolean limitAdTracking) {
        answer = id != null ? new Info(id, limitAdTracking) : null;
    }

    public static Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        Info info = answer;
        if (info == null) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
