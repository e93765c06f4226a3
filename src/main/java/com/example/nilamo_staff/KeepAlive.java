package com.example.nilamo_staff;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * نگه‌داشتن دستگاه و وای‌فای بیدار؛ گرفتن و رها کردن WakeLock و WifiLock
 * در یک محل جمع شده است و قفل‌ها فقط در صورت آزاد بودن گرفته می‌شوند.
 */
public final class KeepAlive {

    public static final KeepAlive INSTANCE = new KeepAlive();

    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

    private KeepAlive() { }

    /** Take the partial wake lock + high-perf wifi lock if not already held. */
    public final synchronized void acquire(Context context) {
        Context app = context.getApplicationContext();
        // Each lock is created once and then reused; later calls only acquire it again.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nilamo:ws");
            // Not reference-counted, so one release() frees it however many times acquire() ran.
            wakeLock.setReferenceCounted(false);
        }
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "nilamo:wifi");
            wifiLock.setReferenceCounted(false);
        }
        // Acquired with no timeout, so the lock stays held until release() is called.
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
    }

    /** Release the locks if held. */
    public final synchronized void release() {
        // Does nothing when the locks were never created or are not held.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }
}
