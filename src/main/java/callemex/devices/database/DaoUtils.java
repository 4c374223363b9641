/*
 * Gives static read, write and delete access to five tables through the single DatabaseHelper held
 * in dbHelper, so initDataBaseHelper must run before any other method here. Each method takes the
 * matching RuntimeExceptionDao from the helper, makes one or a few ORMLite calls, and catches
 * every exception by printing its stack trace. A failure, including the NullPointerException
 * raised when dbHelper is null, therefore reaches the caller as null, false, 0, an empty list or a
 * partly built list, never as an exception. Devices, questions and answers all live in the
 * DeviceObject table and are told apart by searchObjectEnum. Some reads combine tables: section
 * selection comes from SettingLoad, favorites are resolved to devices, and passports get their
 * items attached.
 */
package callemex.devices.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import callemex.devices.model.DeviceObject;
import callemex.devices.model.DevicePassport;
import callemex.devices.model.DevicePassportItem;
import callemex.devices.model.Favorite;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.model.SettingLoad;

public class DaoUtils {
	/**
	 * Shared by every static method. Set by initDataBaseHelper and cleared by
	 * releaseDataBaseHelper only after the helper reports it is closed.
	 */
	private static DatabaseHelper dbHelper = null;

	private static String TAG = DaoUtils.class.getName();

	/**
	 * Each call takes one reference from OpenHelperManager, which opens the helper on the first.
	 */
	public synchronized static void initDataBaseHelper(Context context) {
		OpenHelperManager.setOpenHelperClass(DatabaseHelper.class);
		dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	/**
	 * Always releases, even if init never ran; callers should pair each init with exactly one
	 * release. Once the last reference is released the helper is closed, and dbHelper is null
	 * until the next init.
	 */
	public synchronized static void releaseDataBaseHelper() {
		OpenHelperManager.releaseHelper();
		if (dbHelper != null && !dbHelper.isOpen()) {
			dbHelper = null;
		}
	}

	/**
	 * Returns null before the first init and after the last matching release.
	 */
	public static DatabaseHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * createOrUpdate inserts a row when none has this object's id, and otherwise updates that row.
	 */
	public static void writeDeviceObject(DeviceObject deviceObject) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			dao.createOrUpdate(deviceObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows are written one by one. An exception ends the loop, so earlier rows stay written and
	 * later ones are skipped.
	 */
	public static void writeDeviceObjects(List<DeviceObject> list) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			for (DeviceObject deviceObject : list) {
				dao.createOrUpdate(deviceObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The row is matched by the id of the given object.
	 */
	public static void deleteDeviceObject(DeviceObject deviceObject) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			dao.delete(deviceObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * As with writeDeviceObjects, a failure part way leaves earlier rows deleted and skips the
	 * rest.
	 */
	public static void deleteDeviceObjects(List<DeviceObject> list) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			for (DeviceObject deviceObject : list) {
				dao.delete(deviceObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no row has this id or when the lookup fails.
	 */
	public static DeviceObject readDeviceObject(String uid) {
		DeviceObject object = null;
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			object = dao.queryForId(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Returns the direct DEVICE children of parentUid, group rows included.
	 */
	public static List<DeviceObject> readDeviceObjectList(String parentUid) {
		List<DeviceObject> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			list = dao.queryBuilder().where().eq("parentUid", parentUid).and()
					.eq("searchObjectEnum", SearchObjectEnum.DEVICE).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Returns every non-group DEVICE row whatever its parent.
	 */
	public static List<DeviceObject> readDeviceList() {
		List<DeviceObject> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			list = dao.queryBuilder().where().eq("searchObjectEnum", SearchObjectEnum.DEVICE).and()
					.eq("isGroup", false).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Builds a two-level tree: the DEVICE children of parentUid, each with its own DEVICE children
	 * attached. Deeper levels are not loaded. A row counts as selected when a SettingLoad with the
	 * same uid exists. For example, 3 sections with 2 children each take 1 + 3 queries plus 9
	 * SettingLoad lookups. On an error the list returns with only the sections finished so far.
	 */
	public static List<DeviceObject> readDeviceSectionsList(String parentUid) {
		List<DeviceObject> ret = new ArrayList<>();

		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			List<DeviceObject> list = dao.queryBuilder()
					.where().eq("parentUid", parentUid).and()
					.eq("searchObjectEnum", SearchObjectEnum.DEVICE).query();

			for (DeviceObject deviceObject : list) {
				List<DeviceObject> children = dao.queryBuilder()
						.where().eq("parentUid", deviceObject.getUid()).and()
						.eq("searchObjectEnum", SearchObjectEnum.DEVICE).query();
				for (DeviceObject child : children) {
					// readSettingLoad swallows its own errors and returns null, so a failed lookup
					// shows as not selected.
					child.setSelected(readSettingLoad(child.getUid()) != null);
					deviceObject.addChild(child);
				}
				deviceObject.setSelected(readSettingLoad(deviceObject.getUid()) != null);
				ret.add(deviceObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Counts children of every kind, because there is no searchObjectEnum filter, by loading all
	 * of them. Returns 0 on error.
	 */
	public static int countDeviceObjectChildren(String parentUid) {
		List<DeviceObject> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			list = dao.queryBuilder().where().eq("parentUid", parentUid).query();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list.size();
	}

	/**
	 * The text is bound as the argument of a LIKE pattern, so any % or _ it contains act as
	 * wildcards.
	 * ANSWER rows and group rows are excluded.
	 */
	public static List<DeviceObject> search(String text) {

		List<DeviceObject> list = new ArrayList<>();

		try {
			// A null text becomes the pattern %null% through string concatenation.
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			//ассоциативный поиск
			list = dao.queryBuilder().where().like("name", new SelectArg("%" + text + "%")).and()
					.not().eq("searchObjectEnum", SearchObjectEnum.ANSWER).and()
					.not().eq("isGroup", true).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Adding uses createOrUpdate, so marking an existing favorite again does not fail. Removing
	 * deletes by the id of a freshly built Favorite, so no read is needed first.
	 */
	public static void changeFavorite(String deviceUid, boolean isFavorite) {
		try {
			Favorite favorite = new Favorite(deviceUid);
			RuntimeExceptionDao<Favorite, String> dao = dbHelper.getFavoriteDao();
			if (isFavorite) {
				dao.createOrUpdate(favorite);
			} else {
				dao.delete(favorite);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on the deviceUid column rather than the id. Returns false on error.
	 */
	public static boolean isFavoriteDevice(String deviceUid) {
		boolean isFavorite = false;

		try {
			RuntimeExceptionDao<Favorite, String> dao = dbHelper.getFavoriteDao();
			Favorite favorite = dao.queryBuilder().where().eq("deviceUid", deviceUid).queryForFirst();
			isFavorite = (favorite != null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isFavorite;
	}

	/**
	 * Runs one device query per favorite. A favorite whose device row no longer exists is skipped,
	 * so the result can be shorter than the favorite table.
	 */
	public static List<DeviceObject> readFavoriteDevices() {
		List<DeviceObject> ret = new ArrayList<>();

		try {
			RuntimeExceptionDao<Favorite, String> dao = dbHelper.getFavoriteDao();
			RuntimeExceptionDao<DeviceObject, String> deviceDao = dbHelper.getDeviceObjectDao();

			List<Favorite> list = dao.queryForAll();

			for (Favorite favorite : list) {
				DeviceObject deviceObject = deviceDao.queryBuilder().where()
						.eq("uid", favorite.getDeviceUid()).queryForFirst();
				if (deviceObject != null) {
					ret.add(deviceObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static void writeDevicePassport(DevicePassport devicePassport) {
		try {
			RuntimeExceptionDao<DevicePassport, String> dao = dbHelper.getDevicePassportDao();
			dao.createOrUpdate(devicePassport);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike readDevicePassportByDevice, this does not attach passport items.
	 */
	public static DevicePassport readDevicePassport(String uid) {
		DevicePassport passport = null;
		try {
			RuntimeExceptionDao<DevicePassport, String> dao = dbHelper.getDevicePassportDao();
			passport = dao.queryForId(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return passport;
	}

	/**
	 * Takes the first passport whose deviceUID matches and attaches all of its items. If reading
	 * the items fails, it gets an empty list.
	 */
	public static DevicePassport readDevicePassportByDevice(String deviceUID) {
		DevicePassport devicePassport = null;
		try {
			RuntimeExceptionDao<DevicePassport, String> dao = dbHelper.getDevicePassportDao();
			devicePassport = dao.queryBuilder().where().eq("deviceUID", deviceUID).queryForFirst();
			if (devicePassport != null) {
				devicePassport.setPassportItems(readDevicePassportItemList(devicePassport.getUid()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devicePassport;
	}

	public static void writeDevicePassportItem(DevicePassportItem devicePassportItem) {
		try {
			RuntimeExceptionDao<DevicePassportItem, String> dao = dbHelper.getDevicePassportItemDao();
			dao.createOrUpdate(devicePassportItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DevicePassportItem readDevicePassportItem(String uid) {
		DevicePassportItem item = null;
		try {
			RuntimeExceptionDao<DevicePassportItem, String> dao = dbHelper.getDevicePassportItemDao();
			item = dao.queryForId(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Returns the items of every page of the passport.
	 */
	public static List<DevicePassportItem> readDevicePassportItemList(String passportUid) {
		List<DevicePassportItem> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DevicePassportItem, String> dao = dbHelper.getDevicePassportItemDao();
			list = dao.queryBuilder().where().eq("passportUid", passportUid).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Same as the single-argument form, limited to rows with this pageNo.
	 */
	public static List<DevicePassportItem> readDevicePassportItemList(String passportUid, int pageNo) {
		List<DevicePassportItem> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DevicePassportItem, String> dao = dbHelper.getDevicePassportItemDao();
			list = dao.queryBuilder().where().eq("passportUid", passportUid).and()
					.eq("pageNo", pageNo).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Questions share the DeviceObject table, so this behaves exactly like writeDeviceObject.
	 */
	public static void writeQuestionObject(DeviceObject questionObject) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			dao.createOrUpdate(questionObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeQuestionObjects(List<DeviceObject> list) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			for (DeviceObject questionObject : list) {
				dao.createOrUpdate(questionObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteQuestionObject(DeviceObject questionObject) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			dao.delete(questionObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failure part way leaves earlier rows deleted and skips the rest.
	 */
	public static void deleteQuestionObjects(List<DeviceObject> list) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			for (DeviceObject questionObject : list) {
				dao.delete(questionObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DeviceObject readQuestionObject(String uid) {
		DeviceObject object = null;
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			object = dao.queryForId(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Returns only QUESTION rows directly under parentUid.
	 */
	public static List<DeviceObject> readQuestionObjectList(String parentUid) {
		List<DeviceObject> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			list = dao.queryBuilder().where().eq("parentUid", parentUid).and()
					.eq("searchObjectEnum", SearchObjectEnum.QUESTION).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * The query is the same as in countDeviceObjectChildren, so it counts children of every kind,
	 * not only questions.
	 */
	public static int countQuestionObjectChildren(String parentUid) {
		List<DeviceObject> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			list = dao.queryBuilder().where().eq("parentUid", parentUid).query();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list.size();
	}

	// Walks up the parent chain and returns the ancestor just below the top-level object
	public static DeviceObject getSubgroup(String uid) {
		// parent is the row read last and ret the row read before it, so ret always trails one
		// step behind parent.
		DeviceObject parent = null;
		DeviceObject ret = null;

		// A parentUid equal to this value ends the walk as the top of the chain.
		String nullUid = new UUID(0L, 0L).toString();

		boolean hasParent = true;

		String parentUid = uid;
		try {
			dbHelper.getDeviceObjectDao();

			// Trace: with C under B, B under A, and A's parent equal to nullUid, the loop reads C,
			// then B, then A and stops with ret = B. If C sits directly under A, it returns C. It
			// returns null when uid itself is unknown or when C's parent is nullUid.
			while (hasParent) {
				ret = parent;
				if (parentUid.equals(nullUid)) {
					hasParent = false;
					continue;
				}
				// readDeviceObject swallows errors, so a failed read ends the walk the same way a
				// missing row does, and ret keeps the last row that was found.
				parent = readDeviceObject(parentUid);
				if (parent != null) {
					parentUid = parent.getParentUid();
					if (parentUid.equals(nullUid)) {
						hasParent = false;
					}
				} else {
					hasParent = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Answers are stored in the DeviceObject table too.
	 */
	public static void writeQuestionAnswer(DeviceObject questionAnswer) {
		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			dao.createOrUpdate(questionAnswer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filters only on questionUid, with no searchObjectEnum check, and sorts ascending by no.
	 */
	public static List<DeviceObject> readQuestionAnswerList(String questionUid) {
		List<DeviceObject> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<DeviceObject, String> dao = dbHelper.getDeviceObjectDao();
			list = dao.queryBuilder()
					.orderBy("no", true)
					.where().eq("questionUid", questionUid).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public static void writeSettingLoad(SettingLoad settingLoad) {
		try {
			RuntimeExceptionDao<SettingLoad, String> dao = dbHelper.getSettingsLoadDao();
			dao.createOrUpdate(settingLoad);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the row matching this object's id.
	 */
	public static void deleteSettingLoad(SettingLoad settingLoad) {
		try {
			RuntimeExceptionDao<SettingLoad, String> dao = dbHelper.getSettingsLoadDao();
			dao.delete(settingLoad);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every setting load of one kind. The list is empty on error.
	 */
	public static List<SettingLoad> readSettingsLoadList(SearchObjectEnum searchObjectEnum) {

		List<SettingLoad> list = new ArrayList<>();

		try {
			RuntimeExceptionDao<SettingLoad, String> dao = dbHelper.getSettingsLoadDao();
			list = dao.queryBuilder().where().eq("searchObjectEnum", searchObjectEnum).query();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;

	}

	/**
	 * The id is the same uid that readDeviceSectionsList checks to decide whether a row is
	 * selected.
	 */
	public static SettingLoad readSettingLoad(String uid) {
		SettingLoad load = null;
		try {
			RuntimeExceptionDao<SettingLoad, String> dao = dbHelper.getSettingsLoadDao();
			load = dao.queryForId(uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return load;
	}

	/**
	 * Same result as readSettingLoad(uid) != null.
	 */
	public static boolean isSettingLoadSelected(String uid) {
		boolean ret = false;
		try {
			RuntimeExceptionDao<SettingLoad, String> dao = dbHelper.getSettingsLoadDao();
			ret = (dao.queryForId(uid) != null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
