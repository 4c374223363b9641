package callemex.devices.model;

import com.google.gson.annotations.SerializedName;

public enum StorageEnum {
	
	@SerializedName("DEVICE")
	DEVICE	("DEVICE"),
	
	@SerializedName("CARD")
	CARD	("CARD");
		
	private String value;

	/**
	 * value must stay equal to the name, as toStorageEnum reads it back with valueOf.
	 */
	private StorageEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Unknown or null names fall back to DEVICE, the device memory.
	 */
	public static StorageEnum toStorageEnum(String storageEnumString) {
		StorageEnum storageEnum;
			try {
				// Case matters, so "card" gives DEVICE; a null name throws NullPointerException,
				// also caught.
				storageEnum = StorageEnum.valueOf(storageEnumString);
			} catch (Exception e) { // must catch java.lang.IllegalArgumentException: No enum constant ...
				storageEnum = DEVICE;
			}
		return storageEnum;
	}
	
}
