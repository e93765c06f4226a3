package com.example.nilamo_staff;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * کلاس Application سفارشی: هر وقت پروسهٔ اپ بالا می‌آید، اگر تنظیم
 * notifications_enabled روشن باشد (پیش‌فرض روشن)، KeepAlive فعال می‌شود.
 */
public final class NilamoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The Flutter shared_preferences plugin keeps Dart settings in this file, with a
        // "flutter." prefix on each key.
        SharedPreferences prefs = getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The locks are taken on every process start, including a fresh install.
        if (prefs.getBoolean("flutter.notifications_enabled", true)) {
            KeepAlive.INSTANCE.acquire(this);
        }
    }
}
