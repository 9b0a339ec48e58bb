/*
 * Holds one notification's id, category, flag byte, texts and date, and moves it between
 * components as a Parcelable. writeToParcel and the private Parcel constructor must keep the same
 * field order: id, category id, flags, title, dateStr, date, subtitle, message. Instances sort by
 * date, while hashCode uses only the four strings.
 */
package com.valrelio.devices.ancs;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelio.devices.ancs.enums.Category;
import com.valrelio.devices.ancs.enums.EventFlags;

import java.util.Formatter;

public class AncsNotification implements Comparable<AncsNotification>, Parcelable {
    public int id;
    public Category category;
    public byte flags;

    public String title;
    public String subtitle;
    public String message;

    // Message date
    public long date;
    public String dateStr;

    public AncsNotification() {
    }

    private AncsNotification(Parcel in) {
        id = in.readInt();
        // The category travels as its id byte and is mapped back through Category.get.
        category = Category.get(in.readByte());
        flags = in.readByte();
        title = in.readString();

        dateStr = in.readString();
        date = in.readLong();
        subtitle = in.readString();
        message = in.readString();
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        f.format("{id: %d, flags: %s, category: %s, title: %s, subtitle: %s, message: %s, date: %d, dateStr: %s}",
                id, EventFlags.toString(flags), category, title, subtitle, message, date, dateStr);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // XOR of the four string hashes. Null strings count as 0, so a notification whose four
        // strings are all null hashes to 0, whatever its id or date.
        return hashCode(dateStr) ^ hashCode(title) ^ hashCode(subtitle) ^ hashCode(message);
    }

    private static int hashCode(String s) {
        return s == null ? 0 : s.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AncsNotification> CREATOR = new Creator<AncsNotification>() {
        @Override
        public AncsNotification createFromParcel(Parcel in) {
            return new AncsNotification(in);
        }

        @Override
        public AncsNotification[] newArray(int size) {
            return new AncsNotification[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // Here this.flags is the notification's own flag byte, while the parameter flags holds the
        // Parcelable write flags and is not written.
        dest.writeByte(category.id);
        dest.writeByte(this.flags);
        dest.writeString(title);
        dest.writeString(dateStr);
        dest.writeLong(date);
        dest.writeString(subtitle);
        dest.writeString(message);

    }

    /**
     * Uses explicit comparisons instead of returning the long difference, which would not fit in
     * an int. Dates 5 and 9 give -1, and equal dates give 0.
     */
    @Override
    public int compareTo(AncsNotification o) {
        if (date < o.date) {
            return -1;
        }
        if (date > o.date) {
            return 1;
        }
        return 0;
    }
}
