/*
 * ORMLite entity in table device_passport_item for one entry of a passport. Each entry holds a
 * string value tagged as text or image by passportItemType. passportUid links the entry to its
 * DevicePassport, and no and pageNo hold two integer positions.
 */
package callemex.devices.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "device_passport_item")
public class DevicePassportItem {

	/**
	 * Codes for passportItemType; the field is a plain int, so any other number is stored as well.
	 */
	public static final int PASSPORT_ITEM_TYPE_TEXT 	= 0;
	public static final int PASSPORT_ITEM_TYPE_IMAGE	= 1;
		
	@DatabaseField(columnName = "uid", id = true)
	private String uid;
	
	@DatabaseField(columnName = "passportItemType", dataType = DataType.INTEGER)
	private int passportItemType;
	
	/**
	 * A single string column holds the content for both item types.
	 */
	@DatabaseField(columnName = "value", dataType = DataType.STRING)
	private String value;
	
	/**
	 * Holds the uid of the owning DevicePassport; this is how items are tied to a passport in the
	 * database.
	 */
	@DatabaseField(columnName = "passportUid", dataType = DataType.STRING)
	private String passportUid;
	
	@DatabaseField(columnName = "no", dataType = DataType.INTEGER)
	private int no;
	
	@DatabaseField(columnName = "pageNo", dataType = DataType.INTEGER)
	private int pageNo;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getPassportItemType() {
		return passportItemType;
	}

	public void setPassportItemType(int passportItemType) {
		this.passportItemType = passportItemType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPassportUid() {
		return passportUid;
	}

	public void setPassportUid(String passportUid) {
		this.passportUid = passportUid;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}
	
	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * Debug text covering every persisted field.
	 */
	@Override
	public String toString() {
		String string = "";
		string += " uid = "				+ uid;
		string += " passportItemType = "+ passportItemType;
		string += " value = "			+ value;
		string += " passportUid = "		+ passportUid;
		string += " no = "				+ no;
		string += " pageNo = "			+ pageNo;
		return string;
	}
	
}
