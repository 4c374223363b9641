/*
 * Three text sizes, each value equal to its constant name.
 */
package callemex.devices.model;

import com.google.gson.annotations.SerializedName;

public enum TextSizeEnum {
	
	@SerializedName("SMALL")
	SMALL	("SMALL"),
	
	@SerializedName("MEDIUM")
	MEDIUM	("MEDIUM"),
	
	@SerializedName("LARGE")
	LARGE	("LARGE");
		
	private String value;

	private TextSizeEnum(String value) {
		this.value = value;
	}

	/**
	 * Changes the shared constant for every user; toTextSizeEnum still matches the constant name.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Exact name lookup; null, lowercase such as "large", or any unknown string gives MEDIUM.
	 */
	public static TextSizeEnum toTextSizeEnum(String textSizeEnum) {
		TextSizeEnum sizeEnum;
			try {
				sizeEnum = TextSizeEnum.valueOf(textSizeEnum);
			} catch (Exception e) { // must catch java.lang.IllegalArgumentException: No enum constant ...
				sizeEnum = MEDIUM;
			}
		return sizeEnum;
	}
	
}
