package com.valrelio.sync.io;

import static org.junit.Assert.assertArrayEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class TagValueInputStreamTest {
    @Test
    public void base64BinaryValueIsDecodedWholeThenEnds() throws Exception {
        byte[] payload = new byte[3000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<base64Binary xmlns=\"http://mms.example/\">"
                + Base64.encodeToString(payload, Base64.DEFAULT) + "</base64Binary>";

        // readAllBytes returns only once the stream has ended
        assertArrayEquals(payload, TagValueInputStream.getTagValueAsBase64(
                new ByteArrayInputStream(reply.getBytes())).readAllBytes());
    }
}
