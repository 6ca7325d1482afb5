/*
 * Decodes the loaded bytes with the entry's encoding, parses them as one JSON object and fills a
 * DataResult. A top-level "uptodate" key marks the result UPTODATE. An "eof" object that also has
 * "typ", "ver" and "minver" marks it NEW, copies those header fields into the result and adds the
 * items built by the subclass's parseItems. Any other shape, invalid JSON or an unsupported
 * encoding is only logged, and the result comes back without a status set here.
 */
package com.pelrivo.android.library.data.processor.impl;

import com.pelrivo.android.library.data.DataConfig.DataConfigEntry;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.DataResult;
import com.pelrivo.android.library.data.DataResult.Status;
import com.pelrivo.android.library.data.processor.Processor;
import com.pelrivo.android.library.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProcessor<T extends DataObject> implements
		Processor<DataResult<T>, T> {

	private final static String TAG = BaseProcessor.class.getSimpleName();

	@Override
	public DataResult<T> process(DataConfigEntry dataConfigEntry, byte[] rawData) {
		DataResult<T> result = new DataResult<T>();
		JSONObject obj = null;
		String strData = null;
		try {
			strData = new String(rawData, dataConfigEntry.getEncoding());
			try {
				obj = new JSONObject(strData);

				// "uptodate" is checked first, so it wins when both it and "eof" are present.
				if (obj.has("uptodate")) {
					result.setStatus(Status.UPTODATE);
					Logger.debug(TAG, "upToDate: " + dataConfigEntry.getName());

				} else if (obj.has("eof")) {

					if (obj.has("typ") && obj.has("ver")
							&& obj.has("minver")) {
						String typ = obj.getString("typ");
						String subTyp = obj.has("subtyp") ? obj
								.getString("subtyp") : "";
						String ver = obj.getString("ver");
						String minVer = obj.getString("minver");
						// Unlike "subtyp", which defaults to "", "del" is null when absent and is
						// added only when present.
						String del = obj.has("del") ? obj.getString("del")
								: null;

						Logger.debug(TAG, typ + "[" + subTyp + "] version/minversion: "
								+ ver + "/" + minVer + ", del: " + del);
						result.setStatus(Status.NEW);
						// "eof" is stored with a null value, as a marker only.
						result.addValue("eof", null);
						result.addValue("typ", typ);
						result.addValue("subtyp", subTyp);
						result.addValue("ver", ver);
						result.addValue("minver", minVer);
						if (del != null) {
							result.addValue("del", del);
						}

						// If parseItems throws JSONException, the catch below returns a NEW result
						// with its header values set but no items added.
						result.addItems(parseItems(dataConfigEntry, obj));

					} else {
						Logger.warn(TAG, "may something is wrong with " + dataConfigEntry.getName() + ": " + strData);
					}
				} else {
					Logger.warn(TAG, "eof not found in data for: " + dataConfigEntry.getName());
				}

			} catch (JSONException e) {
				Logger.debug(TAG, "can't read json object: " + strData, e);
			}

		} catch (UnsupportedEncodingException e) {
			Logger.debug(TAG, "can't read data for: " + dataConfigEntry.getName(), e);
		}

		return result;
	}

	protected abstract List<T> parseItems(DataConfigEntry dataConfigEntry,
			JSONObject jsonObj) throws JSONException;

}
