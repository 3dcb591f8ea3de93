/*
 * Publishes the Application object through a static field that is set in onCreate and stays null
 * before it runs.
 */
package com.pelvenia.color.paint.filto;

import android.app.Application;

public class ZApp extends Application {

    public static ZApp instance;

    public static ZApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
