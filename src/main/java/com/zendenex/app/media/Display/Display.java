/*
 * Display.Mode copies the four values of a platform display mode into an object that can be
 * written to a Parcel and read back from one. It is built either from the platform mode or from a
 * Parcel. writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.zendenex.app.media.Display;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the display mode type that the helpers hand around. Modes travel between the activity and
 * the media service as intent extras, so they are parcelable.
 */
public class Display {

    public static class Mode implements Parcelable {
        private final int modeId;
        private final int physicalWidth;
        private final int physicalHeight;
        private final float refreshRate;

        /**
         * android.view.Display.Mode exists from API level 23, so this constructor can only run
         * there; the values are copied once, at construction.
         */
        public Mode(android.view.Display.Mode mode) {
            this.modeId = mode.getModeId();
            this.physicalWidth = mode.getPhysicalWidth();
            this.physicalHeight = mode.getPhysicalHeight();
            this.refreshRate = mode.getRefreshRate();
        }

        /**
         * Reads in the exact order that writeToParcel writes, namely id, width, height and then
         * refresh rate; changing only one side shifts every field.
         */
        private Mode(Parcel in) {
            modeId = in.readInt();
            physicalWidth = in.readInt();
            physicalHeight = in.readInt();
            refreshRate = in.readFloat();
        }

        public int getModeId() {
            return modeId;
        }

        public int getPhysicalWidth() {
            return physicalWidth;
        }

        public int getPhysicalHeight() {
            return physicalHeight;
        }

        public float getRefreshRate() {
            return refreshRate;
        }

        @Override
        public int describeContents() {
            // Zero, since no file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(modeId);
            dest.writeInt(physicalWidth);
            dest.writeInt(physicalHeight);
            dest.writeFloat(refreshRate);
        }

        /**
         * The Parcelable framework looks up this public static CREATOR field by name to rebuild
         * Mode objects and arrays from a Parcel.
         */
        public static final Creator<Mode> CREATOR = new Creator<Mode>() {
            @Override
            public Mode createFromParcel(Parcel in) {
                return new Mode(in);
            }

            @Override
            public Mode[] newArray(int size) {
                return new Mode[size];
            }
        };
    }
}
