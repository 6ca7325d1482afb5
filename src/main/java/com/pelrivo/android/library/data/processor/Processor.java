/*
 * Turns raw loaded bytes for a config entry into a DataResult whose items have type U.
 */
package com.pelrivo.android.library.data.processor;

import com.pelrivo.android.library.data.DataConfig.DataConfigEntry;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.DataResult;

public interface Processor<T extends DataResult<U>, U extends DataObject> {

	public T process(DataConfigEntry dataConfigEntry, byte[] rawData);

}
