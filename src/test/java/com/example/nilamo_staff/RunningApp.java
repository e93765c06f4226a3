/*
 * Starts MainActivity with a given launch intent through Robolectric's ActivityController,
 * optionally with the terminal installed first, and replaces the Dart end of the engine's
 * messenger with a recorder. Calls from Dart go in through the messenger with a ChannelReply; call
 * waits for the reply by idling the main looper, send does not. installTerminal has to come before
 * start so the bind made at launch finds the service.
 */
package com.example.nilamo_staff;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import channel.MethodCall;

import ir.sep.android.smartpos.Terminal;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import replies.ChannelReply;

/**
 * The app started under Robolectric as Android starts it, and the Dart side, as far as the tests
 * and the start example play it: calls go through the engine's messenger, calls to Dart are kept.
 */
final class RunningApp {
    static final String SEP_PACKAGE = "ir.sep.android.smartpos";
    static final String ORDER_EXTRA = "ir.nilamo.staff.ORDER_ID";

    /**
     * The binder the proxy service hands out, and what answers card screens in AppStart.
     */
    final Terminal terminal = new Terminal("13061215", "6037991234561234");
    /**
     * Each call to Dart as "method arguments", e.g. "openOrder 42".
     */
    final List<String> dartCalls = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Puts the SmartPOS app on the device: its package and the binder of its AIDL service. */
    RunningApp installTerminal() {
        PackageInfo info = new PackageInfo();
        info.packageName = SEP_PACKAGE;
        // Installing the package is what lets the app find the terminal.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Binding that component hands the app this terminal as the service binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(SEP_PACKAGE, "ir.sep.android.Service.Proxy"), terminal);
        return this;
    }

    /** The launcher's intent for the app, as a notification carrying an order id would send it. */
    static Intent launchIntent(Integer orderId) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (orderId != null) {
            // Stored as an int extra; a null id leaves the intent without one.
            launch.putExtra(ORDER_EXTRA, orderId.intValue());
        }
        return launch;
    }

    RunningApp start(Intent launch) {
        // Android's BitmapFactory gives no bitmap for bytes that are no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // setup runs create, start, resume and visible, so the activity is fully up when this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Replaced after setup, so calls to Dart made during launch are not recorded.
        activity.engine.executor.messenger.dart =
                (channel, call, callback) -> dartCalls.add(call.method + " " + call.arguments);
        return this;
    }

    RunningApp start() {
        return start(launchIntent(null));
    }

    /** Sends a call from Dart; its reply may come later (see await). */
    ChannelReply send(String channel, String method, Object arguments) {
        ChannelReply reply = new ChannelReply();
        // The reply is the result handed to the app's handler; its replied flag turns true when
        // the handler answers.
        activity.engine.executor.messenger.send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Sends a call from Dart and lets the main looper run until its reply comes. */
    ChannelReply call(String channel, String method, Object arguments) {
        return await(send(channel, method, arguments));
    }

    static ChannelReply await(ChannelReply reply) {
        long deadline = System.currentTimeMillis() + 20_000;
        // Idles every 5 ms until the reply arrives or 20 seconds pass; a reply still missing then
        // is returned with replied false.
        while (!reply.replied && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle runs whatever the reply posted to the main looper.
        idle();
        return reply;
    }

    static void idle() {
        // Runs every task already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
