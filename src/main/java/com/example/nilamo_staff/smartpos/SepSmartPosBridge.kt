/*
 * Handles card purchases and receipt printing on a SmartPOS terminal. purchase starts the payment
 * app's activity for a result, and handleActivityResult reads the reply. A successful payment is
 * saved to PendingTransactionStore and then verified over a bound AIDL service. All AIDL calls run
 * on the shared aidlExecutor thread, which may block while waiting for the binding, and every
 * answer is posted back to the main thread through mainHandler. Only one purchase is tracked at a
 * time through pendingResult and pendingResNum; recover answers later for an entry still in the
 * store, and acknowledge removes it.
 */
package com.example.nilamo_staff.smartpos

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import ir.sep.android.Service.IProxy
import java.util.concurrent.Executors
import channel.ResultCallback
import app.dalrora.DalroRaPlugin

/**
 * پل SEP SmartPOS برای پرداخت کارتی و چاپ، از راه سرویس AIDL `ir.sep.android.Service.Proxy`
 * در پکیج `ir.sep.android.smartpos`.
 * متدهای AIDL روی یک executor تک‌رشته‌ای صدا زده می‌شن، نه روی Main thread؛
 * نتیجه با post برمی‌گرده.
 */
class SepSmartPosBridge(private val activity: Activity) {

    /**
     * The binder callbacks write this on the main thread, and awaitService polls it on the
     * executor thread, so it must be volatile.
     */
    @Volatile
    private var service: IProxy? = null
    /**
     * This is non-null while a purchase screen is open; purchase refuses a second call with BUSY
     * until finish clears it.
     */
    private var pendingResult: ResultCallback? = null
    /**
     * This is the fallback ResNum used when the payment app's reply carries none or a blank one.
     */
    private var pendingResNum: String? = null
    private val pendingStore = PendingTransactionStore(activity)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Once unbindService sets this, bindService does nothing, including rebinds that awaitService
     * posts.
     */
    @Volatile
    private var released = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = IProxy.Stub.asInterface(binder)
            Log.i(TAG, "SEP AIDL service connected")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            Log.i(TAG, "SEP AIDL service disconnected")
        }

        override fun onBindingDied(name: ComponentName?) {
            service = null
            // A dead binding is unbound here, so the next awaitService call makes a fresh
            // bindService call.
            try { activity.unbindService(this) } catch (_: Throwable) {}
            Log.i(TAG, "SEP AIDL binding died")
        }
    }

    fun bindService() {
        if (released) return
        val intent = Intent().apply { setClassName(SEP_PACKAGE, AIDL_SERVICE_CLASS) }
        runCatching { activity.bindService(intent, connection, Context.BIND_AUTO_CREATE) }
            .onFailure { Log.w(TAG, "Could not bind SEP AIDL service", it) }
    }

    /**
     * This runs on the executor thread and sleeps there while the bind itself is posted to the
     * main thread. It polls every 250 ms for up to 5000 ms, so it makes at most 20 checks, and
     * returns null if the service never connects.
     */
    private fun awaitService(): IProxy? {
        if (service == null) mainHandler.post { bindService() }
        var waited = 0L
        while (service == null && waited < SERVICE_WAIT_MS) {
            Thread.sleep(SERVICE_POLL_MS); waited += SERVICE_POLL_MS
        }
        return service
    }

    /**
     * Both a missing service and a RemoteException become -1. printMessageFor maps -1 to the
     * generic "service unavailable" text, and verifyWithRetry treats it as a reason to try again.
     */
    private fun aidlCall(action: String, call: (IProxy) -> Int): Int = try {
        awaitService()?.let { call(it) } ?: -1
    } catch (e: RemoteException) {
        Log.e(TAG, "$action failed", e); -1
    }

    fun purchase(amount: String, resNum: String, result: ResultCallback) {
        if (pendingResult != null) {
            result.error("BUSY", "یک تراکنش کارتی دیگر در حال انجام است.", null)
            return
        }
        val intent = Intent().apply {
            putExtra("TransType", TRANS_TYPE_PURCHASE)
            putExtra("Amount", amount)
            putExtra("ResNum", resNum)
            putExtra("AppId", APP_ID.toString())
            putExtra("Timer", 60000)
            component = ComponentName(SEP_PACKAGE, THIRD_PARTY_ACTIVITY)
        }
        pendingResult = result
        pendingResNum = resNum
        // The busy deadline is set on the elapsed-realtime clock; it is reset to 0 when the result
        // arrives or the launch fails.
        DalroRaPlugin.openBusyUntilMs =
            SystemClock.elapsedRealtime() + CARD_SCREEN_HOLD_MS
        // If the activity cannot be started, the busy mark and pending fields are rolled back
        // before SMARTPOS_NOT_AVAILABLE is reported, so the next purchase is not refused as BUSY.
        runCatching { activity.startActivityForResult(intent, REQUEST_CODE_PURCHASE) }
            .onFailure {
                DalroRaPlugin.openBusyUntilMs = 0
                pendingResult = null; pendingResNum = null
                result.error(
                    "SMARTPOS_NOT_AVAILABLE",
                    "اپلیکیشن SmartPos روی این دستگاه در دسترس نیست.",
                    it.message,
                )
            }
    }

    /**
     * This returns false for other request codes so the caller can route them elsewhere. It
     * returns true for the purchase code even with nothing pending; in that case result is null
     * and finish only clears state.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE_PURCHASE) return false
        DalroRaPlugin.openBusyUntilMs = 0
        val result = pendingResult
        // A null Intent and a missing State both give -1, which equals TIMEOUT, but failureMessage
        // checks data == null first, so a null Intent reads as a cancellation.
        val state = data?.getIntExtra("State", -1) ?: -1
        val notSentAdviceRefNum = data?.getStringExtra("NotSentAdviceRefNum")
        val refNum = data?.getStringExtra("RefNum")?.takeIf { it.isNotBlank() }
        val resNum = data?.getStringExtra("ResNum")?.takeIf { it.isNotBlank() } ?: pendingResNum
        // Success needs RESULT_OK, State 0 and a non-blank RefNum; anything else takes the failure
        // branch.
        if (data != null && resultCode == Activity.RESULT_OK && state == 0 && refNum != null) {
            val pan = data.getStringExtra("Pan")
            val terminalId = data.getStringExtra("TerminalId")
            val resNumValue = resNum ?: refNum
            // The entry is stored unverified before verification starts, so recover can still find
            // it under resNumValue if verification never finishes.
            pendingStore.save(PendingTransactionStore.Entry(
                resNum = resNumValue, refNum = refNum, pan = pan,
                terminalId = terminalId, verified = false,
            ))
            aidlExecutor.execute {
                val ok = verifyWithRetry(resNumValue, refNum, resNum.orEmpty())
                // The paper check runs only after verification succeeds, and only then can
                // receiptLost be true.
                val paperOut = ok && isPaperOut()
                mainHandler.post {
                    val payload = if (ok)
                        paidMap(resNumValue, refNum, pan, terminalId) + ("receiptLost" to paperOut)
                    else unverifiedMap(refNum)
                    finish(result, payload)
                }
            }
        } else {
            finish(result, buildMap<String, Any?> {
                put("success", false)
                put("state", state); put("message", failureMessage(state, data))
                // The unsettled reference from the reply is passed on as openRefNum, for example
                // for reverseOpen.
                if (!notSentAdviceRefNum.isNullOrBlank()) put("openRefNum", notSentAdviceRefNum)
            })
        }
        return true
    }

    private fun finish(result: ResultCallback?, payload: Map<String, Any?>) {
        // State is cleared before the callback runs, so the callback can start another purchase
        // right away.
        pendingResult = null; pendingResNum = null
        result?.success(payload)
    }

    fun reverseOpen(refNum: String, result: ResultCallback) {
        aidlExecutor.execute {
            val code = aidlCall("ReverseTransaction") { it.ReverseTransaction(1, refNum, "") }
            mainHandler.post { result.success(mapOf("code" to code)) }
        }
    }

    fun acknowledge(resNum: String) {
        // Only the stored entry is removed; nothing is sent to the service.
        pendingStore.remove(resNum)
    }

    fun reprint(refNum: String, result: ResultCallback) {
        aidlExecutor.execute {
            val code = aidlCall("PrintByRefNum") { it.PrintByRefNum(refNum) }
            mainHandler.post { result.success(printResult(code)) }
        }
    }

    fun printBitmap(png: ByteArray, result: ResultCallback) {
        aidlExecutor.execute {
            // An undecodable image is reported as INVALID_BITMAP without contacting the service.
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: run {
                mainHandler.post {
                    result.error("INVALID_BITMAP", "تصویر فاکتور قابل خواندن نبود.", null)
                }
                return@execute
            }
            val code = aidlCall("PrintByBitmap") { it.PrintByBitmap(bitmap) }
            mainHandler.post { result.success(printResult(code)) }
        }
    }

    /** PrintByString("") وضعیت کاغذ رو چک می‌کنه. */
    private fun isPaperOut(): Boolean =
        aidlCall("PrintByString") { it.PrintByString("") } == PRINT_NO_PAPER

    /**
     * The store lookup runs on the calling thread; an unknown resNum answers found=false at once,
     * and an entry already marked verified skips the AIDL call.
     */
    fun recover(resNum: String, result: ResultCallback) {
        val entry = pendingStore.get(resNum)
            ?: return result.success(mapOf("found" to false))
        aidlExecutor.execute {
            val verified = entry.verified ||
                verifyWithRetry(entry.resNum, entry.refNum, entry.resNum)
            mainHandler.post {
                result.success(
                    (if (verified) paidMap(entry.resNum, entry.refNum, entry.pan, entry.terminalId)
                    else unverifiedMap(entry.refNum))
                        .plus("found" to true),
                )
            }
        }
    }

    /**
     * This makes up to 3 attempts, sleeping 1500 ms between them but not after the last. Codes 0
     * and 1 count as success, -2 stops at once, and any other code, including -1, retries. For
     * example, codes -1, -1, 0 return true after two sleeps.
     */
    private fun verifyWithRetry(resNum: String, refNum: String, retrievalNum: String): Boolean {
        repeat(VERIFY_MAX_ATTEMPTS) { attempt ->
            when (val code = aidlCall("VerifyTransaction") { it.VerifyTransaction(1, refNum, retrievalNum) }) {
                0, 1 -> {
                    // The stored entry is marked verified so that a later recover does not verify
                    // it again.
                    pendingStore.get(resNum)?.let { pendingStore.save(it.copy(verified = true)) }
                    // با کد ۱ رسید با شمارهٔ مرجع دوباره چاپ می‌شه.
                    if (code == 1) aidlCall("PrintByRefNum") { it.PrintByRefNum(refNum) }
                    return true
                }
                -2 -> return false
            }
            if (attempt < VERIFY_MAX_ATTEMPTS - 1) Thread.sleep(VERIFY_RETRY_DELAY_MS)
        }
        return false
    }

    private fun paidMap(
        resNum: String, refNum: String, pan: String?, terminalId: String?
    ): Map<String, Any?> = mapOf(
            "success" to true, "refNum" to refNum, "resNum" to resNum,
            "pan" to pan, "terminalId" to terminalId,
        )

    private fun unverifiedMap(refNum: String): Map<String, Any?> = mapOf(
        "success" to false, "charged" to true, "refNum" to refNum,
        "message" to "تاییدیه\u200cی تراکنش انجام نشد.",
    )

    /**
     * success is true only for PRINT_SUCCESS; the raw code is still passed through.
     */
    private fun printResult(code: Int): Map<String, Any?> = mapOf(
        "success" to (code == PRINT_SUCCESS), "code" to code, "message" to printMessageFor(code),
    )

    private fun printMessageFor(code: Int) = when (code) {
        PRINT_SUCCESS -> "چاپ موفق بود."
        PRINT_BUSY -> "پرینتر مشغول است."
        PRINT_NO_PAPER -> "کاغذ پرینتر تمام شده است."
        PRINT_NO_CUT -> "فرمت پرینت پشتیبانی نمی\u200cشود."
        PRINT_HARDWARE_FAIL -> "خرابی در پرینتر."
        9 -> "شارژ دستگاه برای چاپ کافی نیست؛ دستگاه را به شارژ بزنید."
        PRINT_DATA_TOO_BIG -> "حجم داده\u200cی پرینت بیش از حد مجاز است."
        else -> "چاپ انجام نشد؛ سرویس چاپ دستگاه در دسترس نیست."
    }

    private fun failureMessage(state: Int, data: Intent?): String {
        // The reply's "result" text is used only if it contains at least one character in
        // U+0600..U+06FF; otherwise a local message is chosen from state.
        data?.getStringExtra("result")?.takeIf { msg -> msg.any { it.code in 0x0600..0x06FF } }?.let { return it }
        val fallback = when {
            data == null -> "پرداخت لغو شد."
            state == STATE_NO_CONNECTION -> "ارتباط کارتخوان با بانک برقرار نشد. اتصال اینترنت را بررسی کنید و دوباره امتحان کنید."
            state == TIMEOUT -> "زمان کشیدن کارت تمام شد. دوباره امتحان کنید."
            else -> "تراکنش ناموفق بود."
        }
        return fallback
    }

    fun unbindService() {
        // released is set before unbinding so that a bind awaitService has already posted is
        // ignored.
        released = true
        try { activity.unbindService(connection) } catch (_: Throwable) {}
        service = null
    }

    companion object {
        private const val TAG = "SepSmartPosBridge"
        private const val SEP_PACKAGE = "ir.sep.android.smartpos"
        private const val AIDL_SERVICE_CLASS = "ir.sep.android.Service.Proxy"
        private const val THIRD_PARTY_ACTIVITY = "ir.sep.android.smartpos.ThirdPartyActivity"
        private const val REQUEST_CODE_PURCHASE = 9001
        private const val TRANS_TYPE_PURCHASE = 1
        // در Intent به‌صورت رشته فرستاده می‌شه.
        private const val APP_ID = 1
        private const val VERIFY_MAX_ATTEMPTS = 3
        private const val VERIFY_RETRY_DELAY_MS = 1500L
        private const val CARD_SCREEN_HOLD_MS = 180000L // حداکثر زمان صفحهٔ کارتخوان (Timer + حاشیه)
        private const val SERVICE_POLL_MS = 250L
        private const val SERVICE_WAIT_MS = 5000L
        private const val TIMEOUT = -1
        private const val STATE_NO_CONNECTION = 4444
        private const val PRINT_SUCCESS = 0
        private const val PRINT_BUSY = 1
        private const val PRINT_NO_PAPER = 2
        private const val PRINT_NO_CUT = 3
        private const val PRINT_HARDWARE_FAIL = 4
        private const val PRINT_DATA_TOO_BIG = 0xFE

        /**
         * This executor lives in the companion object, so AIDL calls from every bridge instance
         * run one at a time in order. A verification with retries therefore delays any print
         * queued behind it.
         */
        private val aidlExecutor = Executors.newSingleThreadExecutor()
    }
}
