/*
 * Flutter host activity that serves two method channels from native code. Calls on the first
 * channel are checked for their required arguments and passed, with their result callback, to a
 * SepSmartPosBridge created on first use. That bridge is bound in onCreate, unbound in onDestroy
 * and also fed every activity result. Calls on the second channel detect the device maker, report
 * install and battery-optimization state, switch KeepAlive on or off, and open vendor settings
 * screens through tryStart, which tries candidate intents in order. Missing arguments get
 * INVALID_ARGUMENT errors, and unknown method names get notImplemented.
 */
package com.example.nilamo_staff;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import channel.MethodCall;
import channel.MethodChannel;
import channel.ResultCallback;

import com.example.nilamo_staff.smartpos.SepSmartPosBridge;

import engine.Engine;

import executor.Messenger;

import handlers.ChannelCallHandler;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.FlutterActivity;

import java.util.Locale;

import lambdas.IndexedFunction;

import replies.ChannelReply;

import kotlin.Lazy;
import runtime.SynchronizedLazy;

public final class MainActivity extends FlutterActivity {

    /**
     * getSmartPosBridge casts the lazy value to SepSmartPosBridge, so whatever this initializer
     * yields must be that type or the cast throws ClassCastException.
     */
    private final Lazy smartPosBridge = new SynchronizedLazy(new IndexedFunction(1, this));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding comes after super.onCreate, and onDestroy unbinds before super.onDestroy, so the
        // binding lives only inside this activity's lifetime.
        getSmartPosBridge().bindService();
    }

    @Override
    public void onDestroy() {
        // Unbind runs first, while the activity is still valid, which reverses the bind order in
        // onCreate.
        getSmartPosBridge().unbindService();
        super.onDestroy();
    }

    @Override
    public void configureFlutterEngine(Engine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Both channels share the engine's messenger, and each gets its own ChannelCallHandler
        // that differs only in the index 0 or 1 passed with this activity.
        Messenger messenger = flutterEngine.executor.messenger;
        (new MethodChannel(messenger, "com.example.nilamo_staff/sep_smartpos")).setMethodCallHandler(new ChannelCallHandler(this, 0));

        (new MethodChannel(messenger, "com.example.nilamo_staff/device_settings")).setMethodCallHandler(new ChannelCallHandler(this, 1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the bridge whatever its request code, so any filtering by
        // requestCode is up to handleActivityResult.
        getSmartPosBridge().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each case reads its arguments by casting, so an argument of the wrong type throws
     * ClassCastException instead of producing an INVALID_ARGUMENT error. Valid calls hand the
     * result callback to the bridge, which then answers.
     */
    private static final void handleSepSmartPosMethod(MainActivity activity, MethodCall call, ResultCallback result) {
        String resNum;
        byte[] bytes;
        String refNum;
        String amount;
        // A null method name would make this string switch throw NullPointerException.
        switch (call.method) {
            case "purchase":
                amount = (String) call.argument("amount");
                resNum = (String) call.argument("resNum");
                // Both values are required: amount "1000" with resNum missing is rejected, and the
                // bridge is never called.
                if (amount != null && resNum != null) {
                    activity.getSmartPosBridge().purchase(amount, resNum, result);
                    return;
                }

                result.error("INVALID_ARGUMENT", "amount \u0648 resNum \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a.", null);
                return;
            case "reverseOpen":
                refNum = (String) call.argument("refNum");
                if (refNum == null) {
                    result.error("INVALID_ARGUMENT", "refNum \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a.", null);
                    return;
                }

                activity.getSmartPosBridge().reverseOpen(refNum, result);
                return;
            case "reprint":
                refNum = (String) call.argument("refNum");
                if (refNum == null) {
                    result.error("INVALID_ARGUMENT", "refNum \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a.", null);
                    return;
                }

                activity.getSmartPosBridge().reprint(refNum, result);
                return;
            case "recover":
                resNum = (String) call.argument("resNum");
                if (resNum == null) {
                    result.error("INVALID_ARGUMENT", "resNum \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a.", null);
                    return;
                }

                activity.getSmartPosBridge().recover(resNum, result);
                return;
            // acknowledge never rejects: a missing resNum only skips the bridge, and the call
            // still succeeds.
            case "acknowledge":
                resNum = (String) call.argument("resNum");
                if (resNum != null) {
                    activity.getSmartPosBridge().acknowledge(resNum);
                }

                // This case replies here rather than through the bridge, because acknowledge
                // passes the bridge no result callback.
                result.success(null);
                return;
            case "printBitmap":
                // The bytes must arrive as a byte[]; any other type fails the cast before the null
                // check.
                bytes = (byte[]) call.argument("bytes");
                if (bytes == null) {
                    result.error("INVALID_ARGUMENT", "bytes \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a.", null);
                    return;
                }

                activity.getSmartPosBridge().printBitmap(bytes, result);
                return;
            default:
        }

        // Every known method returns from inside the switch, so only unknown names get here.
        result.notImplemented();
    }

    private final SepSmartPosBridge getSmartPosBridge() {
        // Through kotlin.Lazy, the first call creates the bridge, and later calls return that same
        // instance.
        return (SepSmartPosBridge) this.smartPosBridge.getValue();
    }

    private static final SepSmartPosBridge newSmartPosBridge(MainActivity activity) {
        return new SepSmartPosBridge(activity);
    }

    /**
     * This compiles only because ChannelReply is a ResultCallback, the type the private handler
     * expects.
     */
    public static void handleSepSmartPosCall(MainActivity activity, MethodCall call, ChannelReply result) {
        handleSepSmartPosMethod(activity, call, result);
    }

    public static SepSmartPosBridge createSmartPosBridge(MainActivity activity) {
        return newSmartPosBridge(activity);
    }

    /**
     * Answers each call with a value, with null, or by starting an activity through tryStart.
     * Starting an activity always ends in success, even when nothing opened.
     */
    private static final void handleDeviceSettingsMethod(MainActivity activity, MethodCall call, ResultCallback result) {
        switch (call.method) {
            case "detectOem": {
                Locale locale = Locale.ROOT;

                // Lower-casing with Locale.ROOT keeps these comparisons unaffected by locales with
                // special case rules, such as the Turkish dotless i.
                String manufacturer = Build.MANUFACTURER.toLowerCase(locale);

                String brand = Build.BRAND.toLowerCase(locale);

                String miuiProp = System.getProperty("ro.miui.ui.version.name");
                // Only a non-null, non-empty property counts; an empty string is treated like a
                // missing one.
                boolean isMiui = miuiProp != null && miuiProp.length() != 0;
                String oem;

                // The four vendor groups are tested in order and the first match wins. Each nested
                // branch first sets oem to the next candidate and only overwrites it if that test
                // also fails. A device matching no group and without the property ends with
                // "other".
                if (!manufacturer.equals("xiaomi") && !brand.equals("xiaomi") && !brand.equals("redmi") && !brand.equals("poco") && !isMiui) {
                    oem = "huawei";
                    if (!manufacturer.equals("huawei") && !brand.equals("huawei") && !manufacturer.equals("honor") && !brand.equals("honor")) {
                        oem = "oppo";
                        if (!manufacturer.equals("oppo") && !brand.equals("oppo") && !manufacturer.equals("realme") && !brand.equals("realme") && !manufacturer.equals("oneplus") && !brand.equals("oneplus")) {
                            oem = "vivo";
                            if (!manufacturer.equals("vivo") && !brand.equals("vivo") && !brand.equals("iqoo")) {
                                oem = "other";
                            }
                        }
                    }
                } else {
                    oem = "miui";
                }

                result.success(oem);
                return;
            }
            case "isSmartPosInstalled": {
                boolean isInstalled;
                try {
                    // Flags 0 asks for no extra package details. Any failure, including a missing
                    // package, counts as not installed.
                    activity.getPackageManager().getPackageInfo("ir.sep.android.smartpos", 0);
                    isInstalled = true;
                } catch (Throwable e) {
                    isInstalled = false;
                }

                result.success(isInstalled);
                return;
            }
            case "setKeepAlive":
                // Only a value equal to Boolean.TRUE acquires the locks. False, null or a missing
                // argument releases them.
                if (Intrinsics.areEqual(call.argument("enabled"), Boolean.TRUE)) {
                    KeepAlive.INSTANCE.acquire(activity);
                } else {
                    KeepAlive.INSTANCE.release();
                }

                result.success(null);
                return;
            case "requestIgnoreBatteryOptimization": {
                // The per-app exemption request is tried first, then the general optimization
                // list, and only then tryStart's fallback.
                Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                request.setData(Uri.parse("package:" + activity.getPackageName()));
                Intent settings = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                activity.tryStart(result, new Intent[]{request, settings});
                return;
            }
            case "isIgnoringBatteryOptimizations": {
                // "power" is the value of Context.POWER_SERVICE, so this is the same PowerManager
                // that KeepAlive obtains.
                PowerManager powerManager = (PowerManager) activity.getSystemService("power");
                result.success(powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
                return;
            }
            case "openMiuiSecurityCenter": {
                Intent securityCenter = new Intent();
                // An explicit component that is missing makes startActivity throw, so tryStart
                // moves on to the launcher intent for the same package.
                securityCenter.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.securitycenter.MainActivity"));
                Intent launcher = new Intent();
                launcher.setPackage("com.miui.securitycenter");
                launcher.setAction("android.intent.action.MAIN");
                launcher.addCategory("android.intent.category.LAUNCHER");
                activity.tryStart(result, new Intent[]{securityCenter, launcher});
                return;
            }
            case "openMiuiAutoStart": {
                Intent autoStart = new Intent();
                autoStart.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                Intent permEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
                permEditor.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                permEditor.putExtra("extra_pkgname", activity.getPackageName());
                // The auto-start screen is preferred, and the permission editor for this package
                // is the second choice.
                activity.tryStart(result, new Intent[]{autoStart, permEditor});
                return;
            }
            case "openMiuiPowerKeeper": {
                // Despite the case name, only the standard exemption request is sent, so a failure
                // goes straight to the app-details fallback.
                Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                request.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.tryStart(result, new Intent[]{request});
                return;
            }
            case "openMiuiPermissionEditor": {
                Intent permEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
                permEditor.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                permEditor.putExtra("extra_pkgname", activity.getPackageName());
                activity.tryStart(result, new Intent[]{permEditor});
                return;
            }
            case "openHuaweiAutoLaunch": {
                Intent startupList = new Intent();
                startupList.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                Intent startupControl = new Intent();
                startupControl.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                Intent mainProxy = new Intent();
                mainProxy.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.mainProxy.MainProxyActivity"));
                // Three screens of the same package are tried in order before the app-details
                // fallback.
                activity.tryStart(result, new Intent[]{startupList, startupControl, mainProxy});
                return;
            }
            case "openHuaweiProtectedApps": {
                Intent protect = new Intent();
                protect.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                Intent protectApp = new Intent();
                protectApp.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.protectapp.ui.ProtectAppActivity"));
                Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                request.setData(Uri.parse("package:" + activity.getPackageName()));
                // The standard exemption request comes last, so the vendor screens take precedence
                // whenever one of them starts.
                activity.tryStart(result, new Intent[]{protect, protectApp, request});
                return;
            }
            case "openOppoAutoLaunch": {
                Intent coloros = new Intent();
                coloros.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"));
                Intent colorosStartup = new Intent();
                colorosStartup.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startupapp.StartupAppListActivity"));
                Intent oppoStartup = new Intent();
                oppoStartup.setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
                Intent realme = new Intent();
                realme.setComponent(new ComponentName("com.realme.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"));
                Intent oneplus = new Intent();
                oneplus.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
                Intent powerUsage = new Intent();
                powerUsage.setComponent(new ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.powersaving.PowerUsageModelActivity"));
                Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                request.setData(Uri.parse("package:" + activity.getPackageName()));
                // Seven candidates across several vendor packages, with the first that starts
                // winning. The standard exemption request is last, ahead of only the app-details
                // fallback.
                activity.tryStart(result, new Intent[]{coloros, colorosStartup, oppoStartup, realme, oneplus, powerUsage, request});
                return;
            }
            case "openVivoBackgroundPower": {
                Intent excessivePower = new Intent();
                excessivePower.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
                Intent whiteList = new Intent();
                whiteList.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                Intent bgStartUp = new Intent();
                bgStartUp.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                request.setData(Uri.parse("package:" + activity.getPackageName()));
                // The order is fixed by this array: three vendor screens first, then the standard
                // exemption request.
                activity.tryStart(result, new Intent[]{excessivePower, whiteList, bgStartUp, request});
                return;
            }
            default:
        }

        result.notImplemented();
    }

    public static void handleDeviceSettingsCall(MainActivity activity, MethodCall call, ChannelReply result) {
        handleDeviceSettingsMethod(activity, call, result);
    }

    /** Starts the first intent that opens; otherwise falls back to the app details screen. */
    private final void tryStart(ResultCallback result, Intent... intents) {
        // Candidates are tried in array order. A startActivity that throws anything, such as
        // ActivityNotFoundException or SecurityException, moves on to the next one, and the first
        // start that succeeds answers the call.
        for (Intent intent : intents) {
            try {
                startActivity(intent);
            } catch (Throwable e) {
                continue;
            }

            result.success(null);
            return;
        }

        // Reached only when every candidate threw, or when the array was empty.
        try {
            Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            details.setData(Uri.parse("package:" + this.getPackageName()));
            this.startActivity(details);
        } catch (Throwable e) {
        }
        // Success is sent even if this fallback also failed, so the caller cannot tell which
        // screen, if any, opened.
        result.success(null);
    }
}
