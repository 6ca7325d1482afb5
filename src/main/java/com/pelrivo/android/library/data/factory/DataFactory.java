/*
 * Wraps a generic DataObject in a chosen DataObject subclass by reflection, through that
 * subclass's public constructor taking a single DataObject. When the target is DataObject itself,
 * the input is returned unchanged. Every reflective failure is logged at debug level and yields
 * null, so callers must expect null.
 */
package com.pelrivo.android.library.data.factory;

import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DataFactory {

	private final static String TAG = DataFactory.class.getSimpleName();

	@SuppressWarnings("unchecked")
	public static <T extends DataObject> T create(Class<T> clazz, DataObject dataObject) {
		// No wrapping is needed here, so the unchecked cast cannot fail.
		if (clazz.equals(DataObject.class))
			return (T)dataObject;
		
		T instance = null;
		String className = clazz.getName();
		try {
			// getConstructor finds only a public constructor whose single parameter is declared
			// exactly as DataObject.
			Constructor<T> con = (Constructor<T>) Class.forName(className).getConstructor(DataObject.class);
			instance = con.newInstance(dataObject);
		} catch (ClassNotFoundException e1) {
			Logger.debug(TAG, "class not found: " + className, e1);
		} catch (IllegalArgumentException e2) {
			Logger.debug(TAG, "illegal argument in constructor instatiation for: " + className, e2);
		} catch (SecurityException e3) {
			Logger.debug(TAG, "security error while getting constructor from: " + className, e3);
		} catch (InstantiationException e4) {
			Logger.debug(TAG, "can't instantiate class instance: " + className, e4);
		} catch (IllegalAccessException e5) {
			Logger.debug(TAG, "illegal access in class instantiation from: " + className, e5);
		} catch (InvocationTargetException e6) {
			// This also covers an exception thrown inside the subclass constructor itself.
			Logger.debug(TAG, "no invocation target for: " + className, e6);
		} catch (NoSuchMethodException e7) {
			Logger.debug(TAG, "can't find constructor for: " + className, e7);
		}

		// Still null if any catch above ran.
		return instance;
	}

}
