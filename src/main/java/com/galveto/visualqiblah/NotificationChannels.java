package com.galveto.visualqiblah;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.UUID;

/**
 * Notification channels built from the sound settings, and the notifications posted on them. A channel's
 * sound and vibration can't change once created, so every settings change creates a channel with a new id.
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    private static NotificationManager manager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A sound setting as a uri the system can play: a bare file path becomes a FileProvider uri. */
    static Uri soundUri(Context ctx, String sound) {
        if (sound == null || sound.isEmpty()) return Settings.System.DEFAULT_NOTIFICATION_URI;
        if (!sound.startsWith("/")) return Uri.parse(sound);
        File file = new File(sound);
        try {
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            ctx.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    /** Creates a channel with a new id, the sound (android.resource, content or a file path) and vibration; returns the id. */
    public static String createChannel(Context ctx, String name, String sound, boolean vibrate) {
        String id = "channel_" + UUID.randomUUID();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(soundUri(ctx, sound), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            channel.enableVibration(vibrate);
            manager(ctx).createNotificationChannel(channel);
        }
        return id;
    }

    /** Deletes the channel; nothing for an empty id. */
    public static void deleteChannel(Context ctx, String channelId) {
        if (channelId == null || channelId.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        manager(ctx).deleteNotificationChannel(channelId);
    }

    public static void showPrayerNotification(Context ctx, String title, String body, int iconRes) {
        show(ctx, 1, "prefPrayerNotification", "Prayers", title, body, iconRes);
    }

    public static void showTimeNotification(Context ctx, String title, String body, int iconRes) {
        show(ctx, 2, "prefNaflPrayerNotification", "Nafl Prayers and Other Times", title, body, iconRes);
    }

    public static void showIqamaNotification(Context ctx, String title, String body, int iconRes) {
        show(ctx, 3, "prefIqamaNotification", "Iqama", title, body, iconRes);
    }

    public static void showReminderNotification(Context ctx, String title, String body, int iconRes) {
        show(ctx, 4, "prefReminderNotification", "Reminders", title, body, iconRes);
    }

    /** Posts on the channel stored under prefix+"Channel", first creating a default one while none is stored. */
    private static void show(Context ctx, int notificationId, String prefix, String name, String title, String body, int iconRes) {
        String channel = PrayerPrefs.getChannel(ctx, prefix + "Channel");
        if (channel.isEmpty()) {
            channel = createChannel(ctx, name, "", PrayerPrefs.getBoolean(ctx, prefix + "Vibration"));
            PrayerPrefs.setChannel(ctx, prefix + "Channel", channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(ctx, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT));
        manager(ctx).notify(notificationId, builder.build());
    }
}
