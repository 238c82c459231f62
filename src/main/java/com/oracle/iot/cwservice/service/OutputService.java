package com.oracle.iot.cwservice.service;

import android.os.RemoteCallbackList;
import android.support.annotation.NonNull;

import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.ICWOutputListener;
import com.oracle.iot.cwservice.output.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects, keeps history and distribute log output for the service.
 */
public final class OutputService extends ICWOutput.Stub {

    /** Maximum number of cached messages. When more messages are added, older ones are removed. */
    private static final int CACHED_MESSAGE_COUNT = 1000;

    /** List of outbound output message listeners. */
    @NonNull
    private final RemoteCallbackList<ICWOutputListener> outputListeners =
            new RemoteCallbackList<>();

    /** List of cached message. Used as a circular buffer. */
    @NonNull
    private final Message[] messageCache =
            new Message[CACHED_MESSAGE_COUNT];

    /** Next position in the message cache index. Never resets. */
    private long nextMessageIndex;

    /** Number of valid messages in the message cache. */
    private int messageCount;

    /**
     * Logs an information output line.
     *
     * @param string Information string to log
     */
    public void logInfo(@NonNull String string) {
        log(new Message.Info(System.currentTimeMillis(), string));
    }

    /**
     * Logs an error output line.
     *
     * @param string Error string to log
     */
    public void logError(@NonNull String string) {
        log(new Message.Error(System.currentTimeMillis(), string));
    }

    /**
     * Submits a message to the output service.
     *
     * @param message Log message
     */
    public void log(@NonNull Message message) {
        // The cache and the broadcast share one lock. Listeners therefore receive messages in
        // index order, consistent with the index returned by registerListener.
        synchronized (messageCache) {
            // Overwrites the oldest entry once 1000 messages exist, so index 1000 reuses slot 0.
            // messageCount stops growing at 1000.
            messageCache[(int) (nextMessageIndex++ % CACHED_MESSAGE_COUNT)] = message;
            if (messageCount < CACHED_MESSAGE_COUNT) {
                ++messageCount;
            }

            // Send event to listeners.
            final int count = outputListeners.beginBroadcast();
            for (int i = 0; i < count; ++i) {
                // A listener that throws, such as one in a dead process, must not stop delivery to
                // the others or fail the logging call.
                try {
                    outputListeners.getBroadcastItem(i).onMessage(message);
                } catch (Exception ignored) {
                }
            }
            // Must always pair with beginBroadcast, otherwise the next beginBroadcast throws.
            outputListeners.finishBroadcast();
        }
    }

    /** {@inheritDoc} */
    @Override
    @NonNull
    public List<Message> getMessages(long startMessage, int maxCount) {
        // Returns up to maxCount still-cached messages that directly precede startMessage
        // (exclusive), oldest first. For example, with nextMessageIndex 1500 and indices 500 to
        // 1499 cached, startMessage 1200 and maxCount 400 return indices 800 to 1199, starting at
        // slot 800.
        synchronized (messageCache) {
            // Clamp the start message to either what was passed in or the last message index in the
            // system, whichever is lowest.
            startMessage = Math.min(nextMessageIndex, startMessage);

            // Clamp the message count based on how many messages before the start message can
            // still be in the cache.
            long messageIndexLowerBound =
                    CACHED_MESSAGE_COUNT - nextMessageIndex + startMessage;
            maxCount = Math.min(maxCount, (int) messageIndexLowerBound);

            // Clamp the message count based on how many cached messages precede the start message.
            long availableCount = messageCount - nextMessageIndex + startMessage;
            if (maxCount > availableCount) {
                maxCount = (int) availableCount;
            }

            // Copy the messages.
            List<Message> returnedMessages;
            // Covers a caller's maxCount of zero or less, and a startMessage at or before the
            // oldest cached index.
            if (maxCount <= 0) {
                returnedMessages = Collections.emptyList();
            } else {
                returnedMessages = new ArrayList<>(maxCount);

                // After the clamps, startMessage - maxCount is at least the oldest cached index
                // (nextMessageIndex - messageCount). It is therefore never negative, and % yields
                // a valid slot.
                int index = (int) ((startMessage - maxCount) % CACHED_MESSAGE_COUNT);
                for (int i = 0; i < maxCount; ++i) {
                    returnedMessages.add(messageCache[index]);
                    index = (index + 1) % CACHED_MESSAGE_COUNT;
                }
            }

            return returnedMessages;
        }
    }

    /** {@inheritDoc} */
    @Override
    public long registerListener(@NonNull ICWOutputListener outputListener) {
        synchronized (messageCache) {
            outputListeners.register(outputListener);
            // Read under the lock, so the client can call getMessages with this index for history
            // and receive every later message through onMessage, with no gap or overlap.
            return nextMessageIndex;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void unregisterListener(@NonNull ICWOutputListener outputListener) {
        outputListeners.unregister(outputListener);
    }
}
