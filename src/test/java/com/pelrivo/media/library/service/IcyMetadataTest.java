package com.pelrivo.media.library.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.pelrivo.media.library.service.okhttp.IcyDataSource;
import com.pelrivo.media.library.service.okhttp.IcyMetadata;
import com.pelrivo.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/** IcyMetadata on a stream of the backend's stand-in that sends ICY metadata. */
@RunWith(RobolectricTestRunner.class)
public class IcyMetadataTest {

    @Test
    public void reportsTheTitleAndReadsOnlyTheAudio() throws Exception {
        Backend backend = Backend.start();
        backend.setStreamTitle("n1_hq", "Artist - Song");
        final List<String> titles = new ArrayList<String>();
        IcyDataSource.IcyDataSourceBuilder builder = new IcyDataSource.IcyDataSourceBuilder(new OkHttpClient());
        builder.setMetadataListener(new IcyMetadata.MetadataListener() {
            public void onIcyMetadata(IcyMetadata.IcyMetadataEntry entry) {
                titles.add(entry.getStreamTitle());
            }
        });
        HttpDataSource source = builder.build().createDataSource();
        byte[] audio = new byte[3 * Backend.ICY_METAINT + 100];
        try {
            source.open(new DataSpec(Uri.parse(Backend.BASE_URL + "/stream/n1_hq.mp3")));
            for (int filled = 0; filled < audio.length; ) {
                int read = source.read(audio, filled, Math.min(1000, audio.length - filled));
                assertTrue(read > 0);
                filled += read;
            }
        } finally {
            source.close();
            backend.stop();
        }
        assertArrayEquals(Backend.audio(0, audio.length), audio);
        assertEquals(List.of("Artist - Song", "Artist - Song", "Artist - Song"), titles);
    }
}
