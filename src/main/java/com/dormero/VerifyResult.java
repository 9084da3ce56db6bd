/*
 * Holds the verdict and collected messages for one email address. Setters and addMessage first
 * save the new value through Main under a prefix plus the email, so they need the context. The
 * constructors assign fields without saving, except that a non-empty message passes through
 * addMessage.
 */
package com.dormero;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VerifyResult {
    private String email;
    private List<String> messages=new ArrayList<String>();
    private int index;
    private boolean valid;
    private boolean domainOnly=false;
    private Context context;
    public VerifyResult(int index, String email, boolean valid, boolean domainOnly, Context context, String message){

        this.index=index;
        this.email=email;
        this.valid=valid;
        this.domainOnly=domainOnly;
        this.context=context;
        if (message!=null&&message.length()>0) {
            addMessage(message);
        }
    }
    public void addMessage(String message){
        if (this.messages == null) {
            this.messages = new ArrayList<String>();
        }
        // Trims the message and drops one trailing period; for example, " Host found. " becomes
        // "Host found". A null message would fail here.
        String newMessage=message.trim();
        if (newMessage.endsWith(".")){
            newMessage=newMessage.substring(0,(newMessage.length()-1));
        }
        Main.saveString(context, "MM__","MM__" + email,newMessage);
        this.messages.add(newMessage);
    }
    public int getIndex() {
        return index;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isDomainOnly() {
        return domainOnly;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setValid(boolean valid) {
        Main.saveBoolean(context, "GG__","GG__" + email,valid);
        this.valid = valid;
    }

    public void setIndex(int index) {
        Main.saveInt(context, "II__","II__" + email,index);
        this.index = index;
    }

    public void setDomainOnly(boolean domainOnly) {
        Main.saveBoolean(context,"UU__","UU__" + email,domainOnly);
        this.domainOnly = domainOnly;
    }

    /**
     * Leaves context null and domainOnly false; setContext supplies the context that the setters
     * and addMessage pass to Main.
     */
    public VerifyResult(int index, String email){
        this.index=index;
        this.email=email;
    }
}
