package callemex.devices.model;

import com.google.gson.annotations.SerializedName;

public enum LoadEnum {
	
	@SerializedName("CUSTOMIZE")
	CUSTOMIZE	("CUSTOMIZE"),
	
	@SerializedName("ONLINE")
	ONLINE		("ONLINE"),
	
	@SerializedName("OFFLINE")
	OFFLINE		("OFFLINE");
		
	private String value;

	/**
	 * value must stay equal to the constant's name, since stored values are read back through
	 * valueOf.
	 */
	private LoadEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Unknown or null names fall back to OFFLINE, the default load method.
	 */
	public static LoadEnum toLoadEnum(String loadEnumString) {
		LoadEnum loadEnum;
			try {
				// valueOf is case-sensitive, so "online" also gives OFFLINE; a null name throws
				// NullPointerException, which is caught too.
				loadEnum = LoadEnum.valueOf(loadEnumString);
			} catch (Exception e) { // must catch java.lang.IllegalArgumentException: No enum constant ...
				loadEnum = OFFLINE;
			}
		return loadEnum;
	}
	
}
