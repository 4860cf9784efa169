/*
 * Wraps an in-memory byte array as an OkHttp request body that reports upload progress. The media
 * type is guessed once from the file name at construction. writeTo copies the bytes into the sink
 * in chunks of at most 512 bytes, flushing and calling the listener with the running total after
 * each chunk.
 */
package tech.brisavik.kyc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

class FileUploadWithBufferRequestBody extends RequestBody {

    /**
     * Upper bound in bytes on each read into the sink's buffer, and so the spacing between
     * progress callbacks.
     */
    private static final int SEGMENT_SIZE = 512;
    private final ProgressListener listener;
    private final byte[] data;
    private final String contentType;

    public FileUploadWithBufferRequestBody(byte[] data, String fileName, ProgressListener listener) {
        this.data = data;
        // Null when the name's extension is not recognised, in which case contentType() also
        // returns null.
        this.contentType = URLConnection.guessContentTypeFromName(fileName);
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public MediaType contentType() {
        return contentType == null ? null : MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        ByteArrayInputStream is = null;
        try {
            is = new ByteArrayInputStream(data);
            source = Okio.source(is);
            long transferred = 0;
            long read;
            // Copy in small segments so progress can be reported after each flush
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                transferred += read;
                sink.flush();
                // Receives the cumulative count, not the chunk size: for a 1200-byte array the
                // calls are 512, 1024, then 1200.
                listener.transferred(transferred);
            }
        } finally {
            Util.closeQuietly(source);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.e("FileUploadWithBufferRequestBody", "Failed to close input stream", e);
                }
            }
        }
    }

    public interface ProgressListener {
        /**
         * The empty default lets an implementation ignore progress without overriding anything.
         */
        default void transferred(long totalBytes) {
        }
    }
}
