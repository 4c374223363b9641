package callemex.devices.json;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import callemex.devices.DevicesApp;
import callemex.devices.listener.OnConnectionEventListener;
import callemex.devices.model.DeviceObject;
import callemex.devices.model.DevicePassport;
import callemex.devices.model.NewsObject;
import callemex.devices.model.PriceObject;
import callemex.devices.utils.Utils;

/**
 * Client of the devices API. Each call is a GET of the API address from the settings, the request
 * path and its URL-encoded argument; the body goes to the matching ResponseParser method, which
 * also stores what it parses. A failed connection or an answer other than 200 gives null, and a
 * failed connection is also reported to the listener on the main thread.
 */
public class ApiController {
    private OnConnectionEventListener mOnConnectionEventListener;

    private ApiController(OnConnectionEventListener onConnectionEventListener) {
        mOnConnectionEventListener = onConnectionEventListener;
    }

    /**
     * Every call gets its own controller, so a disconnect is reported only to the listener of the
     * task that made the request. The listener may be null.
     */
    public static ApiController getInstance(OnConnectionEventListener onConnectionEventListener) {
        return new ApiController(onConnectionEventListener);
    }

// Устройства

    public ArrayList<DeviceObject> getDeviceObjectList(RequestEnum requestEnum) {
        InputStream stream = request(requestEnum.getValue());
        return stream == null ? null : ResponseParser.getInstance().parseDeviceObjectList(stream);
    }

    public ArrayList<DeviceObject> getChildrenList(RequestEnum requestEnum, String parentUid) {
        InputStream stream = request(requestEnum.getValue() + encode(parentUid));
        return stream == null ? null : ResponseParser.getInstance().parseDeviceObjectList(stream);
    }

    public DeviceObject getDeviceObjectWithChildren(RequestEnum requestEnum, String deviceUid) {
        InputStream stream = request(requestEnum.getValue() + encode(deviceUid));
        return stream == null ? null : ResponseParser.getInstance().parseDeviceObject(stream);
    }

    public DeviceObject getDevice(RequestEnum requestEnum, String deviceUid) {
        InputStream stream = request(requestEnum.getValue() + encode(deviceUid));
        return stream == null ? null : ResponseParser.getInstance().parseDevice(stream);
    }

    /**
     * Uids of the devices changed since the date, given as yyyy-MM-dd.
     */
    public ArrayList<String> getChangedDeviceObjectList(RequestEnum requestEnum, String date) {
        InputStream stream = request(requestEnum.getValue() + encode(date));
        return stream == null ? null : ResponseParser.getInstance().parseChangedDeviceObjectList(stream);
    }

    /**
     * The devices under deviceUid that changed since the date.
     */
    public ArrayList<DeviceObject> getChangedDevicesObjectWithChildren(RequestEnum requestEnum, String deviceUid, String date) {
        // The date is sent as a further query parameter after the uid, and both values are
        // URL-encoded.
        InputStream stream = request(requestEnum.getValue() + encode(deviceUid) + "&date=" + encode(date));
        return stream == null ? null : ResponseParser.getInstance().parseDeviceObjectList(stream);
    }

    public DevicePassport getDevicePassport(Context context, RequestEnum requestEnum, String deviceUid) {
        InputStream stream = request(requestEnum.getValue() + encode(deviceUid));
        return stream == null ? null : ResponseParser.getInstance().parseDevicePassport(context, stream);
    }

// Поиск

    public ArrayList<DeviceObject> searchDevicesOnline(String substring) {
        return searchDevicesOnline(RequestEnum.SEARCH_DEVICES.getValue(), substring);
    }

    /**
     * The request is a search path such as RequestEnum.SEARCH_QUESTIONS.getValue(); questions are
     * parsed with their answers, anything else as devices.
     */
    public ArrayList<DeviceObject> searchDevicesOnline(String request, String substring) {
        InputStream stream = request(request + encode(substring));
        if (stream == null) {
            return null;
        }
        // The result type is taken from the request path, so question searches come back parsed
        // with their answers.
        if (RequestEnum.fromString(request).equals(RequestEnum.SEARCH_QUESTIONS)) {
            return ResponseParser.getInstance().parseQuestionObjectList(stream);
        }
        return ResponseParser.getInstance().parseDeviceObjectList(stream);
    }

// Вопросы, новости, прайсы

    public ArrayList<DeviceObject> getQuestionHeadingList(RequestEnum requestEnum, String parentUid) {
        InputStream stream = request(requestEnum.getValue() + encode(parentUid));
        return stream == null ? null : ResponseParser.getInstance().parseQuestionObjectList(stream);
    }

    public ArrayList<NewsObject> getNewsObjectList(RequestEnum requestEnum) {
        InputStream stream = request(requestEnum.getValue());
        return stream == null ? null : ResponseParser.getInstance().parseNewsObjectList(stream);
    }

    public ArrayList<PriceObject> getPriceObjectList(RequestEnum requestEnum) {
        InputStream stream = request(requestEnum.getValue());
        return stream == null ? null : ResponseParser.getInstance().parsePriceObjectList(stream);
    }

    /**
     * Encodes for a query string: "a b&c" gives "a+b%26c", and Cyrillic letters become their UTF-8
     * bytes as %XX. A null argument throws NullPointerException.
     */
    private static String encode(String argument) {
        try {
            return URLEncoder.encode(argument, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the body of a 200 answer, or null.
     */
    private InputStream request(String query) {
        try {
            // The API address is read on every call, so a changed setting takes effect with the
            // next request.
            URL url = new URL(Utils.getApiUrl(DevicesApp.getContext()) + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // getResponseCode opens the connection: an unreachable server throws IOException here
            // and goes to the listener, while an answer other than 200 only returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            // The caller reads this stream; on this path the connection is not disconnected.
            return connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // The listener hears of the failure, but the caller still gets null and must handle
            // it.
            onDisconnect(e.getMessage());
            return null;
        }
    }

    private void onDisconnect(final String message) {
        if (mOnConnectionEventListener != null) {
            // request runs off the main thread, so the listener is posted to the main looper,
            // where it can touch views. Nothing is posted for a null listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mOnConnectionEventListener.onDisconnect(message);
                }
            });
        }
    }
}
