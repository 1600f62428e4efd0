/*
 * In release builds only, looks up an initializer class by name and calls its static
 * initialize(Application). Any lookup or call failure is ignored, so startup continues.
 */
package com.veltario.app;

import android.app.Application;

public class VeltarioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (!"release".equals(BuildConfig.BUILD_TYPE)) return;
        try {
            Class.forName("com.veltario.app.ReleaseCrashlyticsInitializer")
                .getMethod("initialize", Application.class)
                .invoke(null, this);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }
}
