package com.dormero;

import android.app.Application;

public class MyApplication extends Application{
    /**
     * Lives as long as the process; stays null until setVerifyTask is called.
     */
    VerifyTask verifyTask;
    public VerifyTask getVerifyTask() {
        return verifyTask;
    }

    public void setVerifyTask(VerifyTask verifyTask) {
        this.verifyTask = verifyTask;
    }
}
