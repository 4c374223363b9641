/*
 * Auto-update intervals, each carrying a day count that fromInt maps back to a constant.
 */
package callemex.devices.model;

import com.google.gson.annotations.SerializedName;

public enum AutoupdateEnum {
		
	@SerializedName("NEVER")
	NEVER	(0),
	
	/**
	 * Gson reads and writes this constant as "ONE_DAYE", not as "ONE_DAY".
	 */
	@SerializedName("ONE_DAYE")
	ONE_DAY	(1),
	
	@SerializedName("SEVEN_DAY")
	SEVEN_DAY(7),
	
	@SerializedName("ONE_MONTH")
	ONE_MONTH(30);
		
	private int value;

	private AutoupdateEnum(int value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Linear search over the day counts; an unmatched count such as 3 falls back to NEVER.
	 */
	public static AutoupdateEnum fromInt(int id) {
		for (AutoupdateEnum autoupdateEnum : AutoupdateEnum.values()) {
			if (autoupdateEnum.getValue() == id) {
				return autoupdateEnum;
			}
		}
		return NEVER;
	}
	
}
