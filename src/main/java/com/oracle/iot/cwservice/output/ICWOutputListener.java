/*
 * Delivers Message objects to a listener that may live in another process. The sending side turns
 * the listener's binder into an ICWOutputListener with asInterface. Across processes that is a
 * Proxy, whose onMessage writes the interface token and the message into a Parcel and waits in
 * transact. The receiving Stub.onTransact checks the token, rebuilds the message with
 * Message.CREATOR, calls the subclass's onMessage and writes back an exception marker. DESCRIPTOR
 * and TRANSACTION_onMessage must match on both sides.
 */
package com.oracle.iot.cwservice.output;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the output service pushes each new output message to a
 * registered listener, with its Stub and Proxy written out by hand.
 */
public interface ICWOutputListener extends IInterface {

    /**
     * The wire format carries a null marker, so a null message can arrive.
     */
    void onMessage(Message message) throws RemoteException;

    public abstract static class Stub extends Binder implements ICWOutputListener {

        /**
         * Sent as the interface token with every message and checked by enforceInterface, so both
         * processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.oracle.iot.cwservice.output.ICWOutputListener";

        /**
         * These codes must match in both processes. They start at 1, the lowest code Binder allows
         * for user calls.
         */
        static final int TRANSACTION_onMessage = 1;

        /**
         * Subclassed by the receiver; the Stub itself is the binder that the sending side talks
         * to.
         */
        public Stub() {

            // Lets queryLocalInterface return this object, so a caller in the same process skips
            // parceling altogether.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, so the sending side must check the result before it
         * delivers anything.
         */
        public static ICWOutputListener asInterface(IBinder obj) {

            ICWOutputListener outputListenerInterface;

            if (obj == null) {
                outputListenerInterface = null;
            } else {
                // A caller in the same process gets the object itself, and any other caller gets a
                // Proxy that parcels each call.
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                if (iface != null && iface instanceof ICWOutputListener) {
                    outputListenerInterface = (ICWOutputListener) iface;
                } else {
                    outputListenerInterface = new ICWOutputListener.Stub.Proxy(obj);
                }
            }
            return outputListenerInterface;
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
                case TRANSACTION_onMessage: {
                    // Throws if the caller's interface token is not DESCRIPTOR.
                    theData.enforceInterface(DESCRIPTOR);
                    // A leading 0 stands for a null message, and a 1 for a message that follows.
                    final Message message = theData.readTypedObject(Message.CREATOR);
                    // For remote calls this runs on a Binder thread of the receiving process, not
                    // its main thread.
                    this.onMessage(message);
                    // Written after onMessage returns, and the sender waits for this reply, so a
                    // slow onMessage also holds up the sender.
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
         * Used by the sending side when the listener is in another process. Each onMessage is one
         * transact on mRemote, and if the listener's process has died, transact throws a
         * RemoteException.
         */
        private static class Proxy implements ICWOutputListener {

            /**
             * The listener's binder, which asBinder returns so two Proxies for one listener can be
             * matched.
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
             * Not part of ICWOutputListener; it answers locally with the same string that the Stub
             * returns for INTERFACE_TRANSACTION.
             */
            public String getInterfaceDescriptor() {

                return DESCRIPTOR;
            }

            @Override
            public void onMessage(Message message) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    // Writes 0 for null, or 1 followed by the message; flags 0 leave out the
                    // return-value flag.
                    theData.writeTypedObject(message, 0);
                    // Flags 0 make a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_onMessage, theData, theResult, 0);
                    // Rethrows an exception recorded in the reply, so a failing onMessage surfaces
                    // at the sender.
                    theResult.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    theResult.recycle();
                    theData.recycle();
                }
            }
        }
    }
}
