package dev.steiner.local_budget.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Shared colors and currency formatting for the widgets. */
object WidgetUi {
    val InkDark = 0xFF10131A.toInt()

    val TextPrimary = ColorProvider(Color(0xFFFFFFFF))
    val TextMuted = ColorProvider(Color(0xFF9AA3B2))
    val TextOver = ColorProvider(Color(0xFFFF6B6B))

    /** minor units → "$1,234" style string in [currencyCode]. */
    fun money(minor: Long, currencyCode: String): String = try {
        // Separators and symbol placement follow the device locale, not the currency.
        val nf = NumberFormat.getCurrencyInstance(Locale.getDefault())
        nf.currency = Currency.getInstance(currencyCode)
        // Always divides by 100 whatever the currency's own fraction digits, so 123456 becomes
        // 1234.56 before formatting.
        nf.format(minor / 100.0)
    } catch (_: Throwable) {
        // Unknown/invalid currency code — plain amount rather than crash the widget.
        if (minor % 100 == 0L) "${minor / 100}" else "%.2f".format(minor / 100.0)
    }
}
