/*
 * Defines an event holding a network connectivity state as an int code that starts unspecified and
 * is set through a constructor or one of three setters.
 */
package com.zenvavan.communicatorgo.common;

public class ConnectivityEvents {

    public static class ConnectivityChanged {

        /**
         * Default for the no-argument constructor, kept until a setter runs.
         */
        public static final int TYPE_UNSPECIFIED = -2;
        public static final int TYPE_UNAVAILABLE = -1;
        public static final int TYPE_MOBILE = 1;
        public static final int TYPE_OTHER = 0;

        public int networkType = TYPE_UNSPECIFIED;

        public ConnectivityChanged() {
        }

        public ConnectivityChanged(int networkType) {
            // Any int is stored as given, including values outside the four constants.
            this.networkType = networkType;
        }

        public void setNotConnected() {
            this.networkType = TYPE_UNAVAILABLE;
        }

        public void setMobileConnected() {
            this.networkType = TYPE_MOBILE;
        }

        public void setOtherConnected() {
            this.networkType = TYPE_OTHER;
        }

        @Override
        public String toString() {
            // Prints the raw code, so mobile shows as 1.
            return "ConnectivityChanged{" +
                    "networkType=" + networkType +
                    '}';
        }
    }
}
