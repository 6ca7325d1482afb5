/*
 * Fetches a list of streams by POSTing to a URL on a background thread, takes the "d" array out of
 * the JSON object it returns, and then, on the UI thread, turns each array element into a
 * StreamEntry stored under its stream key before handing the map to the callback. doInBackground
 * yields null when the request fails, the body is not JSON, or "d" is absent, and onPostExecute
 * then passes a null map on. Fields missing from an element become empty strings.
 */
package com.pelrivo.android.hitradion1.library.data.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StreamListLoader extends AsyncTask<Void, Void, JSONArray> {
    private static final String TAG = "StreamListLoader";

    private String url = null;
    private StreamListCallback callback = null;

    /**
     * Identity rests on streamKey alone: equals and hashCode ignore the other fields, so two
     * entries with the same key but different titles compare equal and hash alike.
     */
    public static class StreamEntry {
        public String streamKey;
        public String title;
        public String artist;
        public String cover;
        public String startTime;

        public StreamEntry(String streamKey, String title, String artist, String cover, String startTime) {
            this.streamKey = streamKey;
            this.title = title;
            this.artist = artist;
            this.cover = cover;
            this.startTime = startTime;
        }

        @Override
        public String toString() {
            return "["+this.streamKey+"] "+this.artist+": "+this.title;
        }

        @Override
        public boolean equals(Object obj) {
            // The instanceof test also turns away null before the cast below.
            if (!(obj instanceof StreamEntry)) {
                return false;
            }
            if (obj == this) {
                return true;
            }

            StreamEntry rhs = (StreamEntry) obj;
            return new EqualsBuilder().
                    append(this.streamKey, rhs.streamKey).
                    isEquals();
        }

        @Override
        public int hashCode() {
            // HashCodeBuilder needs both numbers to be odd and non-zero, which 11 and 31 satisfy.
            return new HashCodeBuilder(11, 31).
                    append(this.streamKey).
                    toHashCode();
        }
    }

    public interface StreamListCallback {
        void onStreamsLoaded(Map<String, StreamEntry> streams);
    }


    public StreamListLoader(String url, StreamListCallback callback) {
        super();
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
        // Stays null unless a "d" array is found, so every failure path returns null.
        JSONArray ret = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost method = new HttpPost(url);
            HttpResponse response = httpClient.execute(method);
            String dataStr = EntityUtils.toString(response.getEntity());
            // The body has already been read into dataStr, so closing the connections here does
            // not lose the response.
            httpClient.getConnectionManager().shutdown();

            JSONObject streamJsonResponse = new JSONObject(dataStr);
            if (streamJsonResponse.has("d")) {
                ret = streamJsonResponse.getJSONArray("d");
            }
        } catch (IOException e) {
            Log.e(TAG, "can't get data from url: "+this.url, e);
        } catch (JSONException e) {
            Log.e(TAG, "can't parse json data from url: "+this.url, e);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
        super.onPostExecute(jsonArray);
        Map<String, StreamEntry> ret = null;
        // A null array means the fetch failed and gives the callback null, while an empty array
        // gives an empty map, so callers can tell the two cases apart.
        if (jsonArray != null) {
            ret = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonStream = jsonArray.getJSONObject(i);

                    // An element without "streamkey" is stored under the empty key, and any later
                    // such element replaces it.
                    String streamKey = "";
                    if (jsonStream.has("streamkey")) {
                        streamKey = jsonStream.getString("streamkey");
                    }
                    String title = "";
                    if (jsonStream.has("title")) {
                        title = jsonStream.getString("title");
                    }
                    String artist = "";
                    if (jsonStream.has("artist")) {
                        artist = jsonStream.getString("artist");
                    }
                    String cover = "";
                    if (jsonStream.has("cover")) {
                        cover = jsonStream.getString("cover");
                    }

                    String startTime = "";
                    if (jsonStream.has("dt_start")) {
                        startTime = jsonStream.getString("dt_start");
                    }

                    StreamEntry stream = new StreamEntry(streamKey, title, artist, cover, startTime);
                    // Keys repeat only if the server repeats them; then the later element replaces
                    // the earlier one, and HashMap keeps no array order.
                    ret.put(streamKey, stream);

                } catch (JSONException e) {
                    // Only this element is skipped, for example when it is not a JSON object; the
                    // loop goes on with the next index.
                    Log.e(TAG, "cant read entry for index: "+i);
                }
            }
        }

        // Called on the UI thread with either null or the filled map; the callback passed to the
        // constructor must not be null.
        this.callback.onStreamsLoaded(ret);
    }
}
