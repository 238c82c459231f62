package com.oracle.iot.cwservice.service;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.output.Message;
import com.oracle.iot.cwservice.output.ICWOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        WorkerService s = TestHost.startWorkerService();
        TestHost.await(() -> false, 2000); System.err.println("LOGCOUNT");
        for (Message m : ((ICWOutput) s.onBind(new android.content.Intent(ICWOutput.class.getName()))).getMessages(Long.MAX_VALUE, 100)) System.err.println("LOG " + m.getType() + " " + m.getText());
    }
}
