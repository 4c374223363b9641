/*
 * Holds SimpleDateFormat patterns as named constants, plus two helpers that use them to convert
 * between Date and String; both helpers print errors instead of throwing.
 */
package callemex.devices.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    public static final String DATEFORMAT_YYYY_MM_DDT_HH_MM_SS_SSSSSSS = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS";
    public static final String DATEFORMAT_YYYY_MM_DD_HH_MM_SS_SSSSSSS = "yyyy-MM-dd HH:mm:ss.SSSSSSS";

    public static final String DATEFORMAT_DD_MM = "dd.MM";
    public static final String DATEFORMAT_DD_MM_YYYY = "dd.MM.yyyy";
    /**
     * LLL is the stand-alone month form, which some locales spell differently from the MMM form
     * used inside a full date.
     */
    public static final String DATEFORMAT_DD_LLL = "dd LLL";
    public static final String DATEFORMAT_DD_LLL_YYYY = "dd LLL yyyy";
    public static final String DATEFORMAT_DD_MMMM_YYYY = "dd MMMM yyyy";
    public static final String DATEFORMAT_DD_MMMM_YYYY_HH_MM_SS = "dd MMMM yyyy HH:mm:ss";
    public static final String DATEFORMAT_MMMM = "MMMM";
    public static final String DATEFORMAT_EEE_DD_LLL_YYYY = "EEE dd LLL yyyy";

    public static final String DATEFORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static final String DATEFORMAT_YYYY_MM_DDT_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String DATEFORMAT_HH_MM = "HH:mm";
    public static final String DATEFORMAT_HH_MM_SS = "HH:mm:ss";

    public static final String DATEFORMAT_EEEE = "EEEE";

    /**
     * Builds a new formatter on each call with the default locale, so month and weekday names
     * follow the device language; any formatting error, such as a null date, yields an empty
     * string.
     */
    public static String dateToString(Date date, String format){
        String formattedDate = "";
        SimpleDateFormat sFormat = new SimpleDateFormat(format);
        try {
            formattedDate = sFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * An empty input returns null without parsing, and a parse failure also returns null, so
     * callers cannot tell the two cases apart.
     */
    public static Date stringToDate(String date, String format){
        Date formattedDate = null;
        if(date.isEmpty()) formattedDate = null;
        else{
            SimpleDateFormat sFormat = new SimpleDateFormat(format);
            try {
                formattedDate = sFormat.parse(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return formattedDate;
    }
}
