package com.melrelia.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melrelia.android.AppController;
import com.melrelia.android.MainActivity;
import com.melrelia.android.R;
import com.melrelia.android.controller.NotificationInterface;
import com.melrelia.android.models.Packet;

/**
 * This class has the utils of types of notification
 * The notification here means that the notification in the task bar of the smart phone.
 * As the name seems the different types of notification will be possible from this.
 */
public class UiUtils
{

    /**
     * Holds only the latest dialog from showDialog. Each call replaces it, so earlier dialogs stay
     * open unless the caller dismisses its own reference.
     */
    private static Dialog dialogView;

    /**
     * This util is used for common Loader throughout the app
     * @param activity
     * @return
     */
    public static Dialog showDialog(Activity activity)
    {
        dialogView = new Dialog(activity, android.R.style.Theme_Translucent);
        dialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A back press dismisses the loader, so callers cannot rely on it staying until their work
        // ends.
        dialogView.setCancelable(true);
        dialogView.setContentView(R.layout.layout_dialog);
        ImageView wheel = (ImageView) dialogView.findViewById(R.id.wheel);
        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        // The infinite repeat keeps the wheel spinning until the dialog goes away.
        rotation.setRepeatCount(Animation.INFINITE);
        wheel.startAnimation(rotation);
        dialogView.show();
        return dialogView;
    }

    /**
     * To set the Sherlock Action bar background and icon
     * @param activity
     */
    public static void actionBarColor(SherlockActivity activity) {
        // Separate try blocks mean a failure to set the background still lets the icon be set.
        try {
            activity.getSupportActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.actionbar_color));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            activity.getSupportActionBar().setIcon(activity.getResources().getDrawable(R.drawable.ic_launcher_white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To set the Sherlock Action bar background and icon
     * @param activity
     */
    public static void actionBarColorFragmentActivity(SherlockFragmentActivity activity) {
        try {
            activity.getSupportActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.actionbar_color));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            activity.getSupportActionBar().setIcon(activity.getResources().getDrawable(R.drawable.ic_launcher_white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To make the notification beep in the task bar
     * @param activity
     */
    public static void notifyWithSoundOnly(Activity activity) {
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setSound(uri);
        // The fixed id 1234567 makes repeated calls replace one notification rather than stack.
        mNotificationManager.notify(1234567, builder.build());
    }


    public static void showPushedAltertNotification(String userLocalId, Service service, Boolean muteStatus,String name) {
        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent ;
        // "-1" opens MainActivity; any other id opens NotificationInterface with it as the "ID"
        // extra. A null id throws NullPointerException here. The id is the request code, so each
        // user's tap keeps its own pending intent.
        if(userLocalId.equals("-1")){
            contentIntent = PendingIntent.getActivity(service, Integer.parseInt(userLocalId), new Intent(service, MainActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            contentIntent = PendingIntent.getActivity(service, Integer.parseInt(userLocalId), new Intent(service, NotificationInterface.class)
                    .putExtra("ID", userLocalId), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(service)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(name)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(service.getResources().getString(R.string.message_push_notified_alert)))
                        .setContentText(service.getResources().getString(R.string.message_push_notified_alert));
        mBuilder.setContentIntent(contentIntent);
        // To make the notification mute or on
        if (!muteStatus) {
            // Runs only when muteStatus is false; true leaves the notification silent. A null
            // muteStatus throws NullPointerException on unboxing.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(uri);
        }else{
            Log.d("TAG","notification is muted");
        }
        // Each user gets their own notification: "7" gives 45685 and "-1" gives 45677. A new alert
        // for the same user replaces the old one. A non-numeric id throws NumberFormatException
        // above, so nothing is shown.
        int notificationId = 45678 + Integer.parseInt(userLocalId);
        Log.d("TAG","notification Id "+notificationId+"\nlocaluserid "+userLocalId);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }


    /**
     * To create a notification in task bar of the smart phone
     * @param
     */
    public static void sendNotification(Service service,Boolean muteStatus, Packet packet,Context context,String userLocalId) {
        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent ;

        // singleUser sends the tap to NotificationInterface for this user; otherwise it opens
        // MainActivity.
        if(AppController.getInstance().singleUser){
        contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, NotificationInterface.class)
                .putExtra("ID", userLocalId), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
        contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Title and text are read from AppController at call time, so they must be set before this
        // call.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(service)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(AppController.getInstance().title)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(AppController.getInstance().message))
                        .setContentText(AppController.getInstance().message);
        mBuilder.setContentIntent(contentIntent);
        // To make the notification mute or on
        if (!muteStatus) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(uri);
        }else{
            Log.d("TAG","notification is muted");
        }
        // Shares id 123456 with sendCompalsoryNotifcation, so each replaces whatever the other
        // last posted.
        mNotificationManager.notify(123456, mBuilder.build());
    }

    /**
     * To create a notification in task bar of the smart phone
     * @param
     */
    public static void sendCompalsoryNotifcation(Service service,Boolean isMuted) {

        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Always opens MainActivity, whatever the user.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(service)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(AppController.getInstance().title)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(AppController.getInstance().message))
                        .setContentText(AppController.getInstance().message);
        mBuilder.setContentIntent(contentIntent);
        if (!isMuted) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(uri);
        }
        mNotificationManager.notify(123456, mBuilder.build());
    }
}
