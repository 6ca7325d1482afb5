/*
 * Builds a SQLite data source from a properties file in the app's assets. open() parses table
 * columns, unique keys, default filters, orderings and named view queries, then creates a
 * SQLiteOpenHelper that adds missing tables and unique indexes when the database is created or
 * upgraded. getData turns a key into a SELECT, either from a table's column list or from a view
 * query, writes parameters into the SQL text, and maps each row to a DataObject of the requested
 * type. insertOrReplace and delete use the same table configs, so open must run first, since
 * tables, views and helper stay null until then.
 */
package com.pelrivo.android.library.data.source.impl;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.factory.DataFactory;
import com.pelrivo.android.library.data.source.DataSource;
import com.pelrivo.android.library.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * data source for local db
 */
public class DbDataSource implements DataSource {
	private static final String TAG = "DbDataSource";
	
	/**
	 * Created at the end of open(); close, read, insertOrReplace and delete all go through it, so
	 * they need open() to have succeeded.
	 */
	private DatabaseHelper helper = null;
	/**
	 * Parsed table configs keyed by table name from db.schema; getData, insertOrReplace and delete
	 * look their dataKey or tableName up here.
	 */
	private Map<String, TableConfig> tables = null;
	
	/**
	 * View name to raw SQL; getData consults it only when the key names no configured table.
	 */
	private Map<String, String> views = null;
	
	@Override
	public void open(Context context, String confFile) {
		Properties properties = new Properties();
		try {
			// read configuration file
			try (InputStream in = context.getAssets().open(confFile)) {
				properties.load(in);
			}
			// Missing keys fall back to "test" and "1"; a non-numeric version throws
			// NumberFormatException when the helper is built, which the IOException handler does
			// not catch.
			String name = properties.getProperty("db.name", "test");
			String version = properties.getProperty("db.version", "1");
			
			// create table structure
			this.tables = new HashMap<String, TableConfig>();
			// Without db.schema, "".split(",") yields one empty name, so the lookup becomes
			// ".unique.columns" and, unless that key exists, the check below throws.
			for (String tableName : properties.getProperty("db.schema", "").split(",")) {
				String uniqueColumns = properties.getProperty(tableName + ".unique.columns", null);
				if(StringUtils.isBlank(uniqueColumns)) {
					throw new IllegalStateException("can't configure db table for " +
							"[" + tableName + "] => missing at least 1 unique column in " + tableName + ".unique.columns");
				}
				
				// Each entry has the form name|type, e.g. "id|INTEGER" gives Column("id",
				// "INTEGER"); an entry without a pipe makes columnParts[1] throw
				// ArrayIndexOutOfBoundsException.
				String[] columnConfig = properties.getProperty(tableName + ".config", "").split(",");
				Column[] columns = new Column[columnConfig.length];
				
				// Both default to "", which getData treats as no WHERE and no ORDER BY.
				String where = properties.getProperty(tableName + ".where", "");
				String order = properties.getProperty(tableName + ".order", "");			
				
				int idx = 0;
				for(String columnName : columnConfig) {
					String[] columnParts = columnName.split("\\|");
					columns[idx++] = new Column(columnParts[0], columnParts[1]);
				}
				
				this.tables.put(tableName, new TableConfig(tableName, columns, uniqueColumns, where, order));
			}
			
			this.views = new HashMap<String, String>();
			// db.view is optional, but every name it lists needs a non-blank <view>.query
			// property.
			String viewStr = properties.getProperty("db.view", null);
			if(viewStr != null) {
				for (String viewName : viewStr.split(",")) {
					String viewQuery = properties.getProperty(viewName + ".query", null);
					
					if(StringUtils.isBlank(viewQuery)) {
						throw new IllegalStateException("can't configure db view " +
								"for [" + viewName + "] => missing property " +  viewName + " query");
					}
					
					this.views.put(viewName, viewQuery);
				}
			}
			
			// create database helper
			this.helper = new DatabaseHelper(context, name, Integer.valueOf(version), properties);
		} catch (IOException e) {
			// Only reading the asset can raise IOException; it is rethrown unchecked with the file
			// name.
			throw new IllegalStateException("can't load " + confFile, e);
		}
	}
	
	@Override
	public void close() {
		this.helper.close();
	}
	
	@Override
	public <T extends DataObject> List<T> getData(final String dataKey,
			final Map<String, String> params, final Class<T> type) {
		Logger.verbose(TAG, "enter getData(" + dataKey + ", " + params + ")");
		
		List<T> list = null;
		
		// Table configs win over views that have the same key.
		TableConfig tableConfig = tables.get(dataKey);
		
		String sql = null;
		if(tableConfig != null) {
			Column[] columns = tableConfig.getColumns();
			
			StringBuffer columnStr = new StringBuffer();
			for(int index = 0; index < columns.length; index++) {
				if(index > 0) {
					columnStr.append(",");
				}
				
				// DATETIME columns are selected twice, e.g. "created|DATETIME" gives
				// "datetime(created, 'localtime') as created_dt,created", so rows carry both the
				// local-time text and the stored value.
				if (columns[index].getType().contains("DATETIME")) {
					// also select the value converted to local time as <name>_dt
					columnStr.append("datetime(" + columns[index].getName() + ", 'localtime') as " + columns[index].getName());
					columnStr.append("_dt,");
				}
				
				columnStr.append(columns[index].getName());
			}
						
			// first build from part and 
			// core query
			sql = "SELECT " + columnStr.toString() + " FROM " + dataKey;
			// The configured where is wrapped as " WHERE <where>" so applyParams can fill its
			// placeholders and append further conditions with AND; it is null when blank, which
			// lets applyParams start its own WHERE.
			sql = applyParams(sql, params, StringUtils.isNotBlank(tableConfig.getWhere()) ? new StringBuffer(" WHERE " + tableConfig.getWhere()) : null);
			
			// apply ordering
			if(StringUtils.isNotBlank(tableConfig.getOrder())) {
				// Added after applyParams so ORDER BY follows every WHERE condition.
				sql += " ORDER BY " + tableConfig.getOrder();
			}
		}
		
		// View queries get only placeholder substitution or an appended WHERE, with no ordering
		// added.
		if(StringUtils.isBlank(sql)) {
			sql = views.get(dataKey);
			if(StringUtils.isNotBlank(sql)) {
				sql = applyParams(sql, params, null);
			}
		}
		
		// A key found nowhere returns null, while a known key with no rows returns an empty list.
		if(StringUtils.isBlank(sql)) {
			Logger.warn(TAG, "no db config or view found for dataKey: " + dataKey);
		} 
		else {
			list = read(sql, type);
		}
		
		Logger.verbose(TAG, "exit getData()");
		return list;
	}
	
	@Override
	public <T extends DataObject> List<T> query(String query,
			Class<T> type, String... args) {
		// Unlike getData, values here are passed to rawQuery as bound selection arguments, not
		// written into the SQL.
		return read(query, type, args);
	}

	/**
	 * For each param, if "{key}" occurs in sql or the where buffer it is replaced with the value,
	 * with single quotes doubled and null as empty and no quotes added; otherwise a condition
	 * "key"='value' (or IS NULL) is appended. Example: where " WHERE x='{p}'", params {p=O'B, y=2}
	 * give " WHERE x='O''B' AND "y"='2'". The buffer passed in is changed in place and added to
	 * the end of sql.
	 */
	private String applyParams(String sql, Map<String, String> params, StringBuffer whereClause) {
		if(params != null && !params.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			
			StringBuffer pre = whereClause;
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();

				String pattern = "{" + key + "}";
				if (sql.contains(pattern) || (pre != null && pre.indexOf(pattern) != -1)) {
					// escape quotes inside the substituted value (null as empty), in the query and its where clause
					String escaped = StringUtils.defaultString(value).replace("'", "''");
					sql = sql.replace(pattern, escaped);
					if (pre != null) {
						String where = pre.toString().replace(pattern, escaped);
						pre.setLength(0);
						pre.append(where);
					}
				} else {
					// With no clause yet, the first unmatched param opens the WHERE and later ones
					// are joined with AND.
					if (pre == null) {
						pre = new StringBuffer(" WHERE ");
					} else {
						pre.append(" AND ");
					}

					pre.append(quoteIdentifier(key));
					
					if(value == null) {
						pre.append(" IS NULL");
					} else {
						pre.append("='");
						// escape quotes inside the string literal
						pre.append(value.replace("'", "''"));
						pre.append("'");
					}
				}
			}
			
			if(pre != null) {
				sql += pre.toString();
			}
		}
		return sql;
	}
	
	/**
	 * Splits on dots, keeping empty parts (limit -1), and wraps each part in double quotes with
	 * inner double quotes doubled: t.col becomes "t"."col".
	 */
	private static String quoteIdentifier(String identifier) {
		String[] parts = identifier.split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append('"').append(parts[i].replace("\"", "\"\"")).append('"');
		}
		return sb.toString();
	}
	
	/**
	 * Wraps one row in a list so a single insert uses the same REPLACE path and return value.
	 */
	public long insert(final String dataKey, final Map<String, String> data) {
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		dataList.add(data);
		
		return insertOrReplace(dataKey, dataList);
	}
	
	/**
	 * Returns the row id from the last executeInsert, -1 when an SQLException rolls back the whole
	 * batch, and 0 for an unknown key or an empty list.
	 */
	public long insertOrReplace(final String dataKey, final List<Map<String, String>> dataList) {
		long result = 0;
		
		TableConfig tableConfig = tables.get(dataKey);
		
		if(tableConfig != null) {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			tableConfig.getUniqueColumns();
			String tableName = tableConfig.getName();
			Column[] order = tableConfig.getColumns();
			
			Logger.debug(TAG, "[" + dataKey + "] insert or replace " + dataList.size() + " lines of data in " + dataKey);
			Logger.verbose(TAG, "[" + dataKey + "] insert or replace " + dataList);
			
			// Column names come from the config in its order; values are bound in that same order
			// below.
			StringBuilder sBasic = new StringBuilder();
			// REPLACE INTO together with the unique index made by createTables makes a row whose
			// unique columns match an existing one overwrite it.
			sBasic.append("REPLACE INTO ");
			sBasic.append(tableName);
			sBasic.append(" (");
			for(int index = 0; index < order.length; index++) {
				if(index > 0) {
					sBasic.append(",");
				}
				
				sBasic.append(order[index].getName());
			}
			sBasic.append(") VALUES(");

			try {
				db.beginTransaction();
				Date start = new Date();
				for(Map<String, String> data : dataList) {
					StringBuilder sb = new StringBuilder(sBasic);

					// add value place holders for new data
					sb.append("?");
					for(int index = 1; index < order.length; index++) {
						sb.append(",");
						sb.append("?");
					}
					sb.append(");");
					
					String sql = sb.toString();
					Logger.debug(TAG, "execute query: " + sql);
					Logger.debug(TAG, "with values: " + data);
					
					// compile statement and bind the values of this row
					SQLiteStatement stmt = db.compileStatement(sql);
					for(int index = 0; index < order.length; index++) {
						// Values are looked up by column name; a missing key or a null value binds
						// NULL, and keys not in the config are ignored.
						String value = data.get(order[index].getName());

						if(value == null) {
							// SQLiteStatement bind indexes are 1-based.
							stmt.bindNull(index + 1);
						}
						else {
							stmt.bindString(index + 1, value);
						}
					}

					result = stmt.executeInsert();
					stmt.close();

					Logger.debug(TAG, "executeInsert result: " + result);
				}				
				Date end = new Date();
				Logger.debug(TAG, "insert or replace " + dataList.size() + " lines of data in " + dataKey + " needs " + (end.getTime() - start.getTime()) + "ms");
	
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// the transaction is not marked successful and is rolled back; report the failure as -1
				Logger.warn(TAG, "insert or replace in " + dataKey + " failed: " + e.getMessage());
				result = -1;
			} finally {
				// endTransaction commits only if setTransactionSuccessful was reached; otherwise
				// every row of this batch is rolled back.
				db.endTransaction();
			}
		} else {
			Logger.warn(TAG, "did not found table config for dataKey " + dataKey);
		}
		
		return result;
	}
	
	/**
	 * Each rowIds entry becomes a condition joined by AND, with the key prefix picking the
	 * operator: _LT_ <, _GT_ >, _EQ_ = or LIKE when the value holds %, _IN_ one placeholder per
	 * comma-separated part, and no prefix =. Example: {_IN_id=1,2} gives "id IN (?,?)" with args
	 * [1, 2]. Returns the deleted count, or 0 for an unknown table.
	 */
	public long delete(final String tableName, final Map<String, String> rowIds) {
		long result = 0;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		TableConfig tableConfig = tables.get(tableName);
		
		if(tableConfig != null) {
			String table = tableConfig.getName();
			// A null map deletes every row of the table.
			if(rowIds == null) {
				// delete complete content of table
				result = db.delete(table, null, null);
			}
			else {
				StringBuffer sb = new StringBuffer();
				List<String> args = new ArrayList<String>();
				
				Iterator<Map.Entry<String, String>> it = rowIds.entrySet().iterator();
				
				while(it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String key = entry.getKey();
					String value = entry.getValue();
					
					if(sb.length() > 0) {
						sb.append(" AND ");
					}
					
					if(key.startsWith("_LT_")) {
						sb.append(key.replace("_LT_", ""));
						sb.append(" < ?");
						args.add(value);
					}
					else if(key.startsWith("_GT_")) {
						sb.append(key.replace("_GT_", ""));
						sb.append(" > ?");
						args.add(value);
					}
					else if(key.startsWith("_EQ_")) {
						sb.append(key.replace("_EQ_", ""));
						sb.append(value.contains("%") ? " LIKE ?" : " = ?");
						args.add(value);
					}
					else if(key.startsWith("_IN_")) {
						sb.append(key.replace("_IN_", ""));
						sb.append(" IN (");
						
						String[] parts = value.split(",");
						for(int m = 0; m < parts.length; m++) {
							if(m != 0) {
								sb.append(",");
							}
							sb.append("?");
							args.add(parts[m]);
						}
						
						sb.append(")");
					}
					else {
						sb.append(key);
						sb.append(" = ?");
						
						args.add(value);
					}
				}
				
				Logger.debug(TAG, "execute delete in " + table + ": " + sb);
				Logger.debug(TAG, "with whereClause values: " + args);
				
				result = db.delete(table, sb.toString(), args.toArray(new String[args.size()]));
			}
			
			Logger.debug(TAG, "Deleted " + Integer.toString((int) result) + " rows for " + tableName + ": " + rowIds);
		}		
		
		return result;
	}
	
	/**
	 * Adds or replaces a view; getData sees it on its next call.
	 */
	@Override
	public void addView(final String view, final String query) {	
		views.put(view, query);
	}
	
	@Override
	public void removeView(final String view) {	
		views.remove(view);
	}
	
	/**
	 * Runs the SQL through rawQuery, copies each row column by column as strings into a DataObject
	 * keyed by column name, and converts it with DataFactory.create to the requested type.
	 */
	private <T extends DataObject> List<T> read(final String sql, final Class<T> type, final String... selectionArgs) {
		Logger.verbose(TAG, "enter read(" + sql + ", " + selectionArgs + ", " + type + ")");

		Logger.debug(TAG, "execute query: " + sql);
		
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		
		List<T> data = new ArrayList<T>();
		
		// On an empty cursor isAfterLast is already true, so the loop is skipped and an empty list
		// comes back.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DataObject object = new DataObject();
			for(int index = 0; index < cursor.getColumnCount(); index++) {
				object.putValue(cursor.getColumnName(index), cursor.getString(index));
			}
			data.add(DataFactory.create(type, object));
			
			cursor.moveToNext();
		}
		
		// Make sure to close the cursor
		cursor.close();
		
		Logger.verbose(TAG, "exit read(" + data + ")");
		return data;
	}
	
	/**
	 * Holds one table's parsed config; uniqueColumns is kept split on commas.
	 */
	private class TableConfig {
		private String name = null;
		private Column[] columns = null;
		private String[] uniqueColumns = null;
		private String where = null;
		private String order = null;
		
		public TableConfig (final String name, final Column[] columns, final String uniqueColumns, final String where, final String order) {
			this.name = name;
			this.columns = columns;
			this.uniqueColumns = uniqueColumns != null ? uniqueColumns.split(",") : null;
			this.where = where;
			this.order = order;
		}
		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the columns
		 */
		public Column[] getColumns() {
			return columns;
		}

		/**
		 * @return the uniqueColumns
		 */
		public String[] getUniqueColumns() {
			return uniqueColumns;
		}

		/**
		 * @return the where
		 */
		public String getWhere() {
			return where;
		}

		/**
		 * @return the order
		 */
		public String getOrder() {
			return order;
		}
	}
	
	/**
	 * type holds the raw SQL type text, used both in CREATE TABLE and for DATETIME detection in
	 * getData.
	 */
	private class Column {
		private String name;
		private String type;
		
		@SuppressWarnings("unused")
		private boolean notNull;
		
		public Column(final String name, final String type) {
			this.name = name;
			this.type = type;
			this.notNull = type.toLowerCase().contains("not null default");
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}
	}
	
	/**
	 * SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the configured
	 * version is higher than the stored one; both run createTables, whose IF NOT EXISTS statements
	 * leave existing tables as they are.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		private Properties properties = null;
		private Context context = null;

		public DatabaseHelper(Context context, String name, int version, Properties properties) {
			super(context, name, null, version);
		
			this.context = context;
			Logger.debug(TAG, "enter DatabaseHelper(" + context + ", " + name + ", " + version + ", " + properties + ")");
			
			this.properties = properties;
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			Logger.debug(TAG, "create database: " + database);
			
			createTables(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.info(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will create tables if they do not exist");

			createTables(db);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			Logger.debug(TAG, "open database: " + db);
			
			// onOpen runs after any onCreate or onUpgrade, so the schema properties have been used
			// by then and are dropped.
			this.properties = null;
			
			super.onOpen(db);
		}
		
		/**
		 * Example: table book with config "id|INTEGER,title|TEXT" and unique "id" gives CREATE
		 * TABLE IF NOT EXISTS 'book' ('id' INTEGER, 'title' TEXT); and CREATE UNIQUE INDEX IF NOT
		 * EXISTS 'uidx_book_id' ON 'book' ('id');.
		 */
		private void createTables(SQLiteDatabase database) {
			// create table structure
			for (String schema : properties.getProperty("db.schema", "").split(",")) {
				String[] configs = properties.getProperty(schema + ".config", "").split(",");

				// create table if not exists
				// e.g.: CREATE TABLE IF NOT EXISTS '<table>' ('<column>' <type>, ...);
				StringBuffer sb = new StringBuffer();
				sb.append("CREATE TABLE IF NOT EXISTS '");
				sb.append(schema);
				sb.append("' (");
				for (int index = 0; index < configs.length; index++) {
					String[] config = configs[index].split("\\|");
					sb.append("'" + config[0] + "' " + config[1]);
					if(index < configs.length - 1) {
						sb.append(", ");
					}
				}
				sb.append(");");
				
				Logger.debug(TAG, "create table (if not exists): " + sb);
				
				database.execSQL(sb.toString());
				
				// make sure uniqueness by 
				// e.g.: CREATE UNIQUE INDEX IF NOT EXISTS 'uidx_<table>_<col1>_<col2>' ON '<table>' ('<col1>', '<col2>');
				String[] uniques = properties.getProperty(schema + ".unique.columns", "").split(",");
				int idx = 0;
				sb = new StringBuffer();
				sb.append("CREATE UNIQUE INDEX IF NOT EXISTS 'uidx_");
				sb.append(schema);
				sb.append("_");
				sb.append(StringUtils.join(uniques, '_'));
				sb.append("' ON '");
				sb.append(schema);
				sb.append("' (");
				
				for(idx = 0; idx < uniques.length; idx++) {
					sb.append("'" + uniques[idx] + "'");
						
					if (idx < uniques.length - 1) {
						sb.append(", ");
					}
				}
				sb.append(");");
				
				Logger.debug(TAG, "create index: " + sb);
				
				database.execSQL(sb.toString());
			}
		}
	}
}
