/*
 * Inserts records into, and deletes rows from, the table named after the config entry, so each
 * entry writes to its own table.
 */
package com.pelrivo.android.library.data.writer.impl;

import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.source.impl.DbDataSource;
import com.pelrivo.android.library.data.writer.RecordWriter;

import java.util.List;
import java.util.Map;

public class BaseDbDataSourceWriter implements RecordWriter<DbDataSource,DataObject> {


    @Override
    public long write(DbDataSource dataSource, DataConfig.DataConfigEntry cfgEntry, List<DataObject> dataSourceObjects) {
        int insertCount = 0;

        // Adds up the count each single insert returns; an empty list returns 0 without touching
        // the data source.
        for (DataObject record : dataSourceObjects) {
            insertCount += dataSource.insert(cfgEntry.getName(), record.getValues());
        }

        return insertCount;
    }

    @Override
    public long write(DbDataSource dataSource, DataConfig.DataConfigEntry cfgEntry, Map<String, String> filters) {
        return dataSource.delete(cfgEntry.getName(), filters);
    }
}
