/*
 * Writes to a typed data source in two forms: a list of records to store, or a filter map, which
 * the implementations shown use for deletion; each returns a count.
 */
package com.pelrivo.android.library.data.writer;

import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.source.DataSource;

import java.util.List;
import java.util.Map;

public interface RecordWriter<T extends DataSource, U extends DataObject> {

    public long write(T dataSource, DataConfig.DataConfigEntry cfgEntry, List<U> dataSourceObjects);

    public long write(T dataSource, DataConfig.DataConfigEntry cfgEntry, Map<String, String> filters);
}
