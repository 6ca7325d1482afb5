/*
 * Holds one update outcome: a status, which defaults to `MISSING`, a list of items and a map of
 * string meta values. Both collections start empty and are returned as live, mutable references.
 */
package com.pelrivo.android.library.data;

import com.pelrivo.android.library.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataResult<T extends DataObject> {

    private static final String TAG = "DataResult";
	
	public static enum Status {NEW,UPTODATE,ERROR,MISSING}
	
	private List<T> items = null;
	private Map<String,String> values = null;

	private Status status;

	public DataResult(Status status) {
		this.status = status;
		this.items = new ArrayList<T>();
		this.values = new HashMap<String, String>();
	}

	public DataResult() {
		this(Status.MISSING);
	}

	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}

	public List<T> getItems() {
		return items;
	}

	public void addItem(T item) {
		this.items.add(item);
	}

	/**
	 * A null list throws `NullPointerException`; items are appended after the existing ones.
	 */
	public void addItems(List<T> items) {
		for (T t : items) {
			addItem(t);
		}
	}

	public Map<String,String> getValues() {
		return values;
	}

	/**
	 * Returns null for an absent key and logs a warning.
	 */
	public String getValue(String field)  {
	
		Logger.verbose(TAG,"enter getValue("+field+")");
		
		String value = this.values.get(field);
	
		if (null == value) {
			Logger.warn(TAG,"no value for key: "+field);
		}
			
		Logger.verbose(TAG,"exit getValue("+field+") with "+value);
		return value;
	}
	
	public void addValue(String key,String value)  {
		Logger.verbose(TAG,"enter addValue("+key+","+value+")");
		this.values.put(key, value);
	}
	
	@Override
	public String toString() {
		return "["+this.status+"] Meta-Values: "+this.values;
	}
	
}
