/*
 * Routes channel calls from the Dart side to static handlers on MainActivity, chosen by the id
 * fixed at construction and given the activity, the call and the result. An unknown id fails on
 * the first call rather than at construction.
 */
package handlers;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.ResultCallback;

import com.example.nilamo_staff.MainActivity;

import replies.ChannelReply;

/** MainActivity's channel handler: 0 takes the sep_smartpos calls, 1 the device_settings calls. */
public final class ChannelCallHandler implements MethodCallHandler {
    private final MainActivity activity;
    private final int id;

    public ChannelCallHandler(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onMethodCall(MethodCall call, ResultCallback result) {
        switch (id) {
            case 0:
                // The result is cast to ChannelReply, so any other ResultCallback fails with
                // ClassCastException before the handler runs.
                MainActivity.handleSepSmartPosCall(activity, call, (ChannelReply) result);
                return;
            case 1:
                MainActivity.handleDeviceSettingsCall(activity, call, (ChannelReply) result);
                return;
            default:
                throw new IllegalArgumentException("No channel handler " + id);
        }
    }
}
