/*
 * Categories of searchable objects, stored by name in DeviceObject and SettingLoad and parsed from
 * strings with an OTHER fallback.
 */
package callemex.devices.model;

import com.google.gson.annotations.SerializedName;

public enum SearchObjectEnum {
	
	@SerializedName("DEVICE")
	DEVICE		("DEVICE"),
	
	@SerializedName("QUESTION")
	QUESTION	("QUESTION"),
	
	@SerializedName("ANSWER")
	ANSWER		("ANSWER"),
	
	@SerializedName("OTHER")
	OTHER		("OTHER");
	
	private String value;

	private SearchObjectEnum(String value) {
		this.value = value;
	}

	/**
	 * Changes the shared constant for every user; parsing still goes by the constant name.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Unknown or null input gives OTHER.
	 */
	public static SearchObjectEnum toSearchObjectEnum(String searchObjectEnumString) {
		SearchObjectEnum searchObjectEnum;
			try {
				// valueOf is case-sensitive, so "device" gives OTHER rather than DEVICE.
				searchObjectEnum = SearchObjectEnum.valueOf(searchObjectEnumString);
			} catch (Exception e) { // must catch java.lang.IllegalArgumentException: No enum constant ...
				searchObjectEnum = OTHER;
			}
		return searchObjectEnum;
	}	
	
}
