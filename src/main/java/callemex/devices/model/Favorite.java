/*
 * Holds one device uid marked as favourite, with a no-argument constructor for ORMLite and one
 * that sets the uid.
 */
package callemex.devices.model;

import com.j256.ormlite.field.DatabaseField;

public class Favorite {

	@DatabaseField(columnName = "deviceUid", id = true)
	private String deviceUid;
	
	public String getDeviceUid() {
		return deviceUid;
	}

	public void setDeviceUid(String deviceUid) {
		this.deviceUid = deviceUid;
	}

	public Favorite() {
	}
	
	public Favorite(String deviceUid) {
		this.deviceUid = deviceUid;
	}
	
}
