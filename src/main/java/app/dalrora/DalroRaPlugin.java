package app.dalrora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import binding.ActivityAware;
import binding.ActivityPluginBinding;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.MethodChannel;
import channel.NewIntentListener;
import channel.ResultCallback;

import engine.EngineActivityBinding;

import plugin.FlutterPlugin;
import plugin.PluginBinding;

/**
 * Flutter plugin on the order launcher channel: opens the app for an order id,
 * handles the overlay permission and hands order ids from launch intents to Dart.
 */
public class DalroRaPlugin
    implements FlutterPlugin,
        MethodCallHandler,
        ActivityAware,
        NewIntentListener {

    private static final String CHANNEL = "ir.nilamo.staff/order_launcher";
    /** Extra read by {@link #extractOrderId} from a launch/new intent. */
    private static final String EXTRA_ORDER_ID = "ir.nilamo.staff.ORDER_ID";

    /**
     * Elapsed-realtime deadline before which a new "open" is answered with `busy`.
     */
    public static volatile long openBusyUntilMs = 0L;

    /** Pulls a valid (non-zero) orderId off [intent] and removes the extra so it is
     *  not read again. Shared by {@link #onAttachedToActivity} and {@link #onNewIntent}. */
    public static Integer extractOrderId(Intent intent) {
        // A null intent or a missing extra returns null and leaves the intent unchanged.
        if (intent == null || !intent.hasExtra(EXTRA_ORDER_ID)) return null;
        int orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0);
        // The extra is removed before the history and zero checks, so even an ignored intent loses
        // it. getIntExtra yields 0 for a missing or non-int value, which is why 0 means "no
        // order".
        intent.removeExtra(EXTRA_ORDER_ID);
        // Ignore relaunches from recent tasks.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null;
        if (orderId == 0) return null;
        return orderId;
    }

    public MethodChannel channel;
    public Context context;
    public ActivityPluginBinding activityBinding;

    /**
     * The orderId the launching intent carried, captured in {@link #onAttachedToActivity}
     * and drained via {@code takeInitialOrderId}.
     */
    public Integer initialOrderId;

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        ((EngineActivityBinding) binding).newIntentListeners.add(this);
        Activity activity = ((EngineActivityBinding) binding).activity;
        Integer orderId = extractOrderId(activity.getIntent());
        // A value is only overwritten by a present id. A reattach whose intent has no extra keeps
        // any id not yet taken.
        if (orderId != null) initialOrderId = orderId;
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // A config change is handled like a full detach. onReattachedToActivityForConfigChanges
        // registers the listener again.
        onDetachedFromActivity();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public final void onDetachedFromActivity() {
        if (activityBinding != null) {
            ((EngineActivityBinding) activityBinding).newIntentListeners.remove(this);
        }
        activityBinding = null;
    }

    @Override
    public final boolean onNewIntent(Intent intent) {
        Integer orderId = extractOrderId(intent);
        // With no channel (after engine detach) the id is dropped, because the extra is already
        // gone from the intent.
        if (orderId != null && channel != null) {
            channel.invokeMethod("openOrder", orderId, null);
        }
        // Returning false lets other listeners see the intent as well.
        return false;
    }

    @Override
    public final void onAttachedToEngine(PluginBinding binding) {
        context = binding.applicationContext;
        channel = new MethodChannel(binding.binaryMessenger, CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromEngine(PluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
        context = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, ResultCallback reply) {
        switch (call.method) {
            case "open": {
                Integer orderId = (Integer) call.argument("orderId");
                // Outcome for Dart: "opened", "busy", "no_permission" or "failed".
                String result = "failed";
                if (orderId != null) {
                    // Compared on the elapsed-realtime clock, which wall-clock changes do not
                    // affect. With the default 0 this never reports busy.
                    if (SystemClock.elapsedRealtime() < openBusyUntilMs) {
                        result = "busy";
                    } else {
                        // Without overlay permission, no launch is attempted.
                        if (!Settings.canDrawOverlays(context)) {
                            result = "no_permission";
                        } else {
                            // Relaunch the main activity with the orderId as an extra;
                            // a running SINGLE_TOP instance receives it in onNewIntent.
                            Intent launch = context.getPackageManager()
                                    .getLaunchIntentForPackage(context.getPackageName());
                            // The result stays "failed" when the package has no launch intent.
                            if (launch != null) {
                                launch.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                launch.putExtra(EXTRA_ORDER_ID, orderId.intValue());
                                // Turn the screen on for the launch when the device is not interactive.
                                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                // The wake lock is only taken when the screen is off.
                                if (pm != null && !pm.isInteractive()) {
                                    PowerManager.WakeLock wl = pm.newWakeLock(
                                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                                    | PowerManager.ON_AFTER_RELEASE,
                                            "example:order-open");
                                    // Wakes the screen for up to 10 000 ms around the launch.
                                    wl.acquire(10_000L); // released automatically after the timeout.
                                }
                                try {
                                    context.startActivity(launch);
                                    result = "opened";
                                } catch (RuntimeException ignored) {
                                    // Reported to Dart as "failed".
                                }
                            }
                        }
                    }
                }
                reply.success(result);
                break;
            }
            case "takeInitialOrderId": {
                // Hand Dart the orderId the app was launched with, if any, and clear it.
                Integer taken = initialOrderId;
                // The id is cleared on the first take, so any later call returns null.
                initialOrderId = null;
                reply.success(taken);
                break;
            }
            case "requestOverlayPermission": {
                // Send the user to the "Display over other apps" system
                // screen. Falls back to the app's details page when that
                // screen cannot be opened.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:" + context.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Both the normal and the fallback path answer with success(null).
                    context.startActivity(fallback);
                }
                reply.success(null);
                break;
            }
            case "canDrawOverlays": {
                reply.success(Settings.canDrawOverlays(context));
                break;
            }
            default:
                reply.notImplemented();
        }
    }
}
