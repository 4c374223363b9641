package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import apistub.ApiServer;
import callemex.devices.DevicesApp;
import callemex.devices.utils.Utils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host, which Robolectric plays here: starts the API stand-in and points
 * the app's API setting at it, starts the app as the launcher does (the Application, then the
 * launcher activity and the activities it hands on to), prints the texts of the screen and writes
 * its picture to target/screen.png. The README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            DevicesApp.getPrefs().edit().putString(Utils.APP_PREFERENCES_API_URL, server.url()).commit();
            // the user allows the storage that the app asks for
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = start(intent);
            // Robolectric only records activities that an activity starts, unlike Android, which
            // launches them, so each next one is started here until one stays open.
            while (activity.isFinishing()) {
                activity = start(shadowOf(activity).getNextStartedActivity());
            }
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            System.out.println(activity.getClass().getSimpleName() + ":");
            print(screen);
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
