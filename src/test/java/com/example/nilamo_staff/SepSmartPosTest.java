/*
 * Drives the SEP SmartPOS method channel of a RunningApp that has a Terminal installed, under
 * Robolectric. A purchase is sent on the channel and starts a card screen activity. The test takes
 * that intent from Robolectric's started-activity queue, answers it through the activity's shadow,
 * and only then awaits the channel reply, which carries fields from that answer. The answer comes
 * either from Terminal.pay, which charges a fresh RefNum, or from hand-made intents for cancelled,
 * failed and unverified outcomes. Recover, acknowledge, reprint, reverseOpen and printBitmap go
 * through app.call, and the tests read those replies straight away.
 */
package com.example.nilamo_staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.dalrora.DalroRaPlugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replies.ChannelReply;

@RunWith(RobolectricTestRunner.class)
public class SepSmartPosTest {
    private static final String POS = "com.example.nilamo_staff/sep_smartpos";

    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own app
     * and terminal: no RefNum, paperOut flag or pending purchase carries over.
     */
    private final RunningApp app = new RunningApp().installTerminal().start();

    /** Sends a purchase and answers its card screen with the given result. */
    private Map<?, ?> purchase(String resNum, int resultCode, Intent data) {
        ChannelReply reply = app.send(POS, "purchase", Map.of("amount", "120000", "resNum", resNum));
        // The card screen has to be answered before await; the reply to the purchase is built from
        // this result.
        shadowOf(app.activity).receiveResult(cardScreen(), resultCode, data);
        return (Map<?, ?>) RunningApp.await(reply).result;
    }

    /**
     * getNextStartedActivity removes the intent it returns from the queue, so each call takes a
     * different screen, and it gives null when nothing was started.
     */
    private static Intent cardScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Map<?, ?> paidPurchase(String resNum) {
        ChannelReply reply = app.send(POS, "purchase", Map.of("amount", "120000", "resNum", resNum));
        Intent screen = cardScreen();
        // The channel's "amount" argument reaches the card screen as its "Amount" extra.
        assertEquals("120000", screen.getStringExtra("Amount"));
        // Terminal.pay copies the request's "ResNum" extra into its result, which is why the reply
        // echoes the resNum.
        shadowOf(app.activity).receiveResult(screen, Activity.RESULT_OK, app.terminal.pay(screen));
        return (Map<?, ?>) RunningApp.await(reply).result;
    }

    @Test
    public void purchasePaysAndRecoverFindsItUntilAcknowledged() {
        Map<?, ?> paid = paidPurchase("R-1");
        assertEquals(true, paid.get("success"));
        assertEquals("R-1", paid.get("resNum"));
        // Terminal.pay masks the card number as its first six digits, six asterisks and its last
        // four digits.
        assertEquals("603799******1234", paid.get("pan"));
        assertEquals("13061215", paid.get("terminalId"));
        // paperOut starts false, so the terminal's print calls return OK.
        assertEquals(false, paid.get("receiptLost"));

        Map<?, ?> recovered = (Map<?, ?>) app.call(POS, "recover", Map.of("resNum", "R-1")).result;
        assertEquals(true, recovered.get("found"));
        assertEquals(paid.get("refNum"), recovered.get("refNum"));
        assertEquals(true, recovered.get("success"));
        app.call(POS, "acknowledge", Map.of("resNum", "R-1"));
        // After acknowledge, recover returns a map that holds only found=false.
        assertEquals(Map.of("found", false), app.call(POS, "recover", Map.of("resNum", "R-1")).result);
    }

    @Test
    public void reprintAndReverseOpenReachTheTerminal() {
        // In a fresh Terminal, lastRefNum starts at 100000000000, so this first payment gets
        // RefNum "100000000001".
        String refNum = (String) paidPurchase("R-2").get("refNum");
        // 0 is Terminal.OK, which the terminal's print calls return while paperOut is false.
        assertEquals(0, ((Map<?, ?>) app.call(POS, "reprint", Map.of("refNum", refNum)).result).get("code"));
        // Terminal.ReverseTransaction removes the RefNum from its charged set on the first call,
        // so the second call gets UNKNOWN_TRANSACTION (-2).
        assertEquals(Map.of("code", 0), app.call(POS, "reverseOpen", Map.of("refNum", refNum)).result);
        assertEquals(Map.of("code", -2), app.call(POS, "reverseOpen", Map.of("refNum", refNum)).result);
    }

    @Test
    public void printBitmapPrintsImagesAndRefusesOtherBytes() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 8x8 PNG written by ImageIO gives image bytes that can be decoded. The three bytes
        // used below cannot be decoded.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<?, ?> printed = (Map<?, ?>) app.call(POS, "printBitmap", Map.of("bytes", png.toByteArray())).result;
        assertEquals(true, printed.get("success"));
        assertEquals("INVALID_BITMAP", app.call(POS, "printBitmap", Map.of("bytes", new byte[] {1, 2, 3})).errorCode);
        // With no "bytes" key at all, the error is INVALID_ARGUMENT rather than INVALID_BITMAP.
        assertEquals("INVALID_ARGUMENT", app.call(POS, "printBitmap", Map.of()).errorCode);
    }

    @Test
    public void secondPurchaseWhileOneIsPendingIsBusy() {
        // send leaves R-3's card screen unanswered, so that purchase is still pending when R-4
        // arrives.
        app.send(POS, "purchase", Map.of("amount", "1", "resNum", "R-3"));
        assertEquals("BUSY", app.call(POS, "purchase", Map.of("amount", "1", "resNum", "R-4")).errorCode);
        // Cancelling the pending screen ends R-3's purchase before the test finishes.
        shadowOf(app.activity).receiveResult(cardScreen(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void cancelledOrFailedCardScreenGivesFailureMap() {
        Map<?, ?> cancelled = purchase("R-5", Activity.RESULT_CANCELED, null);
        assertEquals(false, cancelled.get("success"));
        assertEquals("پرداخت لغو شد.", cancelled.get("message"));

        // Here the result code is OK but State is 4444. The reply carries that state and a fixed
        // connection message, not the terminal's "network down" text.
        Map<?, ?> noConnection = purchase("R-6", Activity.RESULT_OK,
                new Intent().putExtra("State", 4444).putExtra("result", "network down"));
        assertEquals(4444, noConnection.get("state"));
        assertEquals("ارتباط کارتخوان با بانک برقرار نشد. اتصال اینترنت را بررسی کنید و دوباره امتحان کنید.",
                noConnection.get("message"));

        // With State 51 the terminal's "result" text becomes the message, and
        // "NotSentAdviceRefNum" is returned as openRefNum.
        Map<?, ?> declined = purchase("R-7", Activity.RESULT_OK, new Intent().putExtra("State", 51)
                .putExtra("result", "موجودی کافی نیست").putExtra("NotSentAdviceRefNum", "999"));
        assertEquals("موجودی کافی نیست", declined.get("message"));
        assertEquals("999", declined.get("openRefNum"));
    }

    @Test
    public void unverifiedChargeIsReportedAndRecoverable() {
        // RefNum "555" never went through Terminal.pay, so it is not in the terminal's charged
        // set, and VerifyTransaction would give UNKNOWN_TRANSACTION for it.
        Intent charged = new Intent().putExtra("State", 0).putExtra("RefNum", "555").putExtra("ResNum", "R-8");
        Map<?, ?> unverified = purchase("R-8", Activity.RESULT_OK, charged);
        // The whole map is compared, so the reply must hold exactly these four keys.
        assertEquals(Map.of("success", false, "charged", true, "refNum", "555", "message", "تاییدیه\u200cی تراکنش انجام نشد."),
                unverified);
        Map<?, ?> recovered = (Map<?, ?>) app.call(POS, "recover", Map.of("resNum", "R-8")).result;
        assertEquals(true, recovered.get("found"));
        // Recover keeps the charged flag of a purchase that was charged but not verified.
        assertEquals(true, recovered.get("charged"));
    }

    @Test
    public void paperOutSetsReceiptLost() {
        // With paperOut set, every print call returns PRINT_NO_PAPER (2) instead of OK.
        app.terminal.paperOut = true;
        assertEquals(true, paidPurchase("R-9").get("receiptLost"));
    }

    @Test
    public void cardScreenThatCannotStartIsNotAvailable() {
        // With activity checking on, Robolectric refuses to start an intent that no activity
        // resolves, so the card screen cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ChannelReply reply = app.call(POS, "purchase", Map.of("amount", "1", "resNum", "R-10"));
        assertEquals("SMARTPOS_NOT_AVAILABLE", reply.errorCode);
        // A purchase whose card screen failed to start must leave DalroRaPlugin.openBusyUntilMs at
        // 0.
        assertEquals(0L, DalroRaPlugin.openBusyUntilMs);
        assertNull(cardScreen());
    }
}
