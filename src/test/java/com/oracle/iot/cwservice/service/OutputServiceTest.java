/*
 * Tests OutputService's log: delivery to registered listeners, paged reads of the history, the cap
 * of 1000 entries, and the uncaught exception handler that WorkerService installs.
 * getMessages(before, count) returns up to count entries numbered below before, oldest first.
 * registerListener returns the number the next entry will get.
 */
package com.oracle.iot.cwservice.service;

import android.content.Intent;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.ICWOutputListener;
import com.oracle.iot.cwservice.output.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OutputServiceTest {
    private WorkerService service;

    @After
    public void tearDown() {
        if (service != null) {
            service.onDestroy();
        }
    }

    private static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message m : messages) {
            texts.add(m.getText());
        }
        return texts;
    }

    @Test
    public void logReachesListenersAndHistory() throws Exception {
        service = TestHost.startWorkerService();
        // asInterface returns the local service object itself, which is why the cast to
        // OutputService below works.
        ICWOutput output = ICWOutput.Stub.asInterface(service.onBind(new Intent(ICWOutput.class.getName())));
        final List<Message> heard = new ArrayList<>();
        long next = output.registerListener(new ICWOutputListener.Stub() {
            @Override
            public void onMessage(Message message) {
                heard.add(message);
            }
        });
        // The startup entry is numbered below next, so reading below next includes it.
        assertTrue(texts(output.getMessages(next, 100)).contains("Worker service started"));
        OutputService log = (OutputService) output;
        log.logInfo("a");
        log.logError("b");
        log.logInfo("c");
        assertEquals(java.util.Arrays.asList("a", "b", "c"), texts(heard));
        assertEquals(Message.Type.ERROR, heard.get(1).getType());
        assertEquals(java.util.Arrays.asList("b", "c"), texts(output.getMessages(Long.MAX_VALUE, 2)));
        // a, b and c are numbered next, next + 1 and next + 2, so reading below next + 2 gives a
        // and b.
        assertEquals(java.util.Arrays.asList("a", "b"), texts(output.getMessages(next + 2, 2)));
        assertEquals(java.util.Arrays.asList("a"), texts(output.getMessages(next + 1, 1)));
    }

    @Test
    public void historyKeepsTheLatestThousand() {
        // Built directly, without a service, so the history starts empty and the entry for text i
        // is numbered i.
        OutputService log = new OutputService();
        for (int i = 0; i < 1100; i++) {
            log.logInfo(Integer.toString(i));
        }
        List<Message> all = log.getMessages(Long.MAX_VALUE, 5000);
        assertEquals(1000, all.size());
        assertEquals("100", all.get(0).getText());
        assertEquals("1099", all.get(999).getText());
        // Entries 0 to 99 were dropped; reading below 102 gives only 100 and 101.
        assertEquals(java.util.Arrays.asList("100", "101"), texts(log.getMessages(102, 10)));
        assertTrue(log.getMessages(100, 10).isEmpty());
        // A count of 0 gives an empty list even when entries exist.
        assertTrue(log.getMessages(1100, 0).isEmpty());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Set before the service starts, so the handler the service installs hands exceptions on
        // to this one; the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            service = TestHost.startWorkerService();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("broken");
            }, "T1");
            thread.start();
            thread.join();
            // The log text is built from the exception's simple class name, the thread name and
            // the message.
            assertTrue(TestHost.logged(service, "Uncaught IllegalStateException exception from T1 with message broken"));
            assertEquals(1, handedOn.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
