/*
 * Owns the app's single SQLite database and exposes its queries and writes as static methods that
 * each take a Context. Every method first gets the one shared writable connection from
 * getDBInstance, which lazily builds a single helper from the application context;
 * getWritableDatabase then runs onCreate or onUpgrade, and an upgrade drops and recreates every
 * table. Rows made on the device (patrol log entries, incidents and their attachments) start with
 * status 0 and vir_id 0 until a sync step hands the server id to a set...Synchronized method,
 * which also copies that id onto the child attachment rows so the attachment upload queries can
 * find them. Data from the server (checkpoints, patrol plans, awake tests, templates,
 * configuration) is emptied and refilled through clear/add method pairs, while patrol progress
 * moves through status values on patrolplan and patrolplan_checkpoints. Times are stored as Unix
 * seconds.
 */
package hu.selnobex.patrolapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import hu.selnobex.patrolapp.cache.SharedPref;
import hu.selnobex.patrolapp.dao.AwakeTestDAO;
import hu.selnobex.patrolapp.dao.CPDetailsDAO;
import hu.selnobex.patrolapp.dao.CPSpinnerItemDao;
import hu.selnobex.patrolapp.dao.IncidentAttachmentDAO;
import hu.selnobex.patrolapp.dao.IncidentListItemDAO;
import hu.selnobex.patrolapp.dao.PatrolDetailsListItemDAO;
import hu.selnobex.patrolapp.dao.PatrolListItemDAO;
import hu.selnobex.patrolapp.dao.PatrollogAttachmentDAO;
import hu.selnobex.patrolapp.dao.PatrollogDetailsDAO;
import hu.selnobex.patrolapp.dao.incidentDetailsDAO;
import hu.selnobex.patrolapp.tools.LogToFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DbHelper extends SQLiteOpenHelper {
	private static final String TAG = "CUSTOM_DbHelper";
	private final static boolean LOG_SQL = false;
	/**
	 * Installation ids are 8 characters drawn from the 62-character alphabet below (10 digits, 26
	 * lower-case and 26 upper-case letters), giving 62^8 = 218,340,105,584,896 possible ids.
	 */
	private static final int INSTALLATION_ID_LENGHT = 8;
	private static final String INSTALLATION_ID_ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
	// If you change the database schema, you must increment the database version.
	private static final int DATABASE_VERSION = 31;
	private static final String DATABASE_NAME = "PatrolApp.db";

	/**
	 * Every statement uses IF NOT EXISTS, so running the list against a database that already has
	 * some of these tables creates only the missing ones; onCreate and resetDB both run it in this
	 * order. The tables filled on the device (incidents, patrollog and their attachments) keep a
	 * local autoincrement id plus a vir_id that defaults to 0 until the server assigns one, while
	 * tables filled from the server are keyed by vir_id alone.
	 */
	private static final String SQL_CREATE_ENTRIES[] = {
			"CREATE TABLE IF NOT EXISTS login_table (   id INTEGER PRIMARY KEY AUTOINCREMENT,   success TEXT,   msg TEXT,   username TEXT,   token TEXT,   login_time UNSIGNED BIG INT,   token_time UNSIGNED BIG INT);",
			"CREATE TABLE IF NOT EXISTS configuration (   conf_key VARCHAR(255),   conf_value TEXT,   conf_idx INT);",
			"CREATE TABLE IF NOT EXISTS checkpoints (   vir_id UNSIGNED BIG INT,   name TEXT,   gps_lat FLOAT,   gps_lng FLOAT);",
			"CREATE TABLE IF NOT EXISTS text_templates(   type VARCHAR(100),   idx INT,   template_text TEXT);",
			"CREATE TABLE IF NOT EXISTS patrolplan (   vir_id UNSIGNED BIG INT,   start UNSIGNED BIG INT,   end UNSIGNED BIG INT,   start_alert UNSIGNED BIG INT,   status INT DEFAULT 0);",
			"CREATE TABLE IF NOT EXISTS patrolplan_checkpoints (   id INTEGER PRIMARY KEY AUTOINCREMENT,   time UNSIGNED BIG INT,   patrol_vir_id UNSIGNED BIG INT,   checkpoint_vir_id UNSIGNED BIG INT,   status INT DEFAULT 0);",
			"CREATE TABLE IF NOT EXISTS incidents (   id INTEGER PRIMARY KEY AUTOINCREMENT,   vir_id UNSIGNED BIG INT DEFAULT 0,   time UNSIGNED BIG INT,   title TEXT,   place TEXT DEFAULT '',   description TEXT DEFAULT '',   status INT DEFAULT 0);",
			"CREATE TABLE IF NOT EXISTS incident_attachments (   id INTEGER PRIMARY KEY AUTOINCREMENT,   vir_id UNSIGNED BIG INT DEFAULT 0,   incident_id UNSIGNED BIG INT,   incident_vir_id UNSIGNED BIG INT DEFAULT 0,   type VARCHAR(255),   filename VARCHAR(255),   time UNSIGNED BIG INT,   status INT DEFAULT 0,   upload_attempts INT DEFAULT 0);",
			"CREATE TABLE IF NOT EXISTS patrollog (   id INTEGER PRIMARY KEY AUTOINCREMENT,   vir_id UNSIGNED BIG INT DEFAULT 0,   patrol_vir_id UNSIGNED BIG INT DEFAULT 0,   checkpoint_vir_id UNSIGNED BIG INT DEFAULT 0,   time UNSIGNED BIG INT,   type VARCHAR(255),   comment TEXT,   GPS_LAT FLOAT,   GPS_LNG FLOAT,   status INT DEFAULT 0);",
			"CREATE TABLE IF NOT EXISTS patrollog_attachments (   id INTEGER PRIMARY KEY AUTOINCREMENT,   vir_id UNSIGNED BIG INT DEFAULT 0,   patrollog_id UNSIGNED BIG INT,   patrollog_vir_id UNSIGNED BIG INT DEFAULT 0,   type VARCHAR(255),   filename VARCHAR(255),   status INT DEFAULT 0);",
			"CREATE TABLE IF NOT EXISTS awake_tests (   vir_id UNSIGNED BIG INT,   time UNSIGNED BIG INT,   status INT DEFAULT 0);",
			"CREATE TABLE IF NOT EXISTS awake_test_results (   vir_id UNSIGNED BIG INT,   reaction_time INT);",
			"CREATE TABLE IF NOT EXISTS clock_last_saved (   time UNSIGNED BIG INT);",
			"CREATE TABLE IF NOT EXISTS appstatus (   key VARCHAR(255),   value TEXT);",
			"CREATE TABLE IF NOT EXISTS is_sync_running (    running INT,    time UNSIGNED BIG INT);",
			"CREATE TABLE IF NOT EXISTS installation_id (    installation_id VARCHAR(255));"
	};
	/**
	 * DROP ... IF EXISTS lets this list run against any schema state; onUpgrade and resetDB run it
	 * before the create list, so both wipe every stored row, including unsynced logs and the
	 * installation id.
	 */
	private static final String SQL_DROP_ENTRIES[] = {
			"DROP TABLE IF EXISTS login;",
			"DROP TABLE IF EXISTS login_table;",
			"DROP TABLE IF EXISTS configuration;",
			"DROP TABLE IF EXISTS checkpoints;",
			"DROP TABLE IF EXISTS text_templates;",
			"DROP TABLE IF EXISTS patrolplan;",
			"DROP TABLE IF EXISTS patrolplan_checkpoints;",
			"DROP TABLE IF EXISTS incidents;",
			"DROP TABLE IF EXISTS incident_attachments;",
			"DROP TABLE IF EXISTS patrollog;",
			"DROP TABLE IF EXISTS patrollog_attachments;",
			"DROP TABLE IF EXISTS awake_tests;",
			"DROP TABLE IF EXISTS awake_test_results;",
			"DROP TABLE IF EXISTS clock_last_saved;",
			"DROP TABLE IF EXISTS appstatus;",
			"DROP TABLE IF EXISTS is_sync_running;",
			"DROP TABLE IF EXISTS installation_id;"
	};

	// Singleton
	private static DbHelper sHelperInstance;
	/**
	 * One writable connection shared by every static method for the life of the process; nothing
	 * in this class closes it, so each call reuses the same handle.
	 */
	private static SQLiteDatabase sDBInstance;

	/**
	 * Wraps the application context rather than the caller's one, so the cached helper does not
	 * keep an Activity or Service context alive after it is destroyed.
	 */
	private static synchronized void getHelperInstance(Context context) {
		if (sHelperInstance == null) {
			sHelperInstance = new DbHelper(context.getApplicationContext());
		}
	}

	/**
	 * Synchronized so that two threads arriving before anything is cached cannot build two helpers
	 * or open two connections; getWritableDatabase is the point where SQLiteOpenHelper creates the
	 * file and calls onCreate or onUpgrade, so the first query of a process may also rebuild the
	 * schema.
	 */
	private static synchronized SQLiteDatabase getDBInstance(Context context) {
		if (sHelperInstance == null) {
			getHelperInstance(context);
		}
		if (sDBInstance == null) {
			sDBInstance = sHelperInstance.getWritableDatabase();
		}
		return sDBInstance;
	}
	// end Singleton

	private DbHelper(Context context) {
		// SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file and calls
		// onUpgrade when the stored one is lower, or onCreate when the file is new.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet; the statements run in list order inside
	 * the helper's own transaction.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String SQL_CREATE_ENTRY: SQL_CREATE_ENTRIES) {
			db.execSQL(SQL_CREATE_ENTRY);
		}
	}

	/**
	 * Both version numbers are ignored: any increase of DATABASE_VERSION drops every table and
	 * rebuilds an empty schema, so queued patrol logs, incidents, attachments and the installation
	 * id are gone after an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String SQL_DROP_ENTRY: SQL_DROP_ENTRIES) {
			db.execSQL(SQL_DROP_ENTRY);
		}
		onCreate(db);
	}

	/**
	 * Returns the stored id, or generates and stores one when none is found, so the first call
	 * fixes the id that later calls return until the table is dropped by onUpgrade or resetDB.
	 */
	public static String getInstallationId(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		String installation_id = "";

		// Only the first row is read, because the table is expected to hold at most one id; an
		// exception while reading is swallowed and leaves the empty string, which leads to a new
		// id being generated below.
		Cursor c = db.rawQuery("SELECT installation_id FROM installation_id LIMIT 1", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int installation_idColIdx = c.getColumnIndexOrThrow("installation_id");

					installation_id = c.getString(installation_idColIdx);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		// An empty table, a failed read and a stored empty string all reach this branch.
		if (installation_id.equals("")) {
			Random rnd = new Random();
			StringBuilder sb = new StringBuilder(INSTALLATION_ID_LENGHT);

			for( int i = 0; i < INSTALLATION_ID_LENGHT; i++ ) {
				// Each character is chosen on its own: nextInt(62) returns 0 to 61, so for example
				// 0 picks '0' and 10 picks 'q'. Characters can repeat.
				sb.append(INSTALLATION_ID_ALLOWED_CHARACTERS.charAt( rnd.nextInt(INSTALLATION_ID_ALLOWED_CHARACTERS.length()) ) );
			}
			Log.e(TAG, "NEW INSTALLATION_ID: " + sb);
			installation_id = sb.toString();

			ContentValues insertValues = new ContentValues();
			insertValues.put("installation_id", installation_id);
			// The insert result is not checked, so the generated id is returned even if it could
			// not be stored; in that case the next call finds no row and generates a different id.
			db.insert("installation_id", null, insertValues);

		} else {
			Log.e(TAG, "EXISTING INSTALLATION_ID: " + installation_id);
		}

		Log.e(TAG, "INSTALLATION_ID: " + installation_id);

		return installation_id;
	}

	/**
	 * Runs the same drop-then-create sequence as onUpgrade, but on the live connection and without
	 * a version change, so callers can empty the database while the app runs.
	 */
	public static boolean resetDB(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		try {
			for (String SQL_DROP_ENTRY: SQL_DROP_ENTRIES) {
				db.execSQL(SQL_DROP_ENTRY);
			}
			for (String SQL_CREATE_ENTRY: SQL_CREATE_ENTRIES) {
				db.execSQL(SQL_CREATE_ENTRY);
			}
		} catch (Exception e) {
			// Stops at the first failing statement; tables already handled by earlier statements
			// stay dropped or created, and the method reports false.
			return false;
		}
		return true;
	}

	/*===========================================================
	* L O G I N   R E L A T E D   D A T A B A S E   A C C E S S
	===========================================================*/
	public static long storeLoginResult(Context context, String success, String msg, String username, String token) {
		// An empty where clause deletes every row, so login_table holds at most this one login
		// afterwards and the readers that take ORDER BY login_time DESC LIMIT 1 always see it.
		// login_time and token_time both get the current Unix second.
		SQLiteDatabase db = getDBInstance(context);

		// Remove existing entries
		db.delete("login_table", "", new String[0]);

		// Create a new map of values, where column names are the keys
		ContentValues insertValues = new ContentValues();
		insertValues.put("success", success);
		insertValues.put("msg", msg);
		insertValues.put("username", username);
		insertValues.put("token", token);
		insertValues.put("login_time", System.currentTimeMillis() / 1000);
		insertValues.put("token_time", System.currentTimeMillis() / 1000);

		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		newRowId = db.insert("login_table", null, insertValues);

		// The row id of the inserted login, or -1 when SQLite rejects the insert.
		return newRowId;
	}

	/**
	 * A null where clause updates every row; because storeLoginResult keeps a single row, this
	 * replaces the current token and returns 1, or 0 when no login is stored. token_time is not
	 * changed.
	 */
	public static long updateToken(Context context, String token) {
		SQLiteDatabase db = getDBInstance(context);

		// Create a new map of values, where column names are the keys
		ContentValues updateValues = new ContentValues();
		updateValues.put("token", token);

		return db.update("login_table", updateValues, null, null);
	}

	/**
	 * Empties the server-provided tables and the login row, but leaves incidents, patrol logs,
	 * their attachments, appstatus and the installation id in place, so work still waiting for
	 * upload survives a logout.
	 */
	public static int clearLoginData(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		db.delete("awake_tests", "", new String[0]);
		db.delete("text_templates", "", new String[0]);
		db.delete("patrolplan", "", new String[0]);
		db.delete("patrolplan_checkpoints", "", new String[0]);
		db.delete("checkpoints", "", new String[0]);
		db.delete("configuration", "", new String[0]);
		// Only the number of login rows removed is returned, normally 0 or 1; the counts from the
		// other deletes are discarded.
		return db.delete("login_table", "", new String[0]);
	}

	/**
	 * Returns a two-element array {username, token}; both elements stay null when no login is
	 * stored or the read throws.
	 */
	public static String[] getLoginCredentials(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		String[] ret = new String[2];

		Cursor c = db.rawQuery("SELECT username, token FROM login_table"
				+ " ORDER BY login_time DESC"
				+ " LIMIT 1", null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int usernameColIdx = c.getColumnIndexOrThrow("username");
					int tokenColIdx = c.getColumnIndexOrThrow("token");

					ret[0] = c.getString(usernameColIdx);
					ret[1] = c.getString(tokenColIdx);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Reads the token of the newest login; returns the empty string when no login row exists or
	 * the read fails.
	 */
	public static String getToken(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		String ret = "";

		Cursor c = db.rawQuery("SELECT token FROM login_table"
				+ " ORDER BY login_time DESC"
				+ " LIMIT 1", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getString(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Upsert keyed on key: counts the matching rows, then either updates all of them or inserts
	 * one new row. Returns 1 when a row was written and 0 otherwise, including when an exception
	 * is swallowed, in which case nothing further happens.
	 */
	public static int updateAppstatus(Context context, String conf_key, String conf_value) {
		SQLiteDatabase db = getDBInstance(context);
		String arg_vals1[];
		int ret = 0;
		int count;

		Cursor c1 = db.rawQuery("SELECT COUNT(*) AS count FROM appstatus WHERE key = ?", new String[]{String.valueOf(conf_key)});
		if (c1 != null) {
			try {
				if (c1.moveToFirst()) {
					// With duplicate keys already present, every matching row receives the new
					// value, because the update uses the same key condition as the count.
					if (c1.getInt(0) > 0) { // UPDATE
						// New value for one column
						ContentValues updateValues = new ContentValues();
						updateValues.put("value", conf_value);

						// Which row to update, based on the key
						String selection = "key = ?";
						arg_vals1 = new String[1];
						arg_vals1[0] = conf_key;

						count = db.update(
								"appstatus",
								updateValues,
								selection,
								arg_vals1);
						if (count > 0) {
							ret = 1;
						}
					} else { // INSERT
						// Create a new map of values, where column names are the keys
						ContentValues insertValues = new ContentValues();
						insertValues.put("key", conf_key);
						insertValues.put("value", conf_value);

						// Insert the new row, returning the primary key value of the new row
						long newRowId;
						newRowId = db.insert(
								"appstatus",
								null,
								insertValues);
						// insert returns -1 on failure; appstatus has no declared key column, so a
						// successful insert returns the table's rowid, which starts at 1.
						if (newRowId > 0) {
							ret = 1;
						}
					}
				}
			} catch (Exception e) {
			} finally {
				c1.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the stored text value for the key, or the empty string when no row matches or the
	 * read fails.
	 */
	public static String getAppstatus(Context context, String key) {
		SQLiteDatabase db = getDBInstance(context);
		String ret = "";

		Cursor c = db.rawQuery("SELECT value FROM appstatus WHERE key = ?", new String[]{String.valueOf(key)});
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getString(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/*===========================================================
	* C O N F I G U R A T I O N   R E L A T E D   D A T A B A S E   A C C E S S
	===========================================================*/
	public static int updateSimpleConfigParam(Context context, String conf_key, String conf_value) {
		// Same count-then-update-or-insert logic as updateAppstatus, but on the configuration
		// table, where a new key also gets a conf_idx one above the current maximum so
		// LoadConfigurationFromDb replays rows in the order they were added.
		SQLiteDatabase db = getDBInstance(context);
		String arg_vals1[];
		int ret = 0;
		int count;

		Cursor c1 = db.rawQuery("SELECT COUNT(*) AS count FROM configuration WHERE conf_key = ?", new String[]{String.valueOf(conf_key)});
		if (c1 != null) {
			try {
				if (c1.moveToFirst()) {
					if (c1.getInt(0) > 0) { // UPDATE
						// New value for one column
						ContentValues updateValues = new ContentValues();
						updateValues.put("conf_value", conf_value);

						// Which row to update, based on the key
						String selection = "conf_key = ?";
						arg_vals1 = new String[1];
						arg_vals1[0] = conf_key;

						count = db.update(
								"configuration",
								updateValues,
								selection,
								arg_vals1);
						if (count > 0) {
							ret = 1;
						}
					} else { // INSERT
						// Starts from 1 and is replaced by MAX(conf_idx) + 1 when the query
						// succeeds: with indices up to 5 the new row gets 6. On an empty table MAX
						// yields one row holding NULL, which SQLite reads back as 0, so the index
						// also becomes 1.
						int confIdx = 1;
						// Detect index
						Cursor c2 = db.rawQuery("SELECT MAX(conf_idx) FROM configuration", null);
						if (c2 != null) {
							try {
								if (c2.moveToFirst()) {
									confIdx = c2.getInt(0);
									confIdx++;
								}
							} catch (Exception e) {
							} finally {
								c2.close();
							}
						}
						// Create a new map of values, where column names are the keys
						ContentValues insertValues = new ContentValues();
						insertValues.put("conf_key", conf_key);
						insertValues.put("conf_value", conf_value);
						insertValues.put("conf_idx", confIdx);

						// Insert the new row, returning the primary key value of the new row
						long newRowId;
						newRowId = db.insert(
								"configuration",
								null,
								insertValues);
						if (newRowId > 0) {
							ret = 1;
						}
					}
				}
			} catch (Exception e) {
			} finally {
				c1.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the conf_value for the key, or the empty string when no row matches. There is no
	 * catch here, so a query error propagates to the caller after the cursor is closed; with
	 * several rows under one key, the first row SQLite returns is used.
	 */
	public static String getConfigItem(Context context, String key) {
		SQLiteDatabase db = getDBInstance(context);
		String ret = "";

		Cursor c = db.rawQuery("SELECT conf_value FROM configuration WHERE conf_key = ?", new String[]{String.valueOf(key)});
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getString(0);
				}
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Copies every configuration row into SharedPref under its own key, in conf_idx order, so a
	 * later row with a repeated key overwrites an earlier one; then copies appstatus rows as int
	 * values under the prefix "appstatus.". Cursors are closed by the finally blocks, but
	 * exceptions are not caught here.
	 */
	public static boolean LoadConfigurationFromDb(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		SharedPref sHP = new SharedPref(context);

		Cursor c = db.rawQuery("SELECT conf_key, conf_value FROM configuration ORDER BY conf_idx", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						sHP.setValue(c.getString(0), c.getString(1));
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}

		String sql = "SELECT key, value FROM appstatus";
		c = db.rawQuery(sql, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						// These two keys are never copied into SharedPref. Every other appstatus
						// value must parse as an int: a non-numeric value throws
						// NumberFormatException out of this method, and later appstatus rows are
						// not copied.
						if (c.getString(0).equals("reloadSHP") || c.getString(0).equals("displayAutoclose")) {
							continue;
						}
						// For example, a row with key "x" and value "3" becomes
						// setIntValue("appstatus.x", 3).
						sHP.setIntValue("appstatus." + c.getString(0), Integer.parseInt(c.getString(1)));
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}

		// Reaching this line means both copies finished, so the result is always true; failures
		// show up only as exceptions.
		return true;
	}

	/**
	 * Deletes only the templates of the given type and returns how many rows were removed;
	 * templates of other types are kept.
	 */
	public static int clearTemplates(Context context, String templateType) {
		SQLiteDatabase db = getDBInstance(context);

		// Which rows to delete, based on the type
		String selection = "type = ?";
		String[] arg_vals1 = {templateType};
		return db.delete("text_templates", selection, arg_vals1);
	}

	/**
	 * Appends one template of the given type at index MAX(idx) + 1 within that type, so the
	 * indices of each type count independently; returns 1 on a successful insert, 0 otherwise.
	 */
	public static int configAddTemplate(Context context, String templateType, String templateText) {
		SQLiteDatabase db = getDBInstance(context);
		int ret = 0;

		int templateIdx = 1;
		Cursor c = db.rawQuery("SELECT MAX(idx) FROM text_templates WHERE type = ?", new String[]{String.valueOf(templateType)});
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// For a type whose templates already have indices 1 and 2, the new one gets 3;
					// for a type with no templates, MAX yields NULL, read as 0, so the first
					// template gets 1.
					templateIdx = c.getInt(0);
					templateIdx++;
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		// Create a new map of values, where column names are the keys
		ContentValues insertValues = new ContentValues();
		insertValues.put("type", templateType);
		insertValues.put("idx", templateIdx);
		insertValues.put("template_text", templateText);

		long newRowId;
		newRowId = db.insert("text_templates", null, insertValues);
		if (newRowId > 0) {
			ret = 1;
		}

		return ret;
	}

	/**
	 * Removes every configuration row whose key starts with the SOS prefix, the rows written by
	 * configAddSOSCallNumber; other configuration keys stay.
	 */
	public static void clearSOSCallNumbers(Context context) {
		SQLiteDatabase db = getDBInstance(context);

		// Which rows to delete, based on the key prefix
		String selection = "conf_key LIKE ?";
		// SQLite LIKE is case-insensitive for ASCII letters, so keys such as "SOSCALL1" match as
		// well.
		String[] arg_vals1 = {"soscall%"};
		db.delete("configuration", selection, arg_vals1);
	}

	/**
	 * Always inserts without checking for an existing key: index 2 gives key "soscall2", and
	 * calling twice with the same index leaves two rows under that key. The row gets the next
	 * global conf_idx, computed the same way as in updateSimpleConfigParam. Returns 1 on success,
	 * 0 otherwise.
	 */
	public static int configAddSOSCallNumber(Context context, int sosCallNumIdx, String sosCallNumber) {
		SQLiteDatabase db = getDBInstance(context);
		int confIdx = 1;
		int ret = 0;

		// Detect index
		Cursor c = db.rawQuery("SELECT MAX(conf_idx) FROM configuration", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					confIdx = c.getInt(0);
					confIdx++;
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		// Create a new map of values, where column names are the keys
		ContentValues insertValues = new ContentValues();
		insertValues.put("conf_key", "soscall"+sosCallNumIdx);
		insertValues.put("conf_value", sosCallNumber);
		insertValues.put("conf_idx", confIdx);

		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		newRowId = db.insert("configuration", null, insertValues);
		if (newRowId > 0) {
			ret = 1;
		}
		return ret;
	}


	/*===========================================================
	* C H E C K P O I N T S   R E L A T E D   D A T A B A S E   A C C E S S
	===========================================================*/

	public static void clearCheckPoints(Context context) {
		// Deletes every checkpoint row; plan rows in patrolplan_checkpoints that refer to these
		// checkpoints remain and then find no match in the LEFT JOIN queries below.
		SQLiteDatabase db = getDBInstance(context);

		db.delete("checkpoints", "", new String[0]);
	}

	/**
	 * Inserts one checkpoint from the server and returns 1 on success, 0 otherwise. vir_id is not
	 * unique, so adding the same id twice stores two rows, and the lookups by vir_id then read
	 * whichever row SQLite returns first.
	 */
	public static int addCheckPoint(Context context, int id, String name, float lat, float lng) {
		int ret = 0;
		SQLiteDatabase db = getDBInstance(context);

		ContentValues insertValues = new ContentValues();
		insertValues.put("vir_id", id);
		insertValues.put("name", name);
		insertValues.put("gps_lat", lat);
		insertValues.put("gps_lng", lng);

		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		newRowId = db.insert("checkpoints", null, insertValues);
		if (newRowId > 0) {
			ret = 1;
		}
		return ret;
	}


	/*===========================================================
	* P A T R O L   R E L A T E D   D A T A B A S E   A C C E S S
	===========================================================*/

	public static int getNextPatrolStart(Context context) {
		// Looks only at planned (status 0) and started (status 1) patrols whose end is still ahead
		// of the current Unix second, picks the one with the earliest start (ties broken by
		// earlier end) and returns that start time, or 0 when none qualifies.
		SQLiteDatabase db = getDBInstance(context);
		int ret = 0;
		int endStamp = (int) (System.currentTimeMillis() / 1000); // current time => we don't accept patrols in the past

		Cursor c = db.rawQuery("SELECT start"
				+ " FROM patrolplan"
				+ " WHERE status < 2"
				+ " AND end > " + endStamp
				+ " ORDER BY start, end"
				+ " LIMIT 1",
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Returns true unless a patrol with this vir_id ends at or after the current second; an
	 * unknown id and a failed query both give true. Because >= is used, a patrol with end 1000
	 * checked at second 1000 still counts as active here, while the queries that use end > now
	 * already skip it.
	 */
	public static boolean isPatrolExpired(Context context, int patrol_id) {
		SQLiteDatabase db = getDBInstance(context);
		boolean ret = true;
		int endStamp = (int) (System.currentTimeMillis() / 1000); // current time => we don't accept patrols in the past

		Cursor c = db.rawQuery("SELECT COUNT(*)"
						+ " FROM patrolplan"
						+ " WHERE vir_id = " + patrol_id
						+ " AND end >= " + endStamp,
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					Log.e(TAG, "isPatrolExpired: " + c.getInt(0) + " #" + patrol_id + " => " + (c.getInt(0) <= 0? "expired": "active"));
					ret = c.getInt(0) <= 0;
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		Log.e(TAG, "isPatrolExpired: " + ret);

		return ret;
	}

	/**
	 * Uses the same selection and order as getNextPatrolStart, so the alert time it returns
	 * belongs to the same patrol; returns 0 when no patrol qualifies. sleepPatrolAlert can push
	 * this value forward.
	 */
	public static int getNextPatrolAlert(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		int ret = 0;
		int endStamp = (int) (System.currentTimeMillis() / 1000); // current time => we don't accept patrols in the past

		Cursor c = db.rawQuery("SELECT start_alert"
				+ " FROM patrolplan"
				+ " WHERE status < 2"
				+ " AND end > " + endStamp
				+ " ORDER BY start, end"
				+ " LIMIT 1",
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * A patrol reaches status 1 through startNextPatrol; if several are in that state, the one
	 * with the latest start is returned. Returns 0 when no patrol is started.
	 */
	public static int getCurrPatrolId(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		int ret = 0;

		Cursor c = db.rawQuery("SELECT vir_id"
						+ " FROM patrolplan"
						+ " WHERE status = 1"
						+ " ORDER BY start DESC"
						+ " LIMIT 1",
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Finds the earliest still-pending (status 0) planned checkpoint of the patrol, joined to its
	 * checkpoint for name and coordinates. pcId is the patrolplan_checkpoints row id that
	 * setCheckPointVisited and setCheckPointSkipped use, so after either call the next call here
	 * moves on to the following checkpoint. When nothing is pending, the DAO is returned as
	 * constructed.
	 */
	public static PatrolDetailsListItemDAO getPatrolNextCPDetails(Context context, int patrolId) {
		SQLiteDatabase db = getDBInstance(context);
		PatrolDetailsListItemDAO ret = new PatrolDetailsListItemDAO();

		// LEFT JOIN keeps a planned row even when its checkpoint has been cleared, in which case
		// the checkpoint columns come back NULL.
		String sql_p =
				"SELECT c.vir_id, c.name, c.gps_lat, c.gps_lng, pc.id, pc.time"
						+ " FROM patrolplan_checkpoints pc"
						+ " LEFT JOIN checkpoints c ON pc.checkpoint_vir_id = c.vir_id"
						+ " WHERE pc.patrol_vir_id = "+patrolId
						+ " AND pc.status = 0"
						+ " ORDER BY pc.time"
						+ " LIMIT 1";
		Cursor c = db.rawQuery(sql_p, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret.checkPointId = c.getInt(0);
					ret.checkPointName = c.getString(1);
					ret.gpsLat = c.getFloat(2);
					ret.gpsLng = c.getFloat(3);
					ret.pcId = c.getInt(4);
					ret.time = c.getInt(5);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Marks the earliest planned (status 0) patrol that has not ended yet as started (status 1)
	 * and returns the number of rows updated; returns 0 when no patrol qualifies. A patrol with
	 * vir_id 0 is treated as no patrol.
	 */
	public static int startNextPatrol(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		int patrolId = 0;
		int count = 0;
		int endStamp = (int) (System.currentTimeMillis() / 1000); // current time => we don't accept patrols in the past

		Cursor c = db.rawQuery("SELECT vir_id FROM patrolplan WHERE status = 0 AND end > " + endStamp + " ORDER BY start, end LIMIT 1", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					patrolId = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		if (patrolId > 0) {
			ContentValues updateValues = new ContentValues();
			// The status is written as the text "1", but the column's INT affinity makes SQLite
			// store the integer 1, so later comparisons such as status = 1 and status < 2 match
			// it. The same holds for the other string status values in this class.
			updateValues.put("status", "1");

			// Which row to update, based on the ID
			count = db.update("patrolplan", updateValues, "vir_id = " + patrolId, null);
		}

		return count;
	}

	/**
	 * Sets the planned checkpoint row to status 1 (visited). The row is chosen only by CPDet.pcId;
	 * the return is the number of rows changed, 0 when pcId matches nothing.
	 */
	public static int setCheckPointVisited(Context context, int patrolId, PatrolDetailsListItemDAO CPDet) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues updateValues = new ContentValues();
		updateValues.put("status", "1");

		return db.update("patrolplan_checkpoints", updateValues,
				"id = " + CPDet.pcId,
				null);
	}

	/**
	 * Sets the planned checkpoint row to status 2 (skipped), chosen by CPDet.pcId like
	 * setCheckPointVisited; both take the row out of getPatrolNextCPDetails because that query
	 * only reads status 0.
	 */
	public static int setCheckPointSkipped(Context context, int patrolId, PatrolDetailsListItemDAO CPDet) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues updateValues = new ContentValues();
		updateValues.put("status", "2");

		return db.update("patrolplan_checkpoints", updateValues,
				"id = " + CPDet.pcId,
				null);
	}

	/**
	 * Status 2 removes the patrol from getNextPatrolStart, getNextPatrolAlert, startNextPatrol and
	 * sleepPatrolAlert, which all require status 0 or status below 2.
	 */
	public static int setPatrolFinished(Context context, int patrolId) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues updateValues = new ContentValues();
		updateValues.put("status", "2");

		return db.update("patrolplan", updateValues, "vir_id = " + patrolId, null);
	}

	/**
	 * Postpones the start alert of the earliest unfinished patrol that still has a planned
	 * checkpoint time later than now, moving it to five minutes from the current second. Returns
	 * the number of patrol rows updated, 0 when no patrol qualifies.
	 */
	public static int sleepPatrolAlert(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		int patrolId = 0;
		int count = 0;

		int pcTimeStamp = (int) (System.currentTimeMillis() / 1000); // current time

		// Only patrols with at least one planned checkpoint time after the current second qualify,
		// because of the condition on pc.time; the order picks the earliest patrol start, then its
		// earliest such checkpoint.
		Cursor c = db.rawQuery("SELECT p.vir_id"
				+ " FROM patrolplan p"
				+ " LEFT JOIN patrolplan_checkpoints pc ON p.vir_id = pc.patrol_vir_id"
				+ " WHERE p.status < 2"
				+ " AND pc.time > " + pcTimeStamp
				+ " ORDER BY p.start, pc.time"
				+ " LIMIT 1", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					patrolId = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		if (patrolId > 0) {
			ContentValues updateValues = new ContentValues();
			// 5 * 60 = 300 seconds: at Unix second 1,700,000,000 the new start_alert is
			// 1,700,000,300.
			updateValues.put("start_alert", Integer.toString((int) (System.currentTimeMillis() / 1000) + (5 * 60)));

			// Which row to update, based on the ID
			count = db.update("patrolplan", updateValues, "vir_id = " + patrolId, null);
		}

		return count;

	}

	/**
	 * Returns a Location with an empty provider name, holding the checkpoint's coordinates; when
	 * the checkpoint is not found or the read fails, latitude and longitude stay 0.0.
	 */
	public static Location getCPLoc(Context context, int checkpointId) {
		SQLiteDatabase db = getDBInstance(context);
		Location ret = new Location("");

		Cursor c = db.rawQuery("SELECT gps_lat, gps_lng FROM checkpoints c WHERE vir_id = " + checkpointId + " LIMIT 1", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret.setLatitude(c.getDouble(0));
					ret.setLongitude(c.getDouble(1));
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the patrol's start in Unix seconds, or 0 when the vir_id is unknown.
	 */
	public static int getPatrolStart(Context context, int patrolId) {
		SQLiteDatabase db = getDBInstance(context);
		int ret = 0;

		Cursor c = db.rawQuery("SELECT start"
				+ " FROM patrolplan"
				+ " WHERE vir_id = " + patrolId,
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		Log.e(TAG, "getPatrolStart: patrolID: " + patrolId + " => " + ret);

		return ret;
	}

	/**
	 * Empties both the planned checkpoint rows and the patrols, so a new plan from the server can
	 * be loaded with addPatrolplan and addCheckpointToPatrolplan.
	 */
	public static void clearPatrolplan(Context context) {
		SQLiteDatabase db = getDBInstance(context);

		db.delete("patrolplan_checkpoints", "", new String[0]);
		db.delete("patrolplan", "", new String[0]);
	}

	/**
	 * Inserts a planned patrol; status takes its default 0, which makes it visible to the list,
	 * next-start and startNextPatrol queries. Returns 1 on success, 0 otherwise.
	 */
	public static int addPatrolplan(Context context, int id, int start, int end, int start_alert) {
		int ret = 0;
		SQLiteDatabase db = getDBInstance(context);

		ContentValues insertValues = new ContentValues();
		insertValues.put("vir_id", id);
		insertValues.put("start", start);
		insertValues.put("end", end);
		insertValues.put("start_alert", start_alert);

		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		newRowId = db.insert("patrolplan", null, insertValues);
		if (newRowId > 0) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Inserts one scheduled checkpoint visit for a patrol with status 0 (pending); its
	 * autoincrement id becomes the pcId used by the visited and skipped updates. Returns 1 on
	 * success, 0 otherwise.
	 */
	public static int addCheckpointToPatrolplan(Context context, int time, int patrolId, int checkpointId) {
		int ret = 0;
		SQLiteDatabase db = getDBInstance(context);

		ContentValues insertValues = new ContentValues();
		insertValues.put("patrol_vir_id", patrolId);
		insertValues.put("time", time);
		insertValues.put("checkpoint_vir_id", checkpointId);

		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		newRowId = db.insert("patrolplan_checkpoints", null, insertValues);
		if (newRowId > 0) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Counts every planned (status 0) patrol with no time limit, so planned patrols whose start
	 * has already passed are counted too.
	 */
	public static int getPatrolPlanListSize(Context context) {
		int ret = 0;
		SQLiteDatabase db = getDBInstance(context);

		String sql = "SELECT COUNT(*) " +
				"FROM patrolplan " +
				"WHERE status = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	public static int getPatrolPlanListSizeLimited4weeks(Context context) {
		int ret = 0;
		SQLiteDatabase db = getDBInstance(context);
		// 4 * 60 * 60 * 24 * 7 = 2,419,200 seconds: at second 1,700,000,000 patrols starting up to
		// 1,702,419,200 are counted.
		long maxStart = ((int) (System.currentTimeMillis() / 1000)) + (4*60*60*24*7); // + 4 weeks

		String sql = "SELECT COUNT(*) " +
				"FROM patrolplan " +
				"WHERE status = 0 "+
				"AND start <= "+maxStart;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Returns one page of planned patrols starting within four weeks, ordered by start; the array
	 * is sized by the cursor's row count, so the last page can be shorter and a page past the end
	 * is empty.
	 */
	public static PatrolListItemDAO[] getPatrolPlanListLimited4weeks(Context context, int pagenum, int pagesize) {
		PatrolListItemDAO[] ret = new PatrolListItemDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;
		long maxStart = ((int) (System.currentTimeMillis() / 1000)) + (4*60*60*24*7); // + 4 weeks

		// OFFSET is pagenum * pagesize, so page 2 with size 10 skips 20 rows and returns rows 21
		// to 30; pages are numbered from 0.
		String sql = "SELECT vir_id, start, status " +
				"FROM patrolplan "+
				"WHERE status = 0 "+
				"AND start <= "+ maxStart+" "+
				"ORDER BY start "+
				"LIMIT "+(pagesize)+" "+
				"OFFSET "+(pagenum*pagesize);
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			// If an exception is swallowed part way through, the remaining array slots stay null.
			ret = new PatrolListItemDAO[c.getCount()];
			counter = 0;
			try {
				if (c.moveToFirst()) {
					do {
						PatrolListItemDAO item = new PatrolListItemDAO();

						item.patrolId = c.getInt(0);
						item.start = c.getInt(1);
						item.status = c.getInt(2);

						ret[counter] = item;
						counter++;
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Lists every planned checkpoint of the patrol in time order, whatever its status, with the
	 * checkpoint's name and coordinates; the fields are NULL-backed when the checkpoint row is
	 * missing.
	 */
	public static PatrolDetailsListItemDAO[] getPatrolPlanDetailsList(Context context, int patrolId) {
		PatrolDetailsListItemDAO[] ret = new PatrolDetailsListItemDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		Cursor c = db.rawQuery("SELECT pc.time, pc.checkpoint_vir_id, c.name, c.gps_lat, c.gps_lng, pc.id " +
				"FROM patrolplan_checkpoints pc " +
				"LEFT JOIN checkpoints c ON pc.checkpoint_vir_id = c.vir_id " +
				"WHERE pc.patrol_vir_id = "+patrolId+" " +
				"ORDER BY pc.time", null);
		if (c != null) {
			ret = new PatrolDetailsListItemDAO[c.getCount()];
			counter = 0;
			try {
				if (c.moveToFirst()) {
					do {
						PatrolDetailsListItemDAO item = new PatrolDetailsListItemDAO();

						item.time = c.getInt(0);
						item.checkPointId = c.getInt(1);
						item.checkPointName = c.getString(2);
						item.gpsLat = c.getFloat(3);
						item.gpsLng = c.getFloat(4);
						item.pcId = c.getInt(5);

						ret[counter] = item;
						counter++;
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}


	/*===========================================================
	* A W A K E   T E S T   R E L A T E D   D A T A B A S E   A C C E S S
	===========================================================*/

	public static void clearAwakeTest(Context context) {
		// Deletes every scheduled awake test; their stored results in awake_test_results are kept.
		SQLiteDatabase db = getDBInstance(context);

		db.delete("awake_tests", "", new String[0]);
	}

	/**
	 * Inserts a scheduled awake test from the server with the given time and default status 0
	 * (pending); returns 1 on success, 0 otherwise.
	 */
	public static int addAwakeTest(Context context, int id, int start) {
		int ret = 0;
		SQLiteDatabase db = getDBInstance(context);

		ContentValues insertValues = new ContentValues();
		insertValues.put("vir_id", id);
		insertValues.put("time", start);

		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		newRowId = db.insert("awake_tests", null, insertValues);
		if (newRowId > 0) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Returns the pending (status 0) awake test with the earliest time, or the DAO as constructed
	 * when none is pending.
	 */
	public static AwakeTestDAO getNextAWT(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		AwakeTestDAO ret = new AwakeTestDAO();

		Cursor c = db.rawQuery(
				"SELECT vir_id, time, status " +
						"FROM awake_tests " +
						"WHERE status = 0 " +
						"ORDER BY time " +
						"LIMIT 1",
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret.vir_id = c.getInt(0);
					ret.time = c.getLong(1);
					ret.status = c.getInt(2);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Marks the awake test as done (status 1) and records its reaction time in a separate results
	 * row. Both statements always run and are not wrapped in a transaction.
	 */
	public static int setAWTReady(Context context, int vir_id, int reaction_time) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues updateValues = new ContentValues();
		updateValues.put("status", "1");

		// Which row to update, based on the ID
		int count = db.update(
				"awake_tests",
				updateValues,
				"vir_id = " + vir_id,
				null
		);

		ContentValues insertValues = new ContentValues();
		insertValues.put("vir_id", vir_id);
		insertValues.put("reaction_time", reaction_time);

		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		newRowId = db.insert("awake_test_results", null, insertValues);

		// Returns 1 only when the status update matched a row and the result insert succeeded;
		// otherwise 0, even if one of the two writes went through.
		return (count > 0) && (newRowId > 0)?1:0;
	}

	/*===========================================================
	* I N C I D E N T   R E L A T E D   D A T A B A S E   A C C E S S
	===========================================================*/
	public static int createIncident(Context context, int time, String title) {
		// Creates an incident with status 0 (draft), vir_id 0 and empty place and description from
		// the column defaults.
		SQLiteDatabase db = getDBInstance(context);

		// Create a new map of values, where column names are the keys
		ContentValues insertValues = new ContentValues();
		insertValues.put("time", time);
		insertValues.put("title", title);

		// Insert the new row, returning the primary key value of the new row
		int ret = (int) db.insert("incidents", null, insertValues);
		// The local incident id, or -1 when the insert fails; later calls identify the incident by
		// this id.
		return ret;
	}

	/**
	 * Lists incidents of every status, newest time first.
	 */
	public static IncidentListItemDAO[] getIncidentList(Context context) {
		IncidentListItemDAO[] ret = new IncidentListItemDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		Cursor c = db.rawQuery(
				"SELECT id, vir_id, time, title, status " +
						"FROM incidents " +
						"ORDER BY time DESC", null);
		if (c != null) {
			ret = new IncidentListItemDAO[c.getCount()];
			counter = 0;
			try {
				if (c.moveToFirst()) {
					do {
						IncidentListItemDAO item = new IncidentListItemDAO();

						item.id = c.getInt(0);
						item.vir_id = c.getInt(1);
						item.time = c.getInt(2);
						item.title = c.getString(3);
						item.status = c.getInt(4);

						ret[counter] = item;
						counter++;
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the incident with this local id; when none matches, the DAO is returned as
	 * constructed.
	 */
	public static incidentDetailsDAO getIncidentDetails(Context context, int incidentId) {
		incidentDetailsDAO ret = new incidentDetailsDAO();
		SQLiteDatabase db = getDBInstance(context);

		Cursor c = db.rawQuery(
				"SELECT id, vir_id, time, title, place, description, status " +
						"FROM incidents " +
						"WHERE id = " + incidentId, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret.id = c.getInt(0);
					ret.vir_id = c.getInt(1);
					ret.time = c.getInt(2);
					ret.title = c.getString(3);
					ret.place = c.getString(4);
					ret.description = c.getString(5);
					ret.status = c.getInt(6);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Status 1 means saveIncident has finalised the incident and it has not been uploaded yet;
	 * setIncidentSynchronized later moves it to 2.
	 */
	public static incidentDetailsDAO[] getUnSynchronizedIncidents(Context context) {
		incidentDetailsDAO[] ret = new incidentDetailsDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		String sql = "SELECT id, vir_id, time, title, place, description, status "+
				"FROM incidents "+
				"WHERE status = 1";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			ret = new incidentDetailsDAO[c.getCount()];
			counter = 0;
			try {
				if (c.moveToFirst()) {
					do {
						incidentDetailsDAO item = new incidentDetailsDAO();

						item.id = c.getInt(0);
						item.vir_id = c.getInt(1);
						item.time = c.getInt(2);
						item.title = c.getString(3);
						item.place = c.getString(4);
						item.description = c.getString(5);
						item.status = c.getInt(6);

						ret[counter] = item;
						counter++;
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Lists synced incidents (status 2) older than the cutoff: with incDelBefore = 1000, an
	 * incident at 999 is included and one at 1000 is not.
	 */
	public static incidentDetailsDAO[] getIncidentsToRemove(Context context, long incDelBefore) {
		incidentDetailsDAO[] ret = new incidentDetailsDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		String sql = "SELECT id, vir_id, time, title, place, description, status "+
				"FROM incidents "+
				"WHERE status = 2 "+
				"AND time < " + incDelBefore;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			ret = new incidentDetailsDAO[c.getCount()];
			counter = 0;
			try {
				if (c.moveToFirst()) {
					do {
						incidentDetailsDAO item = new incidentDetailsDAO();

						item.id = c.getInt(0);
						item.vir_id = c.getInt(1);
						item.time = c.getInt(2);
						item.title = c.getString(3);
						item.place = c.getString(4);
						item.description = c.getString(5);
						item.status = c.getInt(6);

						ret[counter] = item;
						counter++;
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Updates the text fields only and leaves the status as it is, so a draft stays a draft and is
	 * not picked up for upload.
	 */
	public static int saveIncidentDraft(Context context, int incidentId, String title, String place, String description) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues updateValues = new ContentValues();
		updateValues.put("title", title);
		updateValues.put("place", place);
		updateValues.put("description", description);

		// Which row to update, based on the ID
		int count = db.update(
				"incidents",
				updateValues,
				"id = " + incidentId,
				null
		);

		return count;
	}

	/**
	 * Writes the text fields and sets status 1, which queues the incident for
	 * getUnSynchronizedIncidents and makes checkEverythingIsSynchronized report false until it is
	 * synced.
	 */
	public static int saveIncident(Context context, int incidentId, String title, String place, String description) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues updateValues = new ContentValues();
		updateValues.put("title", title);
		updateValues.put("place", place);
		updateValues.put("description", description);
		// This also applies to an incident already at status 2, which is then queued for upload
		// again.
		updateValues.put("status", "1");

		// Which row to update, based on the ID
		int count = db.update(
				"incidents",
				updateValues,
				"id = " + incidentId,
				null
		);

		return count;
	}

	/**
	 * Stores the server id and sets status 2 on the incident, then copies the server id onto its
	 * attachments. The returned count covers only the incident row.
	 */
	public static int setIncidentSynchronized(Context context, int incidentId, int vir_id) {
		SQLiteDatabase db = getDBInstance(context);

		// Set incident as synced
		ContentValues updateValues = new ContentValues();
		updateValues.put("vir_id", vir_id);
		updateValues.put("status", "2");
		int count = db.update(
				"incidents",
				updateValues,
				"id = " + incidentId,
				null
		);

		// Set new incident_vir_id on attachments
		ContentValues updateValues2 = new ContentValues();
		// Attachments need incident_vir_id > 0 and an incident at status 2 to appear in
		// getSyncedIncidentUnSyncedAttachments, so this step is what lets them be uploaded after
		// the incident.
		updateValues2.put("incident_vir_id", vir_id);
		db.update(
				"incident_attachments",
				updateValues2,
				"incident_id = " + incidentId,
				null
		);

		return count;
	}

	/**
	 * Stores the server id and sets status 1 on the attachment; from then on
	 * removeIncidentAttachment no longer deletes it because that delete requires status 0, while
	 * removeIncidentAttachmentAfterSync still does.
	 */
	public static int setIncidentAttachmentSynchronized(Context context, int incidentAttachmentId, int vir_id) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues updateValues = new ContentValues();
		updateValues.put("vir_id", ""+vir_id);
		updateValues.put("status", "1");

		return db.update(
				"incident_attachments",
				updateValues,
				"id = " + incidentAttachmentId,
				null
		);
	}

	/**
	 * Records one failed upload of an attachment; returns the number of rows updated or deleted,
	 * or 0 when the id is unknown or an exception is swallowed.
	 */
	public static int setIncidentAttachmentSyncFailed(Context context, int incidentAttachmentId) {
		SQLiteDatabase db = getDBInstance(context);
		int count = 0;


		Cursor c = db.rawQuery(
				"SELECT upload_attempts " +
				"FROM incident_attachments " +
				"WHERE id = " + incidentAttachmentId,
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// The value read is the count before this failure: reads of 0, 1 and 2 are
					// stored as 1, 2 and 3, and the fourth failure, which reads 3, goes to the
					// removal branch.
					int uploadAttempts = c.getInt(0);

					ContentValues updateValues = new ContentValues();
					updateValues.put("upload_attempts", uploadAttempts + 1);

					// After too many attempts the attachment is dropped so it doesn't block the upload queue
					if (uploadAttempts >= 3) {
						// The filename is looked up and logged before the delete, since the row is
						// gone afterwards. The delete goes through removeIncidentAttachment, which
						// only removes rows still at status 0.
						LogToFile.write("DbHelper.setIncidentAttachmentSyncFailed - Set attachment synced failed: #" + incidentAttachmentId + " " + getIncidentAttachmentFilename(context, incidentAttachmentId), "error");
						count = removeIncidentAttachment(context, incidentAttachmentId);
					} else {
						count = db.update(
								"incident_attachments",
								updateValues,
								"id = " + incidentAttachmentId,
								null
						);
					}
				}
			} catch (Exception e) {} finally {
				c.close();
			}
		}

		return count;
	}

	/**
	 * Deletes only the incident row; its attachment rows in incident_attachments are not touched.
	 */
	public static int removeIncident(Context context, int incidentId) {
		SQLiteDatabase db = getDBInstance(context);

		int ret = db.delete("incidents", "id = ?", new String[]{incidentId+""});

		return ret;
	}

	/**
	 * Returns the local attachment id, -1 when the insert fails, or 0 without inserting when the
	 * filename is empty. The new row gets status 0, upload_attempts 0 and incident_vir_id 0 until
	 * the incident is synced.
	 */
	public static int createIncidentAttachment(Context context, int incidentId, String type, String filename, int time) {
		SQLiteDatabase db = getDBInstance(context);
		int ret = 0;

		if (filename.equals("")) {
			return ret;
		}

		ContentValues insertValues = new ContentValues();
		insertValues.put("incident_id", incidentId);
		insertValues.put("type", type);
		insertValues.put("filename", filename);
		insertValues.put("time", time);

		ret = (int) db.insert("incident_attachments", null, insertValues);

		return ret;
	}

	/**
	 * Deletes the attachment only while it has status 0; once setIncidentAttachmentSynchronized
	 * has set status 1, this returns 0 and the row stays.
	 */
	public static int removeIncidentAttachment(Context context, int attachmentId) {
		SQLiteDatabase db = getDBInstance(context);

		int ret = db.delete("incident_attachments",
						    "id = ? AND status = 0",
				            new String[]{attachmentId + ""});

		return ret;
	}

	/**
	 * Deletes the attachment whatever its status; returns the number of rows removed.
	 */
	public static int removeIncidentAttachmentAfterSync(Context context, int attachmentId) {
		SQLiteDatabase db = getDBInstance(context);

		int ret = db.delete("incident_attachments", "id = ?", new String[]{attachmentId + ""});

		return ret;
	}

	/**
	 * Returns the stored filename, or the empty string when the id is unknown.
	 */
	public static String getIncidentAttachmentFilename(Context context, int attachmentId) {
		String ret = "";
		SQLiteDatabase db = getDBInstance(context);

		Cursor c = db.rawQuery("SELECT filename FROM incident_attachments WHERE id = " + attachmentId, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getString(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Lists every attachment of the incident; incident_vir_id is taken from the joined incident
	 * row rather than the attachment's own copy, so it reflects the incident's current server id.
	 */
	public static IncidentAttachmentDAO[] getIncidentAttachments(Context context, int incidentId) {
		IncidentAttachmentDAO[] ret = new IncidentAttachmentDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		Cursor c = db.rawQuery("SELECT "+
										  "a.id, "+
										  "a.vir_id, "+
										  "a.type, "+
										  "a.filename, "+
										  "a.time, "+
										  "a.status, "+
										  "a.incident_id, "+
										  "i.vir_id, "+
										  "a.upload_attempts "+
								"FROM incident_attachments a "+
										  "LEFT JOIN incidents i ON a.incident_id = i.id "+
								"WHERE a.incident_id = "+incidentId, null);
		if (c != null) {
			if (c.getCount() > 0) {
				ret = new IncidentAttachmentDAO[c.getCount()];
				counter = 0;
				try {
					if (c.moveToFirst()) {
						do {
							IncidentAttachmentDAO item = new IncidentAttachmentDAO();
							item.id = c.getInt(0);
							item.vir_id = c.getInt(1);
							item.type = c.getString(2);
							item.filename = c.getString(3);
							item.time = c.getInt(4);
							item.status = c.getInt(5);
							item.incident_id = c.getInt(6);
							item.incident_vir_id = c.getInt(7);
							item.upload_attempts = c.getInt(8);

							ret[counter] = item;
							counter++;
						} while (c.moveToNext());
					}
				} catch (Exception e) {
				} finally {
					c.close();
				}
			} else {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Builds the attachment upload queue: attachments whose incident has been synced
	 * (incident_vir_id above 0 and incident status 2), whose own status is 0 or 2, and with at
	 * most 5 upload attempts. Returns an empty array when nothing qualifies.
	 */
	public static IncidentAttachmentDAO[] getSyncedIncidentUnSyncedAttachments(Context context) {
		IncidentAttachmentDAO[] ret = new IncidentAttachmentDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		String sql =  "SELECT "+
							  "a.id, "+
							  "a.vir_id, "+
							  "a.type, "+
							  "a.filename, "+
							  "a.time, "+
							  "a.status, "+
							  "i.vir_id, "+
							  "i.id, "+
							  "a.upload_attempts "+
					"FROM incident_attachments a "+
							  "LEFT JOIN incidents i ON a.incident_id = i.id "+
					"WHERE a.incident_vir_id > 0 "+
							  "AND (a.status = 0 OR a.status = 2) "+
							  "AND i.status = 2 "+
							  "AND a.upload_attempts <= 5";
		Cursor c = db.rawQuery(sql, null);
		if (c != null && c.getCount() > 0) {
			ret = new IncidentAttachmentDAO[c.getCount()];
			counter = 0;
			try {
				if (c.moveToFirst()) {
					do {
						IncidentAttachmentDAO item = new IncidentAttachmentDAO();
						item.id = c.getInt(0);
						item.vir_id = c.getInt(1);
						item.type = c.getString(2);
						item.filename = c.getString(3);
						item.time = c.getInt(4);
						item.status = c.getInt(5);
						item.incident_vir_id = c.getInt(6);
						item.incident_id = c.getInt(7);
						item.upload_attempts = c.getInt(8);

						ret[counter] = item;
						counter++;
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
			c.close();
		}

		return ret;
	}

	// Templates
	public static String[] getTemplates(Context context, String type) {
		// Returns the texts of every template of the given type in the order SQLite yields them;
		// an unknown type gives an empty array.
		String[] ret = new String[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		Cursor c = db.rawQuery("SELECT template_text FROM text_templates WHERE type = ?", new String[]{String.valueOf(type)});
		if (c != null) {
			ret = new String[c.getCount()];
			counter = 0;
			try {
				if (c.moveToFirst()) {
					do {
						ret[counter] = c.getString(0);
						counter++;
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/*===========================================================
	* P A T R O L L O G   E N T R I E S   R E L A T E D   D A T A B A S E   A C C E S S
	===========================================================*/
	public static PatrollogAttachmentDAO[] getPatrollogAttachments(Context context, int patrollogId) {
		// Lists every attachment of the patrol log entry, whatever its status; clearPatrollog uses
		// the length of this array to decide whether the entry can be removed.
		PatrollogAttachmentDAO[] ret = new PatrollogAttachmentDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		Cursor c = db.rawQuery("SELECT id, "+
										  "vir_id, "+
										  "patrollog_id, "+
										  "type, "+
										  "filename, "+
										  "patrollog_vir_id "+
					"FROM patrollog_attachments "+
					"WHERE patrollog_id = "+patrollogId, null);
		if (c != null) {
			ret = new PatrollogAttachmentDAO[c.getCount()];
			counter = 0;
			try {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							PatrollogAttachmentDAO item = new PatrollogAttachmentDAO();
							item.id = c.getInt(0);
							item.vir_id = c.getInt(1);
							item.patrollog_id = c.getInt(2);
							item.type = c.getString(3);
							item.filename = c.getString(4);
							item.patrollog_vir_id = c.getInt(5);

							ret[counter] = item;
							counter++;
						} while (c.moveToNext());
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	public static PatrollogAttachmentDAO[] getPatrollogUSAttachments(Context context) {
		PatrollogAttachmentDAO[] ret = new PatrollogAttachmentDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		// Attachments whose log entry already has a server id and which are still at status 0;
		// since setPatrollogAttachmentSynchronized deletes uploaded rows, this is the patrol log
		// attachment upload queue.
		Cursor c = db.rawQuery("SELECT id, "+
										  "vir_id, "+
										  "patrollog_id, "+
										  "type, "+
										  "filename, "+
										  "patrollog_vir_id "+
					"FROM patrollog_attachments "+
					"WHERE patrollog_vir_id > 0 "+
					"AND status = 0", null);
		if (c != null) {
			ret = new PatrollogAttachmentDAO[c.getCount()];
			counter = 0;
			try {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							PatrollogAttachmentDAO item = new PatrollogAttachmentDAO();
							item.id = c.getInt(0);
							item.vir_id = c.getInt(1);
							item.patrollog_id = c.getInt(2);
							item.type = c.getString(3);
							item.filename = c.getString(4);
							item.patrollog_vir_id = c.getInt(5);

							ret[counter] = item;
							counter++;
						} while (c.moveToNext());
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Records a patrol log entry stamped with the current Unix second, with status 0 and vir_id 0
	 * so getPatrollogDetailsToSync picks it up. Returns the local id, or -1 when the insert fails;
	 * the id links attachments through addPatrollogAttachment.
	 */
	public static int addPatrolLogEntry(Context context, String type, String message, int patrolID, int checkpointID, double GPSLat, double GPSLng) {
		SQLiteDatabase db = getDBInstance(context);

		// Create a new map of values, where column names are the keys
		ContentValues insertValues = new ContentValues();
		insertValues.put("patrol_vir_id", patrolID);
		insertValues.put("checkpoint_vir_id", checkpointID);
		insertValues.put("time", (int) (System.currentTimeMillis() / 1000));
		insertValues.put("type", type);
		insertValues.put("comment", message);
		insertValues.put("GPS_LAT", GPSLat);
		insertValues.put("GPS_LNG", GPSLng);

		// Insert the new row, returning the primary key value of the new row
		int ret = (int) db.insert("patrollog", null, insertValues);
		return ret;
	}

	/**
	 * Inserts an attachment for a local log entry with patrollog_vir_id 0 and status 0; it becomes
	 * eligible for upload only after setPatrollogSynchronized copies the entry's server id onto
	 * it. Returns the local id or -1.
	 */
	public static int addPatrollogAttachment(Context context, String type, int patrollogId, String currentPhotoFilePath) {
		SQLiteDatabase db = getDBInstance(context);

		ContentValues insertValues = new ContentValues();
		insertValues.put("patrollog_id", patrollogId);
		insertValues.put("type", type);
		insertValues.put("filename", currentPhotoFilePath);

		int ret = (int) db.insert("patrollog_attachments", null, insertValues);

		Log.e(TAG, "    addPatrollogAttachment: INSERT patrollog_id:"+patrollogId+" type:"+type+" filename:"+currentPhotoFilePath+" insID:"+ret+" ("+(ret > 0? "success" : "fail")+")");
		return ret;
	}

	/**
	 * Returns the stored filename, or the empty string when the id is unknown.
	 */
	public static String getPatrollogAttachmentFilename(Context context, int patrollogAttachmentId) {
		String ret = "";
		SQLiteDatabase db = getDBInstance(context);

		Cursor c = db.rawQuery("SELECT filename FROM patrollog_attachments WHERE id = " + patrollogAttachmentId, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ret = c.getString(0);
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		return ret;
	}

	public static PatrollogDetailsDAO[] getPatrollogDetailsToSync(Context context)
	{
		// Lists every log entry at status 0, that is, not yet accepted by the server; an empty
		// array when there is nothing to send.
		PatrollogDetailsDAO[] ret = new PatrollogDetailsDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		String sql = "SELECT " +
				"id, " +
				"vir_id, " +
				"patrol_vir_id, " +
				"checkpoint_vir_id, " +
				"time, " +
				"type, " +
				"comment, " +
				"GPS_LAT, " +
				"GPS_LNG, " +
				"status " +
				"FROM patrollog " +
				"WHERE status = 0";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			ret = new PatrollogDetailsDAO[c.getCount()];
			counter = 0;
			try {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							PatrollogDetailsDAO item = new PatrollogDetailsDAO();
							item.id = c.getInt(0);
							item.vir_id = c.getInt(1);
							item.patrol_vir_id = c.getInt(2);
							item.checkpoint_vir_id = c.getInt(3);
							item.time = c.getInt(4);
							item.type = c.getString(5);
							item.comment = c.getString(6);
							item.lat = c.getDouble(7);
							item.lng = c.getDouble(8);
							item.status = c.getInt(9);

							ret[counter] = item;
							counter++;
						} while (c.moveToNext());
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		return ret;
	}

	public static PatrollogDetailsDAO[] getPatrollogDetailsToRemove(Context context) {
		PatrollogDetailsDAO[] ret = new PatrollogDetailsDAO[0];
		SQLiteDatabase db = getDBInstance(context);
		int counter;

		// Only ids are read, for clearPatrollog; status 1 is set by setPatrollogSynchronized.
		String sql = "SELECT id " +
				"FROM patrollog " +
				"WHERE status = 1";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			ret = new PatrollogDetailsDAO[c.getCount()];
			counter = 0;
			try {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							PatrollogDetailsDAO item = new PatrollogDetailsDAO();
							item.id = c.getInt(0);

							ret[counter] = item;
							counter++;
						} while (c.moveToNext());
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Stores the server id and sets status 1 on the log entry, then copies the server id onto its
	 * attachments. The returned count covers only the log row.
	 */
	public static int setPatrollogSynchronized(Context context, int patrollogId, int vir_id) {
		SQLiteDatabase db = getDBInstance(context);

		// Set patrollog as synced
		ContentValues updateValues = new ContentValues();
		updateValues.put("vir_id", vir_id);
		updateValues.put("status", "1");

		// Which row to update, based on the ID
		int count = db.update(
				"patrollog",
				updateValues,
				"id = " + patrollogId,
				null
		);

		// Set new patrollog_vir_id on patrollog_attachments
		ContentValues updateValues2 = new ContentValues();
		// This is what makes the entry's attachments appear in getPatrollogUSAttachments, which
		// requires patrollog_vir_id above 0.
		updateValues2.put("patrollog_vir_id", vir_id);
		db.update(
				"patrollog_attachments",
				updateValues2,
				"patrollog_id = " + patrollogId,
				null
		);

		return count;
	}

	/**
	 * Deletes the attachment row by its local id once it is uploaded, rather than storing the
	 * server id; returns the number of rows removed.
	 */
	public static int setPatrollogAttachmentSynchronized(Context context, int patrollogAttachmentId, int vir_id)
	{
		SQLiteDatabase db = getDBInstance(context);

		return db.delete("patrollog_attachments",
						 "id = ?",
						 new String[]{patrollogAttachmentId+""});
	}

	/**
	 * Deletes only the log row; attachment rows pointing at it are not touched.
	 */
	public static int removePatrollog(Context context, int patrollogId) {
		SQLiteDatabase db = getDBInstance(context);

		int ret = db.delete("patrollog", "id = ?", new String[]{patrollogId+""});

		return ret;
	}

	/**
	 * A synced entry that still has attachments is kept and checked again on the next call, so an
	 * entry leaves the table only after all its attachments have been uploaded and deleted.
	 * doDebug only controls logging.
	 */
	public static void clearPatrollog(Context context, boolean doDebug) {
		// Remove synced patrollog entries that have no attachments left
		PatrollogDetailsDAO[] patrolLogToRem = getPatrollogDetailsToRemove(context);
		for (PatrollogDetailsDAO patrolLogToRemItem: patrolLogToRem) {
			PatrollogAttachmentDAO[] remAttachments = getPatrollogAttachments(context, patrolLogToRemItem.id);
			if (remAttachments.length == 0) {
				if (doDebug) { Log.e(TAG, "    Removing Patrollog from DB. #"+patrolLogToRemItem.id); }
				removePatrollog(context, patrolLogToRemItem.id);
			} else {
				if (doDebug) { Log.w(TAG, "    Attachment found for Patrollog #"+(patrolLogToRemItem.id)); }
			}
		}
	}

	/**
	 * Builds the checkpoint choices sorted by name, with an extra first entry of id 0 ahead of the
	 * real checkpoints, so list position 0 maps to no checkpoint; getCPDetails treats id 0 as no
	 * checkpoint.
	 */
	public static List<CPSpinnerItemDao> getCPList(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		List<CPSpinnerItemDao> ret = new ArrayList<CPSpinnerItemDao>();
		// Add first item
		ret.add(new CPSpinnerItemDao(0, "Kérem válasszon"));

		Cursor c = db.rawQuery("SELECT vir_id, name FROM checkpoints ORDER BY name", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						ret.add(new CPSpinnerItemDao(c.getInt(0), c.getString(1)));
					} while (c.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the checkpoint's details, or an entry with id 0, an empty name and 0.0 coordinates
	 * when the id is 0 or negative, unknown, or the read fails.
	 */
	public static CPDetailsDAO getCPDetails(Context context, int checkpointId) {
		SQLiteDatabase db = getDBInstance(context);
		CPDetailsDAO ret = new CPDetailsDAO(0, "", 0.0, 0.0);
		if (checkpointId > 0) {
			Cursor c = db.rawQuery("SELECT vir_id, name, gps_lat, gps_lng FROM checkpoints WHERE vir_id = " + checkpointId, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						ret = new CPDetailsDAO(c.getInt(0), c.getString(1), c.getDouble(2), c.getDouble(3));
					}
				} catch (Exception e) {
				} finally {
					c.close();
				}
			}
		}

		return ret;
	}

	/**
	 * Returns false if any of four counts is above zero: any patrol log row at all, any patrol log
	 * attachment, any incident at status 1, or any incident attachment below status 1. Synced log
	 * rows still count until clearPatrollog removes them, and a failed count leaves the result
	 * unchanged.
	 */
	public static boolean checkEverythingIsSynchronized(Context context) {
		SQLiteDatabase db = getDBInstance(context);
		boolean ret = true;

		Cursor c = db.rawQuery("SELECT COUNT(*) FROM patrollog", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					if (c.getInt(0) > 0) {
						ret = false;
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		c = db.rawQuery("SELECT COUNT(*) FROM patrollog_attachments", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					if (c.getInt(0) > 0) {
						ret = false;
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		// Draft incidents at status 0 and synced ones at status 2 do not count here; only those
		// queued by saveIncident do.
		c = db.rawQuery("SELECT COUNT(*) FROM incidents WHERE status = 1", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					if (c.getInt(0) > 0) {
						ret = false;
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}
		// Attachments at status 0 still count even when their incident is only a draft.
		c = db.rawQuery("SELECT COUNT(*) FROM incident_attachments WHERE status < 1", null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					if (c.getInt(0) > 0) {
						ret = false;
					}
				}
			} catch (Exception e) {
			} finally {
				c.close();
			}
		}

		return ret;
	}
}
