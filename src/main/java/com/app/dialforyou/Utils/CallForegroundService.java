/*
 * Foreground service that keeps an ongoing-call notification shown for as long as it exists.
 * onCreate fetches the NotificationManager and posts the notification through startForeground, and
 * onDestroy cancels it. Clients in the same process bind to it and reach the instance through
 * LocalBinder.
 */
package com.app.dialforyou.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.app.call_for_user.R;

public class CallForegroundService extends Service {

    private NotificationManager notificationManager;

    private IBinder binder=new LocalBinder();

    /**
     * Id shared by startForeground and the cancel in onDestroy, so both refer to the same
     * notification.
     */
    private int notificationId = 78;

    private void showForegroundNotification(){
        String name = getResources().getString(R.string.app_name);

        Notification notification = new NotificationCompat.Builder(this,"73")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name) + " Dialer")
                .setContentText(getResources().getString(R.string.app_name) + " Ongoing Call...")
                .setTicker(getResources().getString(R.string.app_name) + " calling...")
                .build();

        // From API 26 a notification's channel must exist before it is posted, so channel 73 is
        // created here before startForeground. Repeating the call with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("73", name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        startForeground(notificationId, notification);
    }

    public class LocalBinder extends Binder{
        public CallForegroundService getService(){
            return CallForegroundService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Must be set before showForegroundNotification, which uses it to create the channel.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, a service killed by the system is not restarted until it is
        // started again explicitly.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(notificationId);
    }
}
