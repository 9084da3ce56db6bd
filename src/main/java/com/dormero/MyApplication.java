package com.dormero;

import android.app.Application;

public class MyApplication extends Application{
    /**
     * Lives as long as the process; stays null until setAppDependencies is called.
     */
    VerifyTask appDependencies;
    public VerifyTask getAppDependencies() {
        return appDependencies;
    }

    public void setAppDependencies(VerifyTask appDependencies) {
        this.appDependencies = appDependencies;
    }
}
