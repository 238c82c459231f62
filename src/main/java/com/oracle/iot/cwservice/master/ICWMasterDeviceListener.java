/*
 * Lets the master device push each change of its readings into a listener that may live in another
 * process. The side that holds a listener gets it from asInterface, for example on the binder read
 * in ICWMasterDevice.Stub. Across processes that is a Proxy, and each of its callbacks writes its
 * arguments into a Parcel and blocks in transact. It stays blocked until the listener's
 * Stub.onTransact has read the arguments in the same order, run the subclass's callback and
 * written back an exception marker. DESCRIPTOR and the TRANSACTION codes are shared by both sides,
 * so a change to a code, an argument or the write order must be made on both together.
 */
package com.oracle.iot.cwservice.master;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the master device reports each change of its readings to a
 * registered listener, with its Stub and Proxy written out by hand.
 */
public interface ICWMasterDeviceListener extends IInterface {

    /**
     * The position and the three area maps arrive together in one call, so a listener gets them as
     * one set; each of them may be null.
     */
    void onLocationChanged(Location position, AreaStateMap locationStates,
                           AreaStateMap hazardStates, AreaStateMap projectStates) throws RemoteException;

    /**
     * Floats carry no null marker, so the value always arrives.
     */
    void onPressureChanged(float pressure) throws RemoteException;

    void onIlluminanceChanged(float illuminance) throws RemoteException;

    void onDeviceStateChanged(DeviceState deviceState) throws RemoteException;

    /**
     * The wire format carries a null marker, so associatedWorker may be null.
     */
    void onWorkerAssociated(WorkerInfo associatedWorker) throws RemoteException;

    void onCheckedStateChanged(CheckedState checkedState) throws RemoteException;

    /**
     * Subclassed by whoever wants the callbacks; its binder is what registerListener sends to the
     * master device.
     */
    public abstract static class Stub extends Binder implements ICWMasterDeviceListener {

        /**
         * Sent as the interface token on every callback and checked by enforceInterface, so both
         * processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.oracle.iot.cwservice.master.ICWMasterDeviceListener";

        /**
         * These codes must match in both processes. They start at 1, the lowest code Binder allows
         * for user calls.
         */
        static final int TRANSACTION_onLocationChanged = 1;
        static final int TRANSACTION_onPressureChanged = 2;
        static final int TRANSACTION_onIlluminanceChanged = 3;
        static final int TRANSACTION_onDeviceStateChanged = 4;
        static final int TRANSACTION_onWorkerAssociated = 5;
        static final int TRANSACTION_onCheckedStateChanged = 6;

        public Stub() {

            // Lets queryLocalInterface return this object, so a caller in the same process skips
            // parceling altogether.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, which is how a null listener sent to registerListener or
         * unregisterListener comes out on the service side.
         */
        public static ICWMasterDeviceListener asInterface(IBinder obj) {

            ICWMasterDeviceListener listenerInterface;

            if (obj == null) {
                listenerInterface = null;
            } else {
                // A caller in the same process gets the object itself, and any other caller gets a
                // Proxy that parcels each call.
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                if (iface != null && iface instanceof ICWMasterDeviceListener) {
                    listenerInterface = (ICWMasterDeviceListener) iface;
                } else {
                    listenerInterface = new ICWMasterDeviceListener.Stub.Proxy(obj);
                }
            }
            return listenerInterface;
        }

        @Override
        public IBinder asBinder() {

            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel theData, Parcel theResponse, int flags) throws RemoteException {

            boolean success;

            switch (code) {
                // The framework's descriptor query arrives without an interface token, so this
                // case skips enforceInterface.
                case INTERFACE_TRANSACTION: {
                    theResponse.writeString(DESCRIPTOR);
                    success = true;
                    break;
                }
                case TRANSACTION_onLocationChanged: {
                    // Throws if the caller's interface token is not DESCRIPTOR.
                    theData.enforceInterface(DESCRIPTOR);
                    // Each value is preceded by 0 for null or 1 for a value that follows, and is
                    // read in the order the Proxy wrote it.
                    final Location position = theData.readTypedObject(Location.CREATOR);
                    final AreaStateMap locationStates = theData.readTypedObject(AreaStateMap.CREATOR);
                    final AreaStateMap hazardStates = theData.readTypedObject(AreaStateMap.CREATOR);
                    final AreaStateMap projectStates = theData.readTypedObject(AreaStateMap.CREATOR);
                    // For remote calls the callback runs on a Binder thread of the listening
                    // process, not its main thread, so UI work has to be posted to the main
                    // thread.
                    this.onLocationChanged(position, locationStates, hazardStates, projectStates);
                    // Written only after the callback returns, and the Proxy waits for this reply,
                    // so the sender stays blocked until the callback has finished.
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_onPressureChanged: {
                    theData.enforceInterface(DESCRIPTOR);
                    // Reads the plain float that the Proxy wrote with writeFloat.
                    this.onPressureChanged(theData.readFloat());
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_onIlluminanceChanged: {
                    theData.enforceInterface(DESCRIPTOR);
                    this.onIlluminanceChanged(theData.readFloat());
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_onDeviceStateChanged: {
                    theData.enforceInterface(DESCRIPTOR);
                    // A 0 marker gives null, which is passed straight to the callback.
                    this.onDeviceStateChanged(theData.readTypedObject(DeviceState.CREATOR));
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_onWorkerAssociated: {
                    theData.enforceInterface(DESCRIPTOR);
                    this.onWorkerAssociated(theData.readTypedObject(WorkerInfo.CREATOR));
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                case TRANSACTION_onCheckedStateChanged: {
                    theData.enforceInterface(DESCRIPTOR);
                    this.onCheckedStateChanged(theData.readTypedObject(CheckedState.CREATOR));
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

        /**
         * Held by the side that sends callbacks. Each callback blocks in transact, so a slow
         * listener holds up the sender, and a listener whose process has died makes transact throw
         * a RemoteException.
         */
        private static class Proxy implements ICWMasterDeviceListener {

            /**
             * The listener's binder; asBinder returns it, so comparing the asBinder results of two
             * Proxies shows whether they reach the same listener.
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
             * Not part of ICWMasterDeviceListener; it answers locally with the same string that
             * the Stub returns for INTERFACE_TRANSACTION.
             */
            public String getInterfaceDescriptor() {

                return DESCRIPTOR;
            }

            @Override
            public void onLocationChanged(Location position, AreaStateMap locationStates,
                                          AreaStateMap hazardStates, AreaStateMap projectStates) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    // The write order here must match the read order in onTransact.
                    theData.writeInterfaceToken(DESCRIPTOR);
                    theData.writeTypedObject(position, 0);
                    theData.writeTypedObject(locationStates, 0);
                    theData.writeTypedObject(hazardStates, 0);
                    theData.writeTypedObject(projectStates, 0);
                    // Flags 0 make a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_onLocationChanged, theData, theResult, 0);
                    // Rethrows here an exception recorded in the reply, so a failing callback
                    // surfaces at the sender.
                    theResult.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public void onPressureChanged(float pressure) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Written as a plain float, to match readFloat in onTransact.
                    theData.writeFloat(pressure);
                    mRemote.transact(TRANSACTION_onPressureChanged, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public void onIlluminanceChanged(float illuminance) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    theData.writeFloat(illuminance);
                    mRemote.transact(TRANSACTION_onIlluminanceChanged, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public void onDeviceStateChanged(DeviceState deviceState) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Writes 0 for null, or 1 followed by the state, which onTransact reads back
                    // with DeviceState.CREATOR.
                    theData.writeTypedObject(deviceState, 0);
                    mRemote.transact(TRANSACTION_onDeviceStateChanged, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public void onWorkerAssociated(WorkerInfo associatedWorker) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Same layout, read back with WorkerInfo.CREATOR; null is sent when no worker
                    // is given.
                    theData.writeTypedObject(associatedWorker, 0);
                    mRemote.transact(TRANSACTION_onWorkerAssociated, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }

            @Override
            public void onCheckedStateChanged(CheckedState checkedState) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Same layout, read back with CheckedState.CREATOR.
                    theData.writeTypedObject(checkedState, 0);
                    mRemote.transact(TRANSACTION_onCheckedStateChanged, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }
        }
    }
}
