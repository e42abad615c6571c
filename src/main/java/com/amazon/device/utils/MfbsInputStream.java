package com.amazon.device.utils;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * An upload message: header text, then a body. The header is written through getHeaderWriter();
 * pump() then reads the body, after which the stream yields the header and the body, and
 * available() is their whole remaining size.
 */
public class MfbsInputStream extends InputStream {
    private final InputStream mBody;
    private final StringWriter mHeaderWriter = new StringWriter();
    private ByteArrayInputStream mMessage = new ByteArrayInputStream(new byte[0]);

    public MfbsInputStream(final InputStream body) {
        mBody = body;
    }

    public Writer getHeaderWriter() {
        return mHeaderWriter;
    }

    public void pump() throws IOException {
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(mHeaderWriter.toString().getBytes(StandardCharsets.UTF_8));
        ByteStreams.copy(mBody, message);
        mMessage = new ByteArrayInputStream(message.toByteArray());
    }

    @Override
    public int read() {
        return mMessage.read();
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) {
        return mMessage.read(buffer, offset, length);
    }

    @Override
    public int available() {
        return mMessage.available();
    }
}
