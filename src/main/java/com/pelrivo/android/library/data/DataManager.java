/*
 * Loads a `DataConfig` at construction, routes reads to each entry's data source, keeps listeners
 * on the entries, and drives periodic updates. `startUpdates` schedules a one-shot timer that
 * fires after 5 seconds. While running, it asks each due entry's strategy to load once per
 * listener's selection args, or once with defaults, and then schedules the next timer. Listeners
 * for keys that have no entry yet are parked and retried when `updateConfig` installs runtime
 * entries.
 */
package com.pelrivo.android.library.data;

import android.content.Context;

import com.pelrivo.android.library.data.DataConfig.DataConfigEntry;
import com.pelrivo.android.library.data.source.DataSource;
import com.pelrivo.android.library.data.update.strategy.DataUpdateStrategy;
import com.pelrivo.android.library.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class DataManager {

    private static final String TAG = "DataManager";

    private DataConfig config = null;

    // listeners waiting for their data config entry: {dataListener, dataKey, selectionArgs, loadOnRegister}
    private List<Object[]> pendingListeners = null;

    /**
     * Starts true, but no timer exists until `startUpdates`. `stopUpdates` only clears this flag,
     * so the next tick skips `runUpdates` and schedules nothing further. It is volatile because
     * the timer thread reads it.
     */
    private volatile boolean running = true;
    /**
     * True from scheduling until the tick starts. `startUpdates` checks it so that a second timer
     * chain is not started while one is waiting.
     */
    private volatile boolean timerPending = false;

    public DataManager(Context context,String dataConfigFile) {
        Logger.verbose(TAG, "create");
        config = new DataConfig(dataConfigFile);
        config.load(context);

        pendingListeners = new ArrayList<Object[]>();
    }

    /**
     * Closes every data source; nothing here reopens them.
     */
    public void refreshDataSources() {
        for (Entry<String,DataSource> dse : config.getDataSources().entrySet()) {
            dse.getValue().close();
        }
    }

    public DataConfig getConfig() {
        return this.config;
    }

    public DataConfig.DataConfigEntry getDataConfigEntry(String dataKey) {
        Logger.verbose(TAG, "getDataConfigEntry for " + dataKey);
        return config.getEntries().get(dataKey);
    }

    public <T extends DataObject> List<T> getData(String dataName, Class<T> objectClass) {
        return getData(dataName, null, null, objectClass);
    }

    public <T extends DataObject> List<T> getData(String dataName, Map<String,String> selectionArgs, Class<T> objectClass) {
        return getData(dataName, null, selectionArgs, objectClass);
    }

    /**
     * The selection defaults to the data key. Returns null when no entry exists, which differs
     * from an empty list returned by the source.
     */
    public <T extends DataObject> List<T> getData(String dataKey,String selection, Map<String,String> selectionArgs, Class<T> objectClass) {
        Logger.verbose(TAG,"getData for "+dataKey+"/"+selection+" with selectionArgs "+selectionArgs);

        DataConfigEntry dce = config.getEntries().get(dataKey);
        if (null == dce) {
            Logger.warn(TAG,"(getData) found no data config entry for "+dataKey+". it's ok for dynamic data, which may loads currently");
            return null;
        }

        return dce.getDataSource().getData(null != selection ? selection : dataKey,selectionArgs,objectClass);
    }

    public <T extends DataObject> T getFirstData(String dataName,String selection, Map<String,String> selectionArgs, Class<T> objectClass) {

        List<T> items = getData(dataName,selection,selectionArgs,objectClass);
        if (null != items && items.size()>0) {
            return items.get(0);
        }

        return null;
    }

    /**
     * Looks up by data source name, not by data key; an unknown name gives a null source, and
     * calling `query` on it throws `NullPointerException`.
     */
    public <T extends DataObject> List<T> queryData(String dataSourceName,String tableName, Class<T> objectClass, String...selectionArgs) {
        DataSource ds = config.getDataSource(dataSourceName);
        return ds.query(tableName,objectClass,selectionArgs);
    }

    public static interface DataListener<T extends DataObject> {
        /**
         * a listener for new available data.
         *
         * @param dataKey data key
         * @param result result containing new data
         */
        public void onDataUpdated(String dataKey,DataResult<T> result);
    }

    /**
     * Registers a listener for a data key.
     *
     * @param dataListener data update listener. should never be null!
     * @param dataKey which data should the listener listen to?
     */
    public void registerListener(DataListener dataListener, String dataKey, boolean loadOnRegister) {
        registerListener(dataListener, dataKey, null, loadOnRegister);
    }

    /**
     * Registers a listener for a data key.
     *
     * @param dataListener data update listener. should never be null!
     * @param dataKey which data should the listener listen to?
     */
    public void registerListener(DataListener dataListener, String dataKey, Map<String,String> selectionArgs, boolean loadOnRegister) {

        Logger.verbose(TAG, "register listener for " + dataKey + ": " + dataListener+" ("+selectionArgs+")");

        DataConfigEntry dce =  config.getEntries().get(dataKey);
        if (null == dce) {
            pendingListeners.add(new Object[] {dataListener, dataKey, selectionArgs, loadOnRegister});
            Logger.warn(TAG, "(registerForData) found no data config entry for "+dataKey+". it's ok for dynamic data, which may loads currently => added "+dataListener+" to pending data listeners");
            return;
        }

        dce.addListener(dataListener,selectionArgs);

        if (loadOnRegister) {
            updateData(dce,selectionArgs,true);
        }
    }

    /**
     * @return true, if data listener was removed
     */
    public boolean unregisterListener(DataListener dataListener,String dataKey) {

        Logger.verbose(TAG, "unregister listener for "+dataKey+": " + dataListener);

        // With no entry, every parked record matching both listener and key is removed. A null key
        // throws `NullPointerException` here.
        DataConfigEntry dce = config.getEntries().get(dataKey);
        if (null == dce) {
            boolean removed = false;
            for (Iterator<Object[]> it = pendingListeners.iterator(); it.hasNext();) {
                Object[] pl = it.next();
                if (dataListener.equals(pl[0]) && dataKey.equals(pl[1])) {
                    it.remove();
                    removed = true;
                }
            }
            Logger.warn(TAG, "(unregisterForData) found no data config entry for "+dataKey+". it's ok for dynamic data, which may loads currently => removed "+dataListener+" from pending data listeners: "+removed);
            return removed;
        }

        return dce.removeListener(dataListener);
    }

    public void startUpdates() {
        Logger.verbose(TAG,"startUpdates [timerPending="+timerPending+"]");
        running = true;
        if (!timerPending) {
            startTimer();
        }
    }

    public void stopUpdates() {
        Logger.verbose(TAG, "stopUpdates [timerPending="+timerPending+"]");
        running = false;
    }

    public void updateConfig(Map<String,DataConfigEntry> dynamicDataConfig,Map<String,String> dynamicDataSourceMapping) {
        // Parked listeners are retried only after the new entries are installed. Any still without
        // an entry are parked again by `registerListener`.
        config.updateEntries(dynamicDataConfig,dynamicDataSourceMapping);

        // register pending listeners (iterate a copy, as the list is modified in the loop)
        for (Object[] pl : new ArrayList<Object[]>(pendingListeners)) {
            DataListener dataListener = (DataListener) pl[0];
            String dataKey = (String) pl[1];
            Logger.debug(TAG,"try to register "+dataListener+" for "+dataKey+" again");
            pendingListeners.remove(pl);
            registerListener(dataListener, dataKey, (Map<String,String>) pl[2], (Boolean) pl[3]);
        }
    }

    private void startTimer() {
        Logger.verbose(TAG,"startTimer");

        timerPending = true;

        final Timer timer = new Timer();
        // Each tick uses a new `Timer`, and the task cancels it on its first run, so its thread
        // ends after this single run.
        long ttl = 5*1000;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Logger.verbose(TAG,"startTimer run after "+ttl+" milliseconds");
                timer.cancel();
                timerPending = false;
                // When stopped, the chain ends here, because the next timer is only scheduled at
                // the end of `runUpdates`.
                if (running) {
                    runUpdates();
                }
            }
        }, ttl);
    }

    private void runUpdates() {
        for (Entry<String,DataConfigEntry> dce : config.getEntries().entrySet()) {
            DataConfigEntry dataConfigEntry = dce.getValue();

            if (dataConfigEntry.shouldUpdate()) {
                // An entry without listeners is loaded once with its configured params; otherwise
                // it is loaded once for each listener's selection args.
                if (dataConfigEntry.getListenerParams().isEmpty()) {
                    updateData(dataConfigEntry,null,false);
                } else {
                    for (Map<String,String> selectionArgs : dataConfigEntry.getListenerParams()) {
                        updateData(dataConfigEntry,selectionArgs,false);
                    }
                }
            }
        }

        startTimer();
    }

    private void updateData(DataConfigEntry dataConfigEntry, Map<String,String> selectionArgs, boolean foreground) {
        Logger.verbose(TAG,"updateData for "+dataConfigEntry.getName()+"["+foreground+"] (params="+selectionArgs+")");

        Logger.debug(TAG,"updateData for "+dataConfigEntry.getName());

        // Falls back to the config params and then to an empty map, so the strategy never receives
        // null. This path requires a non-null update config and a resolved strategy.
        if (null == selectionArgs) {
            selectionArgs = dataConfigEntry.getUpdateConfig().getParams();
        }

        if (null == selectionArgs) {
            selectionArgs = new HashMap<String, String>();
        }

        DataUpdateStrategy updateStrategy = dataConfigEntry.getUpdateStrategy();
        updateStrategy.load(dataConfigEntry,selectionArgs,foreground);
    }
}
