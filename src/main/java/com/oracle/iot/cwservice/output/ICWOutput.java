/*
 * A binder interface for reading output messages and subscribing listeners to them. The service
 * subclasses Stub, whose onTransact unpacks each transaction code and calls the matching method.
 * Clients get a Proxy from asInterface, which packs arguments into a Parcel, sends them, and
 * unpacks the reply. For each call, the Proxy's write order and the Stub's read order must agree
 * field by field.
 */
package com.oracle.iot.cwservice.output;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICWOutput extends IInterface{

    List<Message> getMessages(long startMessage, int count) throws RemoteException;

    long registerListener(ICWOutputListener listener) throws RemoteException;

    void unregisterListener(ICWOutputListener listener) throws RemoteException;

    public abstract static class Stub extends Binder implements ICWOutput {

        /**
         * Written first in every request and checked by enforceInterface; it is also the key that
         * queryLocalInterface matches.
         */
        private static final String DESCRIPTOR = "com.oracle.iot.cwservice.output.ICWOutput";

        /**
         * These codes must be identical on both sides; 1 is Binder's FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getMessages = 1;
        static final int TRANSACTION_registerListener = 2;
        static final int TRANSACTION_unregisterListener = 3;

        public Stub() {

            // Registers this object so that a same-process queryLocalInterface returns it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. A binder in the same process yields the Stub itself, so calls
         * become plain method calls; any other binder is wrapped in a Proxy.
         */
        public static ICWOutput asInterface(IBinder obj) {

            ICWOutput outputServiceInterface;

            if (obj == null) {
                outputServiceInterface = null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                if (iface != null && iface instanceof ICWOutput) {
                    outputServiceInterface = (ICWOutput) iface;
                } else {
                    outputServiceInterface = new ICWOutput.Stub.Proxy(obj);
                }
            }
            return outputServiceInterface;
        }

        @Override
        public IBinder asBinder() {

            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel theData, Parcel theResponse, int flags) throws RemoteException {

            boolean success;

            switch (code) {
                // Answers the framework's descriptor query with no payload to read.
                case INTERFACE_TRANSACTION: {
                    theResponse.writeString(DESCRIPTOR);
                    success = true;
                    break;
                }
                case TRANSACTION_getMessages: {
                    // Throws SecurityException if the caller's token is not this DESCRIPTOR.
                    theData.enforceInterface(DESCRIPTOR);
                    final long startMessage = theData.readLong();
                    final int count = theData.readInt();
                    final List<Message> messages = this.getMessages(startMessage, count);
                    // The no-exception marker must come before the payload, because the Proxy
                    // calls readException before reading results.
                    theResponse.writeNoException();
                    // Writes a length and then each element; a null list is written as -1 and read
                    // back as null.
                    theResponse.writeTypedList(messages);
                    success = true;
                    break;
                }
                case TRANSACTION_registerListener: {
                    theData.enforceInterface(DESCRIPTOR);
                    // A null binder yields a null listener, which is passed on to the
                    // implementation.
                    final ICWOutputListener listener = ICWOutputListener.Stub.asInterface(theData.readStrongBinder());
                    final long nextMessageIndex = this.registerListener(listener);
                    theResponse.writeNoException();
                    theResponse.writeLong(nextMessageIndex);
                    success = true;
                    break;
                }
                case TRANSACTION_unregisterListener: {
                    theData.enforceInterface(DESCRIPTOR);
                    final ICWOutputListener listener = ICWOutputListener.Stub.asInterface(theData.readStrongBinder());
                    this.unregisterListener(listener);
                    theResponse.writeNoException();
                    success = true;
                    break;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    success = super.onTransact(code, theData, theResponse, flags);
                    break;
                }
            }
            return success;
        }

        /**
         * Client-side marshaller used whenever the service lives in another process.
         */
        private static class Proxy implements ICWOutput {

            private IBinder mRemote;

            Proxy(IBinder remote) {

                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {

                return mRemote;
            }

            public String getInterfaceDescriptor() {

                return DESCRIPTOR;
            }

            @Override
            public List<Message> getMessages(long startMessage, int count) throws RemoteException {

                // Both parcels come from a pool and are recycled in finally, even if transact or
                // readException throws.
                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                final List<Message> messages;

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    theData.writeLong(startMessage);
                    theData.writeInt(count);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_getMessages, theData, theResult, 0);
                    // Rethrows any exception the server wrote instead of the no-exception marker.
                    theResult.readException();
                    messages = theResult.createTypedArrayList(Message.CREATOR);
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
                return messages;
            }

            @Override
            public long registerListener(ICWOutputListener listener) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                final long nextMessageIndex;

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    theData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerListener, theData, theResult, 0);
                    theResult.readException();
                    // The long is whatever the server's registerListener returned.
                    nextMessageIndex = theResult.readLong();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
                return nextMessageIndex;
            }

            @Override
            public void unregisterListener(ICWOutputListener listener) throws RemoteException {

                final Parcel theData = Parcel.obtain();
                final Parcel theResult = Parcel.obtain();

                try {
                    theData.writeInterfaceToken(DESCRIPTOR);
                    theData.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterListener, theData, theResult, 0);
                    theResult.readException();
                } finally {
                    theResult.recycle();
                    theData.recycle();
                }
            }
        }
    }
}
