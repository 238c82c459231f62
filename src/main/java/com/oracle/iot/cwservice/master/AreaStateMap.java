/*
 * Maps area ids to AreaState values in a form that can be written to a Parcel and rebuilt from it;
 * storage and parcelling are handled by ParcelableMap.
 */
package com.oracle.iot.cwservice.master;

import android.os.Parcel;
import android.os.Parcelable;

import com.oracle.iot.cwservice.utils.ParcelableMap;

import java.util.HashMap;
import java.util.Map;

public final class AreaStateMap extends ParcelableMap<Long, AreaState> {

    /**
     * Rebuilds the map using AreaStateMap's class loader, which is needed to find the AreaState
     * creator for the values.
     */
    public static final Parcelable.Creator<AreaStateMap> CREATOR = new Parcelable.Creator<AreaStateMap>() {
        @Override
        public AreaStateMap createFromParcel(final Parcel source) {
            return new AreaStateMap(source, AreaStateMap.class.getClassLoader());
        }

        @Override
        public AreaStateMap[] newArray(final int size) {
            return new AreaStateMap[size];
        }
    };

    public AreaStateMap() {
        // Starts with an empty HashMap as the delegate.
        super(new HashMap<Long, AreaState>());
    }

    /**
     * Passes the given map to ParcelableMap as its delegate.
     */
    public AreaStateMap(final Map<Long, AreaState> delegateMap) {
        super(delegateMap);
    }

    AreaStateMap(final Parcel source, final ClassLoader classLoader) {
        super(source, classLoader);
    }

}
