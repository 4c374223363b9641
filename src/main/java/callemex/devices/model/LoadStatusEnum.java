/*
 * Stages of a load, passed with each progress callback; each value equals its constant's name.
 */
package callemex.devices.model;

import com.google.gson.annotations.SerializedName;

public enum LoadStatusEnum {
	
	@SerializedName("LOAD_DEVICE_TREE")
	LOAD_DEVICE_TREE		("LOAD_DEVICE_TREE"),
	
	@SerializedName("WAIT_DEVICE_PASSPORTS")
	WAIT_DEVICE_PASSPORTS	("WAIT_DEVICE_PASSPORTS"),
	
	@SerializedName("LOAD_DEVICE_PASSPORTS")
	LOAD_DEVICE_PASSPORTS	("LOAD_DEVICE_PASSPORTS"),
	
	@SerializedName("LOAD_QUESTIONS")
	LOAD_QUESTIONS			("LOAD_QUESTIONS"),
	
	@SerializedName("LOAD_SUCCESS")
	LOAD_SUCCESS			("LOAD_SUCCESS");
		
	private String value;

	private LoadStatusEnum(String value) {
		this.value = value;
	}

	/**
	 * Changes the shared constant for every user, but toLoadStatusEnum still matches the constant
	 * name, not this value.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Exact, case-sensitive name match, so "load_success", an unknown string or null all come back
	 * as LOAD_DEVICE_TREE.
	 */
	public static LoadStatusEnum toLoadStatusEnum(String loadStatusEnumString) {
		LoadStatusEnum loadStatusEnum;
			try {
				loadStatusEnum = LoadStatusEnum.valueOf(loadStatusEnumString);
			} catch (Exception e) { // must catch java.lang.IllegalArgumentException: No enum constant ...
				loadStatusEnum = LOAD_DEVICE_TREE;
			}
		return loadStatusEnum;
	}	
	
}
