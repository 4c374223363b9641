/*
 * ORMLite entity in table device_passport that links a passport uid to a required deviceUID and an
 * update time. Its items sit in an in-memory collection that is not a database field, so saving or
 * loading this object stores or reads none of them. The items are persisted as DevicePassportItem
 * rows whose passportUid refers back to this uid.
 */
package callemex.devices.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = "device_passport")
public class DevicePassport {

	public static final String ACTIVITY_NOTIFY_PASSPORT_CHANGE = "activity_notify_passport_change";
	
	@DatabaseField(columnName = "uid", id = true)
	private String uid;
	
	/**
	 * canBeNull = false makes the column NOT NULL, so inserting a passport with a null deviceUID
	 * fails in the database.
	 */
	@DatabaseField(columnName = "deviceUID", dataType = DataType.STRING, canBeNull = false)
	private String deviceUID;
	
	@DatabaseField(columnName = "lastUpdateTime", dataType = DataType.DATE)
	private Date lastUpdateTime;
	
	/**
	 * Starts empty so addPassportItem works on a fresh object.
	 */
	private Collection<DevicePassportItem> passportItems = new ArrayList<DevicePassportItem>();
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDeviceUID() {
		return deviceUID;
	}

	public void setDeviceUID(String deviceUID) {
		this.deviceUID = deviceUID;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	public Collection<DevicePassportItem> getPassportItems() {
		return passportItems;
	}

	/**
	 * Replaces the collection reference; addPassportItem then adds to whatever collection was
	 * given here.
	 */
	public void setPassportItems(Collection<DevicePassportItem> passportItems) {
		this.passportItems = passportItems;
	}

	public void addPassportItem(DevicePassportItem passportItem) {
		passportItems.add(passportItem);
	}
	
	/**
	 * Debug text with the three persisted fields only; the items are left out.
	 */
	@Override
	public String toString() {
		String string = "";
		string += " uid = "			+ uid;
		string += " deviceUID = "	+ deviceUID;
		string += " lastUpdateTime = "	+ lastUpdateTime;
		return string;
	}
	
}
