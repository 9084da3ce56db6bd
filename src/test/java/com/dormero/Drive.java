package com.dormero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helper: starts the DNS and SMTP servers the checks talk to, once for the JVM, and drives
 * Main as a user does. example.com's MX takes mail only for good@example.com; example.org's MX
 * resolves to 127.0.0.2, where no SMTP server listens; example.net has no MX.
 */
final class Drive {
    static void startServers() throws Exception {
        if (System.getProperty("dns.server") != null)
            return;
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process dns = new ProcessBuilder("/usr/sbin/dnsmasq", "-k", "-C", "/dev/null", "--port=" + port,
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "--user=root",
                "--mx-host=example.com,mx.example.com,10", "--host-record=mx.example.com,127.0.0.1",
                "--mx-host=example.org,mx.example.org,10", "--host-record=mx.example.org,127.0.0.2",
                "--host-record=example.net,127.0.0.1").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(dns::destroy));
        for (int tries = 0; ; tries++) {
            try (Socket ready = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue("dnsmasq did not start", tries < 100);
                Thread.sleep(100);
            }
        }
        System.setProperty("dns.server", "127.0.0.1:" + port);
        SMTPServer.port(25).bindAddress(InetAddress.getByName("127.0.0.1")).simpleMessageListener(new SimpleMessageListener() {
            @Override
            public boolean accept(String from, String recipient) {
                return recipient.equals("good@example.com");
            }

            @Override
            public void deliver(String from, String recipient, InputStream data) {
            }
        }).build().start();
    }

    static void installFullVersion() {
        PackageInfo key = new PackageInfo();
        key.packageName = "com.dormero.key";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Opens Settings from the menu, lets edit change the form, then saves. */
    static void settings(Main main, Consumer<AlertDialog> edit) {
        shadowOf(main).clickMenuItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        edit.accept(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Main main, String emails) {
        ((EditText) main.findViewById(R.id.emails)).setText(emails);
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void click(Main main, int id) {
        main.findViewById(id).performClick();
    }

    /** Pastes the emails, taps Verify and waits until the button reads Verify again. */
    static void runList(Main main, String emails) throws InterruptedException {
        type(main, emails);
        click(main, R.id.verify);
        waitFor(() -> text(main, R.id.verify).equals("Verify"));
    }

    /** Each row as "email: state mx". */
    static List<String> rows(Main main) {
        ListView list = main.findViewById(R.id.results);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add((((TextView) row.findViewById(R.id.email)).getText() + ": "
                    + row.findViewById(R.id.state).getContentDescription() + " "
                    + ((TextView) row.findViewById(R.id.mx)).getText()).trim());
        }
        return rows;
    }

    static long unchecked(Main main) {
        return rows(main).stream().filter(row -> row.endsWith(": unchecked")).count();
    }

    /** Puts one email in the list, taps its row and returns the result dialog's message. */
    static String checkOne(Main main, String email) throws InterruptedException {
        Main.lastCheckTime = 0;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(main, email);
        main.updateViews(true);
        ((ListView) main.findViewById(R.id.results)).performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
