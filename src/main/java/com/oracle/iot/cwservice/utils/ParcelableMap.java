/*
 * A Map that forwards every Map method to one delegate map, and that is also Parcelable by writing
 * the delegate as a parcel map and reading it back with readHashMap. Being abstract, it leaves the
 * Parcelable creator to subclasses, which can call the Parcel constructor.
 */
package com.oracle.iot.cwservice.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Implements both {@link Parcelable} and {@link Map}.
 */
public abstract class ParcelableMap<K, V> implements Map<K, V>, Parcelable {

    /**
     * Stored without copying, so changes made through the original reference show up here too. The
     * key, value and entry views come straight from it.
     */
    private final Map<K, V> delegateMap;

    protected ParcelableMap(@NonNull Map<K, V> delegateMap) {
        this.delegateMap = delegateMap;
    }

    /**
     * Reads the map that writeToParcel wrote. The class loader is used to unmarshal the keys and
     * values.
     */
    protected ParcelableMap(@NonNull Parcel source, @Nullable ClassLoader classLoader) {
        this(source.readHashMap(classLoader));
    }

    @Override
    public final void clear() {
        delegateMap.clear();
    }

    @Override
    public final boolean containsKey(Object key) {
        return delegateMap.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        return delegateMap.containsValue(value);
    }

    @NonNull
    @Override
    public final Set<Entry<K, V>> entrySet() {
        return delegateMap.entrySet();
    }

    @Override
    public final V get(Object key) {
        return delegateMap.get(key);
    }

    @Override
    public final boolean isEmpty() {
        return delegateMap.isEmpty();
    }

    @NonNull
    @Override
    public final Set<K> keySet() {
        return delegateMap.keySet();
    }

    @Override
    public final V put(K key, V value) {
        return delegateMap.put(key, value);
    }

    @Override
    public final void putAll(@NonNull Map<? extends K, ? extends V> map) {
        delegateMap.putAll(map);
    }

    @Override
    public final V remove(Object key) {
        return delegateMap.remove(key);
    }

    @Override
    public final int size() {
        return delegateMap.size();
    }

    @NonNull
    @Override
    public final Collection<V> values() {
        return delegateMap.values();
    }

    /**
     * Because equality is delegated, this map equals any Map with the same entries, and hashCode
     * below stays consistent with that.
     */
    @Override
    public final boolean equals(Object other) {
        return other == this || delegateMap.equals(other);
    }

    @Override
    public final int hashCode() {
        return delegateMap.hashCode();
    }

    @Override
    public final int describeContents() {
        // Zero means the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Not final, so a subclass may append its own fields. It must then read them back in the
        // same order after the map.
        parcel.writeMap(delegateMap);
    }

}
