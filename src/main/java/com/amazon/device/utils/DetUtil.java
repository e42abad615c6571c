package com.amazon.device.utils;

import amazon.communication.MissingCredentialsException;
import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;
import amazon.communication.authentication.RequestContext;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.srr.SrrManager;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Base of the utilities that post files to DET, the log server. A message is a header text of
 * "Name: value" lines in sections ("[Metadata]", then "[Events]"), followed by the file's bytes.
 */
public abstract class DetUtil {

    /**
     * Writes one header.
     */
    public interface HeaderProcessor {
        void process(String name, String value, Writer writer) throws IOException;
    }

    /**
     * Writes a header as a "Name: value" line.
     */
    public static class HeaderWriter implements HeaderProcessor {
        @Override
        public void process(final String name, final String value, final Writer writer) throws IOException {
            writer.write(name + ": " + value + "\n");
        }
    }

    /**
     * Hands a header to the custom processor for its name, else to the default one.
     */
    public static class DefaultHeaderProcessor implements HeaderProcessor {
        private final Map<String, HeaderProcessor> mCustomProcessors;
        private final HeaderProcessor mDefaultProcessor;

        public DefaultHeaderProcessor(final Map<String, HeaderProcessor> customProcessors,
                final HeaderProcessor defaultProcessor) {
            mCustomProcessors = customProcessors;
            mDefaultProcessor = defaultProcessor;
        }

        @Override
        public void process(final String name, final String value, final Writer writer) throws IOException {
            final HeaderProcessor processor = mCustomProcessors.get(name);
            (processor != null ? processor : mDefaultProcessor).process(name, value, writer);
        }
    }

    /**
     * Writes the body of a message.
     */
    public interface BodyWriter {
    }

    /**
     * Writes the body as it is.
     */
    public static class PlainBodyWriter implements BodyWriter {
    }

    /**
     * How DET answered a post.
     */
    public enum DetResponse {
        SUCCESS,
        CLIENT_ERROR,
        SERVER_ERROR
    }

    /**
     * Formats a time as UTC ISO 8601, for example "2026-01-02T03:04:05.006Z".
     */
    protected String formatDate(final long timeMillis) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    /**
     * Writes the metadata section header: the device type, the serial number and each extra entry.
     */
    protected void addMetadataSectionHeader(final HeaderProcessor processor, final String deviceType,
            final String deviceSerialNumber, final Map<String, String> extraMetadata, final Writer writer)
            throws IOException {
        writer.write("[Metadata]\n");
        processor.process("DeviceType", deviceType, writer);
        processor.process("DeviceSerialNumber", deviceSerialNumber, writer);
        if (extraMetadata != null) {
            for (final Map.Entry<String, String> entry : extraMetadata.entrySet()) {
                processor.process(entry.getKey(), entry.getValue(), writer);
            }
        }
    }

    /**
     * Writes the events section header; the body follows it.
     */
    protected void addEventsSectionHeader(final Writer writer) throws IOException {
        writer.write("[Events]\n");
    }

    /**
     * Creates a post of the file with the given key for the device. The endpoint sets its URI.
     */
    protected HttpPost createDefaultHttpPost(final String key, final String deviceType,
            final String deviceSerialNumber) {
        final HttpPost httpPost = new HttpPost();
        httpPost.addHeader("X-Key", key);
        httpPost.addHeader("X-Device-Type", deviceType);
        httpPost.addHeader("X-Device-Serial-Number", deviceSerialNumber);
        return httpPost;
    }

    /**
     * Sends the post to the endpoint: 2xx gives SUCCESS, 5xx SERVER_ERROR, any other status
     * CLIENT_ERROR.
     */
    protected DetResponse postFileToDet(final HttpPost httpPost, final SrrManager srrManager,
            final EndpointIdentity endpoint, final RequestContext requestContext)
            throws TimeoutException, RequestFailedException, MissingCredentialsException {
        final HttpResponse response = srrManager.makeRequestSync(endpoint, httpPost, requestContext);
        final int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            return DetResponse.SUCCESS;
        }
        return status >= 500 ? DetResponse.SERVER_ERROR : DetResponse.CLIENT_ERROR;
    }
}
