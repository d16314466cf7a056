/*
 * Tests StepStore directly with a fixed today, so dates do not depend on the clock. The cases
 * cover recording only while enabled, the baseline rules, the retention cutoff, goals kept per
 * day, what setEnabled reports and clears, and pruning by maintain. Each recorded sample is built
 * by record(), which passes the fixed today as the current date.
 */
package pt.quavemex.stepguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepStoreTest {
    private final LocalDate today = LocalDate.of(2026, 7, 31);
    private StepStore store;

    @Before
    public void fresh() throws Exception {
        Harness.reset();
        store = Harness.store;
    }

    private boolean record(long raw, long nanos, LocalDate day) {
        return store.record(new StepMath.Sample(raw, 1, nanos), day, today);
    }

    @Test
    public void recordStoresOnlyWhileEnabledAndKeepsTheBaselineOfRejectedSamples() {
        // While disabled the sample is refused and not even kept as a baseline.
        assertFalse(record(100, 1, today));
        assertNull(store.state().sample());
        store.setEnabled(true, today);
        // The first sample after enabling only sets the baseline of 100, so nothing is stored; 150
        // then adds 50 and 170 adds 20, for 70.
        assertFalse(record(100, 10, today));
        assertTrue(record(150, 20, today));
        // An older event of the same boot is rejected: the next delta counts from 150.
        assertFalse(record(120, 15, today));
        assertTrue(record(170, 30, today));
        assertEquals(70, store.day(today).steps());
    }

    @Test
    public void recordAppliesTheRetentionCutoffButAdvancesTheBaseline() {
        // The fourth preference value of 1 matches a cutoff one month before today. A sample dated
        // before it is refused yet still moves the baseline to 100, so 130 adds only 30.
        store.save(new StepStore.Preferences(8000, 0, 0, 1, true), today);
        store.setEnabled(true, today);
        record(0, 1, today);
        LocalDate cutoff = today.minusMonths(1);
        assertFalse(record(100, 2, cutoff.minusDays(1)));
        assertNull(store.day(cutoff.minusDays(1)));
        assertTrue(record(130, 3, cutoff));
        assertEquals(30, store.day(cutoff).steps());
    }

    @Test
    public void aDayKeepsItsGoalAndOnlyTodayTakesANewOne() {
        LocalDate yesterday = today.minusDays(1);
        store.setEnabled(true, today);
        record(0, 1, yesterday);
        record(10, 2, yesterday);
        // The new goal of 5000 applies only to today, and yesterday keeps 8000. Meters use the new
        // 180 even for yesterday's 20 steps: 20 × 1.8 × 0.415 = 14.94.
        store.save(new StepStore.Preferences(5000, 180, 80, 0, true), today);
        record(20, 3, yesterday);
        StepStore.Day kept = store.day(yesterday);
        assertEquals(20, kept.steps());
        assertEquals(8000, kept.goal());
        assertEquals(20 * 1.8 * .415, kept.meters(), 1e-9);
        assertEquals(5000, store.day(today).goal());
    }

    @Test
    public void setEnabledTellsAChangeAndClearsTheSample() {
        // Returns true only on an actual change, and enabling creates today's row.
        assertTrue(store.setEnabled(true, today));
        assertNotNull(store.day(today));
        assertFalse(store.setEnabled(true, today));
        record(100, 1, today);
        // Disabling drops the stored sample but leaves started set.
        assertTrue(store.setEnabled(false, today));
        assertNull(store.state().sample());
        assertTrue(store.state().started());
        assertFalse(store.setEnabled(false, today));
    }

    @Test
    public void maintainAddsTodayOnlyWhileEnabledAndPrunesEvenWhenDisabled() {
        // Three months back lies beyond the two-month retention saved below, so maintain prunes
        // that row although the store is disabled, and adds no row for today.
        LocalDate old = today.minusMonths(3);
        store.setEnabled(true, old);
        store.setEnabled(false, old);
        store.save(new StepStore.Preferences(8000, 0, 0, 2, true), old);
        store.maintain(today);
        assertNull(store.day(old));
        assertNull(store.day(today));
        store.setEnabled(true, today);
        store.maintain(today.plusDays(1));
        assertNotNull(store.day(today.plusDays(1)));
    }
}
