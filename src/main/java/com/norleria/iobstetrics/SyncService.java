/*
 * Runs OBApp.startSync on a new background thread for each start command, then stops itself. It
 * returns START_NOT_STICKY so the system does not restart it if killed, and it offers no binding.
 */
package com.norleria.iobstetrics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Thread thread = new Thread() {
            @Override 
            public void run() {
                OBApp app = (OBApp) getApplication();
                app.startSync();
                stopSelf();
            }
        };
        thread.start();
        return Service.START_NOT_STICKY;
    }
}
