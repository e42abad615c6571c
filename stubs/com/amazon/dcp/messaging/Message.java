/*
 * Stand-in for the push messaging client's message. A pushed message reaches the app as a
 * broadcast of ACTION_MESSAGE whose extras "topic" and "payload" carry it.
 */
package com.amazon.dcp.messaging;

import android.content.Intent;

public class Message {
    public static final String ACTION_MESSAGE = "com.amazon.dcp.messaging.MESSAGE";
    public static final String EXTRA_TOPIC = "topic";
    public static final String EXTRA_PAYLOAD = "payload";

    private final String mTopic;
    private final byte[] mPayload;

    private Message(String topic, byte[] payload) {
        mTopic = topic;
        mPayload = payload;
    }

    /** The message the intent carries, or null when it carries none. */
    public static Message constructMessageFromIntent(Intent intent) {
        String topic = intent.getStringExtra(EXTRA_TOPIC);
        if (topic == null) {
            return null;
        }
        String payload = intent.getStringExtra(EXTRA_PAYLOAD);
        return new Message(topic, payload == null ? new byte[0] : payload.getBytes());
    }

    public String getTopic() {
        return mTopic;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
