/*
 * Verifies a list of email addresses in the background by splitting it into contiguous index
 * ranges, one per MxLookupThread worker. onPreExecute runs first on the UI thread: it takes wake
 * and Wi-Fi locks, loads the MX blacklist, counts earlier failures and sizes the batches.
 * doInBackground then starts the workers and polls them until they finish or the network stays
 * down. Each worker either resolves MX records with dnsjava before calling EmailVerifier, or hands
 * the address straight to EmailVerifier, then marks the item done and posts view refreshes through
 * the shared Handler. The setters must run before execute, since onPreExecute uses context, emails
 * and statusView unchecked.
 */
package com.dormero;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.security.Security;
import java.util.List;

import org.apache.commons.validator.EmailValidator;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class VerifyTask extends AsyncTask<String, Void, Void> {

    /**
     * An item whose getIndex() is zero or below counts as unchecked and is processed; workers call
     * setIndex(1) to mark it done, so a later run skips it.
     */
    List<VerifyResult> emails;
    private boolean paused = false;
    private int processed = 0;
    /**
     * Updated by workers under lock; failCount also includes failures left from earlier runs,
     * added in onPreExecute.
     */
    int failCount = 0;
    int checkedCount = 0;
    private boolean cancelled = false;
    /**
     * Batch sizing in onPreExecute treats exactly 2 differently from every other count.
     */
    int threadCount = 2;
    private int emailCount = 0;
    Context context;
    private boolean running = true;
    private TextView countView, statusView;
    private Button button, secondButton;
    public String[] mxBlacklist;
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    private Main mainActivity;

    int totalCount;

    private int batchSize;
    /**
     * Created in onPreExecute on the UI thread, so workers post every view change through it.
     */
    Handler handler;
    /**
     * Guards the counters and the static dnsjava resolver setup that all workers share.
     */
    private Object lock = new Object();

    public List<VerifyResult> getEmails() {

        return emails;
    }

    public int getProcessed() {
        return processed;
    }

    public int getFailCount() {
        return failCount;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPostExecute(Void v) {
        running = false;
        // Expects countView to hold a whole number; for example 120 shown with 30 checked leaves
        // 90.
        int oldCount = Integer.parseInt(countView.getText().toString());

        countView.setText(oldCount - checkedCount + "");

        statusView.setText("Fail: " + failCount);
        if (button != null)
            button.setText("Verify");
        // Releases the locks acquired in onPreExecute.
        if (wakeLock != null)
            wakeLock.release();

        if (wifiLock != null)
            wifiLock.release();

        try {

            if (mainActivity != null)
                mainActivity.updateViews(false);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        statusView.setText("Fail: " + failCount);

        // The toast appears only when nothing set cancelled, so stops, trial limits and network
        // loss end silently.
        if (cancelled == false) {

            Toast.makeText(context, "Finished!",
                    Toast.LENGTH_LONG).show();
        }

        // Undoes the keep-screen-on flag that onPreExecute may have set.
        if (mainActivity != null)
            mainActivity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected Void doInBackground(String... params) {
        running = true;

        totalCount = emails.size();

        MxLookupThread[] threads = new MxLookupThread[threadCount];

        // In normal mode work starts no sooner than 15 seconds after Main.launchTime; launched 4
        // seconds ago means an 11 second sleep. Fast mode starts at once.
        if (Main.fastMode == false) {
            if (System.currentTimeMillis() - Main.launchTime < 15000
            ) {
                // wait until 15 seconds have passed since launchTime
                try {
                    long differ = 15000 - (System.currentTimeMillis() - Main.launchTime);

                    if (differ > 0)
                        Thread.sleep(differ);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // create threads to verify emails in list
        for (int i = 0; i < threadCount; i++) {
            try {
                threads[i] = new MxLookupThread();


                // Ranges run from startIndex up to but not including endIndex. With 10 emails and
                // 2 threads, batchSize is 5: thread 0 covers 0 to 4 and thread 1 covers 5 to 9.
                // With 10 emails and 3 threads, batchSize is 4, giving 0 to 3, 4 to 7 and 8 to 9.
                if (i == 0) {

                    // A single worker takes the whole list.
                    if (threadCount == 1) {
                        threads[i].setStartIndex(0);
                        threads[i].setEndIndex(totalCount);
                    } else {
                        threads[i].setStartIndex(0);
                        // For i equal to 0 this reduces to batchSize.
                        threads[i].setEndIndex((batchSize * i + batchSize));
                    }
                } else if (i != threadCount - 1) {
                    // A start beyond the list becomes emailCount + 1, which lies past the end, so
                    // that worker's loop runs no times.
                    if ((batchSize * i) < emailCount)
                        threads[i].setStartIndex((batchSize * i));
                    else {
                        threads[i].setStartIndex(emailCount + 1);
                    }

                    if ((batchSize * i + batchSize) < emailCount)
                        threads[i].setEndIndex((batchSize * i + batchSize));
                    else {
                        threads[i].setEndIndex(emailCount);
                    }
                } else {
                    // The last worker always ends at emailCount and takes any remainder: 11 emails
                    // and 2 threads give batchSize 5, so it covers 5 to 10.
                    if ((batchSize * i) < emailCount)
                        threads[i].setStartIndex((batchSize * i));
                    else
                        threads[i].setStartIndex(emailCount + 1);

                    threads[i].setEndIndex(emailCount);

                }
                threads[i].start();

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        // Polls every 2 seconds. It breaks once no worker is alive, or ends when cancelled is set
        // by the caller, the trial limit or the network check.
        while (cancelled == false) {
            try {

                boolean notFinished = false;
                for (int i = 0; i < threadCount; i++) {

                    if (threads[i].isAlive() == true) {

                        notFinished = true;
                    }

                }

                // wait until threads finish
                if (notFinished) {
                    // When offline, it tries twice more, after 1.5 and then 2.5 seconds. Each try
                    // first sets the JVM's positive DNS cache TTL to zero and sends two
                    // broadcasts. If still offline, it sets cancelled, and workers stop at their
                    // next item.
                    if (EmailVerifier.isOnline(context) == false) {
                        try {
                            Security.setProperty("networkaddress.cache.ttl", "0");
                            context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                            context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                            Thread.sleep(1500);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        if (EmailVerifier.isOnline(context) == false) {
                            try {
                                Security.setProperty("networkaddress.cache.ttl", "0");
                                context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                                context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                                Thread.sleep(2500);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (EmailVerifier.isOnline(context) == false) {
                                android.util.Log.e("nowifi", "stop!");
                                cancelled = true;
                            }
                        }


                    }

                    Thread.sleep(2000);
                    continue;

                }

            } catch (Throwable e) {
                // An exception such as an interrupted sleep returns to polling rather than ending
                // the task.
                e.printStackTrace();
                continue;
            }

            // Reached only when no worker is alive.
            break;
        }

        running = false;

        return null;
    }

    /**
     * Works through emails from startIndex up to but not including endIndex, using the outer
     * task's flags, counters and lock.
     */
    class MxLookupThread extends Thread {

        private int startIndex;
        private int endIndex;

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        @Override
        public void run() {
            super.run();
            int emailsProcessedInThread = 0;
            // Read once per thread with a default of 1, it caps the MX lookup retries in checkMx.
            long retry_mx_int = Main.getPrefLong(context,
                    "RETRY_MX", "RETRY_MX", 1);

            for (int i = startIndex; i < endIndex; i++) {


                // Cancellation is checked before each item; an item already under way finishes
                // first.
                if (cancelled) {
                    break;
                }
                // While paused it checks cancelled every second, so cancelling during a pause ends
                // the thread.
                while (paused == true) {
                    try {
                        Thread.sleep(1000);
                        if (cancelled)
                            return;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                VerifyResult item = emails.get(i);

                // Items already marked done are skipped without touching any counter.
                if (item.getIndex() <= 0) {
                    boolean isValid = false;

                    synchronized (lock) { checkedCount++; }
                    String email = item.getEmail();

                    EmailValidator v = EmailValidator.getInstance();

                    // A syntax check comes first; an address that fails it counts as a failure
                    // without any network use.
                    if (v.isValid(email)) {

                        int mxRetry = (int) retry_mx_int;

                        if (Main.fastMode) {

                            String host = email.substring(email.indexOf("@") + 1);
                            host = host.toLowerCase();

                            isValid = checkMx(item, host, mxRetry);

                            if (isValid == false) {
                                synchronized (lock) { failCount++; }
                            } else {
                                // A found MX sets the item valid for now. checkAddresses then
                                // works from the MX hosts that checkMx added to the item's
                                // messages and may clear that.
                                item.setValid(true);
                                // check server
                                EmailVerifier.checkAddresses(item,
                                        item.getMessages());

                                if (item.isValid() == false) {
                                    synchronized (lock) { failCount++; }
                                }
                            }

                        } else {
                            // Normal mode hands the whole check to EmailVerifier with the
                            // blacklist, then waits 500 ms between addresses.
                            EmailVerifier.checkEmailWithServer(item, mxBlacklist);
                            if (item.isValid() == false) {
                                synchronized (lock) { failCount++; }
                            }

                            try {

                                Thread.sleep(500);
                                if (cancelled) {
                                    // When cancelled during the pause, the item is marked done
                                    // before leaving, which skips the trial and refresh steps
                                    // below.
                                    item.setIndex(1);
                                    break;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }

                    } else {
                        synchronized (lock) { failCount++; }
                    }

                    emailsProcessedInThread++;
                    // Without the full version each thread stops after 5 addresses and returns
                    // before setIndex(1), so that fifth item stays unchecked. The UI thread sets
                    // cancelled and paused so the other workers exit too.
                    if (emailsProcessedInThread >= 5) {
                        if (Main.isFullVersion(context) == false) {
                            handler.post(() -> {
                                try {
                                    cancelled = true;
                                    paused = true;

                                    mainActivity.onTrialLimitReached();

                                    if (button != null)
                                        button.setText("Verify");
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            });

                            return;
                        }
                    }

                    // Outside the full version every address costs an extra 2 seconds.
                    if (Main.isFullVersion(context) == false) {
                        try {

                            Thread.sleep(2000);

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // set index to 1
                    item.setIndex(1);

                    // About half the items schedule a view refresh 100 ms later on the UI thread.
                    if (Math.random() < 0.5d)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public synchronized void run() {
                                // Recounts the whole list, counting items whose index is below
                                // zero.
                                int uncheckedCount = 0;

                                List<VerifyResult> results = getEmails();
                                for (VerifyResult item : results) {
                                    if (item.getIndex() < 0) {
                                        uncheckedCount++;
                                    }
                                }

                                countView.setText(uncheckedCount + "");

                                try {

                                    if (mainActivity != null)
                                        mainActivity.updateViews(false);

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // After cancellation the status keeps its text instead of showing
                                // "Running...".
                                if (cancelled == false)
                                    statusView.setText("Running...  Fail: "
                                            + failCount);
                            }

                        }, 100);

                    // Runs when checkedCount is a multiple of 50, such as 50 or 100.
                    if (checkedCount % 50 == 0)
                        Runtime.getRuntime().gc();
                }

            }

        }

        /**
         * Returns true once an MX lookup yields records and none of their hosts matches the
         * blacklist, adding each host to the item's messages. It returns false on a blacklist
         * match, or when no records arrive after all retries.
         */
        private boolean checkMx(VerifyResult item, String host, int mxRetry) {
            if (Main.debug)
                Log.i("ssssss", "Go to verfiy:" + host);

            Record[] records = null;
            boolean needRetry = false;
            boolean isValid = false;

            // check mx
            try {
                // dnsjava keeps resolver setup in static state, so workers take turns here. Each
                // call rereads the system DNS servers through the Android context and installs a
                // new default ExtendedResolver. A failure is only logged, and the lookup goes
                // ahead.
                synchronized (lock) {

                    try {
                        ResolverConfig.getCurrentConfig();
                        AndroidResolverConfigProvider.setContext(context);
                        ResolverConfig.refresh();
                        Lookup.setDefaultResolver(new ExtendedResolver());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                Lookup lookup = new Lookup(host, Type.MX);

                records = lookup.run();

                // A null or empty answer asks for a retry rather than failing at once.
                if (records != null && records.length != 0) {
                    // get names
                    for (int k = 0; k < records.length; k++) {
                        String mxHost = records[k].getAdditionalName()
                                .toString();

                        if (mxHost != null && mxHost.length() != 0) {


                            boolean mxFound = EmailVerifier.containsAnyKeyword(mxBlacklist,
                                    mxHost);

                            // The first blacklisted host ends the check with false; hosts added
                            // before it stay in the messages.
                            if (mxFound) {
                                android.util.Log.e("dormero", "MX is in MX blacklist");
                                return false;
                            } else {
                                item.addMessage(mxHost);
                            }
                        }
                    }
                    isValid = true;
                } else {
                    needRetry = true;
                }

            } catch (Throwable e) {

                needRetry = true;
                e.printStackTrace();

            }

            int tryCount = 0;
            // Retries up to mxRetry times with waits of tryCount × 2000 ms, so mxRetry 3 waits 2,
            // 4 and then 6 seconds. These lookups reuse the resolver installed above.
            while (isValid == false && tryCount < mxRetry && needRetry == true) {

                tryCount++;

                try {
                    Thread.sleep(tryCount * 2000);

                    Lookup lookup = new Lookup(host, Type.MX);

                    records = lookup.run();

                    if (records == null || records.length == 0) {
                        needRetry = true;

                    } else {
                        // get names
                        for (int k = 0; k < records.length; k++) {
                            String mxHost = records[k].getAdditionalName()
                                    .toString();

                            if (mxHost == null || mxHost.length() == 0) {

                            } else {

                                boolean mxFound = EmailVerifier.containsAnyKeyword(mxBlacklist,
                                        mxHost);

                                if (mxFound) {
                                    android.util.Log.e("dormero", "MX is in MX blacklist 1");
                                    return false;
                                } else {
                                    item.addMessage(mxHost);

                                }

                            }
                        }
                        isValid = true;
                    }

                } catch (Throwable e) {
                    // An exception adds half a second. needRetry stays true, so attempts continue
                    // until tryCount reaches mxRetry.
                    try {
                        Thread.sleep(500);
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();

                }

            }

            return isValid;
        }
    }

    @Override
    protected void onPreExecute() {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");

        wakeLock.acquire();

        String blacklistMXes = Main.getPrefString(context,
                "BLACK_MX_SERVER", "BLACK_MX_SERVER", "");

        // The preference holds one entry per line; runs of CR and LF split it, so "a.com\r\nb.com"
        // gives two entries.
        mxBlacklist = blacklistMXes.split("[\\r\\n]+");

        handler = new Handler();

        wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TAG");

        wifiLock.acquire();

        // Items finished but invalid from an earlier run preset failCount, so the status covers
        // the whole list.
        for (VerifyResult item : emails) {

            if (item.getIndex() > 0 && item.isValid() == false) {
                failCount++;
            }

        }
        statusView.setText("Running...  Fail: " + failCount);

        running = true;

        emailCount = emails.size();
        // For any count but 2 one is added, so 10 emails on 4 threads give batchSize 3: ranges 0
        // to 2, 3 to 5 and 6 to 8, with 9 left for the last. With 2 threads plain division is
        // used, and the last thread absorbs the remainder.
        if (threadCount != 2) {
            batchSize = emailCount / threadCount + 1;
        } else
            batchSize = emailCount / threadCount;
        // Keeps the screen on when the KEEPSCREENON setting allows, which it does by default.
        if (mainActivity != null) {
            // keep screen on if the setting is enabled
            if (EmailVerifier.getSharedPrefBoolean(mainActivity,
                    "KEEPSCREENON", "KEEPSCREENON", true))
                mainActivity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                mainActivity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    public void setEmails(List<VerifyResult> emails) {
        this.emails = emails;
    }

    public void setProcessed(int processed) {
        this.processed = processed;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSecondButton(Button secondButton) {
        this.secondButton = secondButton;
    }

    /**
     * Workers see this at their next item or pause check, and the polling loop in doInBackground
     * ends.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCountView(TextView countView) {
        this.countView = countView;
    }

    public void setMainActivity(Main mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setButton(Button button) {
        this.button = button;
    }

    /**
     * Workers hold in one-second sleeps until this is cleared or cancelled is set.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setStatusView(TextView statusView) {
        this.statusView = statusView;
    }

}
