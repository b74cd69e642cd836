/*
 * Exposes the running Application statically; get() returns null until onCreate runs.
 */
package com.jalnoren.base.util;

import android.app.Application;

public class App extends Application {

    private static App instance;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
