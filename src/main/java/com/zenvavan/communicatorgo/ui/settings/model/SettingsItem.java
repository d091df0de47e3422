/*
 * Holds a settings row's id, title, summary and icon resource id, and flattens them into a Parcel
 * and back. writeToParcel and the Parcel constructor must use the same field order: int, string,
 * string, int. CREATOR is what the framework calls to rebuild an item.
 */
package com.zenvavan.communicatorgo.ui.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the main settings list; Parcelable so it can travel in an intent extra or fragment
 * arguments to the sub-settings screen.
 */
public class SettingsItem implements Parcelable {

    private int id;
    private String title;
    private String summary;
    private int iconResId;

    public SettingsItem(int id, String title, String summary, int iconResId) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.iconResId = iconResId;
    }

    /**
     * Reads in exactly writeToParcel's order; changing one without the other swaps fields on the
     * way back.
     */
    protected SettingsItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        summary = in.readString();
        iconResId = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getIconResId() {
        return iconResId;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeInt(iconResId);
    }

    public static final Creator<SettingsItem> CREATOR = new Creator<SettingsItem>() {
        @Override
        public SettingsItem createFromParcel(Parcel in) {
            return new SettingsItem(in);
        }

        @Override
        public SettingsItem[] newArray(int size) {
            return new SettingsItem[size];
        }
    };
}
