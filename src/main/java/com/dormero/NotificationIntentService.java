/*
 * Handles notification actions on the IntentService worker thread: a settings click brings the
 * Main activity forward, and a close click shuts the app down. Static helpers stop
 * DimScreenService and its notification and end the process after an optional delay. They rely on
 * the static Main.instance, DimScreenService.instance and DimScreenService.connection.
 */
package com.dormero;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("notificationIntentService");
    }

    private void bringAppToFront() {
        // Below Android 12, a close-system-dialogs broadcast collapses the notification shade.
        // From 12 on, normal apps may not send that broadcast, so a toast posted to the main
        // looper asks the user to reopen the app from recents instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            //use it for below android 12
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }else if (Main.instance!=null){
            new Handler(Main.instance.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Code here will run in UI thread
                    Toast.makeText(Main.instance, "Please open app from recently apps, thanks!", Toast.LENGTH_LONG).show();
                }
            });
        }

        Intent dialogIntent = new Intent(this, Main.class);
        // With a live activity, REORDER_TO_FRONT brings that instance forward. Otherwise NEW_TASK
        // is needed, because the service is not an activity context.
        if (Main.instance!=null){
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }else{
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (Main.instance!=null) {
            Main.instance.startActivity(dialogIntent);
        } else {
            startActivity(dialogIntent);
        }
    }

    public static void closeAppAfterDelay(Context context, int delayTime) {
        // The sleep runs on the thread pool, so the caller is not blocked. onPostExecute then runs
        // on the main thread to stop the service, show the home screen and exit.
        new AsyncTask<String, String, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(String... params) {
                try {
                    Thread.sleep(delayTime);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                try {

                    Intent i = new Intent(context.getApplicationContext(), DimScreenService.class);
                    context.stopService(i);
                    try {
                        // Unbinding throws if the connection is not bound; the inner catch keeps
                        // that from skipping the home launch and the exit.
                        context.getApplicationContext().unbindService(DimScreenService.connection);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    Intent startMain = new Intent();
                    startMain.setAction(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startMain);
                    // Ends the process right after the home intent is queued, so nothing later in
                    // this method runs.
                    System.exit(0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void closeApp(Context context) {
        closeAppAfterDelay(context, 0);

    }

    public static void stopDimScreenService(Context context) {
        try {
            //hide notification icon
            if (DimScreenService.instance != null)
                DimScreenService.instance.stopForeground(true);
            // Notifications are cancelled before the stop and unbind steps, so a failure in the
            // inner block still leaves them removed.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancelAll();
            try {
                Intent i = new Intent(context, DimScreenService.class);
                context.stopService(i);
                if (DimScreenService.instance != null) {
                    DimScreenService.instance.stopSelf();
                    DimScreenService.instance.onDestroy();
                }
                context.getApplicationContext().unbindService(DimScreenService.connection);
                DimScreenService.instance = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("==onHandleIntent", "=" + intent.getAction());
        // Any other action is ignored.
        if ("CLICK_SETTING".equals(intent.getAction()) || "CLICK_LAYOUT_CLICKSETTING".equals(intent.getAction())) {
            bringAppToFront();

        } else if ("CLICK_CLOSE".equals(intent.getAction())) {
            //close main application
            closeApp(this);
        }


    }
}
