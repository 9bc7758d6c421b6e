package dev.steiner.local_budget

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    @Test
    fun reportFullyDrawnAnswersNullAndOtherMethodsAreNotImplemented() {
        val session = Session()
        assertEquals(Answer("ok", null), session.call("localbudget/lifecycle", "reportFullyDrawn"))
        assertEquals(Answer("notImplemented", null), session.call("localbudget/lifecycle", "nothingHere"))
    }
}
