package com.oracle.iot.cwservice.data;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map-like type for storing data items.
 * @param <K> items' key type
 * @param <V> items' value type
 */
public final class DataSet<K, V> {
    /**
     * Begins as CopyOnWriteStorage and is replaced by apply() and clear(). Two DataSets share a
     * map only through CopyOnWriteStorage, which copies before its first write.
     */
    private Storage<K, V> storage;

    public DataSet() {
        this.storage = new CopyOnWriteStorage<>();
    }

    public DataSet(DataSet<K, V> other) {
        this.storage = other.storage.copy();
    }

    /**
     * Syntax sugar for access to the element of the map.
     * @param key key to the element to be returned.
     * @return element or null if it is not in the map
     */
    public V get(K key) {
        return storage.get(key);
    }

    /**
     * Returns a map entry set of the data set.
     * @see java.util.Map#entrySet()
     * @return set of map entries
     */
    public Set<Map.Entry<K, V>> entrySet() {
        // Live view of the current map. After apply() or clear() swaps storage, a view held from
        // before no longer reflects this data set.
        return storage.entrySet();
    }

    /**
     * Returns keys set of the data set.
     * @see java.util.Map#keySet()
     * @return set of a data set's keys
     */
    public Set<K> keySet() {
        // Same staleness rule as entrySet().
        return storage.keySet();
    }

    /**
     * Clears data in the data set.
     * The fastest way to do this.
     */
    public void clear() {
        // Replaces storage instead of emptying the map, so copies sharing the old map keep their
        // data.
        this.storage = new CopyOnWriteStorage<>();
    }

    /**
     * Apply a set of operations on the data set
     * @param operations set of operations to be applied
     */
    public void apply(List<Operation<K, V>> operations) {
        // Operations apply in list order, so a later Put or Delete on the same key wins. An empty
        // list changes nothing.
        for (Operation<K, V> operation : operations) {
            storage = storage.apply(operation);
        }
    }

    /**
     * Returns a data set copy with the same data.
     * This operation shouldn't block and should be fast.
     * After this method is performed changes to the both data set don't effect each other.
     * @return copy of the data set
     */
    public DataSet<K, V> copy() {
        // Cheap: a copy-on-write storage is shared, and a write-in-place map is copied once into a
        // fresh copy-on-write storage.
        return new DataSet<>(this);
    }

    /**
     * Owns its HashMap exclusively, so puts and deletes mutate it directly.
     */
    private static final class WriteInPlaceStorage<K, V> extends Storage<K, V> implements Processor<K, V> {
        WriteInPlaceStorage(Map<K, V> data) {
            // Copies the incoming map, which may be shared with other data sets or be the
            // immutable empty map.
            super(new HashMap<>(data));
        }

        /**
         * @see Operation#accept(Processor)
         */
        @Override
        public void process(Put<K, V> put) {
            data.put(put.getKey(), put.getValue());
        }

        /**
         * @see Operation#accept(Processor)
         */
        @Override
        public void process(Delete<K, V> delete) {
            data.remove(delete.getKey());
        }

        @Override
        public Storage<K, V> copy() {
            // Gives the copy a separate map so later writes here don't show through it; this
            // instance stays writable.
            return new CopyOnWriteStorage<>(new HashMap<>(data));
        }

        /**
         * @see Storage#apply(Operation)
         */
        @Override
        public Storage<K, V> apply(Operation<K, V> operation) {
            operation.accept(this);
            return this;
        }
    }

    /**
     * Holds a map that may be shared. It is only read here, and the first apply() switches to a
     * private copy.
     */
    private static final class CopyOnWriteStorage<K, V> extends Storage<K, V> {
        CopyOnWriteStorage() {
            this(Collections.<K, V>emptyMap());
        }

        CopyOnWriteStorage(Map<K, V> data) {
            super(data);
        }

        @Override
        public Storage<K, V> copy() {
            // Sharing is possible because this class never writes to its map.
            return this;
        }

        @Override
        public Storage<K, V> apply(Operation<K, V> operation) {
            // Returns the new storage; the caller must keep it, as DataSet.apply does, or the
            // change is lost.
            return new WriteInPlaceStorage<>(data).apply(operation);
        }
    }

    private static abstract class Storage<K, V> {
        final Map<K, V> data;

        Storage(Map<K, V> data) {
            this.data = data;
        }

        final V get(K key) {
            return data.get(key);
        }

        final Set<Map.Entry<K, V>> entrySet() {
            return data.entrySet();
        }

        final Set<K> keySet() {
            return data.keySet();
        }

        abstract Storage<K, V> copy();

        abstract Storage<K, V> apply(Operation<K, V> operation);
    }

    /**
     * Empty marker type: each instance is a distinct key by identity, and K and V only tie the id
     * to its DataSet type.
     */
    @SuppressWarnings("UnusedParameters")
    public static final class Id<K, V> {
    }

    /**
     * Base interface for operation on the data set.
     * @param <K> data set key type
     * @param <V> data set value type
     */
    public interface Operation<K, V> {
        /**
        * Accept data set operations visitor.
        * @see DataSet.Processor
        */
        void accept(Processor<K, V> processor);
    }

    /**
     * Put operation is to be used for creating/updating single element on the data set.
     * @param <K> data set key type
     * @param <V> data set value type
     */
    public static final class Put<K, V> implements Operation<K, V> {
        private final K key;
        private final V value;

        public Put(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        @Override
        public void accept(Processor<K, V> processor) {
            processor.process(this);
        }

        @Override
        public String toString() {
            // Quoted braces make MessageFormat print literal { and }.
            return MessageFormat.format("Put '{' key: {0}, value: {1} '}'", key, value);
        }
    }

    /**
     * Delete operation is to be used for deleting single element from the dataset.
     * @param <K> data set key type
     * @param <V> data set value type
     */
    public static final class Delete<K, V> implements Operation<K, V> {
        private final K key;

        public Delete(K key) {
            this.key = key;
        }

        public K getKey() {
            return key;
        }

        @Override
        public void accept(Processor<K, V> processor) {
            processor.process(this);
        }

        @Override
        public String toString() {
            return MessageFormat.format("Delete '{' key: {0} '}'", key);
        }
    }

    /**
     * Visitor interface for performing calculations on the data set write operations.
     * @param <K> data set key type
     * @param <V> data set value type
     */
    public interface Processor<K, V> {
        /**
         * Process put operation.
         */
        void process(Put<K, V> put);

        /**
         * Process delete operation.
         */
        void process(Delete<K, V> delete);
    }
}
