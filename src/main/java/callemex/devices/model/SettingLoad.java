/*
 * ORMLite entity in table settings_load that pairs a uid with a SearchObjectEnum stored by name.
 * Unlike DeviceObject, the enum has no default, so it stays null until set.
 */
package callemex.devices.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "settings_load")
public class SettingLoad {
	
	@DatabaseField(columnName = "uid", id = true)
	private String uid;

	@DatabaseField(columnName = "searchObjectEnum", dataType = DataType.ENUM_STRING)
	private SearchObjectEnum searchObjectEnum;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public SearchObjectEnum getSearchObjectEnum() {
		return searchObjectEnum;
	}

	public void setSearchObjectEnum(SearchObjectEnum searchObjectEnum) {
		this.searchObjectEnum = searchObjectEnum;
	}
	
}
