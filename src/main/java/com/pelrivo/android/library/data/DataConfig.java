/*
 * Reads a properties asset and builds named data sources, update strategies and data loaders from
 * it, then builds one entry per data key that refers to those parts by name. Each entry resolves
 * its names against the outer instance's maps at call time, so `load` must run before entries or
 * sources are used. A second set of entries can be swapped in at runtime by `updateEntries`, which
 * also adds and removes views on the data sources. `getEntries` merges both sets into a fresh map.
 * Processors and record writers are created by reflection on first use and kept per entry.
 */
package com.pelrivo.android.library.data;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelrivo.android.library.data.DataManager.DataListener;
import com.pelrivo.android.library.data.loader.DataLoader;
import com.pelrivo.android.library.data.processor.Processor;
import com.pelrivo.android.library.data.source.DataSource;
import com.pelrivo.android.library.data.update.strategy.DataUpdateStrategy;
import com.pelrivo.android.library.data.writer.RecordWriter;
import com.pelrivo.android.library.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class DataConfig {

    private static final String TAG = "DataConfig";

    private String dataConfigFile;
    /**
     * Static entries, filled only by `load` and read in `getEntries` without a lock.
     */
    private Map<String,DataConfigEntry> dataConfigs = null;
    /**
     * Runtime entries; every access in this class synchronizes on this map object itself.
     */
    private Map<String,DataConfigEntry> dynamicDataConfig = null;
    /**
     * These three maps are filled by `load` under the names listed in the properties file, and
     * entries look them up by name on each call.
     */
    private Map<String,DataUpdateStrategy> updateStrategies = null;
    private Map<String,DataSource> dataSources = null;
    private Map<String,DataLoader> dataLoaders = null;

    public DataConfig(String dataConfigFile) {

        if (dataConfigFile == null) {
            throw new IllegalArgumentException("param dataConfigFile in DataConfig can not be null");
        }
        this.dataConfigFile = dataConfigFile;
        this.dataConfigs = new HashMap<String, DataConfig.DataConfigEntry>();
        this.dynamicDataConfig = new HashMap<String, DataConfig.DataConfigEntry>();
        this.updateStrategies = new HashMap<String, DataUpdateStrategy>();
        this.dataSources = new HashMap<String, DataSource>();
        this.dataLoaders = new HashMap<String,DataLoader>();
    }

    /**
     * Builds a new map on each call, so callers can change it without touching the config, but the
     * entry objects are shared. Dynamic entries are added second, so for a key present in both
     * sets the dynamic entry wins.
     */
    public Map<String,DataConfigEntry> getEntries() {
        Map<String,DataConfigEntry> result = new HashMap<String, DataConfigEntry>();
        result.putAll(dataConfigs);
        synchronized (dynamicDataConfig) {
            result.putAll(dynamicDataConfig);
        }
        return result;
    }

    /**
     * Syncs the runtime entries with the given map by key alone. A key missing from the new map is
     * removed and its view dropped from that entry's data source. A key not yet present is added
     * and a view is registered for it. A key present in both keeps the old entry object, so a
     * changed entry under an existing key is not applied and its listeners stay.
     */
    public void updateEntries(Map<String,DataConfigEntry> dynamicDataConfig,Map<String, String> dynamicDataSources) {
        synchronized (this.dynamicDataConfig) {

            // first remove old dynamic data configs
            Iterator<Entry<String, DataConfigEntry>> it = this.dynamicDataConfig.entrySet().iterator();

            while (it.hasNext()) {
                Entry<String,DataConfigEntry> oldDataConfig = it.next();
                String dataKey = oldDataConfig.getKey();
                if (!dynamicDataConfig.containsKey(dataKey)) {
                    Logger.debug(TAG,"old data config for "+dataKey+" does not exists anymore =>  remove");
                    it.remove();
                    // The entry resolves its source by name here, so the source must still be in
                    // `dataSources` when a runtime entry is dropped.
                    oldDataConfig.getValue().getDataSource().removeView(dataKey);
                } else {
                    Logger.debug(TAG,"old data config for "+dataKey+" needs no change");
                }
            }

            // then add new ones
            for (Entry<String, DataConfigEntry> dataConfigEntry : dynamicDataConfig.entrySet()) {
                String dataKey = dataConfigEntry.getKey();
                if (!this.dynamicDataConfig.containsKey(dataKey)) {
                    Logger.debug(TAG,"new data config for "+dataKey+" does currently not exists => add");
                    this.dynamicDataConfig.put(dataKey, dataConfigEntry.getValue());
                    // `dynamicDataSources.get` gives null for a key that is absent from that map,
                    // and that null is what `addView` then receives.
                    dataConfigEntry.getValue().getDataSource().addView(dataKey, dynamicDataSources.get(dataKey));
                } else {
                    Logger.debug(TAG,"new data config for "+dataKey+" needs no change");
                }
            }
        }
    }

    /**
     * Inner entry and update-config classes need an enclosing `DataConfig`, so outside code builds
     * runtime entries through these two factories.
     */
    public DataConfigEntry createEntry(String dataKey, String dataSource, UpdateConfig updateConfig, String dataLoader,String encoding, String writerClass) {
        return new DataConfigEntry(dataKey, dataSource, updateConfig,dataLoader,encoding,writerClass);
    }

    public UpdateConfig createUpdateConfig(String updateUrl, String updateUrlName, long ttl, long refreshInverval, String processorClass, Map<String,String> urlParams) {
        // The dynamic flag is fixed to false here, and no strategy name is set, so
        // `getStrategyName` stays null unless `setStrategyName` is called later.
        return new UpdateConfig(updateUrl,updateUrlName, ttl, refreshInverval,false,processorClass,urlParams);
    }

    /**
     * Order matters: sources, strategies and loaders are created first because each data key below
     * is checked against those maps. A component whose class cannot be created is only logged and
     * skipped. A key that names it then fails with an `IllegalStateException`. An unreadable
     * asset, or a key missing a required part, throws `IllegalStateException`. Entries stored
     * before the throw remain in `dataConfigs`.
     */
    protected void load(Context context) {

        Properties props = new Properties();
        AssetManager amgr = context.getAssets();

        // get data config
        try {

            // 1) check data sources, data update strategy and data loader
            try (InputStream in = amgr.open(this.dataConfigFile)) {
                props.load(in);
            }

            // 1.1) check data sources
            String[] sources = props.getProperty("data.sources", "").split(",");

            for (String source : sources) {

                if (StringUtils.isEmpty(source)) {
                    Logger.warn(TAG,"skipped empty data source");
                } else {

                    // 1.1.1) get implementing data source class
                    String sourceClassString = props.getProperty("data.source."+source+".class", null);
                    if (null == sourceClassString) {
                        Logger.warn(TAG,"data source ["+source+"] needs an implementing class defined at [data.source."+source+".class]");
                        continue;
                    }

                    // 1.1.2) get data source config file
                    String dataSourceConfigFile = props.getProperty("data.source."+source+".config.file", null);

                    // 1.1.3) create dataSource instance
                    DataSource dataSource = instantiate(sourceClassString, DataSource.class);
                    if (null == dataSource) {
                        Logger.warn(TAG,"can't create data source instance for ["+source+"]");
                        continue;
                    } else {
                        // 1.1.4) open dataSource
                        dataSource.open(context, dataSourceConfigFile);
                        this.dataSources.put(source, dataSource);
                    }
                }
            }

            // 1.2) check update strategies
            String[] strategies = props.getProperty("data.update.strategies", "").split(",");

            for (String strategy : strategies) {

                if (StringUtils.isEmpty(strategy)) {
                    Logger.warn(TAG,"skipped empty update strategy");
                } else {

                    // 1.2.1) get implementing class
                    String strategyClassString = props.getProperty("data.update.strategy."+strategy+".class", null);
                    if (null == strategyClassString) {
                        Logger.warn(TAG,"update strategy ["+strategy+"] needs an implementing class defined at [data.update.strategy."+strategy+".class]");
                        continue;
                    }

                    // 1.2.2) create update strategy instance
                    DataUpdateStrategy updateStrategy = instantiate(strategyClassString, DataUpdateStrategy.class);
                    if (null == updateStrategy) {
                        Logger.warn(TAG,"can't create update strategy instance for ["+strategy+"]");
                        continue;
                    } else {
                        this.updateStrategies.put(strategy,updateStrategy);
                    }
                }
            }

            // 1.3) check data loaders
            String[] loaders = props.getProperty("data.loaders", "").split(",");

            for (String loader : loaders) {

                if (StringUtils.isEmpty(loader)) {
                    Logger.warn(TAG,"skipped empty data loader");
                } else {

                    // 1.3.1) get implementing class
                    String loaderClassString = props.getProperty("data.loader."+loader+".class", null);
                    if (null == loaderClassString) {
                        Logger.warn(TAG,"data loader ["+loader+"] needs an implementing class defined at [data.loader."+loader+".class]");
                        continue;
                    }

                    // 1.3.2) create data loader instance
                    DataLoader dataLoader = instantiate(loaderClassString, DataLoader.class);
                    if (null == dataLoader) {
                        Logger.warn(TAG,"can't create data loader instance for ["+loader+"]");
                        continue;
                    } else {
                        this.dataLoaders.put(loader,dataLoader);
                    }
                }
            }

            // 2) check data and its sources, update strategies, data loaders
            String[] dataKeys = props.getProperty("data.keys", "").split(",");

            // For each key, most settings are read from `"<key>.<setting>"` first and from
            // `"fallback.<setting>"` otherwise. Source, ttl, refresh, processor, strategy,
            // encoding and writer all follow this pattern. The loader follows it only for keys
            // with an update URL.
            for (String dataKey : dataKeys) {

                if (StringUtils.isEmpty(dataKey)) {
                    Logger.warn(TAG,"skipped empty data key");
                } else {

                    Logger.debug(TAG,"read properties for dataKey: "+dataKey);

                    String dataSourceName = null;
                    if (props.containsKey(dataKey+".source")) {
                        dataSourceName = props.getProperty(dataKey+".source");
                    } else {
                        dataSourceName = props.getProperty("fallback.source",null);
                    }

                    // The source name must match one that was created above, not merely be listed
                    // in `data.sources`. A source whose class failed to instantiate therefore
                    // stops the whole load.
                    if (null == dataSourceName || !this.dataSources.containsKey(dataSourceName)) {
                        throw new IllegalStateException("can't configure data source for [" + dataKey + "] => missing data source (source=" + dataSourceName + ")");
                    }

                    String updateUrl = props.getProperty(dataKey+".update.url",null);
                    UpdateConfig updateConfig = null;
                    // Without an update URL no `UpdateConfig` is built and the ttl, refresh,
                    // processor, strategy and dynamic settings of that key are ignored.
                    // `shouldUpdate` then always returns false.
                    if (null != updateUrl) {

                        String updateUrlName = props.getProperty(dataKey+".update.url.name",null);
                        // Both default to `"-1"`. `Long.valueOf` below throws
                        // `NumberFormatException` for non-numeric text, which the `IOException`
                        // handler does not catch. A refresh of -1 makes `isEnabled` false.
                        String ttl = props.containsKey(dataKey+".update.ttl") ? props.getProperty(dataKey + ".update.ttl") : props.getProperty("fallback.update.ttl", "-1");
                        String refresh = props.containsKey(dataKey+".update.refresh") ? props.getProperty(dataKey+".update.refresh") : props.getProperty("fallback.update.refresh", "-1");

                        // `Boolean.valueOf` yields true only for `"true"` in any letter case; any
                        // other text gives false.
                        boolean dynamic = Boolean.valueOf(props.getProperty(dataKey+".update.dynamic","false"));

                        String updateProcessor = null;
                        if (props.containsKey(dataKey + ".update.processor")) {
                            updateProcessor = props.getProperty(dataKey + ".update.processor");
                        } else {
                            updateProcessor = props.getProperty("fallback.update.processor", null);
                        }

                        // A processor is required for every key with an update URL, even when
                        // refresh is -1 and updates are disabled.
                        if (null == updateProcessor) {
                            throw new IllegalStateException("can't configure update processor for [" + dataKey + "] => missing update processor (loader=" + updateProcessor + ")");
                        }

                        // Only the processor class name is stored; the instance is created later
                        // by `getProcessor`.
                        updateConfig = new UpdateConfig(updateUrl, updateUrlName, Long.valueOf(ttl), Long.valueOf(refresh), dynamic, updateProcessor);

                        String updateStrategy = null;
                        if (props.containsKey(dataKey + ".update.strategy")) {
                            updateStrategy = props.getProperty(dataKey + ".update.strategy");
                        } else {
                            updateStrategy = props.getProperty("fallback.update.strategy", null);
                        }

                        // The strategy is checked and stored only for enabled updates, so a
                        // disabled config keeps a null strategy name.
                        if (updateConfig.isEnabled()) {
                            if (null == updateStrategy || !this.updateStrategies.containsKey(updateStrategy)) {
                                throw new IllegalStateException("can't configure update for [" + dataKey + "] => missing strategy (updateStrategy=" + updateStrategy + ")");
                            }

                            updateConfig.setStrategyName(updateStrategy);
                        }
                    }

                    String dataLoader = null;
                    // Keys without an update URL use only their own loader setting and never
                    // `fallback.loader`. A null loader is accepted with a warning, but a named one
                    // must exist in `dataLoaders`.
                    if (null == updateUrl) {
                        dataLoader = props.getProperty(dataKey+".loader",null);
                    } else if (props.containsKey(dataKey+".loader")) {
                        dataLoader = props.getProperty(dataKey+".loader");
                    } else {
                        dataLoader = props.getProperty("fallback.loader", null);
                    }

                    if (null == dataLoader) {
                        Logger.warn(TAG,"no data loader configured for ["+dataKey+"]. it's ok for local data.");
                    } else {
                        if (!this.dataLoaders.containsKey(dataLoader)) {
                            throw new IllegalStateException("can't configure data loader for [" + dataKey + "] => missing data loader (loader=" + dataLoader + ")");
                        }
                    }

                    // A null encoding becomes `"UTF-8"` in the entry constructor.
                    String encoding = props.containsKey(dataKey+".encoding") ? props.getProperty(dataKey+".encoding") : props.getProperty("fallback.encoding",null);

                    String writerClass = null;
                    if (props.containsKey(dataKey+".writer")) {
                        writerClass = props.getProperty(dataKey+".writer");
                    } else {
                        writerClass = props.getProperty("fallback.writer",null);
                    }

                    // Only the presence of a writer class name is checked here. A name that cannot
                    // be instantiated shows up later as a null result from `getWriter`.
                    if (null == writerClass) {
                        throw new IllegalStateException("can't configure writer for ["+dataKey+"] => missing writer (writer="+writerClass+")");
                    }

                    DataConfigEntry entry = new DataConfigEntry(dataKey,dataSourceName,updateConfig,dataLoader,encoding,writerClass);
                    // If a key is listed twice in `data.keys`, the later entry replaces the
                    // earlier one.
                    dataConfigs.put(dataKey, entry);
                }
            }

        } catch (IOException e) {
            throw new IllegalStateException("can't load "+this.dataConfigFile,e);
        }

        Logger.debug(TAG,"loaded "+dataConfigs.size()+" data configuration");
    }

    /**
     * Returns the live map, so changes by the caller affect every entry that resolves a source
     * through it.
     */
    public Map<String,DataSource> getDataSources() {
        return this.dataSources;
    }

    public DataSource getDataSource(String dataSource) {
        return this.dataSources.get(dataSource);
    }

    /**
     * Stores part names rather than instances, so each getter returns whatever the outer maps hold
     * at call time. It also keeps the update bookkeeping and the listeners for one data key.
     */
    public class DataConfigEntry {

        private String name;
        private String sourceName;
        private UpdateConfig updateConfig;
        private String loaderName;
        private String encoding;
        private String writerClass;
        private RecordWriter writer;
        /**
         * Maps each listener to its selection args. A listener appears at most once, and every
         * access below synchronizes on this map.
         */
        private Map<DataListener,Map<String,String>> listeners;

        /**
         * -1 means never updated, which `shouldUpdate` treats as due at once. `pending` is only
         * reset by `markUpdated` and shown in the log.
         */
        private long lastUpdate = -1;
        private boolean pending = false;

        public DataConfigEntry(String name, String dataSource, UpdateConfig updateConfig, String loaderName, String encoding, String writerClass) {
            this.name = name;
            this.sourceName = dataSource;
            this.updateConfig = updateConfig;
            this.loaderName = loaderName;
            this.encoding = null != encoding ? encoding: "UTF-8";
            this.writerClass = writerClass;

            this.listeners = new HashMap<DataListener, Map<String,String>>();
        }

        /**
         * Due when never updated or once the refresh interval has passed since `lastUpdate`. For
         * example, with refresh 60 and `lastUpdate` 1,000,000 ms, `nextUpdate` is 1,060,000. A
         * `now` of 1,060,001 gives true, while a `now` of exactly 1,060,000 gives false because
         * the comparison is strict.
         */
        public boolean shouldUpdate() {

            boolean result = false;

            // no update if no config or disabled refresh
            if (null == updateConfig || !updateConfig.isEnabled()) {
                Logger.debug(TAG, "skip " + name + " update");
                return false;
            }

            // skip updating dynamic data with no active listener
            if (this.updateConfig.isDynamic() && this.listeners.isEmpty()) {
                Logger.debug(TAG, "skip " + name + " update as it is dynamic and no listener is available");
                return false;
            }

            // refresh interval is given in seconds
            long nextUpdate = lastUpdate + updateConfig.getRefreshInterval() * 1000L;
            long now = new Date().getTime();

            // when last update is empty, we should update now
            if (lastUpdate == -1 || nextUpdate < now) {
                result = true;
            }

            Logger.debug(TAG, "should " + this.name + "|" + this.lastUpdate + "|" + this.updateConfig.getRefreshInterval() + "|" + this.pending + " be updated? " + nextUpdate + " < " + now + " => " + result);

            return result;
        }

        /**
         * The timestamp must be in epoch milliseconds, the same clock `shouldUpdate` compares
         * against.
         */
        public void markUpdated(long updateTimestamp) {
            lastUpdate = updateTimestamp;
            pending = false;
        }

        public String getName() { return name; }

        public DataSource getDataSource() {
            return DataConfig.this.dataSources.get(this.sourceName);
        }

        public UpdateConfig getUpdateConfig() {
            return this.updateConfig;
        }

        public String getUpdateUrl() {
            return null == this.updateConfig ? null : this.updateConfig.getUrl();
        }

        public DataUpdateStrategy getUpdateStrategy() {
            // Requires a non-null `updateConfig`. The strategy name is set only during `load` for
            // enabled updates, otherwise it stays null.
            return DataConfig.this.updateStrategies.get(this.updateConfig.getStrategyName());
        }

        public DataLoader getDataLoader() {
            return DataConfig.this.dataLoaders.get(this.loaderName);
        }

        public String getEncoding() {
            return encoding;
        }

        public Processor getProcessor() {
            return null == updateConfig ? null : updateConfig.getProcessor();
        }

        /**
         * Created on first call and cached. If instantiation fails the field stays null, so each
         * later call tries again and returns null.
         */
        public RecordWriter getWriter() {

            if (null == this.writer) {
                this.writer = instantiate(this.writerClass, RecordWriter.class);
            }

            return this.writer;
        }

        /**
         * Returns false and keeps the first selection args when the listener is already present,
         * by its `equals` and `hashCode`. Null selection args are stored as given.
         */
        public boolean addListener(DataListener listener, Map<String,String> selectionArgs) {
            synchronized (listeners) {
                if (listeners.containsKey(listener)) {
                    return false;
                }

                listeners.put(listener, selectionArgs);
            }
            return true;
        }

        public boolean removeListener(DataListener listener) {
            synchronized (listeners) {
                if (listeners.containsKey(listener)) {
                    listeners.remove(listener);
                    return true;
                }
            }
            return false;
        }

        /**
         * Listeners are called while the lock is held and the map is being iterated, so a callback
         * must not add or remove listeners on this entry.
         */
        public void notifyListeners(String selection,DataResult result) {
            synchronized (listeners) {
                for (Entry<DataListener,Map<String,String>> dataListenerEntry : listeners.entrySet()) {
                    dataListenerEntry.getKey().onDataUpdated(selection, result);
                }
            }
        }

        /**
         * Returns a copy, one element per listener, null values included, so callers can loop over
         * it without holding the lock.
         */
        public List<Map<String,String>> getListenerParams() {
            List<Map<String,String>> result = new ArrayList<Map<String, String>>();
            synchronized (listeners) {
                for (Entry<DataListener,Map<String,String>> entry : listeners.entrySet()) {
                    result.add(entry.getValue());
                }
            }

            return result;
        }

        @Override
        public String toString() {
            return "DataConfigEntry: "+getName();
        }
    }

    public class UpdateConfig {

        private String url;
        private String urlName;
        private long ttl;
        private long refreshInterval;
        private boolean dynamic;
        private String processorClass;
        private String strategyName;
        private Processor processor;
        private Map<String,String> params;

        public UpdateConfig(String url,String urlName,long ttl, long refreshInterval,boolean dynamic,String processorClass) {
            this(url,urlName,ttl,refreshInterval,dynamic,processorClass,null);
        }

        public UpdateConfig(String url,String urlName,long ttl, long refreshInterval,boolean dynamic,String processorClass,Map<String,String> params) {
            this.url = url;
            this.urlName = urlName;
            this.ttl = ttl;
            this.refreshInterval = refreshInterval;
            this.dynamic = dynamic;
            this.processorClass = processorClass;

            this.params = params;
        }

        /**
         * Only exactly -1 disables updates. A value of 0 makes an entry due on every check once
         * `now` passes `lastUpdate`.
         */
        public boolean isEnabled() {
            return refreshInterval != -1;
        }

        public String getUrl() {
            return url;
        }

        public long getRefreshInterval() {
            return refreshInterval;
        }

        public boolean isDynamic() {
            return dynamic;
        }

        public String getStrategyName() {
            return strategyName;
        }

        public Map<String,String> getParams() {
            return params;
        }

        public void setStrategyName(String strategyName) {
            this.strategyName = strategyName;
        }

        /**
         * Created on first call and cached like the writer; it stays null and is retried when the
         * class cannot be created.
         */
        public Processor getProcessor() {

            if (null == this.processor) {
                this.processor = instantiate(this.processorClass, Processor.class);
            }

            return this.processor;
        }
    }

    /**
     * Needs a public no-argument constructor. Any reflective failure is logged at debug level and
     * yields null. The cast to `T` is unchecked, so a class of the wrong type is not caught here;
     * it fails with `ClassCastException` where the caller assigns the result. A null class name
     * makes `Class.forName` throw `NullPointerException`, which is not caught.
     */
    private <T> T instantiate(String className, Class<T> clazz) {

        try {

            Class<?> classInstatiate = Class.forName(className);
            Constructor<?> ctor = classInstatiate.getConstructor();

            return (T)ctor.newInstance();

        } catch (ClassNotFoundException e) {
            Logger.debug(TAG,"class not found: "+className,e);
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG,"illegal argument in constructor instatiation for: "+className,e);
        } catch (SecurityException e) {
            Logger.debug(TAG,"security error while getting constructor from: "+className,e);
        } catch (InstantiationException e) {
            Logger.debug(TAG,"can't instantiate class instance: "+className,e);
        } catch (IllegalAccessException e) {
            Logger.debug(TAG,"illegal access in class instantiation from: "+className,e);
        } catch (InvocationTargetException e) {
            Logger.debug(TAG,"no invocation target for: "+className,e);
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG,"can't find constructor for: "+className,e);
        }

        return null;
    }

}
