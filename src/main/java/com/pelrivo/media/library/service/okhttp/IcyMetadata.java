/*
 * Streams an HTTP response to ExoPlayer while removing interleaved ICY metadata. open builds and
 * runs one OkHttp request with the configured headers, rejects failed responses and unwanted
 * content types, reports the icy-* headers and takes the metadata interval from icy-metaint. read
 * then hands out audio bytes while bytesUntilMetadata counts down, so each call stops at the next
 * metadata block and the following call consumes that block through readMetadata before returning
 * more audio. close releases the response; open must come before read, and the builder is the only
 * way to make an instance.
 */
package com.pelrivo.media.library.service.okhttp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An [HttpDataSource] that delegates to a [Call.Factory] and asks for ICY metadata: it reports the icy-*
 * response headers to its [HeadersListener] and strips the metadata blocks that come every icy-metaint
 * bytes from the stream, reporting their StreamTitle/StreamUrl to its [MetadataListener].
 */
public final class IcyMetadata implements HttpDataSource {

    /**
     * Matches key='value'; pairs; the lazy group ends a value at the first "';" and DOTALL lets
     * values span lines, so "StreamTitle='A - B';StreamUrl='';" yields StreamTitle=A - B and an
     * empty StreamUrl.
     */
    private static final Pattern METADATA_ENTRY = Pattern.compile("(\\w+)='(.*?)';", Pattern.DOTALL);

    /**
     * Configuration, written only by OkHttpDataSourceBuilder.
     */
    private Call.Factory callFactory;
    private String userAgent;
    private Predicate<String> contentTypePredicate;
    private CacheControl cacheControl;
    private RequestProperties defaultRequestProperties;
    private MetadataListener metadataListener;
    private HeadersListener headersListener;

    /**
     * Per-connection state, set by open and used by read.
     */
    private DataSpec dataSpec;
    private Response response;
    private InputStream responseByteStream;
    /**
     * Zero when icy-metaint is missing or not a number; read then passes the stream through
     * untouched.
     */
    private int metaInt;
    /**
     * Audio bytes left before the next metadata block.
     */
    private int bytesUntilMetadata;

    private IcyMetadata() {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        // builder.header replaces an earlier value of the same name, so userAgent overrides a
        // default User-Agent property and Icy-MetaData is always 1.
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        if (defaultRequestProperties != null) {
            for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                builder.header(property.getKey(), property.getValue());
            }
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        builder.header("Icy-MetaData", "1");
        try {
            response = callFactory.newCall(builder.build()).execute();
            responseByteStream = response.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        // The code is taken before close because close nulls the response.
        if (!response.isSuccessful()) {
            int responseCode = response.code();
            close();
            throw new HttpDataSourceException("Response code: " + responseCode, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        String contentType = response.header("Content-Type");
        // The predicate may receive null when the response has no Content-Type.
        if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
            close();
            throw new HttpDataSourceException("Invalid content type: " + contentType, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        if (headersListener != null) {
            // A missing icy-br gives bitrate 0; isPublic holds only for an icy-pub of exactly "1".
            headersListener.onIcyHeaders(new IcyHeaders(parseInt(response.header("icy-br")), response.header("icy-genre"),
                    response.header("icy-name"), response.header("icy-url"), "1".equals(response.header("icy-pub"))));
        }
        metaInt = parseInt(response.header("icy-metaint"));
        // The first block follows a full interval of audio.
        bytesUntilMetadata = metaInt;
        long contentLength = response.body().contentLength();
        // OkHttp reports an unknown length as -1, which becomes C.LENGTH_UNSET.
        return contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            // With metaInt 16000, reads of 8192 and then 7808 bytes bring the count to 0, so the
            // next call reads the metadata block first and restarts the count at 16000.
            if (metaInt > 0 && bytesUntilMetadata == 0) {
                if (!readMetadata()) {
                    return C.RESULT_END_OF_INPUT;
                }
                bytesUntilMetadata = metaInt;
            }
            // Capping the request at bytesUntilMetadata keeps metadata bytes out of the caller's
            // buffer.
            int read = responseByteStream.read(buffer, offset, metaInt > 0 ? Math.min(readLength, bytesUntilMetadata) : readLength);
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            bytesUntilMetadata -= read;
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read from " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_READ);
        }
    }

    /**
     * Reads a metadata block (a length byte, times 16 bytes of text) and reports it if it is not empty.
     *
     * @return false if the stream ended
     */
    private boolean readMetadata() throws IOException {
        // The length byte counts 16-byte units: 0 means an empty block, 255 means 4080 bytes.
        int length = responseByteStream.read();
        if (length == -1) {
            return false;
        }
        byte[] block = new byte[length * 16];
        int filled = 0;
        // A single read may return fewer bytes than asked, so the block is filled in a loop.
        while (filled < block.length) {
            int read = responseByteStream.read(block, filled, block.length - filled);
            if (read == -1) {
                return false;
            }
            filled += read;
        }
        // An empty block is consumed but not reported.
        if (block.length > 0 && metadataListener != null) {
            HashMap<String, String> entries = new HashMap<>();
            Matcher matcher = METADATA_ENTRY.matcher(new String(block, Charset.forName("UTF-8")));
            while (matcher.find()) {
                entries.put(matcher.group(1), matcher.group(2));
            }
            // Title or url is null when the block lacks that key.
            metadataListener.onIcyMetadata(new IcyMetadataEntry(entries.get("StreamTitle"), entries.get("StreamUrl"), entries));
        }
        return true;
    }

    private static int parseInt(String value) {
        try {
            // Null, blank or non-numeric values give 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void close() {
        // Repeated calls do nothing; metaInt is left as is until the next open.
        if (response != null) {
            response.close();
            response = null;
            responseByteStream = null;
        }
    }

    /**
     * Builder for [IcyMetadata].
     */
    public static final class OkHttpDataSourceBuilder {

        private final IcyMetadata dataSource;

        /**
         * The instance exists from the start and each setter writes straight into it.
         */
        public OkHttpDataSourceBuilder(Call.Factory callFactory) {
            this.dataSource = new IcyMetadata();
            this.dataSource.callFactory = callFactory;
        }

        public OkHttpDataSourceBuilder setUserAgent(String userAgent) {
            dataSource.userAgent = userAgent;
            return this;
        }

        public OkHttpDataSourceBuilder setContentTypePredicate(Predicate<String> contentTypePredicate) {
            dataSource.contentTypePredicate = contentTypePredicate;
            return this;
        }

        public OkHttpDataSourceBuilder setCacheControl(CacheControl cacheControl) {
            dataSource.cacheControl = cacheControl;
            return this;
        }

        public OkHttpDataSourceBuilder setDefaultRequestProperties(RequestProperties defaultRequestProperties) {
            dataSource.defaultRequestProperties = defaultRequestProperties;
            return this;
        }

        public OkHttpDataSourceBuilder setMetadataListener(MetadataListener metadataListener) {
            dataSource.metadataListener = metadataListener;
            return this;
        }

        public OkHttpDataSourceBuilder setHeadersListener(HeadersListener headersListener) {
            dataSource.headersListener = headersListener;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters used after build still change it.
         */
        public IcyMetadata build() {
            return dataSource;
        }
    }

    /**
     * Listener of the icy-* response headers.
     */
    public interface HeadersListener {
        void onIcyHeaders(IcyHeaders icyHeaders);
    }

    /**
     * Listener of the metadata blocks in the stream.
     */
    public interface MetadataListener {
        void onIcyMetadata(IcyMetadataEntry icyMetadataEntry);
    }

    /**
     * The icy-* response headers: icy-br, icy-genre, icy-name, icy-url, icy-pub.
     */
    public static final class IcyHeaders {
        private final int bitrate;
        private final String genre;
        private final String name;
        private final String url;
        private final boolean isPublic;

        public IcyHeaders(int bitrate, String genre, String name, String url, boolean isPublic) {
            this.bitrate = bitrate;
            this.genre = genre;
            this.name = name;
            this.url = url;
            this.isPublic = isPublic;
        }

        public int getBitrate() {
            return bitrate;
        }

        public String getGenre() {
            return genre;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public boolean isPublic() {
            return isPublic;
        }

        @Override
        public String toString() {
            return "IcyHeaders[bitrate=" + bitrate + ", genre=" + genre + ", name=" + name + ", url=" + url
                    + ", isPublic=" + isPublic + "]";
        }
    }

    /**
     * A metadata block: its StreamTitle, its StreamUrl and all its entries.
     */
    public static final class IcyMetadataEntry {
        private final String streamTitle;
        private final String streamUrl;
        /**
         * Every entry of the block, StreamTitle and StreamUrl included.
         */
        private final HashMap<String, String> headers;

        public IcyMetadataEntry(String streamTitle, String streamUrl, HashMap<String, String> headers) {
            this.streamTitle = streamTitle;
            this.streamUrl = streamUrl;
            this.headers = headers;
        }

        public String getStreamTitle() {
            return streamTitle;
        }

        public String getStreamUrl() {
            return streamUrl;
        }

        public HashMap<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String toString() {
            return "IcyMetadataEntry[streamTitle=" + streamTitle + ", streamUrl=" + streamUrl + ", headers=" + headers + "]";
        }
    }
}
