package com.dormero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: a box of emails, Verify and Pause buttons, the unchecked count, the status
 * and one row per email. It also holds the preference helpers and the trial check.
 */
public class Main extends Activity {
    public static Main instance;
    public static boolean debug = false;
    public static volatile long lastCheckTime;
    public static volatile long launchTime;
    // The setting "fast mode: MX check only".
    public static volatile boolean fastMode;

    private EditText emailsBox;
    private Button verifyButton, pauseButton;
    private TextView countView, statusView;
    private List<VerifyResult> items = new ArrayList<VerifyResult>();
    private VerifyTask task;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null)
                row = getLayoutInflater().inflate(R.layout.row, parent, false);
            VerifyResult item = items.get(position);
            ManageListImageView state = row.findViewById(R.id.state);
            if (item.getIndex() < 0) {
                state.setImageResource(android.R.drawable.presence_invisible);
                state.setContentDescription("unchecked");
            } else if (!item.isValid()) {
                state.setImageResource(android.R.drawable.presence_busy);
                state.setContentDescription("not existed");
            } else if (item.isDomainOnly()) {
                state.setImageResource(android.R.drawable.presence_away);
                state.setContentDescription("good domain only");
            } else {
                state.setImageResource(android.R.drawable.presence_online);
                state.setContentDescription("good");
            }
            ((TextView) row.findViewById(R.id.email)).setText(item.getEmail());
            ((TextView) row.findViewById(R.id.mx)).setText(TextUtils.join("\n", item.getMessages()));
            return row;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        launchTime = System.currentTimeMillis();
        fastMode = EmailVerifier.getSharedPrefBoolean(this, "FAST_MODE", "FAST_MODE", false);
        setContentView(R.layout.main);
        emailsBox = findViewById(R.id.emails);
        verifyButton = findViewById(R.id.verify);
        pauseButton = findViewById(R.id.pause);
        countView = findViewById(R.id.count);
        statusView = findViewById(R.id.status);
        ListView list = findViewById(R.id.results);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            EmailVerifyTask check = new EmailVerifyTask();
            check.setRecord(items.get(position));
            check.setContext(this);
            check.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        verifyButton.setOnClickListener(v -> {
            if (task != null && task.isRunning()) {
                task.setCancelled(true);
                return;
            }
            updateViews(true);
            task = new VerifyTask();
            task.setEmails(items);
            task.setContext(getApplicationContext());
            attach(task);
            ((MyApplication) getApplication()).setVerifyTask(task);
            pauseButton.setText("Pause");
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        pauseButton.setOnClickListener(v -> {
            if (task == null || !task.isRunning())
                return;
            boolean pause = pauseButton.getText().toString().equals("Pause");
            task.setPaused(pause);
            pauseButton.setText(pause ? "Resume" : "Pause");
        });

        // A Main created again during a run takes the task over and hands it the new views.
        VerifyTask running = ((MyApplication) getApplication()).getVerifyTask();
        if (running != null && running.isRunning()) {
            task = running;
            items = running.getEmails();
            attach(running);
        }
        updateViews(false);

        Intent service = new Intent(this, DimScreenService.class);
        startService(service);
        getApplicationContext().bindService(service, DimScreenService.connection, BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
    }

    private void attach(VerifyTask task) {
        task.setMainActivity(this);
        task.setButton(verifyButton);
        task.setSecondButton(pauseButton);
        task.setCountView(countView);
        task.setStatusView(statusView);
        verifyButton.setText("Stop");
    }

    /**
     * reload rebuilds the list from the box with each email's saved result; both refresh the rows
     * and show how many emails are unchecked.
     */
    public void updateViews(boolean reload) {
        if (reload) {
            Context app = getApplicationContext();
            items = new ArrayList<VerifyResult>();
            for (String line : emailsBox.getText().toString().split("[\\r\\n]+")) {
                String email = line.trim();
                if (email.length() == 0)
                    continue;
                items.add(new VerifyResult(prefs(app, "II__").getInt("II__" + email, -1), email,
                        EmailVerifier.getSharedPrefBoolean(app, "GG__", "GG__" + email, false),
                        EmailVerifier.getSharedPrefBoolean(app, "UU__", "UU__" + email, false),
                        app, getPrefString(app, "MM__", "MM__" + email, "")));
            }
        }
        int unchecked = 0;
        for (VerifyResult item : items) {
            if (item.getIndex() < 0)
                unchecked++;
        }
        countView.setText(unchecked + "");
        adapter.notifyDataSetChanged();
    }

    public void onTrialLimitReached() {
        new AlertDialog.Builder(this)
                .setTitle("Free version")
                .setMessage("The free version stops after 5 emails per worker. Install the full version to check more.")
                .setPositiveButton("Ok", null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View form = getLayoutInflater().inflate(R.layout.settings, null);
        CheckBox fast = form.findViewById(R.id.fast_mode);
        CheckBox keepScreenOn = form.findViewById(R.id.keep_screen_on);
        EditText retries = form.findViewById(R.id.retry_mx);
        EditText blacklist = form.findViewById(R.id.black_mx);
        fast.setChecked(fastMode);
        keepScreenOn.setChecked(EmailVerifier.getSharedPrefBoolean(this, "KEEPSCREENON", "KEEPSCREENON", true));
        retries.setText(getPrefLong(this, "RETRY_MX", "RETRY_MX", 1) + "");
        blacklist.setText(getPrefString(this, "BLACK_MX_SERVER", "BLACK_MX_SERVER", ""));
        new AlertDialog.Builder(this)
                .setTitle("Settings")
                .setView(form)
                .setPositiveButton("Save", (dialog, which) -> {
                    fastMode = fast.isChecked();
                    saveBoolean(this, "FAST_MODE", "FAST_MODE", fastMode);
                    saveBoolean(this, "KEEPSCREENON", "KEEPSCREENON", keepScreenOn.isChecked());
                    // The box takes digits only; an empty box counts as 0 retries.
                    prefs(this, "RETRY_MX").edit().putLong("RETRY_MX", Long.parseLong("0" + retries.getText())).apply();
                    saveString(this, "BLACK_MX_SERVER", "BLACK_MX_SERVER", blacklist.getText().toString());
                })
                .setNegativeButton("Cancel", null)
                .show();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (isFinishing())
            NotificationIntentService.stopDimScreenService(this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * True only while the full-version key app is installed.
     */
    public static boolean isFullVersion(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.dormero.key", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String name, String key, String def) {
        return prefs(context, name).getString(key, def);
    }

    public static long getPrefLong(Context context, String name, String key, long def) {
        return prefs(context, name).getLong(key, def);
    }

    public static void saveString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String name, String key, boolean value) {
        prefs(context, name).edit().putBoolean(key, value).apply();
    }

    public static void saveInt(Context context, String name, String key, int value) {
        prefs(context, name).edit().putInt(key, value).apply();
    }
}
