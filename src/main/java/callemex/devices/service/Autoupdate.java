/*
 * Background service that runs a device data update on a repeating schedule. Each start works out
 * the wait until the stored next-update time and the repeat interval from the autoupdate setting.
 * It then posts a runnable on a Handler that calls UpdateData.startUpdateDevices(false) and posts
 * itself again. A new start removes the previous chain first, and destroying the service removes
 * the pending callback.
 */
package callemex.devices.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Date;

import callemex.devices.utils.UpdateData;
import callemex.devices.utils.Utils;

public class Autoupdate extends Service {
    /**
     * Static, so the removal in onStart and onDestroy targets the runnable posted last, whichever
     * instance posted it.
     */
    public static Runnable runnable = null;
    public Context context = this;
    public Handler handler = null;


    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void onCreate() {
    }

    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Date currentDate = Calendar.getInstance().getTime();
        long currentMilliseconds = currentDate.getTime();

        // Example: next update at 10:00 and now 09:30 gives 1,800,000 ms; a time already passed
        // gives 0, so the first update runs at once.
        long delayStart = getDelayToStart(currentMilliseconds);
        final long delayNext = getDelayNext();

        //повторный запуск заменяет прежнюю цепочку
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                UpdateData updateData = new UpdateData(context);
                updateData.startUpdateDevices(false);

                handler.postDelayed(runnable, delayNext);
            }
        };

        handler.postDelayed(runnable, delayStart);
    }

    private long getDelayToStart(long currentMilliseconds){
        long nextMilliseconds = Utils.getNextUpdateDateTime(context);
        return (nextMilliseconds <= currentMilliseconds) ? 0 : (nextMilliseconds - currentMilliseconds);
    }

    private long getDelayNext(){
        int days = Utils.getAutoupdateEnum(context).getValue();
        return days * (24 * 60 * 60 * 1000L);
    }
}
