package replies;

import channel.ResultCallback;

/**
 * Stand-in for the reply that Flutter's messenger hands a channel's handler for a call from Dart:
 * it keeps the one answer that the handler gives.
 */
public class ChannelReply implements ResultCallback {
    public volatile boolean replied;
    public Object result;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;
    public boolean notImplemented;

    /**
     * A second answer just overwrites the fields here; Flutter's reply throws
     * IllegalStateException instead.
     */
    @Override
    public void success(Object result) {
        this.result = result;
        replied = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        errorDetails = details;
        replied = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        replied = true;
    }
}
