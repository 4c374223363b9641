/*
 * Base activity that, on Android 5.0 and newer, sets the recents-screen entry to the app name,
 * round launcher icon and background colour; subclasses get this by calling super.onCreate.
 */
package callemex.devices.activity;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import callemex.devices.R;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TaskDescription and setTaskDescription need API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_round);
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(
                getResources().getString(R.string.app_name), bm,
                 getResources().getColor(R.color.background));
            setTaskDescription(tDesc);
        }
    }

}
