/*
 * Carries the master device's calls between processes over Binder. A client gets an
 * ICWMasterDevice from asInterface; when the binder lives in another process, each call goes
 * through Proxy, which writes the interface token and any argument into a Parcel, transacts with a
 * fixed code, and then reads an exception marker followed by the reply. On the service side,
 * Stub.onTransact checks the token, dispatches by code to the abstract methods a subclass
 * implements, and writes results back in the same layout. Proxy and onTransact share DESCRIPTOR
 * and the TRANSACTION codes, so any change to a code, a parameter or the order of writes must be
 * made on both sides together.
 */
package com.oracle.iot.cwservice.master;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for reading the master device's readings, setting its associated worker and
 * checked state, and registering master device listeners, with its Stub and Proxy written out by
 * hand.
 */
public interface ICWMasterDevice extends IInterface {

    DeviceState getDeviceState() throws RemoteException;

    Location getPosition() throws RemoteException;

    /**
     * The three AreaStateMap getters share one parcel type and differ only in their transaction
     * code, so swapping two codes would quietly return the wrong map rather than fail.
     */
    AreaStateMap getLocationStates() throws RemoteException;

    AreaStateMap getHazardStates() throws RemoteException;

    AreaStateMap getProjectStates() throws RemoteException;

    /**
     * Floats cross Binder as plain values, so unlike the object getters these two can never return
     * null.
     */
    float getPressure() throws RemoteException;

    float getIlluminance() throws RemoteException;

    WorkerInfo getAssociatedWorker() throws RemoteException;

    /**
     * The wire format carries a null marker, so null can be passed, and it reaches the
     * implementation as null.
     */
    void setAssociatedWorker(WorkerInfo associatedWorker) throws RemoteException;

    CheckedState getCheckedState() throws RemoteException;

    void setCheckedState(CheckedState checkedState) throws RemoteException;

    /**
     * The listener's binder is sent rather than the object, so the implementation receives either
     * the caller's own listener, when both are in one process, or a Proxy for it.
     */
    void registerListener(ICWMasterDeviceListener listener) throws RemoteException;

    void unregisterListener(ICWMasterDeviceListener listener) throws RemoteException;

    /**
     * Subclassed on the service side to supply the methods; a Stub is both the implementation and
     * the binder that clients talk to.
     */
    public abstract static class Stub extends Binder implements ICWMasterDevice {

        /**
         * Written as the interface token on every Proxy call, checked by enforceInterface, and
         * returned for INTERFACE_TRANSACTION, so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.oracle.iot.cwservice.master.ICWMasterDevice";

        /**
         * These codes must match in both processes. They start at 1, the lowest code Binder allows
         * for user calls.
         */
        static final int TRANSACTION_getDeviceState = 1;
        static final int TRANSACTION_getPosition = 2;
        static final int TRANSACTION_getLocationStates = 3;
        static final int TRANSACTION_getHazardStates = 4;
        static final int TRANSACTION_getProjectStates = 5;
        static final int TRANSACTION_getPressure = 6;
        static final int TRANSACTION_getIlluminance = 7;
        static final int TRANSACTION_getAssociatedWorker = 8;
        static final int TRANSACTION_setAssociatedWorker = 9;
        static final int TRANSACTION_getCheckedState = 10;
        static final int TRANSACTION_setCheckedState = 11;
        static final int TRANSACTION_registerListener = 12;
        /**
         * A new call needs the next free code; renumbering an existing code makes clients that use
         * the other numbering reach the wrong method.
         */
        static final int TRANSACTION_unregisterListener = 13;

        public Stub() {

            // Lets queryLocalInterface return this object, so a caller in the same process skips
            // parceling altogether.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, so callers must check the result before calling through
         * it.
         */
        public static ICWMasterDevice asInterface(IBinder obj) {

            ICWMasterDevice masterDeviceInterface;

            if (obj == null) {
                masterDeviceInterface = null;
            } else {
                // A caller in the same process gets the object itself, and any other caller gets a
                // Proxy that parcels each call.
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                if (iface != null && iface instanceof ICWMasterDevice) {
                    masterDeviceInterface = (ICWMasterDevice) iface;
                } else {
                    masterDeviceInterface = new ICWMasterDevice.Stub.Proxy(obj);
                }
            }
            return masterDeviceInterface;
        }

        /**
         * A Stub is its own binder, so asBinder returns the Stub itself.
         */
        @Override
        public IBinder asBinder() {

            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel theData, Parcel theResponse, int flags) throws RemoteException {

            // Parcelable results are written as 0 for null, or 1 followed by the value, which is
            // what the Proxy's readTypedObject expects.
            final int returnFlags = Parcelable.PARCELABLE_WRITE_RETURN_VALUE;
            boolean success;

            switch (code) {
                // The framework's descriptor query arrives without an interface token, so this
                // case skips enforceInterface.
                case INTERFACE_TRANSACTION: {
                    theResponse.writeString(DESCRIPTOR);
                    success = true;
                    break;
                }
                case TRANSACTION_getDeviceState: {
                    // Throws if the caller's interface token is not DESCRIPTOR.
                    theData.enforceInterface(DESCRIPTOR);
                    // For remote calls onTransact runs on a thread of the Binder thread pool, so
                    // this and the other implementation calls can run at the same time as one
                    // another.
                    final DeviceState deviceState = this.getDeviceState();
                    // Must come before the payload, because the Proxy calls readException first
                    // and rethrows any exception sent back.
                    theResponse.writeNoException();
                    theResponse.writeTypedObject(deviceState, returnFlags);
                    success = true;
                    break;
                }
                case TRANSACTION_getPosition: {
                    theData.enforceInterface(DESCRIPTOR);
                    final Location position = this.getPosition();
                    theResponse.writeNoException();
                    theResponse.writeTypedObject(position, returnFlags);
                    success = true;
                    break;
                }
                case TRANSACTION_getLocationStates: {
                    theData.enforceInterface(DESCRIPTOR);
                    final AreaStateMap locationStates = this.getLocationStates();
                    theResponse.writeNoException();
                    theResponse.writeTypedObject(locationStates, returnFlags);
                    success = true;
                    break;
                }
                case TRANSACTION_getHazardStates: {
                    theData.enforceInterface(DESCRIPTOR);
                    final AreaStateMap hazardStates = this.getHazardStates();
                    theResponse.writeNoException();
                    theResponse.writeTypedObject(hazardStates, returnFlags);
                    success = true;
                    break;
                }
                case TRANSACTION_getProjectStates: {
                    theData.enforceInterface(DESCRIPTOR);
                    final AreaStateMap projectStates = this.getProjectStates();
                    theResponse.writeNoException();
                    theResponse.writeTypedObject(projectStates, returnFlags);
                    success = true;
                    break;
                }
                // Floats are written without a null marker, which matches the plain readFloat in
                // the Proxy's getFloat.
                case TRANSACTION_getPressure: {
                    theData.enforceInterface(DESCRIPTOR);
                    final float pressure = this.getPressure();
                    theResponse.writeNoException();
                    theResponse.writeFloat(pressure);
                    success = true;
                    break;
                }
                case TRANSACTION_getIlluminance: {
                    theData.enforceInterface(DESCRIPTOR);
                    final float illuminance = this.getIlluminance();
                    theResponse.writeNoException();
                    theResponse.writeFloat(illuminance);
                    success = true;
                    break;
                }
                case TRANSACTION_getAssociatedWorker: {
                    theData.enforceInterface(DESCRIPTOR);
                    final WorkerInfo associatedWorker = this.getAssociatedWorker();
                    theResponse.writeNoException();
                    theResponse.writeTypedObject(associatedWorker, returnFlags);
                    success = true;
                    break;
                }
                case TRANSACTION_setAssociatedWorker: {
                    theData.enforceInterface(DESCRIPTOR);
                    // A leading 0 stands for null, which clears the associated worker.
                    final WorkerInfo associatedWorker = theData.readTypedObject(WorkerInfo.CREATOR);
                    this.setAssociatedWorker(associatedWorker);
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_getCheckedState: {
                    theData.enforceInterface(DESCRIPTOR);
                    final CheckedState checkedState = this.getCheckedState();
                    theResponse.writeNoException();
                    theResponse.writeTypedObject(checkedState, returnFlags);
                    success = true;
                    break;
                }
                case TRANSACTION_setCheckedState: {
                    theData.enforceInterface(DESCRIPTOR);
                    // As with the worker, a leading 0 gives a null CheckedState, which is passed
                    // straight to the implementation.
                    final CheckedState checkedState = theData.readTypedObject(CheckedState.CREATOR);
                    this.setCheckedState(checkedState);
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_registerListener: {
                    theData.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the binder the Proxy wrote; asInterface turns it
                    // into the caller's own listener within one process or a listener Proxy across
                    // processes, and gives null if the caller sent null.
                    final ICWMasterDeviceListener listener = ICWMasterDeviceListener.Stub.asInterface(theData.readStrongBinder());
                    this.registerListener(listener);
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_unregisterListener: {
                    theData.enforceInterface(DESCRIPTOR);
                    // asInterface builds a new Proxy on every remote call, so the listener passed
                    // here is not the object that registerListener received; only their asBinder
                    // results identify the same remote listener.
                    final ICWMasterDeviceListener listener = ICWMasterDeviceListener.Stub.asInterface(theData.readStrongBinder());
                    this.unregisterListener(listener);
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which returns false.
                    success = super.onTransact(code, theData, theResponse, flags);
                    break;
                }
            }
            return success;
        }

        private static class Proxy implements ICWMasterDevice {

            /**
             * Every call goes to this binder. asBinder returns it, so passing this Proxy through a
             * Parcel sends the original remote binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {

                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {

                return mRemote;
            }

            /**
             * Not part of ICWMasterDevice; it answers locally with the same string that the Stub
             * returns for INTERFACE_TRANSACTION.
             */
            public String getInterfaceDescriptor() {

                return DESCRIPTOR;
            }

            @Override
            public DeviceState getDeviceState() throws RemoteException {

                // Each getter without arguments goes through getTypedObject with its own code and
                // the creator for the type that the Stub writes for that code.
                return getTypedObject(TRANSACTION_getDeviceState, DeviceState.CREATOR);
            }

            @Override
            public Location getPosition() throws RemoteException {

                return getTypedObject(TRANSACTION_getPosition, Location.CREATOR);
            }

            @Override
            public AreaStateMap getLocationStates() throws RemoteException {

                return getTypedObject(TRANSACTION_getLocationStates, AreaStateMap.CREATOR);
            }

            @Override
            public AreaStateMap getHazardStates() throws RemoteException {

                return getTypedObject(TRANSACTION_getHazardStates, AreaStateMap.CREATOR);
            }

            @Override
            public AreaStateMap getProjectStates() throws RemoteException {

                return getTypedObject(TRANSACTION_getProjectStates, AreaStateMap.CREATOR);
            }

            @Override
            public float getPressure() throws RemoteException {

                // Both float getters share getFloat, and only the code differs.
                return getFloat(TRANSACTION_getPressure);
            }

            @Override
            public float getIlluminance() throws RemoteException {

                return getFloat(TRANSACTION_getIlluminance);
            }

            @Override
            public WorkerInfo getAssociatedWorker() throws RemoteException {

                return getTypedObject(TRANSACTION_getAssociatedWorker, WorkerInfo.CREATOR);
            }

            @Override
            public void setAssociatedWorker(WorkerInfo associatedWorker) throws RemoteException {

                // Parcels come from a shared pool and are handed back in the finally block, even
                // when transact or readException throws.
                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 write the object without the return-value flag; for null only a 0
                    // marker is written.
                    theData.writeTypedObject(associatedWorker, 0);
                    // Flags 0 make a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_setAssociatedWorker, theData, theResult, 0);
                    // Turns an exception recorded in the reply into a thrown exception here, so a
                    // failure on the service side reaches the caller.
                    theResult.readException();
                } finally {
                    // Both parcels are recycled once the reply has been read, and no reference
                    // into theResult outlives this block.
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public CheckedState getCheckedState() throws RemoteException {

                return getTypedObject(TRANSACTION_getCheckedState, CheckedState.CREATOR);
            }

            @Override
            public void setCheckedState(CheckedState checkedState) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as setAssociatedWorker: the token, then 0 for null, or 1
                    // followed by the state.
                    theData.writeTypedObject(checkedState, 0);
                    mRemote.transact(TRANSACTION_setCheckedState, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public void registerListener(ICWMasterDeviceListener listener) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub's asInterface turns
                    // back into null.
                    theData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerListener, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public void unregisterListener(ICWMasterDeviceListener listener) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Sends the same binder that registerListener sent for this listener, and that
                    // binder is what lets the service find the matching registration.
                    theData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterListener, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }

            /**
             * Makes an argument-less call whose reply is a Parcelable or null.
             */
            private <T> T getTypedObject(int code, Parcelable.Creator<T> creator) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                // Assigned only inside the try, so the method returns a value only after a
                // complete read; any throw skips the return.
                final T value;

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, theData, theResult, 0);
                    theResult.readException();
                    // Reads the 0 or 1 marker that the Stub's writeTypedObject put first; a 0
                    // gives null, which callers of every object getter must be ready for.
                    value = theResult.readTypedObject(creator);
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
                return value;
            }

            /**
             * Makes an argument-less call whose reply is a float.
             */
            private float getFloat(int code) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                final float value;

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, theData, theResult, 0);
                    theResult.readException();
                    // Reads the plain float that the Stub wrote with writeFloat; no marker comes
                    // before it.
                    value = theResult.readFloat();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
                return value;
            }
        }
    }
}
