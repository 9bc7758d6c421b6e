package dev.steiner.local_budget.widget

import android.content.Context
import java.io.File
import java.time.YearMonth
import org.json.JSONObject

/**
 * Reads the widget state file (filesDir/widget/state.json). Returns null if missing or malformed.
 *
 * A "v" other than [SCHEMA_V] means a schema this build doesn't understand, so we fail closed
 * (return null) rather than mis-render a changed shape. The key set is pinned exactly (no missing
 * AND no unknown key) at the top level AND inside each envelope object.
 */
object WidgetState {
    // Schema version the producer stamps as "v".
    const val SCHEMA_V = 1
    // Exact key set the "v": 1 producer emits — no missing AND no unknown keys.
    val KEYS = setOf(
        "v", "updatedAtMs", "yearMonth", "currency",
        "spentMinor", "budgetSpentMinor", "budgetLimitMinor", "envelopes",
    )
    val ENVELOPE_KEYS = setOf("name", "remainingMinor")

    fun file(context: Context): File = File(File(context.filesDir, "widget"), "state.json")

    /**
     * A missing or unreadable file also ends up as null here.
     */
    fun read(context: Context): WidgetSnapshot? = runCatching {
        parse(file(context).readText())
    }.getOrNull()

    fun parse(text: String): WidgetSnapshot? {
        try {
            val o = JSONObject(text)
            // The key sets are compared as sets, so key order doesn't matter, and an extra or
            // absent key fails before any value is read.
            if (o.keys().asSequence().toSet() != KEYS) return null
            // A "v" that isn't a number yields -1, which never matches SCHEMA_V.
            if (o.optInt("v", -1) != SCHEMA_V) return null
            val envs = o.getJSONArray("envelopes")
            val envelopes = (0 until envs.length()).map {
                val e = envs.getJSONObject(it)
                // Returning null here exits parse itself because map is inline, so one malformed
                // envelope rejects the whole snapshot.
                if (e.keys().asSequence().toSet() != ENVELOPE_KEYS) return null
                Envelope(e.getString("name"), e.getLong("remainingMinor"))
            }
            return WidgetSnapshot(
                updatedAtMs = o.getLong("updatedAtMs"),
                yearMonth = o.getString("yearMonth"),
                currency = o.getString("currency"),
                spentMinor = o.getLong("spentMinor"),
                budgetSpentMinor = o.getLong("budgetSpentMinor"),
                budgetLimitMinor = o.getLong("budgetLimitMinor"),
                envelopes = envelopes,
            )
        } catch (_: Throwable) {
            return null
        }
    }
}

/** The device's current "yyyy-MM" — the month a snapshot must be for to be current. */
fun currentYearMonth(): String = YearMonth.now().toString()

/**
 * Whether a snapshot is for the CURRENT local month, so a last-month snapshot isn't shown as
 * this month's data after rollover.
 */
fun WidgetSnapshot.freshThisMonth(): Boolean = yearMonth == currentYearMonth()
