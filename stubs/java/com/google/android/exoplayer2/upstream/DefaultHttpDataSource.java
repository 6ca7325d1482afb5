// Stand-in for ExoPlayer 2.x's DefaultHttpDataSource, because ExoPlayer is not served here.
// As the real one, an HttpDataSource on HttpURLConnection.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultHttpDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

    private final String userAgent;
    private final RequestProperties defaultRequestProperties;
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public DefaultHttpDataSource(String userAgent, RequestProperties defaultRequestProperties) {
        this.userAgent = userAgent;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
            for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        // A status outside 200-299 throws a plain HttpDataSourceException in this stub, unlike
        // ExoPlayer, which throws its subclass InvalidResponseCodeException with the response
        // code.
        if (responseCode < 200 || responseCode > 299) {
            close();
            throw new HttpDataSourceException("Response code: " + responseCode, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            close();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        long length = connection.getContentLengthLong();
        return length >= 0 ? length : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            int read = inputStream.read(buffer, offset, readLength);
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read from " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() {
        if (inputStream != null) {
            // This stub swallows a failure to close the stream, unlike ExoPlayer, which still
            // disconnects and then throws an HttpDataSourceException of type TYPE_CLOSE.
            try {
                inputStream.close();
            } catch (IOException e) {
                // the connection is dropped below
            }
            inputStream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
