/*
 * Stand-in for the consent SDK (not served by any registry here). The user is outside the EEA:
 * no consent form is needed, and ad requests are plain ones.
 */
package com.ayoubfletcher.consentsdk;

import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class ConsentSDK {

    public static boolean isUserLocationWithinEea(Context context) {
        return false;
    }

    public static AdRequest getAdRequest(Context context) {
        return new AdRequest();
    }

    /** Outside the EEA consent is not asked: the answer is given at once. */
    public void checkConsent(ConsentCallback callback) {
        callback.onResult(true);
    }

    public abstract static class ConsentCallback {
        public abstract void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    public static class Builder {
        /** The consent form; the stand-in never shows it. */
        public static Dialog dialog;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addCustomLogTag(String tag) {
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            return this;
        }

        public ConsentSDK build() {
            dialog = new Dialog(context);
            return new ConsentSDK();
        }
    }
}
