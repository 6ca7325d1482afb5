/*
 * Writes every entry's records to one shared "data" table whatever the entry's name: the list form
 * sends all records in one insertOrReplace call, and the filter form deletes matching rows from
 * that table.
 */
package com.pelrivo.android.library.data.writer.impl;

import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.source.impl.DbDataSource;
import com.pelrivo.android.library.data.writer.RecordWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataWriter implements RecordWriter<DbDataSource, DataObject> {

    @Override
    public long write(DbDataSource dataSource, DataConfig.DataConfigEntry cfgEntry, List<DataObject> dataSourceObjects) {
        int insertCount = 0;

        // do inserts all at once
        List<Map<String,String>> dataSet = new ArrayList<Map<String, String>>();
        for (DataObject record : dataSourceObjects) {
            dataSet.add(record.getValues());
        }

        // The table name is fixed, so cfgEntry is not used here; the count is whatever
        // insertOrReplace reports for the whole batch, and an empty list still makes one call.
        insertCount += dataSource.insertOrReplace("data", dataSet);

        return insertCount;
    }

    @Override
    public long write(DbDataSource dataSource, DataConfig.DataConfigEntry cfgEntry, Map<String,String> filters) {
        return dataSource.delete("data", filters);
    }
}
