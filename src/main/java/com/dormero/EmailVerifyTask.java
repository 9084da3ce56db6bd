/*
 * Checks one email address off the UI thread and shows the verdict in a dialog. The caller sets
 * the VerifyResult and Context before execute. onPreExecute loads the MX blacklist from
 * preferences. doInBackground checks the syntax, then either looks up the domain's MX hosts in
 * fast mode or hands the address to the SMTP check, and it writes the verdict into the shared
 * VerifyResult. onPostExecute reads that verdict on the UI thread.
 */
package com.dormero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.validator.EmailValidator;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class EmailVerifyTask extends AsyncTask<String, Void, Void> {
    /**
     * Shared across threads: doInBackground writes into it, and onPostExecute reads it only after
     * AsyncTask has finished the background step.
     */
    VerifyResult record;
    Context context;
    public String[] blacklist;
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so both check paths see the list. Splitting
        // on runs of CR/LF treats consecutive line breaks as one separator. An empty preference
        // still yields a single empty-string element.
        blacklist = Main.getPrefString(context,"BLACK_MX_SERVER","BLACK_MX_SERVER","").split("[\\r\\n]+");
    }
    /**
     * Returns true once a lookup yields MX records and none of their hosts is blacklisted; each
     * host is added to record's messages. It returns false at the first blacklisted host, or when
     * the first try and all maxTries retries fail or come back empty.
     */
    private boolean checkMxRecords(String domain, int maxTries) {
        if ( Main.debug ) {
            Log.i( "ssssss", "Go to verfiy:" + domain );
        }
        try {
            Log.e("vennnnnnner:",System.getProperty("java.vendor"));

            // The Android provider gets the context before refresh, so the rebuilt configuration
            // can use the device's DNS servers. The new ExtendedResolver then becomes the default
            // for every later Lookup, including the retries below.
            ResolverConfig.getCurrentConfig();
            AndroidResolverConfigProvider.setContext(context);
            ResolverConfig.refresh();
            Resolver r = new ExtendedResolver();
            Lookup.setDefaultResolver(r);
            Record[] records = new Lookup(domain, Type.MX).run();
            // An empty or failed first lookup falls through to the retry loop instead of
            // returning.
            if (records == null || records.length == 0) {
            } else {
                for (int i = 0; i < records.length; i++){
                    // For an MX record, getAdditionalName is the mail-exchanger host.
                    String mxRecord=records[i].getAdditionalName().toString();
                    if (mxRecord != null && mxRecord.length() != 0) {
                        if (EmailVerifier.containsAnyKeyword(blacklist,mxRecord)){
                            Log.e("dormero","MX is in MX blacklist");
                            return false;
                        }
                        record.addMessage(mxRecord);
                    }
                }
                return true;
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        // retry with growing delays
        int attempts=0;
        // With maxTries 2 this waits 2 s before the second lookup and 4 s before the third. A
        // domain without MX records therefore takes about 6 s before false is returned.
        while (attempts<maxTries){
            attempts++;
            try {
                Thread.sleep(attempts * 2000);
                Record[] records = new Lookup(domain, Type.MX).run();
                if (records == null || records.length == 0) {
                    continue;
                } else {
                    for (int i = 0; i < records.length; i++){
                        String mxRecord=records[i].getAdditionalName().toString();
                        if (mxRecord != null && mxRecord.length() != 0) {
                            if (EmailVerifier.containsAnyKeyword(blacklist,mxRecord)){
                                Log.e("dormero","MX is in MX blacklist 1");
                                return false;
                            }
                            record.addMessage(mxRecord);
                        }
                    }
                    return true;
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }
    @Override
    protected Void doInBackground(String... params) {
        // params is unused; the address comes from record, so setRecord must precede execute.
        String email = record.getEmail();

        EmailValidator validator = EmailValidator.getInstance();
        boolean valid = validator.isValid(email);
        if (valid) {
            String domain = email.substring(email.indexOf("@") + 1);

            // server checks are kept at least 15 seconds apart
            if (!Main.fastMode&&((System.currentTimeMillis()-Main.lastCheckTime)<15000L)){
                // Only the SMTP path waits: if the last check was 6 s ago, this sleeps 9000 ms.
                long timeSleep=(15000L-(System.currentTimeMillis()-Main.lastCheckTime));
                try {
                    if (timeSleep>0)
                        Thread.sleep(timeSleep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (Main.fastMode){
                //need use MX servers check email is existed or not
                boolean checkMxRecords= checkMxRecords(domain.toLowerCase(),2);
                if (!checkMxRecords) {
                    //no usable mx record found, it is not a valid domain email address
                    record.setValid(false);

                }else{
                    record.setValid(true);
                    // valid is set to true before checkAddresses runs over the MX hosts just
                    // collected.
                    EmailVerifier.checkAddresses(record,record.getMessages());
                }
            }else{
                //need use SMTP checks email, we should check email one by one
                EmailVerifier.checkEmailWithServer(record,blacklist);
            }
        }
        else{
            record.setValid(false);
        }
        return null;
    }


    // onPostExecute is invoked on the UI thread after the background computation finishes.
    // At this point we can interact with UI.
    @Override
    protected void onPostExecute(Void result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Set the title
        builder.setTitle("Result");
        // domainOnly only picks between the two success texts; it is not read for an invalid
        // result.
        if (record.isValid()){
            if (!record.isDomainOnly()){
                builder.setMessage("Success, GOOD and existed email.");
            }else{
                builder.setMessage("Success, GOOD domain but DO NOT know email exists or not.");
            }
        }else{
            builder.setMessage("Checked, but NOT EXISTED email.");
        }

        // Set the positive button
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

// Create and show the dialog
        AlertDialog alertDialog = builder.create();

        alertDialog.show();

    }

    public void setRecord(VerifyResult record) {
        this.record = record;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
