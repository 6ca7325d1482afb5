/*
 * Posts a report through UploadTask to the /upload path of a Backend started for each test, with
 * the test itself as callback and progress listener. The callbacks record "success", "failure:
 * ..." or "cancel" in a list. The test waits with AppHost.until until something is recorded, then
 * checks what the backend received. With a file, it also checks that progress was reported and
 * that every report came on the main looper.
 */
package com.pelrivo.android.library.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A report with its fields and maybe a file, posted to the upload url. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest implements UploadTask.UploadCallback, UploadTask.ProgressListener {

    private Backend backend;
    /**
     * Written from the callbacks and read by the waiting test, hence a thread-safe list.
     */
    private final List<String> results = new CopyOnWriteArrayList<String>();
    /**
     * One entry per progress report, true when it came on the main looper.
     */
    private final List<Boolean> progressOnMainThread = new CopyOnWriteArrayList<Boolean>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void fileIsUploadedWithTheFields() throws Exception {
        File file = File.createTempFile("report", ".jpg");
        Files.write(file.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        // The temporary file holds the bytes of "picture", which must arrive unchanged as the
        // "file" part.
        task().execute(new UploadTask.UploadSource(file.getPath()));
        AppHost.until(() -> !results.isEmpty());

        assertEquals("success", results.get(0));
        // Umlauts in the field check that the text keeps its characters on the way to the backend.
        assertEquals("Jörg Müller", backend.getPosts().get(0).fields.get("name"));
        assertArrayEquals("picture".getBytes(StandardCharsets.UTF_8), backend.getPosts().get(0).files.get("file"));
        assertFalse(progressOnMainThread.isEmpty());
        assertFalse(progressOnMainThread.contains(false)); // listeners may touch views
    }

    @Test
    public void textIsPostedWithoutAFile() {
        // No source is given, so only the fields are posted.
        task().execute();
        AppHost.until(() -> !results.isEmpty());

        assertEquals("success", results.get(0));
        assertEquals("Jörg Müller", backend.getPosts().get(0).fields.get("name"));
    }

    private UploadTask task() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("name", "Jörg Müller");
        // "report" is the upload key the callbacks get back.
        UploadTask task = new UploadTask(RuntimeEnvironment.getApplication(), "report", fields, Backend.BASE_URL + "/upload");
        task.addCallback(this);
        task.addProgressListener(this);
        return task;
    }

    @Override
    public void onSuccess(String uploadKey, String response) {
        results.add("success");
    }

    @Override
    public void onFailure(String uploadKey, String error) {
        results.add("failure: " + error);
    }

    @Override
    public void onCancel(String uploadKey) {
        results.add("cancel");
    }

    @Override
    public void onProgress(int progress) {
        // Records whether this report came on the main thread's looper.
        progressOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
    }
}
