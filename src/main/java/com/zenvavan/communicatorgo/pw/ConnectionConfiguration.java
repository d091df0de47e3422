/*
 * Holds the server address, port and login credentials for one connection, and carries them
 * between Android components as a Parcelable. The Parcel constructor reads the fields in the same
 * order that writeToParcel writes them: address, port, email, password. Changing one order without
 * the other would put values into the wrong fields.
 */
package com.zenvavan.communicatorgo.pw;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionConfiguration implements Parcelable {

    public String destinationAddress = "";
    /**
     * A value of -1 means no port has been given. The no-argument constructor keeps this value.
     */
    public int destinationPort = -1;
    public String email = "";
    public String password = "";

    public ConnectionConfiguration() {
    }

    public ConnectionConfiguration(String destinationAddress, int destinationPort) {
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
    }

    /**
     * The reads must stay in the same order and types as the writes in writeToParcel. A Parcel has
     * no field names, only positions.
     */
    public ConnectionConfiguration(Parcel in) {
        destinationAddress = in.readString();
        destinationPort = in.readInt();
        email = in.readString();
        password = in.readString();
    }

    public static final Creator<ConnectionConfiguration> CREATOR = new Creator<ConnectionConfiguration>() {
        @Override
        public ConnectionConfiguration createFromParcel(Parcel in) {
            return new ConnectionConfiguration(in);
        }

        @Override
        public ConnectionConfiguration[] newArray(int size) {
            return new ConnectionConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and an int, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(destinationAddress);
        parcel.writeInt(destinationPort);
        parcel.writeString(email);
        parcel.writeString(password);
    }

    @Override
    public String toString() {
        return "ConnectionConfiguration [destinationAddress=" + destinationAddress + ", destinationPort="
                + destinationPort + ", email=" + email + ", password=" + password + "]";
    }
}
