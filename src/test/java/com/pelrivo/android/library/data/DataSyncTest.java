/*
 * Runs DataManager's sync of the "traffic" entry against a Backend started for each test and
 * stopped after it. It checks both what reaches the listener and what ends up in the store. The
 * listener puts every DataResult into a blocking queue, and next() waits up to 10 seconds for one.
 * Each registerListener call with true is therefore followed by one next(). The last test
 * registers listeners for entries that exist only after updateConfig and expects no result at all.
 */
package com.pelrivo.android.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The sync from the station's backend (its stand-in) into the local store, as DataManager runs it. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    private Backend backend;
    private DataManager dataManager;
    /**
     * Shared between the listener and the waiting test; a blocking queue lets the test wait for
     * each result in turn.
     */
    private final BlockingQueue<DataResult> results = new LinkedBlockingQueue<DataResult>();
    private final DataManager.DataListener listener = new DataManager.DataListener() {
        @Override
        public void onDataUpdated(String dataKey, DataResult result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        dataManager = Application.getDataManager();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void firstSyncStoresTheFeedAndTellsTheListener() throws Exception {
        dataManager.registerListener(listener, "traffic", true);
        DataResult result = next();
        assertEquals(DataResult.Status.NEW, result.getStatus());
        assertEquals(4, result.getItems().size());
        // The feed's four rows are stored, and trafficKeys reads them back in this order.
        assertEquals(List.of("A3", "A9", "A73", "A6"), trafficKeys());
    }

    @Test
    public void secondSyncIsUpToDateAndChangesNothing() throws Exception {
        dataManager.registerListener(listener, "traffic", true);
        next();
        dataManager.registerListener(listener, "traffic", true);
        assertEquals(DataResult.Status.UPTODATE, next().getStatus());
        assertEquals(List.of("A3", "A9", "A73", "A6"), trafficKeys());
        // The greedy pattern drops everything up to the last '&'. For example,
        // "/data?typ=traffic&ver=1" becomes "ver=1", so the second request carries version 1,
        // which the first sync stored.
        assertEquals("ver=1", backend.getRequests().get(1).replaceAll(".*&", ""));
    }

    @Test
    public void newerFeedDeletesRowsBelowMinverAndTheDeletedIds() throws Exception {
        dataManager.registerListener(listener, "traffic", true);
        next();
        // Version 2 names did 2 (A9) under "del" and adds did 5. The stored rows become A3, A73,
        // A6 and "new".
        backend.setFeed("traffic", "", "{\"eof\":1,\"typ\":\"traffic\",\"ver\":\"2\",\"minver\":\"1\",\"del\":[\"2\"],"
                + "\"data\":[{\"i\":\"5\",\"s\":\"5\",\"v\":\"2\",\"k1\":\"new\"}]}");
        dataManager.registerListener(listener, "traffic", true);
        assertEquals(DataResult.Status.NEW, next().getStatus());
        assertEquals(List.of("A3", "A73", "A6", "new"), trafficKeys());

        // A minver of 2 removes every row below version 2, leaving "new" (version 2) and the added
        // "newer".
        backend.setFeed("traffic", "", "{\"eof\":1,\"typ\":\"traffic\",\"ver\":\"3\",\"minver\":\"2\","
                + "\"data\":[{\"i\":\"6\",\"s\":\"6\",\"v\":\"3\",\"k1\":\"newer\"}]}");
        dataManager.registerListener(listener, "traffic", true);
        next();
        assertEquals(List.of("new", "newer"), trafficKeys());
    }

    @Test
    public void unreachableBackendLeavesTheStoredDataAsItWas() throws Exception {
        dataManager.registerListener(listener, "traffic", true);
        next();
        // With the server stopped, the next sync cannot connect, and the rows stored before must
        // stay.
        backend.stop();
        dataManager.registerListener(listener, "traffic", true);
        // the listener learns that the load failed
        assertEquals(DataResult.Status.ERROR, next().getStatus());
        assertEquals(List.of("A3", "A9", "A73", "A6"), trafficKeys());
        // Started again so that tearDown stops a running backend.
        backend = Backend.start();
    }

    @Test
    public void listenersWaitingForDynamicEntriesKeepTheirArgumentsAndKeys() throws Exception {
        Map<String, String> args = new HashMap<String, String>();
        args.put("typ", "traffic");
        // Both registrations pass false and come before any "news" or "sport" entry exists. Only
        // "news" has arguments.
        dataManager.registerListener(listener, "news", args, false);
        dataManager.registerListener(listener, "sport", false);
        DataConfig config = dataManager.getConfig();
        Map<String, DataConfig.DataConfigEntry> entries = new HashMap<String, DataConfig.DataConfigEntry>();
        Map<String, String> queries = new HashMap<String, String>();
        for (String key : List.of("news", "sport")) {
            // Each entry syncs the traffic feed, with {ver} in its URL, through the named
            // processor class and the "hitradion1" strategy.
            DataConfig.UpdateConfig update = config.createUpdateConfig("http://127.0.0.1:18080/data?typ=traffic&ver={ver}", null, 60, 60,
                    "com.pelrivo.android.hitradion1.library.data.update.processor.impl.TrafficProcessor", null);
            update.setStrategyName("hitradion1");
            // The entry uses "db" and "http" as its source kinds, UTF-8 and the DataWriter class.
            entries.put(key, config.createEntry(key, "db", update, "http", "UTF-8", "com.pelrivo.android.library.data.writer.impl.DataWriter"));
            queries.put(key, "SELECT * FROM data WHERE typ='traffic' ORDER BY sort");
        }
        dataManager.updateConfig(entries, queries);
        // The waiting "news" listener's argument map now belongs to the new entry, and "sport"
        // keeps its one registration.
        assertEquals(List.of(args), dataManager.getDataConfigEntry("news").getListenerParams());
        assertEquals(1, dataManager.getDataConfigEntry("sport").getListenerParams().size());
        // No result is expected within 2 seconds for these registrations.
        assertNull(results.poll(2, TimeUnit.SECONDS));
    }

    /**
     * Turns a timeout into an AssertionError, so a missing result fails the test with a message
     * instead of a null.
     */
    private DataResult next() throws InterruptedException {
        DataResult result = results.poll(10, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no data result");
        }
        return result;
    }

    private List<String> trafficKeys() {
        List<String> keys = new ArrayList<String>();
        for (DataObject row : dataManager.getData("traffic", DataObject.class)) {
            keys.add(row.getValue("k1"));
        }
        return keys;
    }
}
