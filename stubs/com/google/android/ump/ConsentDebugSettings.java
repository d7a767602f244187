// Stand-in for the User Messaging Platform (consent), which no registry here serves: no consent
// is needed here, so its settings hold nothing.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public static class Builder {
        public Builder(Context context) {
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
