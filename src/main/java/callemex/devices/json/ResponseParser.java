/*
 * Turns server response streams into model objects, and stores device trees, passports, questions
 * and answers in the database through DaoUtils as it parses them. Each public parse method first
 * reads the whole stream into a string with convertStreamToString; an empty string sets
 * lastMessage to "Empty response", otherwise the text is parsed as a JSON array or object and each
 * element is handed to a per-object builder. Errors are printed and swallowed rather than thrown,
 * so callers must check for null results and partly filled objects. One shared instance is used,
 * and responseMessage and lastMessage live on it across all calls.
 */
package callemex.devices.json;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callemex.devices.database.DaoUtils;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.DevicePassport;
import callemex.devices.model.DevicePassportItem;
import callemex.devices.model.NewsObject;
import callemex.devices.model.PriceObject;
import callemex.devices.model.SearchObjectEnum;
import callemex.devices.utils.DateFormatter;
import callemex.devices.utils.FileUtils;
import callemex.devices.utils.Utils;

public class ResponseParser {
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, which the double-checked locking relies on.
     */
    private static volatile ResponseParser instance;

    private String responseMessage;
    /**
     * Inside this class it is only ever set to "Empty response" and nothing here resets it, so it
     * keeps that text after later successful parses.
     */
    private String lastMessage;

    public String getResponseMessage() {
        return this.responseMessage;
    }

    public String getLastMessage() {
        return this.lastMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two threads that both saw null from creating two instances.
     */
    public static ResponseParser getInstance()
    {
        if (instance == null) {
            synchronized (ApiController.class) {
                if (instance == null) {
                    instance = new ResponseParser();
                }
            }
        }
        return instance;
    }

    private ResponseParser() {
        this.lastMessage = "";
        this.responseMessage = "";
    }

    /**
     * Reads line by line and ends every line with '\n', so "a\r\nb" becomes "a\nb\n" and an empty
     * stream gives "". An IOException stops reading and returns what was read so far. The stream
     * is closed here in every case, so callers cannot read it again.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

// Group list

    public ArrayList<DeviceObject> parseDeviceObjectList(InputStream stream) {
        // Stays null when the response is empty or is not a JSON array, so null means nothing was
        // parsed, while an empty list means the server sent "[]".
        ArrayList<DeviceObject> deviceObjects = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                JSONArray objectsJson = new JSONArray(response);
                deviceObjects = new ArrayList<>();
                // If an element is not an object, the exception ends the loop and the list keeps
                // only the elements before it.
                for (int i = 0; i < objectsJson.length(); i++) {
                    JSONObject objectJson = objectsJson.getJSONObject(i);
                    DeviceObject object = parseDeviceObject(objectJson);
                    deviceObjects.add(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceObjects;
    }

    /**
     * Expects an array of plain values and returns them in server order; the body is the same as
     * parseChangedDeviceList.
     */
    public ArrayList<String> parseChangedDeviceObjectList(InputStream stream) {
        ArrayList<String> deviceObjects = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                JSONArray objectsJson = new JSONArray(response);
                deviceObjects = new ArrayList<>();
                for (int i = 0; i < objectsJson.length(); i++) {
                    String object = objectsJson.getString(i);
                    deviceObjects.add(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceObjects;
    }

    public DeviceObject parseDeviceObject(InputStream stream) {
        DeviceObject deviceObject = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                // The JSONObject overload never throws JSONException, so once the text parses as
                // an object the result is non-null, though it may be partly filled.
                JSONObject objectJson = new JSONObject(response);
                deviceObject = parseDeviceObject(objectJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deviceObject;
    }

    /**
     * This recursively parses the children and writes each node to the database; a child is
     * written inside its own call only. When a required key is missing, the JSONException is
     * swallowed and a partly filled object is returned, and that object is not written.
     */
    public DeviceObject parseDeviceObject(JSONObject groupJson) {
        DeviceObject object = new DeviceObject();
        try {
            object.setUid(groupJson.getString("uid"));
            object.setName(groupJson.getString("name"));
            if (groupJson.has("groupName")) {
                object.setGroupName(groupJson.getString("groupName"));
            }
            if (groupJson.has("image")) {
                object.setImage(groupJson.getString("image"));
            }
            else {
                object.setImage("");
            }
            String lastUpdateTime = groupJson.getString("lastUpdateTime");
            if (!Utils.isEmptyString(lastUpdateTime)) {
                object.setLastUpdateTime(DateFormatter.stringToDate(lastUpdateTime, "yyyy-MM-dd'T'HH:mm:ss"));
            }
            else {
                object.setLastUpdateTime(null);
            }
            object.setIsGroup(groupJson.getBoolean("isGroup"));
            object.setParentUid(groupJson.getString("parentUid"));
            object.setParentName("");
            object.setQuestionUid("");
            object.setSearchObjectEnum(SearchObjectEnum.DEVICE);

            // Children are parsed, and so written, before this node, so child rows reach the
            // database before their parent's row. A missing "children" key stops parsing before
            // this node is written.
            JSONArray childrenJson = groupJson.getJSONArray("children");
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                DeviceObject childObject = parseDeviceObject(childJson);
                object.addChild(childObject);
            }

            DaoUtils.writeDeviceObject(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

// Group/Device

    public DeviceObject parseDevice(InputStream stream) {
        DeviceObject device = new DeviceObject();
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
            device = null;
        } else {
            try {
                JSONObject deviceJson = new JSONObject(response);

                device.setUid(deviceJson.getString("uid"));
                device.setName(deviceJson.getString("name"));
                device.setImage(deviceJson.getString("image"));
                String lastUpdateTime = deviceJson.getString("lastUpdateTime");
                // An empty time leaves lastUpdateTime at the DeviceObject default instead of
                // setting it to null.
                if (!lastUpdateTime.isEmpty()) {
                    device.setLastUpdateTime(DateFormatter.stringToDate(lastUpdateTime, "yyyy-MM-dd'T'HH:mm:ss"));
                }
                device.setIsGroup(deviceJson.getBoolean("isGroup"));
                device.setParentUid(deviceJson.getString("parentUid"));
                device.setParentName("");
                device.setQuestionUid("");
                device.setSearchObjectEnum(SearchObjectEnum.DEVICE);

            } catch (Exception e) {
                e.printStackTrace();
                device = null;
            }
        }
        return device;
    }

    // Паспорт устройства

    public DevicePassport parseDevicePassport(Context context, InputStream stream) {
        // Null on an empty response or on text that is not a JSON object; a passport with missing
        // keys is still returned, partly filled.
        DevicePassport devicePassport = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                JSONObject passportJson = new JSONObject(response);
                devicePassport = getDevicePassport(context, passportJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return devicePassport;
    }

    /**
     * Builds the passport from three required pages, firstPage, secondPage and thirdPage,
     * appending their items in that page order. Each item is written as it is parsed and the
     * passport itself only after all three pages, so a missing page leaves the earlier pages'
     * items in the database without their passport.
     */
    private DevicePassport getDevicePassport(Context context, JSONObject passportJson) {
        DevicePassport passport = new DevicePassport();
        try {
            passport.setUid(passportJson.getString("uid"));
            passport.setDeviceUID(passportJson.getString("deviceUID"));
            String lastUpdateTime = passportJson.getString("lastUpdateTime");
            if (!lastUpdateTime.isEmpty()) {
                passport.setLastUpdateTime(DateFormatter.stringToDate(lastUpdateTime, "yyyy-MM-dd'T'HH:mm:ss"));
            }

            JSONArray firstPageItemsJson = passportJson.getJSONObject("firstPage").getJSONArray("passportItems");
            for (int i = 0; i < firstPageItemsJson.length(); i++) {
                JSONObject devicePassportItemJson = firstPageItemsJson.getJSONObject(i);
                DevicePassportItem devicePassportItem = getDevicePassportItem(context, devicePassportItemJson);
                passport.addPassportItem(devicePassportItem);
            }

            JSONArray secondPageItemsJson = passportJson.getJSONObject("secondPage").getJSONArray("passportItems");
            for (int i = 0; i < secondPageItemsJson.length(); i++) {
                JSONObject devicePassportItemJson = secondPageItemsJson.getJSONObject(i);
                DevicePassportItem devicePassportItem = getDevicePassportItem(context, devicePassportItemJson);
                passport.addPassportItem(devicePassportItem);
            }

            JSONArray thirdPageItemsJson = passportJson.getJSONObject("thirdPage").getJSONArray("passportItems");
            for (int i = 0; i < thirdPageItemsJson.length(); i++) {
                JSONObject devicePassportItemJson = thirdPageItemsJson.getJSONObject(i);
                DevicePassportItem devicePassportItem = getDevicePassportItem(context, devicePassportItemJson);
                passport.addPassportItem(devicePassportItem);
            }

            DaoUtils.writeDevicePassport(passport);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return passport;
    }

    /**
     * For image items the value is base64 text, which is saved to a file named by the item uid,
     * and the item stores only that file name. Other types keep the raw "value" string.
     */
    private DevicePassportItem getDevicePassportItem(Context context, JSONObject passportItemJson) {
        DevicePassportItem passportItem = new DevicePassportItem();
        try {
            String passportItemUid = passportItemJson.getString("uid");
            passportItem.setUid(passportItemUid);

            int devicePassportItemType = passportItemJson.getInt("passportItemType");

            if (devicePassportItemType == DevicePassportItem.PASSPORT_ITEM_TYPE_IMAGE) {
                String base64String = passportItemJson.getString("value");
                if (base64String != null && !base64String.isEmpty()) {
                    // Drops everything up to the first comma, so "prefix,payload" becomes
                    // "payload"; with no comma indexOf gives -1 and the whole string is kept.
                    base64String = base64String.substring(base64String.indexOf(",") + 1);
                    // If nothing is left after the comma, no file is written and the item value
                    // stays unset.
                    if (!base64String.isEmpty()) {
                        FileUtils.saveBase64ToFile(context, passportItemUid, base64String);
                        passportItem.setValue(passportItemUid + ".jpeg");
                    }
                }
            } else {
                passportItem.setValue(passportItemJson.getString("value"));
            }

            passportItem.setPassportItemType(devicePassportItemType);
            // These keys are read after the image file is saved, so if one is missing the file
            // exists but the item is never written to the database.
            passportItem.setPassportUid(passportItemJson.getString("passportUid"));
            passportItem.setNo(passportItemJson.getInt("no"));
            passportItem.setPageNo(passportItemJson.getInt("pageNo"));

            DaoUtils.writeDevicePassportItem(passportItem);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return passportItem;
    }

// Измененные устройства

    public ArrayList<String> parseChangedDeviceList(InputStream stream) {
        // Same body as parseChangedDeviceObjectList: an array of values copied to strings in
        // server order, or null on an empty or non-array response.
        ArrayList<String> deviceObjects = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                JSONArray objectsJson = new JSONArray(response);
                deviceObjects = new ArrayList<>();
                for (int i = 0; i < objectsJson.length(); i++) {
                    String object = objectsJson.getString(i);
                    deviceObjects.add(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceObjects;
    }

// Вопросы

    public ArrayList<DeviceObject> parseQuestionObjectList(InputStream stream) {
        // Returns only the top-level questions; nested questions and answers reach the database
        // through getQuestionObject but are not in this list.
        ArrayList<DeviceObject> questionObjects = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                JSONArray objectsJson = new JSONArray(response);
                questionObjects = new ArrayList<>();
                for (int i = 0; i < objectsJson.length(); i++) {
                    JSONObject objectJson = objectsJson.getJSONObject(i);
                    DeviceObject object = getQuestionObject(objectJson);
                    questionObjects.add(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return questionObjects;
    }

    /**
     * Recursively writes nested questions, then each answer, then this question, so the parent row
     * is written last. A missing "children" or "answers" key stops it before the parent is
     * written, though rows from earlier steps stay in the database.
     */
    private DeviceObject getQuestionObject(JSONObject objectJson) {
        DeviceObject object = new DeviceObject();
        try {
            object.setUid(objectJson.getString("uid"));
            object.setName(objectJson.getString("name"));

            String lastUpdateTime = objectJson.getString("lastUpdateTime");
            if (!lastUpdateTime.isEmpty()) {
                object.setLastUpdateTime(DateFormatter.stringToDate(lastUpdateTime, "yyyy-MM-dd'T'HH:mm:ss"));
            }

            object.setIsGroup(objectJson.getBoolean("isGroup"));
            object.setParentUid(objectJson.getString("parentUid"));
            object.setSearchObjectEnum(SearchObjectEnum.QUESTION);

            // Children are parsed for their side effect of being written to the database
            JSONArray childrenJson = objectJson.getJSONArray("children");
            for (int i = 0; i < childrenJson.length(); i++) {
                JSONObject childJson = childrenJson.getJSONObject(i);
                getQuestionObject(childJson);
            }

            JSONArray answersJson = objectJson.getJSONArray("answers");
            for (int i = 0; i < answersJson.length(); i++) {
                JSONObject answerJson = answersJson.getJSONObject(i);
                // Answers reuse DeviceObject, marked ANSWER and linked to their question through
                // questionUID and ordered by "no".
                DeviceObject questionAnswer = new DeviceObject();
                questionAnswer.setUid(answerJson.getString("uid"));
                questionAnswer.setName(answerJson.getString("name"));
                questionAnswer.setQuestionUid(answerJson.getString("questionUID"));
                questionAnswer.setSearchObjectEnum(SearchObjectEnum.ANSWER);
                questionAnswer.setNo(answerJson.getInt("no"));
                DaoUtils.writeQuestionAnswer(questionAnswer);
            }

            DaoUtils.writeQuestionObject(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

// Новости

    public ArrayList<NewsObject> parseNewsObjectList(InputStream stream) {
        // News items are only parsed into objects; nothing is written to the database.
        ArrayList<NewsObject> newsObjects = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                JSONArray objectsJson = new JSONArray(response);
                newsObjects = new ArrayList<>();
                for (int i = 0; i < objectsJson.length(); i++) {
                    JSONObject objectJson = objectsJson.getJSONObject(i);
                    NewsObject object = getNewsObject(objectJson);
                    newsObjects.add(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newsObjects;
    }

    /**
     * A missing key leaves the later fields at their defaults; for example, without "title"
     * neither title nor url is set, but the object is still added to the list.
     */
    private NewsObject getNewsObject(JSONObject objectJson) {
        NewsObject object = new NewsObject();
        try {
            object.setNo(objectJson.getInt("no"));
            object.setTitle(objectJson.getString("title"));
            object.setUrl(objectJson.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Like the news list, this is parsed in memory only; each price carries just its name.
     */
    public ArrayList<PriceObject> parsePriceObjectList(InputStream stream) {
        ArrayList<PriceObject> priceObjects = null;
        String response = convertStreamToString(stream);
        if (response.isEmpty()) {
            lastMessage = "Empty response";
        } else {
            try {
                JSONArray objectsJson = new JSONArray(response);
                priceObjects = new ArrayList<>();
                for (int i = 0; i < objectsJson.length(); i++) {
                    JSONObject objectJson = objectsJson.getJSONObject(i);
                    PriceObject object = getPriceObject(objectJson);
                    priceObjects.add(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return priceObjects;
    }

    private PriceObject getPriceObject(JSONObject objectJson) {
        PriceObject object = new PriceObject();
        try {
            object.setName(objectJson.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
