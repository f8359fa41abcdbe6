/*
 * Stores the app's data in an SQLite database with three tables: clients, one in-progress session
 * ("corrente"), and finished entries ("lancamentos"). A session goes through three steps:
 * correnteSetInicio writes a row with the start time, correnteGetRow reads it back with the
 * elapsed seconds, and correnteSetFim copies it into lancamentos with an end time and a note, then
 * deletes it. Finished entries are exported with lancamentoGetJSONArray, and createJsonRecords
 * does the same conversion for any cursor. Any version change drops all three tables and recreates
 * them empty.
 */
package br.com.selvotor.sscarregamento;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Db extends SQLiteOpenHelper {
	private static final String TAG = "Db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which wipes every table.
	 */
	private static final int DATABASE_VERSION = 16;
	private static final String DATABASE_NAME = "sig.db";

	public static final String CLIENTES_TABLE_NAME = "clientes";
	public static final String CLIENTES_COL_ID = "_id"; //integer primary key
	public static final String CLIENTES_COL_CODIGO = "codigo"; //integer
	public static final String CLIENTES_COL_NOME = "nome"; //text
	/**
	 * Because codigo is UNIQUE, inserting a code that already exists fails, and clientesInsert
	 * then returns -1 instead of a row id.
	 */
	public static final String CLIENTES_CREATE_TABLE = "CREATE TABLE " + CLIENTES_TABLE_NAME +  
			"(" + 
			CLIENTES_COL_ID + " INTEGER PRIMARY KEY, " + 
			CLIENTES_COL_CODIGO + " INTEGER, " +
			CLIENTES_COL_NOME + " TEXT NOT NULL, " +
			"UNIQUE (" + CLIENTES_COL_CODIGO + ") " +
			")";
	public static final String CLIENTES_DROP_TABLE = "DROP TABLE IF EXISTS " + CLIENTES_TABLE_NAME;
	
	public static final String CORRENTE_TABLE_NAME = "corrente";
	public static final String CORRENTE_COL_ID = "_id"; //integer primary key
	public static final String CORRENTE_COL_CL_COD = "cl_cod"; //integer
	public static final String CORRENTE_COL_INICIO = "inicio"; //datetime
	public static final String CORRENTE_COL_FIM = "fim"; //datetime
	/**
	 * correnteSetInicio always writes _id 1, so this table holds at most one row and a second
	 * start fails while one is open.
	 */
	public static final String CORRENTE_CREATE_TABLE = "CREATE TABLE " + CORRENTE_TABLE_NAME +  
			"(" + 
			CORRENTE_COL_ID + " INTEGER PRIMARY KEY, " +  
			CORRENTE_COL_CL_COD + " INTEGER, " +
			CORRENTE_COL_INICIO + " TEXT NOT NULL, " +
			CORRENTE_COL_FIM + " TEXT NULL " +
			") ";
	public static final String CORRENTE_DROP_TABLE = "DROP TABLE IF EXISTS " + CORRENTE_TABLE_NAME;
	
	public static final String LANCAMENTO_TABLE_NAME = "lancamentos";
	public static final String LANCAMENTO_COL_ID = "_id"; //integer primary key
	public static final String LANCAMENTO_COL_CL_COD = "cl_cod"; //integer
	public static final String LANCAMENTO_COL_INICIO = "inicio"; //datetime
	public static final String LANCAMENTO_COL_FIM = "fim"; //datetime
	public static final String LANCAMENTO_COL_OBS = "obs"; //text
	/**
	 * Dates are stored as "yyyy-MM-dd HH:mm:ss" text, so sorting by inicio as a string also sorts
	 * chronologically.
	 */
	public static final String LANCAMENTO_CREATE_TABLE = "CREATE TABLE " + LANCAMENTO_TABLE_NAME +  
			"(" + 
			LANCAMENTO_COL_ID + " INTEGER PRIMARY KEY, " +  
			LANCAMENTO_COL_CL_COD + " INTEGER, " +
			LANCAMENTO_COL_INICIO + " TEXT NOT NULL, " +
			LANCAMENTO_COL_FIM + " TEXT NOT NULL, " +
			LANCAMENTO_COL_OBS + " TEXT NULL " +
			")";
	public static final String LANCAMENTO_DROP_TABLE = "DROP TABLE IF EXISTS " + LANCAMENTO_TABLE_NAME;

	SharedPreferences mPrefs;
	
	public Db(Context context) { 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.w(TAG, "Iniciando db");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w(TAG, "Criando db");
		
		db.execSQL("PRAGMA encoding=\"UTF-8\"");
		
		db.execSQL(CLIENTES_CREATE_TABLE);
		db.execSQL(CORRENTE_CREATE_TABLE);
		db.execSQL(LANCAMENTO_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade db");
		
		// The drops ignore oldVersion and newVersion, so every upgrade loses all stored clients,
		// sessions and entries.
		db.execSQL(CLIENTES_DROP_TABLE);
		db.execSQL(CORRENTE_DROP_TABLE);
		db.execSQL(LANCAMENTO_DROP_TABLE);
		
		onCreate(db);
	}
	
	/**
	 * The result keeps the _id column, which Android cursor adapters require, and is ordered by
	 * name; the caller must close the cursor.
	 */
	public Cursor clientesGetRows() {
		return getWritableDatabase().query(CLIENTES_TABLE_NAME, 
				new String[] { CLIENTES_COL_ID, CLIENTES_COL_CODIGO, CLIENTES_COL_NOME }, 
				null, 
				null, 
				null, 
				null, 
				CLIENTES_COL_NOME, 
				null);
	}
	
	public int clientesGetRowCount() {
		Cursor cursor = getWritableDatabase().rawQuery("SELECT COUNT(*) FROM " + CLIENTES_TABLE_NAME, null);
		
		try {
			// COUNT(*) always yields one row; 0 is returned only when the cursor is missing or
			// empty.
			if ((cursor != null) && (cursor.moveToFirst())) {
				return cursor.getInt(0);  	
			} else {
				return 0;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	public void clientesDelete(long[] ids) {
		StringBuilder id_list = new StringBuilder();
		
		// Joins the ids with commas, so {3, 7} becomes "IN (3,7) "; they are longs, so no quoting
		// is needed.
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {id_list.append(',');}
			id_list.append(ids[i]);
		}
		getWritableDatabase().execSQL("DELETE FROM " + CLIENTES_TABLE_NAME + " WHERE " + CLIENTES_COL_ID + " IN (" + id_list.toString() + ") ");
	}
	
	public boolean clientesDeleteAll() {
		// Returns false when the table was already empty, since no row was deleted.
		return getWritableDatabase().delete(CLIENTES_TABLE_NAME, null, null) > 0;
	}

	public long clientesInsert(int codigo, String nome) {
		ContentValues values = new ContentValues();

		values.put(CLIENTES_COL_CODIGO, codigo);
		values.put(CLIENTES_COL_NOME, nome);

		return getWritableDatabase().insert(CLIENTES_TABLE_NAME, null, values);
	}
	
	public Cursor correnteGetRow() {
		// dif is the elapsed seconds: fim minus inicio, or, while fim is NULL, the current local
		// time minus inicio. For example, inicio 10:00:00 and now 10:05:30 give 330. Both sides
		// are local times, so they compare in the same frame.
		return getWritableDatabase().rawQuery("SELECT " +
				CORRENTE_COL_CL_COD + "," +
				CORRENTE_COL_INICIO + "," +
				CORRENTE_COL_FIM + "," +
				"COALESCE(strftime('%s',fim)-strftime('%s',inicio), strftime('%s','now','localtime')-strftime('%s',inicio)) AS dif " +
				"FROM " + CORRENTE_TABLE_NAME, null);
	}
	
	public long correnteSetInicio(int codigo) {
		// SimpleDateFormat uses the device's default time zone, which matches the 'localtime' used
		// in correnteGetRow.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		
		ContentValues values = new ContentValues();

		// A fixed id of 1 is what lets correnteSetFim delete the session by "_id=1".
		values.put(CORRENTE_COL_ID, 1);
		values.put(CORRENTE_COL_CL_COD, codigo);
		values.put(CORRENTE_COL_INICIO, dateFormat.format(date));

		return getWritableDatabase().insert(CORRENTE_TABLE_NAME, null, values);
	}
	
	/**
	 * Returns the new lancamentos row id, or -1 when there is no open session or the insert fails.
	 */
	public long correnteSetFim(String obs) {
		long id = -1;
		
		Cursor cursor = correnteGetRow();
		if ((cursor != null) && (cursor.moveToFirst())) {
			SQLiteDatabase db = getWritableDatabase();

			try {
				// The insert and the delete share one transaction. If the insert returns -1,
				// setTransactionSuccessful is skipped and endTransaction rolls back, so the open
				// session is kept.
				db.beginTransaction();
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				
				ContentValues values = new ContentValues();

				values.put(LANCAMENTO_COL_CL_COD, cursor.getInt(cursor.getColumnIndex(CORRENTE_COL_CL_COD)) );
				values.put(LANCAMENTO_COL_INICIO, cursor.getString(cursor.getColumnIndex(CORRENTE_COL_INICIO)) );
				values.put(LANCAMENTO_COL_FIM, dateFormat.format(date) );
				values.put(LANCAMENTO_COL_OBS, obs);
				// Client code and start time have already been copied into values, so the cursor
				// is no longer needed.
				cursor.close();
				
				id = getWritableDatabase().insert(LANCAMENTO_TABLE_NAME, null, values);
				if (id != -1) {
					db.delete(CORRENTE_TABLE_NAME, CORRENTE_COL_ID + "=1", null);
					db.setTransactionSuccessful();
				}
			}
			finally {
				db.endTransaction();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return id;
	}

	/**
	 * Returns null rather than an empty array when there are no rows. NULL columns become "" and
	 * BLOB columns are left out.
	 */
	public JSONArray lancamentoGetJSONArray() {
		JSONArray jsonArray = null;
		
		Cursor cursor = getWritableDatabase().rawQuery("SELECT " +
				"l." + LANCAMENTO_COL_ID + "," +
				"l." + LANCAMENTO_COL_CL_COD + "," +
				"l." + LANCAMENTO_COL_INICIO + "," +
				"l." + LANCAMENTO_COL_FIM + "," +
				"l." + LANCAMENTO_COL_OBS + " " +
				"FROM " + LANCAMENTO_TABLE_NAME + " l " + 
				"ORDER BY " + LANCAMENTO_COL_INICIO, null);
			
			try {
				if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
					jsonArray = new JSONArray();
					 
					int colCount = cursor.getColumnCount();
					do {
						JSONObject jsonObject = new JSONObject();
						for (int i = 0; i < colCount; i++ ) {
							int type = cursor.getType(i);
							String name = cursor.getColumnName(i);
							if (type == Cursor.FIELD_TYPE_NULL) 		{jsonObject.put(name, "");}
							else if (type == Cursor.FIELD_TYPE_INTEGER)	{jsonObject.put(name, cursor.getInt(i));}
							else if (type == Cursor.FIELD_TYPE_STRING)	{jsonObject.put(name, cursor.getString(i));}
							else if (type == Cursor.FIELD_TYPE_BLOB)	{}
							else if (type == Cursor.FIELD_TYPE_FLOAT)	{jsonObject.put(name, cursor.getFloat(i));}
						}
						jsonArray.put(jsonObject);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// After an exception, the entries already built are returned.
				e.printStackTrace();
				return jsonArray;
			}
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		return jsonArray;
	}

	public int lancamentoGetRowCount() {
		Cursor cursor = getWritableDatabase().rawQuery("SELECT COUNT(*) FROM " + LANCAMENTO_TABLE_NAME, null);
		
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				return cursor.getInt(0);  	
			} else {
				return 0;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Converts rows the same way as lancamentoGetJSONArray, for any cursor. It closes the cursor
	 * it is given once the conversion succeeds.
	 */
	public static JSONArray createJsonRecords(Cursor cursor) {
		JSONArray jsonArray = null;
		
		try {
			if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
				jsonArray = new JSONArray();
				do {
					JSONObject jsonObject = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++ ) {
						int t = cursor.getType(i);
						if (t == Cursor.FIELD_TYPE_NULL) 			{jsonObject.put(cursor.getColumnName(i), "");}
						else if (t == Cursor.FIELD_TYPE_INTEGER)	{jsonObject.put(cursor.getColumnName(i), cursor.getInt(i));}
						else if (t == Cursor.FIELD_TYPE_STRING)		{jsonObject.put(cursor.getColumnName(i), cursor.getString(i));}
						else if (t == Cursor.FIELD_TYPE_BLOB)		{}
						else if (t == Cursor.FIELD_TYPE_FLOAT)		{jsonObject.put(cursor.getColumnName(i), cursor.getFloat(i));}
					}
					jsonArray.put(jsonObject);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return jsonArray;
		}
		try {cursor.close();} catch (Exception e) {e.printStackTrace();}
		return jsonArray;
	}

}
