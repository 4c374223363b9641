/*
 * Application subclass that stores itself in a static field when created and opens the database
 * through DatabaseHelper and DaoUtils. Other code can then reach the context, the private
 * preferences file and the database without being handed a context. The static getters work only
 * after onCreate has run.
 */
package callemex.devices;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import callemex.devices.database.DaoUtils;
import callemex.devices.database.DatabaseHelper;

public class DevicesApp extends Application {
    private static DevicesApp instance;

    public static DevicesApp getInstance() {
        return instance;
    }

    public static Context getContext(){
        return instance.getBaseContext();
    }
    public static SharedPreferences getPrefs() {
        return getContext().getSharedPreferences("callemexPreferencesFile", Context.MODE_PRIVATE);
    }

    DatabaseHelper db = null;

    @Override
    public void onCreate() {
        // Set before anything else so that getContext, used in the DaoUtils call below, does not
        // meet a null instance.
        instance = this;
        super.onCreate();
        try {
            db = DatabaseHelper.getInstance(this);
            DaoUtils.initDataBaseHelper(getContext());
        } catch (IOException e) {
            // An IOException from either database call becomes an unchecked exception, so the app
            // stops at startup instead of running without a database.
            throw new RuntimeException("DB broken");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static boolean isTablet(){
        return getInstance().getResources().getBoolean(R.bool.isTablet);
    }

}
