/*
 * Carries an ordered list of course definition and version id pairs between Android components
 * inside a Bundle. The pairs live in two parallel lists that add keeps the same length, so index i
 * in both lists belongs to one pair. The Parcel form is the pair count followed by each definition
 * id and its version id, and the Parcel constructor reads them back in that same order.
 */
package com.valrelio.sync.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CourseSet implements Parcelable {
    public static final Parcelable.Creator<CourseSet> CREATOR = new Parcelable.Creator<CourseSet>() {
        public CourseSet createFromParcel(final Parcel source) {
            return new CourseSet(source);
        }

        public CourseSet[] newArray(final int size) {
            return new CourseSet[size];
        }
    };
    private static final String EXTRA_KEY_COURSE_SET = "CourseSet";
    private final ArrayList<Integer> mCourseDefIds;
    private final ArrayList<Integer> mCourseVerIds;

    public CourseSet() {
        mCourseDefIds = new ArrayList<Integer>();
        mCourseVerIds = new ArrayList<Integer>();
    }

    protected CourseSet(final Parcel source) {
        this();
        final int length = source.readInt();
        for (int i = 0; i < length; i++) {
            add(source.readInt(), source.readInt());
        }
    }

    /**
     * Returns null when the bundle is null or holds nothing under the key, which includes the case
     * where an empty set was passed to put.
     */
    public static CourseSet get(final Bundle b) {
        return b == null ? null : b.getParcelable(EXTRA_KEY_COURSE_SET);
    }

    public void put(final Bundle b) {
        if (size() == 0) {
            return;
        }

        b.putParcelable(EXTRA_KEY_COURSE_SET, this);
    }

    public int getCourseDefId(final int i) {
        return mCourseDefIds.get(i);
    }

    public int getCourseVerId(final int i) {
        return mCourseVerIds.get(i);
    }

    public int size() {
        return mCourseDefIds.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // For the pairs (7,3) and (8,4) this writes 2, 7, 3, 8, 4.
        final int length = mCourseDefIds.size();
        dest.writeInt(length);
        for (int i = 0; i < length; i++) {
            dest.writeInt(mCourseDefIds.get(i));
            dest.writeInt(mCourseVerIds.get(i));
        }
    }

    public void add(final int courseDefId, final int courseVerId) {
        mCourseDefIds.add(courseDefId);
        mCourseVerIds.add(courseVerId);
    }
}
