/*
 * Creates one managed service for a server URL and its associated worker.
 */
package com.oracle.iot.cwservice.managed;

import com.oracle.iot.cwservice.master.WorkerInfo;

public interface AssociatedWorkerServiceFactory {

    ManagedService create(final String serverUrl, final WorkerInfo associatedWorker);

}
