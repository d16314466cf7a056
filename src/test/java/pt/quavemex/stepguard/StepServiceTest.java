/*
 * Robolectric tests of StepService that drive it through the shared Harness state, which is reset
 * before each test. They check when start is refused and when the service stops itself, and how it
 * turns raw readings into daily step totals in the store. Cases covered are invalid events, late
 * batches, a reboot and a time zone change. Each test builds on counting(), which attaches a
 * sensor and enables the store so that the started service keeps listening.
 */
package pt.quavemex.stepguard;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.quavemex.stepguard.Harness.*;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {
    @Before
    public void fresh() throws Exception {
        reset();
        grant(ACTIVITY_RECOGNITION);
    }

    /**
     * Enabling the store for today before start matters: the first test shows that a service
     * started while disabled stops itself.
     */
    private ServiceController<StepService> counting() {
        attachSensor();
        store.setEnabled(true, LocalDate.now());
        assertTrue(StepService.start(app));
        return service();
    }

    @Test
    public void startIsRefusedWithoutSensorOrPermissionAndStopsWhileDisabled() {
        // No sensor has been attached yet, so start is refused on that ground alone.
        assertFalse(StepService.start(app));
        attachSensor();
        shadowOf(app).denyPermissions(ACTIVITY_RECOGNITION);
        assertFalse(StepService.start(app));
        assertNull(shadowOf(app).getNextStartedService());
        grant(ACTIVITY_RECOGNITION);
        assertTrue(StepService.start(app));
        ServiceController<StepService> service = service();
        // The store was never enabled here, so the started service stops itself instead of
        // listening.
        assertFalse(StepService.listening());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void invalidEventsAreIgnored() {
        counting();
        // A reading of 100 sets the baseline, and the later reading of 150 adds 50. NaN, negative
        // and zero-timestamp events between them must change neither the baseline nor the total.
        sense(100);
        long now = SystemClock.elapsedRealtimeNanos();
        event(Float.NaN, now);
        event(-1, now);
        event(0, 0);
        sense(150);
        assertEquals(50, store.day(LocalDate.now()).steps());
    }

    @Test
    public void aLateBatchCountsOnTheDayOfItsTimestamp() {
        counting();
        // The clock moves 30 hours ahead so that event timestamps can lie in the past. The 30-step
        // delta belongs to the day of the event 29 hours back, not to today.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(30));
        long now = SystemClock.elapsedRealtimeNanos();
        event(100, now - Duration.ofHours(30).toNanos());
        event(130, now - Duration.ofHours(29).toNanos());
        LocalDate day = LocalDate.ofInstant(Instant.now().minus(Duration.ofHours(29)),
                ZoneId.systemDefault());
        assertEquals(30, store.day(day).steps());
    }

    @Test
    public void aRebootStartsFromANewBaseline() {
        // Under boot count 4 the readings 1000 and 1100 give 100. After count 5, the reading 1500
        // is a fresh baseline rather than a jump of 400, so 1520 adds only 20, for 120 in total.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        ServiceController<StepService> service = counting();
        sense(1000);
        sense(1100);
        service.destroy();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        assertTrue(StepService.start(app));
        service();
        sense(1500);
        sense(1520);
        assertEquals(120, store.day(LocalDate.now()).steps());
    }

    @Test
    public void aClockChangeRollsTheDayOverAndTellsTheApp() {
        counting();
        // Rows are wiped so that the non-null day checked after the broadcast must have been
        // recreated by the time zone change.
        store.getWritableDatabase().delete("daily_steps", null, null);
        // Cleared so the check below sees only broadcasts sent in response to the time zone
        // change.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertNotNull(store.day(LocalDate.now()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> StepService.CHANGED.equals(intent.getAction())));
    }
}
