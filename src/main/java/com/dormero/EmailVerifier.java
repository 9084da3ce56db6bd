package com.dormero;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Type;

/**
 * The checks both tasks share: the MX blacklist match, the SMTP probe of the MX hosts and the
 * whole server check of one address.
 */
public class EmailVerifier {
    private static final int SMTP_PORT = 25;
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * True when text contains one of the keywords, ignoring case. Blank keywords match nothing.
     */
    public static boolean containsAnyKeyword(String[] keywords, String text) {
        String lowerText = text.toLowerCase();
        for (String keyword : keywords) {
            String lowerKeyword = keyword.trim().toLowerCase();
            if (lowerKeyword.length() > 0 && lowerText.contains(lowerKeyword))
                return true;
        }
        return false;
    }

    /**
     * Asks the MX hosts in turn whether they take mail for the item's email. The first 2xx or 5xx
     * reply to RCPT decides; when no host gives one, the domain stays good and the mailbox unknown.
     */
    public static void checkAddresses(VerifyResult item, List<String> mxHosts) {
        int reply = 0;
        for (int i = 0; i < mxHosts.size() && reply / 100 != 2 && reply / 100 != 5; i++) {
            reply = rcptReply(mxHosts.get(i), item.getEmail());
        }
        Main.lastCheckTime = System.currentTimeMillis();
        if (reply / 100 == 2) {
            item.setValid(true);
            item.setDomainOnly(false);
        } else if (reply / 100 == 5) {
            item.setValid(false);
        } else {
            item.setDomainOnly(true);
        }
    }

    /**
     * The reply code to RCPT TO for email at host, or 0 when the conversation does not get that far.
     */
    private static int rcptReply(String host, String email) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(Address.getByName(host), SMTP_PORT), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
            int reply = readReply(in);
            for (String command : new String[]{"HELO localhost", "MAIL FROM:<" + email + ">", "RCPT TO:<" + email + ">"}) {
                if (reply / 100 != 2)
                    return 0;
                reply = send(out, in, command);
            }
            send(out, in, "QUIT");
            return reply;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int send(Writer out, BufferedReader in, String command) throws IOException {
        out.write(command + "\r\n");
        out.flush();
        return readReply(in);
    }

    /**
     * Reads one reply, skipping the "250-" lines of a multi-line one, and returns its code.
     */
    private static int readReply(BufferedReader in) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null)
                throw new IOException("SMTP connection closed");
        } while (line.length() > 3 && line.charAt(3) == '-');
        return Integer.parseInt(line.substring(0, 3));
    }

    /**
     * The whole check of one address that passed the syntax check: its domain's MX hosts, the
     * blacklist, then the SMTP probe.
     */
    public static void checkEmailWithServer(VerifyResult item, String[] blacklist) {
        String email = item.getEmail();
        String domain = email.substring(email.indexOf("@") + 1).toLowerCase();
        Record[] records = null;
        try {
            synchronized (EmailVerifier.class) {
                ResolverConfig.refresh();
                Lookup.setDefaultResolver(new ExtendedResolver());
            }
            records = new Lookup(domain, Type.MX).run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (records == null || records.length == 0) {
            item.setValid(false);
            return;
        }
        for (Record record : records) {
            String mxHost = record.getAdditionalName().toString();
            if (containsAnyKeyword(blacklist, mxHost)) {
                item.setValid(false);
                return;
            }
            item.addMessage(mxHost);
        }
        item.setValid(true);
        checkAddresses(item, item.getMessages());
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean getSharedPrefBoolean(Context context, String name, String key, boolean def) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, def);
    }
}
