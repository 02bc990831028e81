/*
 * Starts the GCM listener service under Robolectric with a receive intent that carries a sender
 * and a message, and checks what it logs under the BobbleSDK tag.
 */
package me.zalvenia.sdk.gcmregistration;

import static com.jalnerex.TestSupport.logs;
import static com.jalnerex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {
    @Test
    public void aMessageIsLoggedWithItsSender() throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234").putExtra("message", "hello");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);

        // The service is expected to write two entries, one with the sender and one with the
        // message, which the list's string form joins below.
        waitFor(() -> logs("BobbleSDK").size() == 2);
        assertEquals("[From: 1234, Message: hello]", logs("BobbleSDK").toString());
    }
}
