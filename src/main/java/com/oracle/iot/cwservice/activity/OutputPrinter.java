/*
 * Shows the text messages that a bound WorkerService exposes through ICWOutput in a RecyclerView.
 * start binds to the service. Once connected, the object registers itself as the remote listener,
 * loads up to 100 past messages into the adapter and scrolls to the end. Later messages arrive
 * through onMessage and are handed to the view's thread before they touch the adapter. stop
 * unregisters the listener and unbinds, and the output field links these steps: it is null
 * whenever no connection is held.
 */
package com.oracle.iot.cwservice.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.ICWOutputListener;
import com.oracle.iot.cwservice.output.Message;
import com.oracle.iot.cwservice.service.WorkerService;

/**
 * A helper class for fetching and displaying the collected plain text messages.
 */
public final class OutputPrinter extends ICWOutputListener.Stub implements ServiceConnection {

    /**
     * Used both as the adapter's size argument and as the count requested from the service on
     * connect.
     */
    private static final int MAX_MESSAGES = 100;

    private final Context applicationContext;
    private final RecyclerView outputView;
    private final MessagesAdapter messagesAdapter;

    /**
     * Set in onServiceConnected and cleared on disconnect or stop, so stop only unregisters while
     * a connection exists.
     */
    private ICWOutput output;

    public OutputPrinter(final Context applicationContext, final RecyclerView outputView) {
        this.applicationContext = applicationContext;
        this.outputView = outputView;

        messagesAdapter = new MessagesAdapter(applicationContext, MAX_MESSAGES);

        outputView.setAdapter(messagesAdapter);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(applicationContext);
        // Lays items out from the bottom of the view upward.
        linearLayoutManager.setStackFromEnd(true);

        outputView.setLayoutManager(linearLayoutManager);
    }

    public void start() {
        final Intent serviceIntent = new Intent(applicationContext, WorkerService.class);
        serviceIntent.setAction(ICWOutput.class.getName());
        applicationContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if (output != null) {
            try {
                output.unregisterListener(this);
            } catch (RemoteException ignored) {
            }
            output = null;
        }

        applicationContext.unbindService(this);
    }

    @Override
    public void onMessage(final Message message) {
        // Binder callbacks run on a binder thread, so the adapter change is posted to the view's
        // UI thread.
        outputView.post(new AddMessageRunnable(message));
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        output = ICWOutput.Stub.asInterface(iBinder);

        try {
            // The listener is registered before the history is fetched, and the returned index
            // is passed to getMessages.
            final long nextMessageIndex = output.registerListener(this);
            // A RemoteException in either call is swallowed, which leaves the list as it was and
            // skips the scroll.
            messagesAdapter.setMessages(output.getMessages(nextMessageIndex, MAX_MESSAGES));
            scrollToLastMessage();
        } catch (final RemoteException ignored) {
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        output = null;
    }

    private void scrollToLastMessage() {
        // With an empty adapter the target position is -1.
        outputView.smoothScrollToPosition(messagesAdapter.getItemCount() - 1);
    }

    private final class AddMessageRunnable implements Runnable {
        private final Message message;

        public AddMessageRunnable(final Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            messagesAdapter.addMessage(message);
            scrollToLastMessage();
        }
    }
}
