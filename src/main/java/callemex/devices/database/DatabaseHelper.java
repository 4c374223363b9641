/*
 * Opens the SQLite file through ORMLite and creates the five entity tables on first open. On any
 * version change it drops all five tables and creates them again, which discards stored rows. It
 * hands out one lazily created RuntimeExceptionDao per entity and keeps each one until close()
 * clears them.
 */
package callemex.devices.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;

import callemex.devices.model.DeviceObject;
import callemex.devices.model.DevicePassport;
import callemex.devices.model.DevicePassportItem;
import callemex.devices.model.Favorite;
import callemex.devices.model.SettingLoad;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Used only by getInstance. It is a separate object from the helper that DaoUtils gets from
	 * OpenHelperManager.
	 */
	private static DatabaseHelper instance;
	
	private RuntimeExceptionDao<DeviceObject, String> deviceObjectDao = null;
	private RuntimeExceptionDao<DevicePassport, String> devicePassportDao = null;
	private RuntimeExceptionDao<DevicePassportItem, String> devicePassportItemDao = null;
	private RuntimeExceptionDao<SettingLoad, String> settingsLoadDao = null;
	private RuntimeExceptionDao<Favorite, String> favoriteDao = null;

	/**
	 * Raising this number makes the next open run onUpgrade, which empties every table.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final String DATABASE_NAME = "device_dictyonary.db";

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each call also sets a permit-all StrictMode thread policy on the calling thread, which turns
	 * off checks such as disk access on the main thread.
	 */
	public static synchronized DatabaseHelper getInstance(final Context ctx) throws IOException {
		if (instance == null) {
			instance = new DatabaseHelper(ctx);
		}

		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		return instance;
	}

	@Override
	public void onConfigure(final SQLiteDatabase db) {
		super.onConfigure(db);
	}

	@Override
	public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, DeviceObject.class);
			TableUtils.createTableIfNotExists(connectionSource, DevicePassport.class);
			TableUtils.createTableIfNotExists(connectionSource, DevicePassportItem.class);
			TableUtils.createTableIfNotExists(connectionSource, SettingLoad.class);
			TableUtils.createTableIfNotExists(connectionSource, Favorite.class);
		} catch (final Exception e) {
			Log.e(TAG, "error creating DB " + DATABASE_NAME);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource, final int oldVer, final int newVer) {
		// Dropping with ignoreErrors set to true means a missing table does not stop the rest.
		// oldVer and newVer only appear in the log, so the same full rebuild runs for every
		// version pair.
		try {
			TableUtils.dropTable(connectionSource, DeviceObject.class, true);
			TableUtils.dropTable(connectionSource, DevicePassport.class, true);
			TableUtils.dropTable(connectionSource, DevicePassportItem.class, true);
			TableUtils.dropTable(connectionSource, SettingLoad.class, true);
			TableUtils.dropTable(connectionSource, Favorite.class, true);
			onCreate(db, connectionSource);
		} catch (final Exception e) {
			Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Creates and caches the DAO on first use. If creation fails it returns null and tries again
	 * on the next call. Through DaoUtils, that null becomes a caught NullPointerException. The
	 * other getters below follow the same pattern.
	 */
	public RuntimeExceptionDao<DeviceObject, String> getDeviceObjectDao() {
		if (deviceObjectDao == null) {
			try {
				deviceObjectDao = getRuntimeExceptionDao(DeviceObject.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceObjectDao;
	}

	public RuntimeExceptionDao<DevicePassport, String> getDevicePassportDao() {
		if (devicePassportDao == null) {
			try {
				devicePassportDao = getRuntimeExceptionDao(DevicePassport.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return devicePassportDao;
	}

	public RuntimeExceptionDao<DevicePassportItem, String> getDevicePassportItemDao() {
		if (devicePassportItemDao == null) {
			try {
				devicePassportItemDao = getRuntimeExceptionDao(DevicePassportItem.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return devicePassportItemDao;
	}

	public RuntimeExceptionDao<SettingLoad, String> getSettingsLoadDao() {
		if (settingsLoadDao == null) {
			try {
				settingsLoadDao = getRuntimeExceptionDao(SettingLoad.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return settingsLoadDao;
	}
	public RuntimeExceptionDao<Favorite, String> getFavoriteDao() {
		if (favoriteDao == null) {
			try {
				favoriteDao = getRuntimeExceptionDao(Favorite.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return favoriteDao;
	}

	@Override
	public void close() {
		// Clearing the cached DAOs makes the getters build new ones the next time they are called
		// after close.
		super.close();
		deviceObjectDao = null;
		devicePassportDao = null;
		devicePassportItemDao = null;
		settingsLoadDao = null;
		favoriteDao = null;
	}
}
