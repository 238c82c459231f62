package com.oracle.iot.cwservice.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data base class.
 * It is responsible for managing data.
 */
public final class DataBase {
    /** Locations tracked by the cloud. Maps TrackedLocation id into the tracked location. */
    public final static DataSet.Id<Long, TrackedLocation> TRACKED_LOCATIONS = new DataSet.Id<>();

    /** Hazards tracked by the cloud. Maps TrackedHazard id into the tracked hazard. */
    public final static DataSet.Id<Long, TrackedHazard> TRACKED_HAZARDS = new DataSet.Id<>();

    /**
     * Guards dataSets and activeWriter; both are only read or replaced while holding it.
     */
    private final Object lock = new Object();

    /**
     * Copy-on-write, so listeners can register or unregister from any thread, even while commit is
     * iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private DataSets dataSets = new DataSets();

    private Writer activeWriter;

    /**
     * Only these two ids are registered, so get() with any other id returns null. Id declares no
     * equals, so lookups match by identity.
     */
    public DataBase() {
        dataSets.put(TRACKED_LOCATIONS, new DataSet<Long, TrackedLocation>());
        dataSets.put(TRACKED_HAZARDS, new DataSet<Long, TrackedHazard>());
    }

    /**
     * Open a read session.
     * All session methods are thread safe.
     * After a reader was opened, all the changes that are done via writer session become
     * visible in a read session after a writer session is committed.
     * @return read session
     */
    public Reader read() {
        // The Reader copies the current sets under the lock, so it sees one committed state and no
        // later commit.
        synchronized (lock) {
            return new Reader(dataSets);
        }
    }

    /**
     * Open a write session. First acquires and exclusive lock.
     * All session methods are thread safe.
     * All changes are committed to the database on commit method
     * @return write session
     */
    public Writer write() {
        // At most one Writer exists at a time; callers block here until the active one calls
        // commitAndRelease.
        synchronized (lock) {
            while (activeWriter != null) {
                try {
                    lock.wait();
                } catch (InterruptedException exc) {
                    // The InterruptedException is wrapped unchecked, so write() declares no
                    // checked exception.
                    throw new RuntimeException(exc);
                }
            }
            activeWriter = new Writer(dataSets);
            return activeWriter;
        }
    }

    /**
     * Register a listener.
     * @param listener listener to be registered
     */
    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Unregister listener.
     * @param listener listener to be unregistered
     */
    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    void commit(DataSets dataSets) {
        synchronized (lock) {
            // Copies again so that edits the writer makes after committing cannot reach the stored
            // state.
            this.dataSets = dataSets.copy();
            activeWriter = null;
            // Wakes threads waiting in write() now that activeWriter is cleared.
            lock.notifyAll();
            // Listeners run on the committing thread while the lock is held, so a slow listener
            // delays every read() and write().
            for (Listener listener : listeners) {
                listener.onDataBaseChanged();
            }
        }
    }

    /**
     * Contains map from data sets ids to the actual data sets.
     */
    private final static class DataSets {
        private final Map<DataSet.Id<?, ?>, DataSet<?, ?>> dataSetMap;

        DataSets() {
            this(new HashMap<DataSet.Id<?, ?>, DataSet<?, ?>>());
        }

        private DataSets(Map<DataSet.Id<?, ?>, DataSet<?, ?>> dataSetMap) {
            this.dataSetMap = dataSetMap;
        }

        <K, V> void put(DataSet.Id<K, V> id, DataSet<K, V> dataSet) {
            dataSetMap.put(id, dataSet);
        }

        <K, V> DataSet<K, V> get(DataSet.Id<K, V> id) {
            //noinspection unchecked
            return (DataSet<K, V>) dataSetMap.get(id);
        }

        DataSets copy() {
            Map<DataSet.Id<?, ?>, DataSet<?, ?>> copy = new HashMap<>();
            for (Map.Entry<DataSet.Id<?, ?>, DataSet<?, ?>> entry : dataSetMap.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
            return new DataSets(copy);
        }
    }

    /**
     * Interface to be used for reaction on data base changes.
     */
    public interface Listener {
        void onDataBaseChanged();
    }

    /**
     * Class to be used to access data from the data base.
     * Read changes are isolated. Read of the session is frozen.
     * New changes will be read next time a session will be opened.
     */
    public class Reader {
        /**
         * Private snapshot taken at construction. For a Writer, this is the working copy that
         * commit publishes.
         */
        DataSets dataSets;

        Reader(DataSets dataSets) {
            this.dataSets = dataSets.copy();
        }

        public final <K, V> DataSet<K, V> get(DataSet.Id<K, V> id) {
            return dataSets.get(id);
        }
    }

    /**
     * Class you should use to make changes to the data base
     */
    public final class Writer extends Reader {
        Writer(DataSets dataSets) {
            super(dataSets);
        }

        /**
         * Must be called once per writer; until then every other write() call blocks.
         */
        public void commitAndRelease() {
            DataBase.this.commit(dataSets);
        }
    }
}
