/*
 * Exercises the app's local data store through the DataManager taken from Application. setUp
 * writes four rows through the writer of the "traffic" config entry: three of typ "traffic" and
 * one of typ "streaker". Tests read rows back by view or table name, optionally narrowed by an
 * argument map. They cover sort order, replacing a row by its id, delete filters given to the
 * writer as a map, quoted values and a placeholder given null. Two tests use a DbDataSource opened
 * from a properties file packed into a temporary asset zip.
 */
package com.pelrivo.android.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.library.data.DataConfig.DataConfigEntry;
import com.pelrivo.android.library.data.source.impl.DbDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The local store as the app builds it from its shipped data config: DataWriter in, getData out. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private DataManager dataManager;
    /**
     * Each test uses this entry's writer and data source.
     */
    private DataConfigEntry traffic;

    @Before
    public void setUp() {
        dataManager = Application.getDataManager();
        traffic = dataManager.getDataConfigEntry("traffic");
        // Traffic rows as (did, sort, ver, k1): (1, 3, 2, A3), (2, 1, 2, A9) and (3, 2, 1, A73).
        // The streaker row has another typ and must outlive the traffic deletes.
        write(traffic, row("traffic", "1", "3", "2", "A3"), row("traffic", "2", "1", "2", "A9"),
                row("traffic", "3", "2", "1", "A73"), row("streaker", "1", "1", "1", "x"));
    }

    @Test
    public void writtenRowsAreReadBackByViewInSortOrder() {
        // The "traffic" view orders by sort: 1 is A9, 2 is A73 and 3 is A3.
        List<DataObject> rows = dataManager.getData("traffic", "traffic", null, DataObject.class);
        assertEquals(Arrays.asList("A9", "A73", "A3"), keys(rows));
    }

    @Test
    public void selectionArgumentsNarrowTheTable() {
        Map<String, String> args = new HashMap<String, String>();
        args.put("typ", "traffic");
        args.put("k1", "A73");
        // Querying the "data" table with typ and k1 arguments leaves only the A73 row.
        assertEquals(Arrays.asList("A73"), keys(dataManager.getData("traffic", "data", args, DataObject.class)));
    }

    @Test
    public void writingTheSameIdAgainReplacesTheRow() {
        // did 1 is written again with a new k1 and version; its sort of 3 keeps it last, and no
        // fourth row appears.
        write(traffic, row("traffic", "1", "3", "5", "A3 neu"));
        assertEquals(Arrays.asList("A9", "A73", "A3 neu"), keys(dataManager.getData("traffic", "traffic", null, DataObject.class)));
    }

    @Test
    public void deleteFiltersLessThanEqualsAndIn() {
        Map<String, String> older = new HashMap<String, String>();
        older.put("_LT_ver", "2");
        older.put("_EQ_typ", "traffic");
        // A map instead of a row list makes the writer delete. Here it removes traffic rows with
        // ver below 2, which is only did 3 (A73, ver 1).
        traffic.getWriter().write(traffic.getDataSource(), traffic, older);
        assertEquals(Arrays.asList("A9", "A3"), keys(dataManager.getData("traffic", "traffic", null, DataObject.class)));

        Map<String, String> ids = new HashMap<String, String>();
        ids.put("_IN_did", "1,2");
        ids.put("_EQ_typ", "traffic");
        // Removes traffic rows whose did is 1 or 2. The _EQ_typ filter keeps the streaker row even
        // though its did is also 1.
        traffic.getWriter().write(traffic.getDataSource(), traffic, ids);
        assertTrue(dataManager.getData("traffic", "traffic", null, DataObject.class).isEmpty());
        assertEquals(1, dataManager.getData("streaker", DataObject.class).size());
    }

    @Test
    public void valuesWithQuotesAreStoredAndSelected() {
        // A value holding both a single and a double quote is stored and matched exactly.
        write(traffic, row("traffic", "4", "4", "2", "O'Brien \"Ring\""));
        Map<String, String> args = new HashMap<String, String>();
        args.put("k1", "O'Brien \"Ring\"");
        assertEquals(Arrays.asList("O'Brien \"Ring\""), keys(dataManager.getData("traffic", "data", args, DataObject.class)));
    }

    @Test
    public void viewPlaceholderTakesANullValue() {
        // The view's {subtyp} placeholder is filled from the arguments. With null, all three rows,
        // written with an empty subtyp, are expected back.
        traffic.getDataSource().addView("traffic_of", "SELECT * FROM data WHERE typ='traffic' AND subtyp='{subtyp}' ORDER BY sort");
        Map<String, String> args = new HashMap<String, String>();
        args.put("subtyp", null);
        assertEquals(Arrays.asList("A9", "A73", "A3"), keys(dataManager.getData("traffic", "traffic_of", args, DataObject.class)));
    }

    @Test
    public void tableOfItsOwnConfigFillsItsWherePlaceholderAndReportsAFailedRow() throws Exception {
        // The note table's did column is NOT NULL and unique, and its where clause reads
        // typ='{typ}'.
        DbDataSource notes = open(1);
        // The second row has a null did, so the batch is expected to report -1.
        assertEquals(-1, notes.insertOrReplace("note", Arrays.asList(note("a", "1", "A3"), note("a", null, "A9"))));
        // With did unique, writing did 1 again replaces any row left by the failed batch instead
        // of adding one.
        notes.insertOrReplace("note", Arrays.asList(note("a", "1", "A3"), note("a", "2", "A9"), note("b", "3", "A3")));
        Map<String, String> args = new HashMap<String, String>();
        args.put("typ", "a");
        args.put("k1", "A3");
        // The typ argument fills the table's where clause, so the typ "b" row with k1 A3 is not
        // returned and only did 1 is.
        List<DataObject> rows = notes.getData("note", args, DataObject.class);
        assertEquals(1, rows.size());
        assertEquals("1", rows.get(0).getValue("did"));
    }

    @Test
    public void raisedDatabaseVersionKeepsTheStoredRows() throws Exception {
        // Version 1 creates note.db; it is closed before being opened again at version 2 with the
        // same name.
        DbDataSource notes = open(1);
        notes.insert("note", note("a", "1", "A3"));
        notes.close();
        assertEquals(1, open(2).getData("note", null, DataObject.class).size());
    }

    /** A local store of its own config (a table with a where clause and a required column), at the given version. */
    private static DbDataSource open(int version) throws Exception {
        // The properties go under "assets/" inside the zip, which is where the asset manager looks
        // them up by the name "note_config.properties". The config lists the columns as name|type
        // pairs separated by commas.
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/note_config.properties"));
            out.write(("db.name=note.db\ndb.version=" + version + "\ndb.schema=note\nnote.config=typ|TEXT,did|TEXT NOT NULL,k1|TEXT\n"
                    + "note.unique.columns=did\nnote.where=typ='{typ}'\n").getBytes("UTF-8"));
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        DbDataSource source = new DbDataSource();
        // Only getAssets is replaced, so the config comes from the zip while everything else, such
        // as database files, uses the application context.
        source.open(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, "note_config.properties");
        return source;
    }

    /**
     * HashMap accepts null values, which the NOT NULL test needs for did.
     */
    private static Map<String, String> note(String typ, String did, String k1) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("typ", typ);
        values.put("did", did);
        values.put("k1", k1);
        return values;
    }

    /**
     * subtyp is always empty, and the row's id is its did.
     */
    private static DataObject row(String typ, String did, String sort, String ver, String k1) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("typ", typ);
        values.put("subtyp", "");
        values.put("did", did);
        values.put("sort", sort);
        values.put("ver", ver);
        values.put("k1", k1);
        return new DataObject(did, values);
    }

    @SuppressWarnings("unchecked")
    private static void write(DataConfigEntry entry, DataObject... rows) {
        // The writer gets a list of rows here, as opposed to the filter map the delete test
        // passes.
        entry.getWriter().write(entry.getDataSource(), entry, Arrays.asList(rows));
    }

    /**
     * Collects the k1 values in the order the query returned the rows.
     */
    private static List<String> keys(List<DataObject> rows) {
        List<String> keys = new ArrayList<String>();
        for (DataObject row : rows) {
            keys.add(row.getValue("k1"));
        }
        return keys;
    }
}
