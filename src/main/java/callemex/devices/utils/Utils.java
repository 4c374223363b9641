/*
 * Gathers app-wide constants and static helpers: sp/dp/pixel conversion, UTF-8 Base64 round trips,
 * network and country checks, device naming, soft-keyboard control and typed access to one private
 * SharedPreferences file. Every preference getter and setter opens the file named by
 * APP_PREFERENCES, so a setter's value is what the matching getter reads back under the same key.
 * The typed getters fall back to a fixed default when their key is absent or reading throws, and
 * the setters swallow their errors. The class holds no state of its own; all of it lives in that
 * preferences file and in system services.
 */
package callemex.devices.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;

import callemex.devices.model.AutoupdateEnum;
import callemex.devices.model.CountryEnum;
import callemex.devices.model.LoadEnum;
import callemex.devices.model.StorageEnum;
import callemex.devices.model.TextSizeEnum;

public class Utils {
    /**
     * Default API base address; getApiUrl returns it only while the apiUrl key is absent from
     * preferences.
     */
    public static final String APP_API_URL = "https://203.0.113.10:5001/api";
    public static final int RESULT_ACTIVITY_BACK = 100;
    public static final int RESULT_ACTIVITY_IMAGE = 101;
    /**
     * Key strings shared between screens; the writer and the reader of a value must use the same
     * constant or the value is not found.
     */
    public static final String CURRENT_STEP_POSITION_KEY = "position";
    public static final String INTENT_EXTRA_PASSPORT_PAGE_NO = "passportPageNo";
    public static final String INTENT_EXTRA_EXIT = "EXIT";
    /**
     * Content URIs built with this authority only resolve if it matches the authority the file
     * provider is registered under.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "ru.callemex.devices.fileprovider";
    public static final String FAVORITE_UID = "favorite_uid";
    public static final String INTENT_EXTRA_UID = "uid";
    public static final String INTENT_EXTRA_NAME = "name";
    public static final String INTENT_EXTRA_IMAGE = "image";
    public static final String INTENT_EXTRA_PASSPORT_ITEM_TYPE = "passportItemType";
    /**
     * Fallbacks returned by getLastUpdate, getLastUpdateDateTime and getNextUpdateDateTime when
     * nothing has been stored yet.
     */
    public static final String DEFAULT_LAST_UPDATE = "2017-01-01";
    public static final long DEFAULT_LAST_UPDATE_DATETIME = 0;
    public static final long DEFAULT_NEXT_UPDATE_DATETIME = 0;

    public static final String PHONE_NUMBER_KAZAKHSTAN = "8-800-000-00-01";
    public static final String PHONE_NUMBER_RUSSIA = "8-800-000-00-02";
    public static final String PHONE_NUMBER_OTHER = "+70000000003";

    /**
     * Name of the single private preferences file every preference helper opens, so renaming it
     * leaves all earlier saved values unreachable.
     */
    public static final String APP_PREFERENCES = "callemexPreferencesFile";
    /**
     * Keys inside that file; each is read by one getter and written by its matching setter with
     * the same value type.
     */
    public static final String APP_PREFERENCES_NOT_FIRST_START = "notFirstStart";
    public static final String APP_PREFERENCES_AUTOUPDATE = "autoupdate";
    public static final String APP_PREFERENCES_STORAGE = "storage";
    public static final String APP_PREFERENCES_LOAD = "load";
    public static final String APP_PREFERENCES_TEXTSIZE = "textsize";
    public static final String APP_PREFERENCES_LAST_UPDATE = "lastUpdate";
    public static final String APP_PREFERENCES_NEXT_UPDATE_DATETIME = "nextUpdateDateTime";
    public static final String APP_PREFERENCES_LAST_UPDATE_DATETIME = "lastUpdateDateTime";
    public static final String APP_PREFERENCES_API_URL = "apiUrl";

    public static final String APP_INTERNAL_DATA_FOLDER = "/passports";
    public static final String APP_EXTERNAL_DATA_FOLDER = "/callemex.devices/passports";

    public static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Uses the display's scaled density, so the result follows the user's font-size setting as
     * well as screen density; 14sp at a scaled density of 2.0 gives 28px.
     */
    public static float convertSpToPixels(float sp, Context context) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * 160 dpi is the Android baseline where one dp equals one pixel; on a 480 dpi screen the
     * factor is 3, so 10dp becomes 30px, and dividing by 160f keeps fractional factors such as 1.5
     * at 240 dpi.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Inverse of convertDpToPixel with the same factor: 30px on a 480 dpi screen gives 10dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * With Base64.DEFAULT the output is wrapped into lines and ends with a newline; the
     * empty-string fallback is returned only if UTF-8 is reported unsupported, and a null str
     * throws outside the catch.
     */
    public static String encodeStringToBase64(String str) {
        String base64Encoded = "";
        try {
            base64Encoded = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64Encoded;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, which this catch does not
     * handle, so it reaches the caller; valid input is read back as UTF-8 text.
     */
    public static String decodeBase64ToString(String base64Encoded) {
        String decodedString = "";
        try {
            byte[] dataDec = Base64.decode(base64Encoded, Base64.DEFAULT);
            decodedString = new String(dataDec, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    /**
     * Адрес API: из настроек, по умолчанию APP_API_URL
     */
    public static String getApiUrl(Context context){
        // Unlike the typed getters below, there is no try block, so a failure here propagates to
        // the caller.
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        return mSettings.getString(APP_PREFERENCES_API_URL, APP_API_URL);
    }

    /**
     * Reports online only when the mobile or Wi-Fi network is in the CONNECTED state; other
     * network types are not checked and give false, and any exception, such as a missing manager,
     * also gives false.
     */
    public static boolean hasConnection(final Context context) {
        boolean internetAvailable = false;

        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            NetworkInfo mobile = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // && binds tighter than ||, so each network is null-checked before its state is read.
            if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED
                    || wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                internetAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return internetAvailable;
    }

    /**
     * Only the presence of the key decides; its stored value is never read, and result is reached
     * only when reading throws, treating a failure as a first start.
     */
    public static boolean isFirstStart(Context context){
        boolean result = true;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            if(mSettings.contains(APP_PREFERENCES_NOT_FIRST_START)){
                return false;
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static void setNotFirstStart(Context context){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            // The stored value is the string "true", but isFirstStart only checks that the key
            // exists.
            mEditor.putString(APP_PREFERENCES_NOT_FIRST_START, String.valueOf(true));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate isFirstStart call already sees the change.
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static CountryEnum getCountry(Context context){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        // Без SIM-карты или в режиме полёта оператор пуст: страна неизвестна
        if (networkOperator == null || networkOperator.length() < 3) {
            return CountryEnum.UNKNOWN;
        }
        // The operator string starts with the three-digit mobile country code followed by the
        // network code; "12345" yields "123", which CountryEnum.fromString maps.
        String mcc = networkOperator.substring(0, 3);
        return CountryEnum.fromString(mcc);
    }

    public static AutoupdateEnum getAutoupdateEnum(Context context){
        AutoupdateEnum autoupdateEnum = AutoupdateEnum.NEVER;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // Checking contains first lets the default stand without a read; getInt throws
            // ClassCastException if the key holds a non-int, and the catch then keeps NEVER.
            if(mSettings.contains(APP_PREFERENCES_AUTOUPDATE)){
                int value = mSettings.getInt(APP_PREFERENCES_AUTOUPDATE, AutoupdateEnum.NEVER.getValue());
                autoupdateEnum = AutoupdateEnum.fromInt(value);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return autoupdateEnum;
    }

    /**
     * Takes the raw int, and the getter reads it with getInt, so both sides must keep storing this
     * key as an int.
     */
    public static void setAutoupdateEnum(Context context, int autoupdateEnumValue){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            mEditor.putInt(APP_PREFERENCES_AUTOUPDATE, autoupdateEnumValue);
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static StorageEnum getStorageEnum(Context context){
        StorageEnum storageEnum = StorageEnum.DEVICE;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // Same pattern with a string value; a stored string that StorageEnum.toStorageEnum
            // accepts is converted, otherwise DEVICE stays when the key is absent or reading
            // throws.
            if(mSettings.contains(APP_PREFERENCES_STORAGE)){
                String value = mSettings.getString(APP_PREFERENCES_STORAGE, StorageEnum.DEVICE.getValue());
                storageEnum= StorageEnum.toStorageEnum(value);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return storageEnum;
    }

    /**
     * The string stored here is what getStorageEnum later passes to StorageEnum.toStorageEnum.
     */
    public static void setStorageEnum(Context context, String storageEnumValue){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            mEditor.putString(APP_PREFERENCES_STORAGE, storageEnumValue);
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static LoadEnum getLoadEnum(Context context){
        LoadEnum loadEnum = LoadEnum.OFFLINE;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // Same pattern as the storage setting, converted by LoadEnum.toLoadEnum, with OFFLINE
            // kept when the key is absent or reading throws.
            if(mSettings.contains(APP_PREFERENCES_LOAD)){
                String value = mSettings.getString(APP_PREFERENCES_LOAD, LoadEnum.OFFLINE.getValue());
                loadEnum= LoadEnum.toLoadEnum(value);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return loadEnum;
    }

    public static void setLoadEnum(Context context, String loadEnumValue){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            mEditor.putString(APP_PREFERENCES_LOAD, loadEnumValue);
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static TextSizeEnum getTextSizeEnum(Context context){
        TextSizeEnum textSizeEnum = TextSizeEnum.MEDIUM;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // Same pattern again, converted by TextSizeEnum.toTextSizeEnum, with MEDIUM kept when
            // the key is absent or reading throws.
            if(mSettings.contains(APP_PREFERENCES_TEXTSIZE)){
                String value = mSettings.getString(APP_PREFERENCES_TEXTSIZE, TextSizeEnum.MEDIUM.getValue());
                textSizeEnum= TextSizeEnum.toTextSizeEnum(value);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return textSizeEnum;
    }

    public static void setTextSizeEnum(Context context, String textSizeEnumValue){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            mEditor.putString(APP_PREFERENCES_TEXTSIZE, textSizeEnumValue);
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getLastUpdate(Context context){
        String ret = DEFAULT_LAST_UPDATE;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // The stored string is returned as is, with no format check against
            // DEFAULT_LAST_UPDATE.
            if(mSettings.contains(APP_PREFERENCES_LAST_UPDATE)){
                ret = mSettings.getString(APP_PREFERENCES_LAST_UPDATE, DEFAULT_LAST_UPDATE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public static void setLastUpdate(Context context, String updateValue){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            mEditor.putString(APP_PREFERENCES_LAST_UPDATE, updateValue);
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static long getNextUpdateDateTime(Context context){
        long ret = DEFAULT_NEXT_UPDATE_DATETIME;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // Read with getLong, so the key must have been written with putLong; any other stored
            // type throws and the zero default is returned.
            if(mSettings.contains(APP_PREFERENCES_NEXT_UPDATE_DATETIME)){
                ret = mSettings.getLong(APP_PREFERENCES_NEXT_UPDATE_DATETIME, DEFAULT_NEXT_UPDATE_DATETIME);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public static void setNextUpdateDateTime(Context context, long milliseconds){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            // Stored as a long number of milliseconds, the type getNextUpdateDateTime expects.
            mEditor.putLong(APP_PREFERENCES_NEXT_UPDATE_DATETIME, milliseconds);
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static long getLastUpdateDateTime(Context context){
        long ret = DEFAULT_LAST_UPDATE_DATETIME;
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            // Same long-valued pattern as the next-update time, returning zero when nothing is
            // stored or reading fails.
            if(mSettings.contains(APP_PREFERENCES_LAST_UPDATE_DATETIME)){
                ret = mSettings.getLong(APP_PREFERENCES_LAST_UPDATE_DATETIME, DEFAULT_LAST_UPDATE_DATETIME);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public static void setLastUpdateDateTime(Context context, long milliseconds){
        try{
            SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSettings.edit();
            mEditor.putLong(APP_PREFERENCES_LAST_UPDATE_DATETIME, milliseconds);
            mEditor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it: "Google" with "Google
     * Pixel" gives "Google Pixel", while "samsung" with "SM-A515F" gives "Samsung SM-A515F";
     * startsWith is case-sensitive, so "samsung" with "Samsung X" gives "Samsung Samsung X".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input yields a fixed placeholder text; otherwise only the first character is
     * upper-cased and the rest kept, so "xiaomi" becomes "Xiaomi".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            s = "Не известна";
        } else {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                s = Character.toUpperCase(first) + s.substring(1);
            }
        }
        return s;
    }

    public static boolean isEmptyString(String string) {
        // A string of only spaces counts as not empty.
        return string == null || string.isEmpty();
    }

    public static void showKeyboard(Context context, View view){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests the keyboard with no extra options.
        imm.showSoftInput(view, 0);
    }

    public static void hideKeyboard(Context context, View view){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view is used only for its window token, so it must be attached to the window whose
        // keyboard should close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
