/*
 * Application class that opens the Sugar ORM context at process start and closes it on terminate.
 */
package com.beltetor.liverest;

import android.app.Application;

import com.orm.SugarContext;

public class LiveApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

}
