/*
 * Posts system notifications for the app, using NotificationCompat with a channel on Android 8.0
 * and later and the framework Notification.Builder before that. notifyWithExtras and notifySimple
 * fill in default icon resources and delegate to their icon-taking variants. The first opens
 * TopicDetailActivity with the given extras, and the second launches the app's launcher activity.
 * Both read the vibration setting on each call and post under the same fixed id, so each new
 * notification replaces the previous one, while notifyOpenLink posts under its own id.
 * createChannel must run before posting on 8.0 and later, since every builder there targets the
 * channel it creates.
 */
package hk.braderix.m6.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import hk.braderix.m6.R;
import hk.braderix.m6.widget.dragRecyclerview.utils.VibratorUtil;
import hk.dorvira.forum.TopicDetailActivity;

import java.util.Map;
import java.util.Set;

public abstract class NotificationHelper {

    /**
     * Shared by createChannel and every builder on 8.0 and later; changing it without creating the
     * matching channel leaves notifications pointing at a channel that does not exist.
     */
    private static String channelId = "default";
    private static String channelName = "default";

    /**
     * Synchronized on the class like the other notify methods, so concurrent callers post one at a
     * time.
     */
    public synchronized static void notifyWithExtras(Context context, String ticker, String title, String content, Map<String,String> extras) {
        notifyWithExtrasAndIcons(context, ticker, title, content, extras, R.drawable.ic_stat_fo_notification, R.drawable.fo_ic_notification);
    }

    public synchronized static void notifyWithExtrasAndIcons(Context context, String ticker, String title, String content, Map<String,String> extras, int smallIcon, int largeIcon) {
        // Android vibration patterns alternate off and on durations in milliseconds: wait 0,
        // vibrate 1000, pause 1000.
        long[] pattern = {0, 1000, 1000};
        // Read fresh on each call, so a change to the stored setting applies to the next
        // notification.
        boolean is_vibra=DBStoreUtils.INSTANCE.getSystemSetting(context).is_vibra;
        Logger.logInfo("notification vibra " + is_vibra);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent contentIntent = new Intent(context, TopicDetailActivity.class);
        // Each extra is copied as a String extra; a null or empty map leaves the intent without
        // extras.
        if (!CollectionUtils.isMapEmpty(extras)) {
            Set<String> ks = extras.keySet();
            for (String k: ks) {
                contentIntent.putExtra(k, extras.get(k));
            }
        }
        // The stack builder object will contain an artificial back stack for the started Activity. This ensures that navigating backward from the Activity leads out of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(contentIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call reuses the same PendingIntent
        // and replaces its extras with the newest ones; FLAG_IMMUTABLE is also required when
        // targeting Android 12 and later.
        PendingIntent pAction = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Decoded on every call to serve as the large icon.
        Bitmap notiImage = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The ticker here is the title, not the ticker parameter, which only the pre-8.0
            // branch uses.
            NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(notiImage)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(title)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true)
                    .setContentIntent(pAction)
                    .setChannelId(channelId);

            // On this branch the device vibrates directly through VibratorUtil at posting time
            // rather than through the notification builder.
            if (is_vibra){
                //震動間距1秒
                VibratorUtil.Vibrate(context,pattern,false);
            }
            // The fixed id 9528 is shared with notifyWithIcons, so a notification from either
            // method replaces the one currently shown.
            notificationManager.notify(9528, builderCompat.build());
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder = builder.setSmallIcon(smallIcon)
                    .setLargeIcon(notiImage)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(ticker)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pAction)
                    .setAutoCancel(true);

            // Before 8.0 the vibration pattern is attached to the notification itself.
            if (is_vibra){
                builder.setVibrate(pattern);
            }
            notificationManager.notify(9528, builder.build());
        }
    }

    /**
     * Creates the default-importance channel that all builders here post to; on versions before
     * 8.0 it does nothing.
     */
    public static void createChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
    }


    public synchronized static void notifySimple(Context context, String ticker, String title, String content) {
        notifyWithIcons(context, ticker, title, content, R.drawable.ic_stat_fo_notification, R.drawable.fo_ic_notification);
    }

    public synchronized static void notifyWithIcons(Context context, String ticker, String title, String content, int smallIcon, int largeIcon) {
        long[] pattern = {0, 1000, 1000};
        boolean is_vibra=DBStoreUtils.INSTANCE.getSystemSetting(context).is_vibra;
        Logger.logInfo("notification vibra " + is_vibra);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String packageName = context.getPackageName();
        // The content intent relaunches the app through its launcher entry instead of opening a
        // specific screen.
        Intent shortcut = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // No FLAG_UPDATE_CURRENT is set, because this intent carries no extras that would need
        // replacing.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, shortcut, PendingIntent.FLAG_IMMUTABLE);
        Bitmap notiImage = BitmapFactory.decodeResource(context.getResources(), largeIcon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(notiImage)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(title)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setChannelId(channelId);

            if (is_vibra){
                //震動間距1秒
                VibratorUtil.Vibrate(context,pattern,false);
            }
            notificationManager.notify(9528, builderCompat.build());
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder = builder.setSmallIcon(smallIcon)
                    .setLargeIcon(notiImage)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(ticker)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            if (is_vibra){
                builder.setVibrate(pattern);
            }
            notificationManager.notify(9528, builder.build());
        }
    }

    // 通知欄打開外部連結
    public synchronized static void notifyOpenLink(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The link comes from a string resource and opens in whatever app handles ACTION_VIEW for
        // it; FLAG_ACTIVITY_NEW_TASK lets it start from outside an activity.
        Uri gpUri = Uri.parse(context.getString(R.string.market_link));
        Intent shortcut = new Intent(Intent.ACTION_VIEW).setData(gpUri);
        shortcut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, shortcut, PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.transfer_tool);
        String desc = context.getString(R.string.rate_this_app_desc);
        Bitmap notiImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.fo_ic_notification);
        // No sound or vibration is set here, and id 8656 keeps this notification separate from the
        // 9528 ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builderCompat = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_fo_notification)
                    .setLargeIcon(notiImage)
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setTicker(title)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setChannelId(NotificationHelper.channelId);
            notificationManager.notify(8656, builderCompat.build());
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder = builder.setSmallIcon(R.drawable.ic_stat_fo_notification)
                    .setLargeIcon(notiImage)
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setTicker(title)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            notificationManager.notify(8656, builder.build());
        }
    }

}
