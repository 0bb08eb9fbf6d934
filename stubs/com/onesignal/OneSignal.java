// Stand-in for the OneSignal push SDK (version 3), a cloud push service that can't be had here:
// it holds just the members that WebViewActivity calls and logs that push was set up.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    public enum LOG_LEVEL { WARN }

    public enum OSInFocusDisplayOption { Notification }

    private static LOG_LEVEL logLevel = LOG_LEVEL.WARN;

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        logLevel = logCatLevel;
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public void init() {
            Log.w("OneSignal", "Push set up (stand-in) for " + context.getPackageName() + ": in focus "
                    + displayOption + ", unsubscribe when disabled " + unsubscribeWhenDisabled + ", log level " + logLevel);
        }
    }
}
