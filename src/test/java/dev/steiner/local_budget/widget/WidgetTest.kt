package dev.steiner.local_budget.widget

import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import dev.steiner.local_budget.Session
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val session = Session()
    private val trouble = WidgetUi.TextOver.color.toArgb()
    private val empty = listOf("Local Budget", "Open the app to see this month")

    private fun state(yearMonth: String = currentYearMonth(), v: Int = 1, budgetSpent: Int = 10000, extra: String = "") =
        """{"v":$v,"updatedAtMs":1,"yearMonth":"$yearMonth","currency":"USD","spentMinor":12345,""" +
            """"budgetSpentMinor":$budgetSpent,"budgetLimitMinor":50000,"envelopes":[""" +
            """{"name":"Groceries","remainingMinor":2500},{"name":"Fuel","remainingMinor":-700}]$extra}"""

    private fun widget(method: String, args: Map<String, Any?>) = session.call("localbudget/widget", method, args)

    private fun lines(id: Int) = session.shows(id).map { it.first }

    @Test
    fun spendWidgetShowsTheMonthInTroubleColourOnlyOverBudget() {
        val id = session.place("spend")
        widget("update", mapOf("state" to state()))
        assertEquals(listOf("Spent this month", "$123.45", "of $500.00 budgeted"), lines(id))
        assertNotEquals(trouble, session.shows(id)[1].second)
        widget("update", mapOf("state" to state(budgetSpent = 50001)))
        assertEquals(trouble, session.shows(id)[1].second)
    }

    @Test
    fun envelopeWidgetShowsTheLeastRemainingUntilAnExistingEnvelopeIsPinned() {
        val id = session.place("envelope")
        widget("update", mapOf("state" to state()))
        assertEquals(listOf("“Fuel” left", "-$7.00", "tap to pin an envelope"), lines(id))
        assertEquals(trouble, session.shows(id)[1].second)
        widget("pinEnvelope", mapOf("name" to "Groceries"))
        assertEquals(listOf("“Groceries” left", "$25.00"), lines(id))
        assertNotEquals(trouble, session.shows(id)[1].second)
        widget("pinEnvelope", mapOf("name" to "Gone"))
        assertEquals(listOf("“Fuel” left", "-$7.00"), lines(id))
    }

    @Test
    fun lastMonthsOrAnotherSchemasStateShowsTheEmptyBody() {
        val ids = listOf(session.place("spend"), session.place("envelope"))
        val lastMonth = YearMonth.now().minusMonths(1).toString()
        for (stale in listOf(state(yearMonth = lastMonth), state(v = 2), state(extra = ""","note":1"""))) {
            widget("update", mapOf("state" to state()))
            widget("update", mapOf("state" to stale))
            ids.forEach { assertEquals(empty, lines(it)) }
        }
    }

    @Test
    fun eachWidgetTapOpensTheAppOnItsRoute() {
        val ids = listOf("spend", "envelope", "quickscan").map(session::place)
        assertEquals(listOf("Receipts", "Scan one", "photo · gallery · file"), lines(ids[2]))
        ids.forEach(session::tap)
        val routes = session.toDart.map { (channel, call) -> "$channel ${call.method} ${call.arguments}" }
        assertEquals(listOf("reports", "budgets", "capture").map { "localbudget/widget openRoute $it" }, routes)
    }

    @Test
    fun aRouteAtStartOrParkedBeforeTheBridgeReachesDart() {
        val launched = Session(Intent().putExtra("widget_route", "reports"))
        WidgetRoutes.setPending("budgets")
        val parked = Session()
        assertEquals(listOf("reports", "budgets"), listOf(launched, parked).map { it.toDart.single().second.arguments })
    }
}
