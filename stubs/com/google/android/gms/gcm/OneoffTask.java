/*
 * Stand-in for Google Play services' OneoffTask (not on Maven Central). The stand-in's
 * GcmNetworkManager runs a task at once, so the network condition and the window are taken as met.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        /**
         * Unlike Play services, a missing service, tag or window passes here.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
