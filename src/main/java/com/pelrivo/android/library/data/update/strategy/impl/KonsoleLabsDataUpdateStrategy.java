/*
 * Refreshes a configured data entry in two phases. load looks up the locally stored version for a
 * typ/subtyp pair, puts it into URL parameters and passes itself to the entry's loader as the
 * callback. When the loader answers, onSuccess processes the bytes, then deletes older and
 * withdrawn rows, inserts new items and records the new version, in that order; onFailure only
 * tells listeners of an error. Subclasses supply the data manager and may change how typ and
 * subtyp come from the entry name.
 */
package com.pelrivo.android.library.data.update.strategy.impl;

import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.data.VersionDataObject;
import com.pelrivo.android.library.data.loader.DataLoader;
import com.pelrivo.android.library.data.update.strategy.DataUpdateStrategy;
import com.pelrivo.android.library.util.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KonsoleLabsDataUpdateStrategy implements DataLoader.LoadCallback, DataUpdateStrategy {

    private static final String TAG = KonsoleLabsDataUpdateStrategy.class.getSimpleName();

    @Override
    public void load(DataConfig.DataConfigEntry cfgEntry, Map<String,String> filters, boolean overwrite) {

        // An explicit "typ" or "subtyp" filter wins, even when its value is null; otherwise the
        // overridable resolvers derive both from the entry name, so by default an entry named
        // "news" gives typ "news" and subtyp "".
        final String typ =        filters != null && filters.containsKey("typ")        ? filters.get("typ")        : resolveType(cfgEntry.getName());
        final String subtyp =     filters != null && filters.containsKey("subtyp")     ? filters.get("subtyp")     : resolveSubtype(cfgEntry.getName());

        Logger.debug(TAG, "get version info for typ/subtyp = " + typ + "/" + subtyp);

        Map<String,String> verFilters = new HashMap<String, String>();
        verFilters.put("typ",   typ);
        verFilters.put("subtyp",subtyp);

        // With no stored version row, currentVersion stays null and "0" is sent as {ver}; with
        // several rows the first one is used.
        List<VersionDataObject> records = getDataManager().getData("version", verFilters, VersionDataObject.class);
        String currentVersion = null;
        if (records != null && !records.isEmpty()) {
            if (records.size() > 1) {
                Logger.warn(TAG, "more than one version entry for "+cfgEntry.getName() +" found ("+records.size()+") => use first one in list");
            }

            VersionDataObject versionRecord = records.get(0);
            currentVersion = versionRecord.getVersion();
        }

        Map<String,String> urlParams = new HashMap<String, String>();
        // {subtyp} is filled only when the caller passed subtyp explicitly; a resolved subtype is
        // used for the version lookup but not sent in the URL.
        if (filters != null && filters.containsKey("subtyp")) {
            urlParams.put("{subtyp}", subtyp);
        }

        urlParams.put("{ver}",  currentVersion == null ? "0" : currentVersion);

        // Passing this as the callback means the loader's answer comes back through onSuccess or
        // onFailure below.
        cfgEntry.getDataLoader().load(this, cfgEntry, urlParams, overwrite);
    }

    protected String resolveType(final String typ) {
        return typ;
    }

    /**
     * The default ignores the name and returns "", the same value onSuccess stores when a result
     * has no subtyp.
     */
    protected String resolveSubtype(final String typ) {
        return "";
    }

    protected abstract DataManager getDataManager();

    @Override
    public void onSuccess(DataConfig.DataConfigEntry cfgEntry, byte[] data) {

        DataResult result = null;

        if (data != null && data.length > 0) {

            result = cfgEntry.getProcessor().process(cfgEntry, data);

            // UPTODATE skips every write, and a result without "eof" also changes nothing; in both
            // cases the entry is still marked updated and listeners are notified.
            if (DataResult.Status.UPTODATE.equals(result.getStatus())) {
                Logger.debug(TAG, "data up to date");

            } else if (result.getValues().containsKey("eof")) {

                List values = result.getItems();

                if (result.getValues().containsKey("minver")) {
                    // delete older versions
                    Map<String, String> filters = new HashMap<String, String>();
                    // The writer's filter-map form is used for deletion here, with
                    // operator-prefixed keys: rows below minver for this typ, and for subtyp or ""
                    // when it is missing.
                    filters.put("_LT_ver", result.getValue("minver"));
                    filters.put("_EQ_typ",    result.getValue("typ"));
                    filters.put("_EQ_subtyp", (result.getValue("subtyp") == null ? "" : result.getValue("subtyp")));
                    cfgEntry.getWriter().write(cfgEntry.getDataSource(), cfgEntry, filters);
                }

                if (result.getValues().containsKey("del")) {
                    Map<String, String> filters = new HashMap<String, String>();

                    // The "del" value comes as a list literal; brackets and double quotes are
                    // stripped, so ["a","b"] becomes a,b for the _IN_did filter.
                    String s = result.getValue("del");
                    s = s.replace("[", "");
                    s = s.replace("]", "");
                    s = s.replaceAll("\"","");

                    filters.put("_IN_did",    s);
                    filters.put("_EQ_typ",    result.getValue("typ"));
                    filters.put("_EQ_subtyp", (result.getValue("subtyp") == null ? "" : result.getValue("subtyp")));

                    cfgEntry.getWriter().write(cfgEntry.getDataSource(), cfgEntry, filters);
                }

                // Inserts run only after both deletions, so those deletions cannot remove rows
                // written in this same pass.
                if (values != null && values.size() > 0) {
                    cfgEntry.getWriter().write(cfgEntry.getDataSource(), cfgEntry, values);
                }

                // The new version goes through the "version" entry's own writer and data source,
                // so the next load sends it as {ver}.
                if (result.getValues().containsKey("ver")) {
                    DataConfig.DataConfigEntry versionEntry = getDataManager().getDataConfigEntry("version");
                    DataObject dObj = new DataObject();
                    dObj.putValue("typ",    result.getValue("typ"));
                    dObj.putValue("subtyp", (result.getValue("subtyp") == null ? "" : result.getValue("subtyp")));
                    dObj.putValue("ver",    result.getValue("ver"));

                    versionEntry.getWriter().write(versionEntry.getDataSource(), versionEntry, Arrays.asList(dObj));
                }
            } else {

                Logger.warn(TAG, "eof not found => do data load again");
            }
        }

        // Null or empty data ends as an ERROR result, and the update time in milliseconds is still
        // recorded before listeners are told.
        if (result == null) {
            result = new DataResult(DataResult.Status.ERROR);
        }

        cfgEntry.markUpdated(new Date().getTime());
        cfgEntry.notifyListeners(cfgEntry.getName(), result);

    }

    @Override
    public void onFailure(DataConfig.DataConfigEntry cfgEntry) {
        // Unlike onSuccess, this path does not call markUpdated, so the entry's update time stays
        // as it was.
        Logger.warn(TAG, "dataLoadError ("+cfgEntry.getUpdateUrl()+")");
        cfgEntry.notifyListeners(cfgEntry.getName(), new DataResult(DataResult.Status.ERROR));
    }

}
