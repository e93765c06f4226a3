/*
 * Runs as a JUnit test so Robolectric can host the app, but loops over standard input until it
 * ends. Each line becomes one call through RunningApp.send, and its reply waits in outstanding,
 * which keeps the method name for printing and the order calls were sent. Between lines settle
 * runs the app and prints what happened.
 */
package com.example.nilamo_staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import replies.ChannelReply;

/**
 * The start example: starts the app under Robolectric and plays the Dart side. It reads one call a
 * line from standard input, {@code <channel> <method> [json arguments]}, and prints each reply,
 * each activity that the app starts and each call that the app makes to Dart. It also plays the
 * device: the SmartPOS terminal answers each card screen once Dart has sent its next call (or has
 * no more), the user grants the overlay permission on its settings screen, and Android hands the
 * app's own launcher intent to the running activity. -DorderId=N launches the app with that order.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final RunningApp app = new RunningApp();
    private final List<Intent> cardScreens = new ArrayList<>();
    private final Map<ChannelReply, String> outstanding = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        String orderId = System.getProperty("orderId");
        // Without -DorderId the app is launched as from the launcher, with no order extra.
        app.installTerminal().start(RunningApp.launchIntent(orderId == null ? null : Integer.valueOf(orderId)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 3 keeps a JSON argument with spaces in one piece: "device_settings
            // setKeepAlive {"enabled": true}" splits into the channel, the method and the whole
            // object.
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines and lines with only a channel are skipped without echoing.
            if (parts.length < 2) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Screens started by earlier calls are copied and cleared now; they are answered after
            // the new call is sent, and screens the new call starts wait for the line after.
            List<Intent> waiting = new ArrayList<>(cardScreens);
            cardScreens.clear();
            // Without a third part the call carries null arguments.
            Object arguments = parts.length == 3 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            outstanding.put(app.send(parts[0], parts[1], arguments), parts[1]);
            waiting.forEach(this::answerCardScreen);
            settle();
        }
        // At end of input no further call will come, so every screen still up is answered before
        // the last settle.
        new ArrayList<>(cardScreens).forEach(this::answerCardScreen);
        cardScreens.clear();
        settle();
    }

    /** Runs the app until every reply has come but those that wait for a card screen. */
    private void settle() throws InterruptedException {
        // The 30-second deadline keeps a reply that never comes from hanging the run; settle just
        // stops waiting.
        long deadline = System.currentTimeMillis() + 30_000;
        // Loops until the unanswered calls are no more than the card screens held, taken as one
        // reply waiting per screen, or until the deadline passes.
        do {
            RunningApp.idle();
            // Each started activity is taken from Robolectric's queue, printed as an intent URI
            // and handled as the device would.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started.toUri(0));
                playDevice(started);
            }
            app.dartCalls.forEach(call -> System.out.println("dart " + call));
            app.dartCalls.clear();
            // Replies print in send order as they arrive and leave outstanding, so each is printed
            // once.
            for (Iterator<Map.Entry<ChannelReply, String>> it = outstanding.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<ChannelReply, String> entry = it.next();
                if (entry.getKey().replied) {
                    System.out.println(entry.getValue() + ": " + describe(entry.getKey()));
                    it.remove();
                }
            }
            Thread.sleep(5);
        } while (outstanding.size() > cardScreens.size() && System.currentTimeMillis() < deadline);
    }

    private void playDevice(Intent started) {
        // A screen of the terminal's package is held; the overlay settings screen grants
        // permission at once; an intent for the app's own component goes back to the running
        // activity as a new intent.
        if (started.getComponent() != null && started.getComponent().getPackageName().equals(RunningApp.SEP_PACKAGE)) {
            cardScreens.add(started);
        } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
        } else if (started.getComponent() != null && started.getComponent().equals(app.activity.getComponentName())) {
            app.controller.newIntent(started);
        }
    }

    private void answerCardScreen(Intent screen) {
        // The result data comes from terminal.pay for that screen and is delivered with RESULT_OK
        // to the activity that started it.
        shadowOf(app.activity).receiveResult(screen, Activity.RESULT_OK, app.terminal.pay(screen));
    }

    private static String describe(ChannelReply reply) {
        // notImplemented is checked first, then an error code, else the result as JSON, e.g.
        // "success true".
        if (reply.notImplemented) {
            return "notImplemented";
        }
        if (reply.errorCode != null) {
            return "error " + reply.errorCode + " " + reply.errorMessage;
        }
        return "success " + JSONObject.wrap(reply.result);
    }

    /** JSON as Dart's standard codec would hand it over; an array of numbers is a Uint8List. */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            // Every array becomes bytes; each number keeps its low eight bits, so 255 turns into
            // -1 and 256 into 0.
            byte[] bytes = new byte[((JSONArray) json).length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) ((JSONArray) json).getInt(i);
            }
            return bytes;
        }
        // JSON null becomes Java null; strings, numbers and booleans pass through as org.json
        // parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
