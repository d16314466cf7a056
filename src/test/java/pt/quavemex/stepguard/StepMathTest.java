/*
 * Pins down StepMath's pure functions: from(), which turns two successive counter samples into an
 * Update, dayOf(), which maps a sensor timestamp to a local date, and the distance, calories and
 * minutes estimates. Sample takes the raw count, a boot count (-1 when unknown) and a timestamp.
 */
package pt.quavemex.stepguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

public class StepMathTest {
    /**
     * from() gives Update(0, true) for a restart, which adds no steps, and Update(0, false) for a
     * rejected sample; a normal step carries its delta with true.
     */
    private static final StepMath.Update RESTART = new StepMath.Update(0, true);
    private static final StepMath.Update REJECT = new StepMath.Update(0, false);

    @Test
    public void fromRestartsOnANewBootAndRejectsOrClampsStepsBack() {
        StepMath.Sample before = new StepMath.Sample(100, 2, 1000);
        assertEquals(RESTART, StepMath.from(null, before));
        // A new boot count restarts even though count and time both went back.
        assertEquals(RESTART, StepMath.from(before, new StepMath.Sample(5, 3, 10)));
        // Back in time with a known boot count: a late, older event.
        assertEquals(REJECT, StepMath.from(before, new StepMath.Sample(90, 2, 500)));
        // Back in time and count with no boot count: taken as a restart.
        StepMath.Sample unknown = new StepMath.Sample(100, -1, 1000);
        assertEquals(RESTART, StepMath.from(unknown, new StepMath.Sample(90, -1, 500)));
        assertEquals(REJECT, StepMath.from(unknown, new StepMath.Sample(110, -1, 500)));
        // Same boot and a later time: a lower count restarts, while 100 to 125 gives 25 steps.
        assertEquals(RESTART, StepMath.from(before, new StepMath.Sample(90, 2, 2000)));
        assertEquals(new StepMath.Update(25, true),
                StepMath.from(before, new StepMath.Sample(125, 2, 2000)));
    }

    @Test
    public void dayOfMapsSensorTimeBackToTheLocalDay() {
        Instant now = Instant.parse("2026-03-10T00:30:00Z");
        long hour = 3_600_000_000_000L;
        ZoneId utc = ZoneId.of("UTC");
        // Now is 00:30 UTC on 10 March with 11 h as the clock reading; 10 h lies an hour earlier,
        // at 23:30 on 9 March, and 12 h an hour later, at 01:30 on 10 March, while in New York
        // that instant is still the evening of 9 March.
        assertEquals(LocalDate.of(2026, 3, 9), StepMath.dayOf(10 * hour, 11 * hour, now, utc));
        assertEquals(LocalDate.of(2026, 3, 10), StepMath.dayOf(12 * hour, 11 * hour, now, utc));
        assertEquals(LocalDate.of(2026, 3, 9),
                StepMath.dayOf(11 * hour, 11 * hour, now, ZoneId.of("America/New_York")));
    }

    @Test
    public void estimatesNeedHeightAndWeight() {
        // 175 cm gives 0.72625 m per step; 7,262.5 m at 70 kg gives 7,262.5 × 70 × 0.0005 =
        // 254.1875 kcal, and a height or weight of 0 gives null.
        assertEquals(7262.5, StepMath.distance(10_000, 175), 1e-9);
        assertNull(StepMath.distance(10_000, 0));
        assertEquals(254.1875, StepMath.calories(7262.5, 70), 1e-9);
        assertNull(StepMath.calories(null, 70));
        assertNull(StepMath.calories(7262.5, 0));
        // 150 steps come out as 2 minutes, so the half minute rounds up.
        assertEquals(2, StepMath.minutes(150));
    }
}
