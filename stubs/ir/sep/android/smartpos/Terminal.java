package ir.sep.android.smartpos;

import android.content.Intent;
import android.graphics.Bitmap;

import ir.sep.android.Service.IProxy;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the SEP SmartPOS terminal (a device): it answers the card screen
 * (ThirdPartyActivity) as the card holder and the terminal would, keeps the RefNums it charged, and
 * answers the AIDL calls from them and from its printer's state.
 */
public class Terminal extends IProxy.Stub {
    public static final int OK = 0;
    public static final int UNKNOWN_TRANSACTION = -2;
    public static final int PRINT_NO_PAPER = 2;

    public final String terminalId;
    public final String cardNumber;
    public volatile boolean paperOut;
    private final Set<String> charged = new HashSet<>();
    private long lastRefNum = 100000000000L;

    public Terminal(String terminalId, String cardNumber) {
        this.terminalId = terminalId;
        this.cardNumber = cardNumber;
    }

    /** Charges the card for a purchase request and gives the card screen's result intent. */
    public synchronized Intent pay(Intent request) {
        String refNum = String.valueOf(++lastRefNum);
        charged.add(refNum);
        String pan = cardNumber.substring(0, 6) + "******" + cardNumber.substring(cardNumber.length() - 4);
        return new Intent()
                .putExtra("State", 0)
                .putExtra("RefNum", refNum)
                .putExtra("ResNum", request.getStringExtra("ResNum"))
                .putExtra("Pan", pan)
                .putExtra("TerminalId", terminalId);
    }

    @Override
    public synchronized int VerifyTransaction(int type, String refNum, String resNum) {
        return charged.contains(refNum) ? OK : UNKNOWN_TRANSACTION;
    }

    @Override
    public synchronized int ReverseTransaction(int type, String refNum, String resNum) {
        return charged.remove(refNum) ? OK : UNKNOWN_TRANSACTION;
    }

    @Override
    public int PrintByRefNum(String refNum) {
        return printerState();
    }

    @Override
    public int PrintByBitmap(Bitmap bitmap) {
        return printerState();
    }

    @Override
    public int PrintByString(String text) {
        return printerState();
    }

    private int printerState() {
        return paperOut ? PRINT_NO_PAPER : OK;
    }
}
