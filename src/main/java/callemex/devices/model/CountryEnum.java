/*
 * Countries with numeric code strings; two lookups map a constant name or a code back to a
 * constant, with UNKNOWN as the fallback.
 */
package callemex.devices.model;

import com.google.gson.annotations.SerializedName;

public enum CountryEnum {
	
	@SerializedName("RUSSIA")
	RUSSIA		("250"),
	
	@SerializedName("KAZAKHSTAN")
	KAZAKHSTAN	("401"),
	
	@SerializedName("UNKNOWN")
	UNKNOWN		("0");
	
	private String value;

	private CountryEnum(String value) {
		this.value = value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * Matches the constant name exactly; a mismatch, or null (where valueOf throws
	 * NullPointerException), yields UNKNOWN.
	 */
	public static CountryEnum toCountryEnum(String countryEnumString) {
		CountryEnum countryEnum;
			try {
				countryEnum = CountryEnum.valueOf(countryEnumString);
			} catch (Exception e) { // must catch java.lang.IllegalArgumentException: No enum constant ...
				countryEnum = UNKNOWN;
			}
		return countryEnum;
	}
	
	/**
	 * Compares codes ignoring case, so "401" gives KAZAKHSTAN; null never matches and gives
	 * UNKNOWN.
	 */
	public static CountryEnum fromString(String text) {
		for (CountryEnum countryEnum : CountryEnum.values()) {
			if (countryEnum.value.equalsIgnoreCase(text)) {
				return countryEnum;
			}
		}
		return UNKNOWN;
	}
	
}
