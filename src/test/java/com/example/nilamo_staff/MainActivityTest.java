/*
 * Checks the application and MainActivity under Robolectric through RunningApp: locks taken at
 * process start, what a launch binds and registers, the device_settings calls and a method no
 * handler knows. Calls go through the engine's messenger as Dart's would, and the wake and Wi-Fi
 * locks are read from KeepAlive's private static fields.
 */
package com.example.nilamo_staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import replies.ChannelReply;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String DEVICE = "com.example.nilamo_staff/device_settings";

    @Test
    public void processStartTakesLocksUnlessNotificationsAreOff() throws Exception {
        NilamoApplication app = (NilamoApplication) RuntimeEnvironment.getApplication();
        // Robolectric runs the application's onCreate before each test, so with no preference
        // stored both locks are already held.
        assertTrue(wakeLock().isHeld() && wifiLock().isHeld());

        // Releasing first means whatever the second onCreate takes is what shows.
        KeepAlive.INSTANCE.release();
        // commit writes synchronously, so onCreate sees the flag already set to false.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.notifications_enabled", false).commit();
        // Calling onCreate again plays a new process start; with notifications off no lock is
        // taken.
        app.onCreate();
        assertFalse(wakeLock().isHeld() || wifiLock().isHeld());
    }

    @Test
    public void launchBindsTerminalAndRegistersChannelsAndPlugins() {
        RunningApp app = new RunningApp().installTerminal().start(RunningApp.launchIntent(5));

        // Launching has started the terminal package's proxy service.
        assertEquals(new ComponentName(RunningApp.SEP_PACKAGE, "ir.sep.android.Service.Proxy"),
                shadowOf(app.activity).getNextStartedService().getComponent());
        // An error from a handler shows the sep_smartpos channel is registered; recover without
        // arguments gets INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT",
                app.call("com.example.nilamo_staff/sep_smartpos", "recover", null).errorCode);
        // True because installTerminal put the terminal's package on the device.
        assertEquals(true, app.call(DEVICE, "isSmartPosInstalled", null).result);
        // The order id 5 from the launch intent's extra comes back over the launcher channel.
        assertEquals(5, app.call("ir.nilamo.staff/order_launcher", "takeInitialOrderId", null).result);
    }

    @Test
    public void detectOemMapsBrandToFamily() {
        RunningApp app = new RunningApp().start();
        // Robolectric's default brand and manufacturer match no family.
        assertEquals("other", app.call(DEVICE, "detectOem", null).result);
        ShadowBuild.setBrand("Redmi");
        assertEquals("miui", app.call(DEVICE, "detectOem", null).result);
        ShadowBuild.setBrand("generic");
        // A brand that matches nothing leaves the choice to the manufacturer.
        ShadowBuild.setManufacturer("OnePlus");
        assertEquals("oppo", app.call(DEVICE, "detectOem", null).result);
        ShadowBuild.setManufacturer("HONOR");
        assertEquals("huawei", app.call(DEVICE, "detectOem", null).result);
    }

    @Test
    public void setKeepAliveTakesAndReleasesLocks() throws Exception {
        RunningApp app = new RunningApp().start();
        // Disabling first, because the process start already took the locks.
        app.call(DEVICE, "setKeepAlive", Map.of("enabled", false));
        assertFalse(wakeLock().isHeld() || wifiLock().isHeld());
        app.call(DEVICE, "setKeepAlive", Map.of("enabled", true));
        assertTrue(wakeLock().isHeld() && wifiLock().isHeld());
        // Any value but true counts as disabled, so the string "yes" releases the locks.
        app.call(DEVICE, "setKeepAlive", Map.of("enabled", "yes"));
        assertFalse(wakeLock().isHeld() || wifiLock().isHeld());
    }

    @Test
    public void oemScreenFallsThroughToNextIntentThenAppDetails() {
        RunningApp app = new RunningApp().start();
        // Makes startActivity fail for intents no registered activity handles, so the fallback
        // order is exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName startupControl = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        // This screen's activity is registered, so the first call opens it directly.
        packages.addActivityIfNotPresent(startupControl);
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        packages.addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        // The details activity answers the app-details action on package URIs, the last fallback.
        packages.addIntentFilterForActivity(details, filter);

        assertTrue(app.call(DEVICE, "openHuaweiAutoLaunch", null).replied);
        assertEquals(startupControl, shadowOf(app.activity).getNextStartedActivity().getComponent());
        // None of this call's own screens are registered, so it falls back to the app-details
        // screen.
        assertTrue(app.call(DEVICE, "openVivoBackgroundPower", null).replied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method no branch knows gets notImplemented rather than an error.
        ChannelReply reply = new RunningApp().start().call(DEVICE, "openSamsungBattery", null);
        assertTrue(reply.notImplemented);
    }

    private static PowerManager.WakeLock wakeLock() throws Exception {
        return (PowerManager.WakeLock) lock("wakeLock");
    }

    private static WifiManager.WifiLock wifiLock() throws Exception {
        return (WifiManager.WifiLock) lock("wifiLock");
    }

    /** KeepAlive keeps its locks to itself, and for the whole process. */
    private static Object lock(String name) throws Exception {
        Field field = KeepAlive.class.getDeclaredField(name);
        // The fields are private, so reflection opens them; get(null) works because they are
        // static.
        field.setAccessible(true);
        return field.get(null);
    }
}
