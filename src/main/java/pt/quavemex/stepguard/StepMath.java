package pt.quavemex.stepguard;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class StepMath {
    record Sample(long raw, int boot, long sensorNanos) {}

    record Update(long steps, boolean accept) {}

    // A new boot restarts the counter; without a known boot count a step back in
    // both time and count is taken as a restart as well.
    static Update from(Sample previous, Sample current) {
        if (previous == null || previous.boot() != current.boot())
            return new Update(0, true);
        if (current.sensorNanos() < previous.sensorNanos()) {
            return current.boot() < 0 && current.raw() < previous.raw()
                    ? new Update(0, true)
                    : new Update(0, false);
        }
        // A negative difference is clamped to 0.
        return new Update(Math.max(0, current.raw() - previous.raw()), true);
    }

    // Sensor timestamps count from boot; map them back to a wall-clock day.
    static LocalDate dayOf(
            long sensorNanos, long nowNanos, Instant now, ZoneId zone) {
        // A timestamp later than now is clamped to age 0, meaning today.
        long age = Math.max(0, nowNanos - sensorNanos);
        return now.minusNanos(age).atZone(zone).toLocalDate();
    }

    static Double distance(long steps, double heightCentimeters) {
        // Stride is 0.415 of height. At 175 cm, 10000 steps give 7262.5 m.
        return heightCentimeters > 0
                ? steps * (heightCentimeters / 100.0) * .415
                : null;
    }

    static Double calories(Double meters, double weightKilograms) {
        // Half a kcal per kg per km. At 70 kg, 7262.5 m gives about 254.2 kcal.
        return meters != null && weightKilograms > 0
                ? .5 * weightKilograms * meters / 1000
                : null;
    }

    static long minutes(long steps) {
        // Assumes 100 steps per minute, rounded. 150 steps give 2 minutes.
        return Math.round(steps / 100.0);
    }
}
