/*
 * Covers the launcher channel that opens an order over the running app: it needs the overlay
 * permission and an orderId, is busy while a card screen is up, and hands the order to Dart as
 * openOrder once the launch intent reaches the activity. It also checks that a launch order id is
 * taken once and that intents from recent tasks are ignored.
 */
package com.example.nilamo_staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OrderLauncherTest {
    private static final String LAUNCHER = "ir.nilamo.staff/order_launcher";

    @Test
    public void openNeedsOverlayPermissionAndAnOrderId() {
        RunningApp app = new RunningApp().start();
        assertEquals(false, app.call(LAUNCHER, "canDrawOverlays", null).result);
        // Without the permission open answers no_permission.
        assertEquals("no_permission", app.call(LAUNCHER, "open", Map.of("orderId", 42)).result);
        app.call(LAUNCHER, "requestOverlayPermission", null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // An empty argument map, with no orderId, gives failed.
        assertEquals("failed", app.call(LAUNCHER, "open", Map.of()).result);
        assertEquals("opened", app.call(LAUNCHER, "open", Map.of("orderId", 42)).result);
        Intent launch = nextStarted();
        assertEquals(app.activity.getComponentName(), launch.getComponent());
        // SINGLE_TOP lets the running activity take the intent as a new intent rather than
        // starting a second instance.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // Delivering the intent is what makes the activity call Dart, here with "openOrder 42".
        app.controller.newIntent(launch);
        assertEquals(List.of("openOrder 42"), app.dartCalls);
    }

    @Test
    public void openIsBusyWhileCardScreenIsUp() {
        RunningApp app = new RunningApp().installTerminal().start();
        ShadowSettings.setCanDrawOverlays(true);
        // purchase is sent without waiting; its card screen is started and its reply stays open.
        app.send("com.example.nilamo_staff/sep_smartpos", "purchase", Map.of("amount", "1000", "resNum", "R-9"));
        assertEquals("busy", app.call(LAUNCHER, "open", Map.of("orderId", 42)).result);

        // Result code 0 is RESULT_CANCELED with no data; once the screen has closed, open succeeds
        // again.
        shadowOf(app.activity).receiveResult(nextStarted(), 0, null);
        assertEquals("opened", app.call(LAUNCHER, "open", Map.of("orderId", 42)).result);
    }

    @Test
    public void launchOrderIdIsTakenOnce() {
        RunningApp app = new RunningApp().start(RunningApp.launchIntent(17));
        assertEquals(17, app.call(LAUNCHER, "takeInitialOrderId", null).result);
        // The id is cleared on the first take.
        assertNull(app.call(LAUNCHER, "takeInitialOrderId", null).result);
    }

    @Test
    public void intentsFromRecentTasksAreIgnored() {
        Intent fromHistory = RunningApp.launchIntent(17).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        RunningApp app = new RunningApp().start(fromHistory);
        assertNull(app.call(LAUNCHER, "takeInitialOrderId", null).result);
        // Both the first launch and a new intent from history are ignored, so no call reaches
        // Dart.
        app.controller.newIntent(RunningApp.launchIntent(18).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(List.of(), app.dartCalls);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
