/*
 * Checks day arithmetic across the end of February 2024: the day count between 31 January and 1
 * March, how that count splits into years, months and days, and how month stepping lands on the
 * leap day.
 */
package com.velsadex.qcountdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsadex.slib.calendar.STimeDiff;
import com.velsadex.slib.calendar.STimestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DayCountTest {
    @Test
    public void countsDaysAndTheirSplit() {
        int from = STimestamp.getDepoch(2024, 1, 31);
        int to = STimestamp.getDepoch(2024, 3, 1);
        // 31 January to 29 February is 29 days, plus one to 1 March gives 30; with the arguments
        // swapped and the flag true, the expected count is 31.
        assertEquals(30, Record.getDaysLeft(from, to, false));
        assertEquals(31, Record.getDaysLeft(to, from, true));
        // The same 30 days split as 0 years, 1 month and 1 day, not as whole days.
        STimeDiff td = STimeDiff.calc(from, to, false);
        assertFalse(td.isBefore);
        assertEquals(0, td.years);
        assertEquals(1, td.months);
        assertEquals(1, td.days);
        // Swapping the order with the flag true reports the end date as lying before the start.
        assertTrue(STimeDiff.calc(to, from, true).isBefore);
    }

    /** A month after Jan 29 of a leap year is Feb 29, as a monthly repeat steps. */
    @Test
    public void monthlyStepKeepsTheLeapDay() {
        // 29 January 2024 plus 0 years and 1 month must give exactly 29 February, the day number
        // of the leap day.
        assertEquals(STimestamp.getDepoch(2024, 2, 29),
                STimestamp.addDepochYearMonths(STimestamp.getDepoch(2024, 1, 29), 0, 1));
    }
}
