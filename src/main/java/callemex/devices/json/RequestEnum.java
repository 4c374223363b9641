/*
 * Maps each request kind to the server path it calls and to the lowercase name Gson uses when the
 * enum is serialized. Most paths end in an open query parameter such as "parentUid=", so the
 * stored value is a prefix rather than a complete URL. Lookups go either by constant name
 * (toRequestEnum) or by path (fromString), and both fall back to UNKNOWN.
 */
package callemex.devices.json;

import com.google.gson.annotations.SerializedName;

public enum RequestEnum {
    @SerializedName("get_root_devices")
    GET_ROOT_DEVICES("/devices/getrootdevices"),
    @SerializedName("get_root_devices_children")
    GET_ROOT_DEVICES_CHILDREN("/devices/getrootdevices?parentUid="),
    @SerializedName("get_children")
    GET_CHILDREN("/devices/getchildren?parentUid="),
    @SerializedName("get_device_and_children")
    GET_DEVICE_AND_CHILDREN("/devices/getdeviceandchildren?deviceUid="),
    @SerializedName("get_changed_device_and_children")
    GET_CHANGED_DEVICE_AND_CHILDREN("/devices/getchangeddeviceandchildren?deviceUid="),
    @SerializedName("get_device_without_children")
    GET_DEVICE_WITHOUT_CHILDREN("/devices/getdevicewithoutchildren?deviceUid="),
    @SerializedName("get_passport")
    GET_PASSPORT("/devices/getpassport?deviceUID="),
    @SerializedName("get_passport_uid_by_serial_no")
    GET_PASSPORT_UID_BY_SERIAL_NO("/devices/getpassportuidbyserialno?serialNo="),
    @SerializedName("get_changed_devices")
    GET_CHANGED_DEVICES("/devices/getchangeddevices?date="),
    @SerializedName("get_questions")
    GET_QUESTIONS("/questions/getquestions"),
    @SerializedName("get_all_news")
    GET_ALL_NEWS("/news/getallnews"),
    @SerializedName("getprices")
    GET_PRICES("/prices/getprices"),
    @SerializedName("downloadprice")
    DOWNLOAD_PRICE("/prices/downloadprice?name="),
    @SerializedName("download_file")
    DOWNLOAD_FILE("/devices/downloadfile?deviceUID="),
    @SerializedName("searchdevices")
    SEARCH_DEVICES("/devices/searchdevices?substring="),
    @SerializedName("searchquestions")
    SEARCH_QUESTIONS("/questions/searchquestions?substring="),
    @SerializedName("searchpassports")
    SEARCH_PASSPORTS("/devices/searchpassports?substring="),
    @SerializedName("UNKNOWN")
    UNKNOWN("");

    /**
     * Not final: setValue changes the path of the shared constant for every user of it, and
     * fromString then matches the new path instead.
     */
    private String value;

    RequestEnum(String value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches the constant name, not the path: "GET_PRICES" gives GET_PRICES, while "get_prices"
     * or null makes valueOf throw, and the catch turns that into UNKNOWN.
     */
    public static RequestEnum toRequestEnum(String requestEnumString) {
        RequestEnum re;
        try {
            re = RequestEnum.valueOf(requestEnumString);
        } catch (Exception e) {
            re = RequestEnum.UNKNOWN;
        }
        return re;
    }

    /**
     * Compares the text with each path ignoring case, so "/PRICES/getprices" gives GET_PRICES;
     * null matches none and gives UNKNOWN.
     */
    public static RequestEnum fromString(String text) {
        for (RequestEnum re : RequestEnum.values()) {
            if (re.value.equalsIgnoreCase(text)) {
                return re;
            }
        }
        return UNKNOWN;
    }
}
