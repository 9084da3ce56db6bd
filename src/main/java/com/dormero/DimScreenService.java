package com.dormero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app in the foreground with its notification, whose tap, Settings and Close go to
 * NotificationIntentService.
 */
public class DimScreenService extends Service {
    public static DimScreenService instance;
    public static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("verifier", "Email Verifier", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("verifier");
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("Email Verifier")
                .setContentText("Tap to open")
                .setContentIntent(action("CLICK_LAYOUT_CLICKSETTING"))
                .addAction(android.R.drawable.ic_menu_preferences, "Settings", action("CLICK_SETTING"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", action("CLICK_CLOSE"));
        startForeground(1, builder.build());
    }

    private PendingIntent action(String name) {
        Intent intent = new Intent(this, NotificationIntentService.class).setAction(name);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
