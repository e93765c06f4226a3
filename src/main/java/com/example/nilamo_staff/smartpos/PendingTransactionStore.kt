/*
 * Persists each entry as a JSON string under its resNum key and reads it back into an Entry. Save,
 * get and remove all hold one shared lock, so these calls never overlap within the process.
 */
package com.example.nilamo_staff.smartpos

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Keeps pending SmartPOS transactions in SharedPreferences, one JSON entry per resNum,
 * holding its refNum, pan, terminalId and verified flag.
 */
internal class PendingTransactionStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Entry(
        val resNum: String,
        val refNum: String,
        val pan: String?,
        val terminalId: String?,
        val verified: Boolean,
    )

    fun save(entry: Entry) {
        synchronized(LOCK) {
            val json = JSONObject()
                .put("refNum", entry.refNum)
                .put("pan", entry.pan ?: JSONObject.NULL)
                .put("terminalId", entry.terminalId ?: JSONObject.NULL)
                .put("verified", entry.verified)
            // commit writes synchronously, so the entry is stored before save returns and the lock
            // is released.
            prefs.edit().putString(entry.resNum, json.toString()).commit()
        }
    }

    fun get(resNum: String): Entry? = synchronized(LOCK) {
        val raw = prefs.getString(resNum, null) ?: return null
        // A malformed string or a missing refNum makes the JSON parsing throw, and get then
        // returns null.
        return runCatching {
            val obj = JSONObject(raw)
            Entry(
                resNum = resNum,
                refNum = obj.getString("refNum"),
                pan = if (obj.isNull("pan")) null else obj.getString("pan"),
                terminalId = if (obj.isNull("terminalId")) null else obj.getString("terminalId"),
                verified = obj.optBoolean("verified", false),
            )
        }.getOrNull()
    }

    fun remove(resNum: String) {
        synchronized(LOCK) {
            prefs.edit().remove(resNum).commit()
        }
    }

    private companion object {
        const val PREFS = "sep_smartpos_pending"
        // Shared by all instances so save/get/remove don't interleave.
        val LOCK = Any()
    }
}
