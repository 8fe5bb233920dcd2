/*
 * Checks two utilities: the username validator, whose error text must name the first rule a bad
 * name breaks, and the matching schedule. The schedule's window and its time to the next boundary
 * are both computed from IST wall-clock times, which the ist helper turns into epoch milliseconds.
 */
package com.dorleto.app.core.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** The username rules and the matching hours (7 pm to 2 am IST). */
class RulesTest {
    @Test
    fun `username rules report the first broken rule`() {
        assertTrue(UsernameValidator.validate("night_owl.42").isValid)
        // Each name breaks one rule, and the value is a fragment the error text must contain; a
        // lone space must report the empty rule, not the spaces rule.
        val cases = mapOf(
            " " to "empty",
            "a b" to "spaces",
            "ab" to "at least 3",
            "a".repeat(31) to "exceed 30",
            ".abc" to "begin with a period",
            "abc." to "end with a period",
            "Abc" to "lowercase",
            "a-bc" to "Hyphens",
            "ab#c" to "special characters",
        )
        for ((name, error) in cases) {
            val result = UsernameValidator.validate(name)
            assertFalse(name, result.isValid)
            assertTrue("$name: ${result.error}", result.error!!.contains(error))
        }
    }

    /**
     * Fixes the date and zeroes the milliseconds, which Calendar.getInstance would otherwise take
     * from the current time, so each result is an exact instant.
     */
    private fun ist(hour: Int, minute: Int = 0, second: Int = 0): Long =
        Calendar.getInstance(MatchingScheduleUtil.IST_ZONE).apply {
            set(2026, Calendar.JANUARY, 10, hour, minute, second)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    @Test
    fun `matching window spans midnight, start inclusive and end exclusive`() {
        assertTrue(MatchingScheduleUtil.isWithinAutomaticSchedule(ist(19)))
        assertTrue(MatchingScheduleUtil.isWithinAutomaticSchedule(ist(1, 59, 59)))
        assertFalse(MatchingScheduleUtil.isWithinAutomaticSchedule(ist(2)))
        assertFalse(MatchingScheduleUtil.isWithinAutomaticSchedule(ist(18, 59, 59)))
    }

    @Test
    fun `next boundary is 2 am before it, 7 pm by day, next 2 am after 7 pm`() {
        // Each expectation is the exact distance to the next boundary plus 300 ms: from 1 am to 2
        // am is 3,600,000 ms, from 2 pm to 7 pm five hours, and from 8 pm to 2 am six hours.
        assertEquals(3_600_000L + 300, MatchingScheduleUtil.getMsUntilNextIstBoundary(ist(1)))
        assertEquals(5 * 3_600_000L + 300, MatchingScheduleUtil.getMsUntilNextIstBoundary(ist(14)))
        assertEquals(6 * 3_600_000L + 300, MatchingScheduleUtil.getMsUntilNextIstBoundary(ist(20)))
        assertEquals(800L, MatchingScheduleUtil.getMsUntilNextIstBoundary(ist(1, 59, 59) + 999))
    }
}
