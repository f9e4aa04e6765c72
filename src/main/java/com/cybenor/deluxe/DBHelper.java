/*
 * Opens the cache database. When the app bundles an asset of the same name and no database file
 * exists yet, it copies that asset into the databases folder first. The constructor runs this
 * check before any other use. _done is false only while that copy is being prepared, which keeps
 * onCreate from creating a table in the placeholder file. Otherwise a new database gets metaTable,
 * which stores cached URLs with their timestamps, MIME type, encoding and headers.
 */
package com.cybenor.deluxe;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper
{
	private String 		_dbPath;
	private Context 	_context;
	private boolean 	_done = true;

	private String _dbName = "dbWebCache";

	public DBHelper(Context context) {
		super(context, "dbWebCache", null, 1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			_dbPath = context.getApplicationInfo().dataDir + File.separator + "databases" + File.separator;
		}
		else {
			_dbPath = File.separator + "data" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "databases" + File.separator;
		}
		_context = context;
		_createDatabase();
	}

	/**
	 * Returns false only when the asset exists but the database file does not. A missing asset
	 * returns true, since there is nothing to copy.
	 */
	private boolean _checkDatabase(){
		boolean result = true;
		try{
			InputStream is = _context.getAssets().open(_dbName);
			is.close();
			File file = new File(_dbPath + _dbName);
			result = file.exists();
		} catch (IOException e) {
			// No bundled database in assets: nothing to copy
		}
		return result;
	}

	private void _copyDatabase() throws IOException {
		InputStream is = _context.getAssets().open(_dbName);
		OutputStream os;
		try {
			os = new FileOutputStream(_dbPath + _dbName);
		} catch (IOException e) {
			is.close();
			throw e;
		}

		Utils.copyFiles(is, os);
	}

	/**
	 * getReadableDatabase creates the databases folder and an empty file, with no table because
	 * _done is false, before the asset is copied over it. If the copy fails, the file is deleted
	 * so that the next open runs onCreate with _done true and gets metaTable.
	 */
	private void _createDatabase() {
		_done = _checkDatabase();
		if (!_done) {
			this.getReadableDatabase();
			this.close();
			try {
				_copyDatabase();
				_done = true;
			} catch (IOException e) {
				Log.e("Error: ", "Can not copy local database to application data storage.");
				// Start again with an empty cache; a half copy or a database with no table would stay
				_context.deleteDatabase(_dbName);
				_done = true;
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _done is false only during the copy step, so only the placeholder file is left without a
		// table.
		if (_done) {
			db.execSQL("CREATE TABLE metaTable(id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT,addedTime TIMESTAMP,lastUsed DATETIME,mime TEXT,encoding TEXT,headers TEXT);");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
