/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * prefers the data payload: when it has any entries, it downloads the bitmap at its image key and
 * shows it, with its title key, in a big-picture notification. Otherwise a notification payload's
 * title and body go to sendNotification as an expandable text notification. Both kinds of
 * notification open MainActivity when tapped and cancel themselves.
 */
package com.app.d_for_u.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.app.call_for_user.MainActivity;
import com.app.call_for_user.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Source of the notification ids in sendNotification, shared across calls of that method.
     */
    Random random=new Random();

    private void showBigPictureNotification(String title,Bitmap bitmap)
    {
        Intent i = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and FLAG_ONE_SHOT make this pending intent usable for a single launch.
        PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, i,
                PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(
                MyFirebaseMessagingService.this);

        // A null result from downloadBitmap is passed through unchanged as both the large icon and
        // the big picture.
        notification.setLargeIcon(bitmap);
        notification.setSmallIcon(R.drawable.ic_launcher);
        notification.setContentTitle(title);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(bitmap);
        notification.setStyle(style);
        notification.setAutoCancel(true);

        notification.setSound(alarmSound);
        notification.setContentIntent(pIntent);



        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new picture notification replaces the one shown before instead
        // of adding another.
        nm.notify(0, notification.build());
    }

    /**
     * Fetches the URL over HttpURLConnection and decodes the body with BitmapFactory, which gives
     * null if it can't read the image. Any exception, such as one from a malformed or null URL or
     * a failed connection, is printed and also gives null.
     */
    public Bitmap downloadBitmap(String url)
    {
        try
        {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream bitmapIs=conn.getInputStream();
            Bitmap bitmp=BitmapFactory.decodeStream(bitmapIs);
            bitmapIs.close();
            conn.disconnect();
            return bitmp;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "onMessageReceived");
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> map = remoteMessage.getData();
// if data is not null
        if (map != null && !map.isEmpty()) {
            Log.d("MyFirebaseMsgService", "Data: " + remoteMessage.getData());
            // Missing keys give null: a null image makes downloadBitmap return null, and a null
            // title goes to the notification as it is.
            String imagUrl=remoteMessage.getData().get("image");
            String title=remoteMessage.getData().get("title");

            Log.d("MyFirebaseMsgService", "Image : " + imagUrl );
            Bitmap bitmapImage=downloadBitmap(imagUrl);

            showBigPictureNotification(title,bitmapImage);
        }
// if data is null get title and body of message
        else if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "notification.getTitle(): " + notification.getTitle());
            Log.d("MyFirebaseMsgService", "notification.getBody() " + notification.getBody());
            sendNotification(notification.getTitle(), notification.getBody(), this);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    public void sendNotification(String title, String messageBody, Context c) {
        NotificationManager mNotificationManager = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(c, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from here share one
        // pending intent, which is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);
        // A null or empty title, for example when the payload has only a body, falls back to the
        // app name.
        if (title == null || title.equalsIgnoreCase("")) {
            title = getString(R.string.app_name);
        }
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(messageBody);
        // Both branches set the same icon, and only API 21 and later also get the accent color.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);

        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setColor(0xff1672A6);
        }
        mBuilder.setAutoCancel(true);
        // BigTextStyle lets the whole body show when the notification is expanded, rather than one
        // truncated line.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        mBuilder.setSound(soundUri);
        mBuilder.setContentIntent(contentIntent);
        // Random notification id so multiple notifications can be shown
        int notificationId = random.nextInt();
        mNotificationManager.notify(notificationId, mBuilder.build());
        Log.d("notificationId", notificationId + "");
    }

}
