/*
 * Immutable worker identity and credentials, passed across binder as a Parcelable. Equality and
 * hashing cover all three fields, which lets MasterDevice skip re-saving an unchanged worker.
 */
package com.oracle.iot.cwservice.master;

import android.os.Parcel;
import android.os.Parcelable;

public final class WorkerInfo implements Parcelable {

    private final long id;
    private final String userName;
    private final String password;

    public WorkerInfo(long id, String userName, String password) {
        this.id = id;
        this.userName = userName;
        this.password = password;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(userName);
        dest.writeString(password);
    }

    public static final Parcelable.Creator<WorkerInfo> CREATOR
            = new Parcelable.Creator<WorkerInfo>() {

        @Override
        public WorkerInfo createFromParcel(Parcel source) {

            return new WorkerInfo(
                    source.readLong(),
                    source.readString(),
                    source.readString());
        }

        @Override
        public WorkerInfo[] newArray(int size) {
            return new WorkerInfo[size];
        }
    };

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (this == other) {
            result = true;
        } else if (!(other instanceof WorkerInfo)) {
            result = false;
        } else {
            WorkerInfo otherWorkerInfo = (WorkerInfo)other;
            // Two instances are equal only when id, username and password all match.
            result = this.id == otherWorkerInfo.id &&
                    this.userName.equals(otherWorkerInfo.userName) &&
                    this.password.equals(otherWorkerInfo.password);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its halves, for example (1L<<32)|5 gives 1^5
        // = 4, and then mixes in the strings with multiplier 31.
        int result = (int)(this.id ^ (id >>> 32));
        result = result*31 + userName.hashCode();
        result = result*31 + password.hashCode();
        return result;
    }
}
