package pt.quavemex.stepguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class StepStore extends SQLiteOpenHelper {
    private static final String[] DAY_COLUMNS = {
            "date",
            "step_count",
            "goal",
            "distance_meters",
            "active_calories_kcal"
    };

    /**
     * Current settings and counter timeline.
     *
     * @param preferences user settings
     * @param enabled whether the user asked for counting
     * @param started whether counting has been enabled at least once
     * @param sample latest sensor sample, when available
     */
    record State(
            Preferences preferences,
            boolean enabled,
            boolean started,
            StepMath.Sample sample
    ) {
    }

    /**
     * User preferences.
     *
     * @param goal daily step goal
     * @param height user height, or zero when unknown
     * @param weight user weight, or zero when unknown
     * @param months history retention in months, or zero to keep everything
     * @param showSteps whether steps are shown
     */
    record Preferences(
            int goal,
            double height,
            double weight,
            int months,
            boolean showSteps
    ) {
    }

    /**
     * One stored day.
     *
     * @param date calendar day
     * @param steps accumulated daily steps
     * @param goal goal captured for that day
     * @param meters estimated distance, or null when unavailable
     * @param calories estimated active calories, or null when unavailable
     */
    record Day(
            LocalDate date,
            long steps,
            int goal,
            Double meters,
            Double calories
    ) {
    }

    private static StepStore instance;

    /**
     * Gets the process database.
     *
     * @param context context used to reach app storage
     * @return shared database helper
     */
    static synchronized StepStore get(Context context) {
        if (instance == null) {
            // The application context keeps the shared helper from holding an Activity for the
            // life of the process.
            instance = new StepStore(context.getApplicationContext());
        }
        return instance;
    }

    private StepStore(Context context) {
        super(context, "stepguard.db", null, 1);
        // Write-ahead logging lets readers such as state() and days() run while a write
        // transaction is open.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("""
                CREATE TABLE daily_steps(
                    date TEXT PRIMARY KEY NOT NULL,
                    step_count INTEGER NOT NULL CHECK(step_count >= 0),
                    goal INTEGER NOT NULL CHECK(goal > 0),
                    distance_meters REAL,
                    active_calories_kcal REAL
                )
                """);
        db.execSQL("""
                CREATE TABLE step_state(
                    id INTEGER PRIMARY KEY CHECK(id = 1),
                    goal INTEGER NOT NULL DEFAULT 8000,
                    height REAL NOT NULL DEFAULT 0,
                    weight REAL NOT NULL DEFAULT 0,
                    months INTEGER NOT NULL DEFAULT 0,
                    show_steps INTEGER NOT NULL DEFAULT 1,
                    enabled INTEGER NOT NULL DEFAULT 0,
                    started INTEGER NOT NULL DEFAULT 0,
                    raw INTEGER,
                    boot INTEGER,
                    sensor_nanos INTEGER
                )
                """);
        // Every query and update addresses the single row id=1. It must exist before any other
        // method runs.
        db.execSQL("INSERT INTO step_state(id) VALUES(1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version bump needs a real migration here, or opening the database fails.
        throw new IllegalStateException(
                "No migration from " + oldVersion + " to " + newVersion);
    }

    /**
     * Reads the current settings and counter timeline.
     *
     * @return current state
     */
    State state() {
        return readState(getReadableDatabase());
    }

    private State readState(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("""
                SELECT goal, height, weight, months, show_steps, enabled, started, raw, boot, sensor_nanos
                FROM step_state WHERE id=1
                """, null)) {
            // This is reached only if the row from onCreate has been deleted.
            if (!c.moveToFirst()) {
                throw new IllegalStateException("Missing StepGuard settings");
            }
            var preferences = new Preferences(
                    c.getInt(0),
                    c.getDouble(1),
                    c.getDouble(2),
                    c.getInt(3),
                    c.getInt(4) == 1
            );
            // raw, boot and sensor_nanos are written and cleared together, so a null raw means no
            // sample is stored.
            var sample = c.isNull(7) ? null : new StepMath.Sample(
                    c.getLong(7),
                    c.getInt(8),
                    c.getLong(9)
            );
            return new State(
                    preferences,
                    c.getInt(5) == 1,
                    c.getInt(6) == 1,
                    sample
            );
        }
    }

    /**
     * Stores the requested enabled state.
     *
     * @param enabled requested counting state
     * @param today today's date used when enabling
     * @return whether the requested state changed
     */
    boolean setEnabled(boolean enabled, LocalDate today) {
        var db = getWritableDatabase();
        // The read-modify-write runs in one immediate transaction. A concurrent writer cannot
        // change the state between readState and the update.
        db.beginTransactionNonExclusive();
        try {
            var state = readState(db);
            boolean changed = enabled != state.enabled();
            if (changed) {
                var values = new ContentValues();
                values.put("enabled", enabled ? 1 : 0);
                // Toggling clears the stored sample, so the first sample after enabling or
                // disabling is not compared with a reading taken before the change.
                values.putNull("raw");
                values.putNull("boot");
                values.putNull("sensor_nanos");
                if (enabled) {
                    values.put("started", 1);
                    // Creating today's row here means a freshly enabled day appears in history
                    // with zero steps before any sensor event.
                    ensureDay(db, today, state.preferences());
                }
                db.update(
                        "step_state",
                        values,
                        "id=1",
                        null
                );
            }
            db.setTransactionSuccessful();
            return changed;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Records a raw sensor sample.
     *
     * @param sample new raw sensor sample
     * @param eventDay day resolved from the event time
     * @param today current local day used for retention
     * @return whether steps were added to a stored day
     */
    boolean record(StepMath.Sample sample, LocalDate eventDay, LocalDate today) {
        var db = getWritableDatabase();
        // Immediate transaction: two samples arriving together cannot both add a delta against the
        // same baseline.
        db.beginTransactionNonExclusive();
        try {
            var state = readState(db);
            if (!state.enabled()) {
                return false;
            }
            // Samples the counter model rejects return here without a commit, so the stored
            // baseline stays as it was.
            var update = StepMath.from(state.sample(), sample);
            if (!update.accept()) {
                return false;
            }

            var preferences = state.preferences();
            // minusMonths clamps to a valid day of month. A day exactly on the cutoff is kept,
            // which matches the strict "date < ?" in prune().
            var cutoff = preferences.months() > 0
                    ? today.minusMonths(preferences.months())
                    : null;
            boolean inRange = cutoff == null || !eventDay.isBefore(cutoff);
            boolean stored = update.steps() > 0 && inRange;
            if (stored) {
                var day = readDay(db, eventDay);
                long total = (day == null ? 0 : day.steps()) + update.steps();
                // An existing day keeps the goal it was created with. Only save() rewrites a goal,
                // and only for today.
                int goal = day == null ? preferences.goal() : day.goal();
                writeDay(db, eventDay, total, goal, preferences);
            }

            // The baseline advances even when no steps were stored, whether the delta was zero or
            // the day falls before the retention cutoff. The next sample is then measured from
            // this one, not from an older one.
            var values = new ContentValues();
            values.put("raw", sample.raw());
            values.put("boot", sample.boot());
            values.put("sensor_nanos", sample.sensorNanos());
            db.update(
                    "step_state",
                    values,
                    "id=1",
                    null
            );
            db.setTransactionSuccessful();
            return stored;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the current day if needed and removes old days.
     *
     * @param today current local day
     */
    void maintain(LocalDate today) {
        var db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            var state = readState(db);
            if (state.enabled()) {
                ensureDay(db, today, state.preferences());
            }
            // Pruning runs even while counting is disabled, so retention still applies.
            prune(db, today, state.preferences().months());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves visible step count setting.
     *
     * @param show whether step count should be shown
     */
    void setShowSteps(boolean show) {
        var values = new ContentValues();
        values.put("show_steps", show ? 1 : 0);
        // A single-column update needs no transaction because it does not depend on a prior read.
        getWritableDatabase().update(
                "step_state",
                values,
                "id=1",
                null
        );
    }

    /**
     * Saves user settings and applies them to today.
     *
     * @param preferences new user settings
     * @param today current local day
     */
    void save(Preferences preferences, LocalDate today) {
        var db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            var values = new ContentValues();
            values.put("goal", preferences.goal());
            values.put("height", preferences.height());
            values.put("weight", preferences.weight());
            values.put("months", preferences.months());
            values.put("show_steps", preferences.showSteps() ? 1 : 0);
            db.update(
                    "step_state",
                    values,
                    "id=1",
                    null
            );

            var day = readDay(db, today);
            if (day != null) {
                writeDay(
                        db,
                        today,
                        day.steps(),
                        preferences.goal(),
                        preferences
                );
            }
            // The new retention is applied at once, so shortening it deletes older days in the
            // same commit.
            prune(db, today, preferences.months());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads one stored day.
     *
     * @param date requested day
     * @return stored day, or null when no snapshot exists
     */
    Day day(LocalDate date) {
        return readDay(getReadableDatabase(), date);
    }

    /**
     * Reads stored days for history display.
     *
     * @param first first day to include, or null for unlimited history
     * @param last last day to include
     * @return days sorted from oldest to newest
     */
    List<Day> days(
            LocalDate first,
            LocalDate last
    ) {
        var days = new ArrayList<Day>();
        // With no first day, last is ignored and every stored day is returned. Otherwise both ends
        // are inclusive, and last must be non-null.
        boolean allDays = first == null;
        String selection = allDays
                ? null
                : "date BETWEEN ? AND ?";
        String[] arguments = allDays
                ? null
                : new String[]{first.toString(), last.toString()};
        try (Cursor c = getReadableDatabase().query(
                "daily_steps",
                DAY_COLUMNS,
                selection,
                arguments,
                null,
                null,
                "date ASC"
        )) {
            while (c.moveToNext()) {
                days.add(decode(c));
            }
        }
        return days;
    }

    private static Day readDay(
            SQLiteDatabase db,
            LocalDate date
    ) {
        try (Cursor c = db.query(
                "daily_steps",
                DAY_COLUMNS,
                "date=?",
                new String[]{date.toString()},
                null,
                null,
                null
        )) {
            return c.moveToFirst() ? decode(c) : null;
        }
    }

    private static Day decode(Cursor c) {
        // The column indexes follow the order of DAY_COLUMNS.
        return new Day(
                LocalDate.parse(c.getString(0)),
                c.getLong(1),
                c.getInt(2),
                c.isNull(3) ? null : c.getDouble(3),
                c.isNull(4) ? null : c.getDouble(4)
        );
    }

    private static void ensureDay(
            SQLiteDatabase db,
            LocalDate date,
            Preferences preferences
    ) {
        // An existing row is left untouched, so calling this repeatedly never resets the steps.
        if (readDay(db, date) == null) {
            writeDay(db, date, 0, preferences.goal(), preferences);
        }
    }

    private static void writeDay(
            SQLiteDatabase db,
            LocalDate date,
            long steps,
            int goal,
            Preferences preferences
    ) {
        var meters = StepMath.distance(steps, preferences.height());
        var values = new ContentValues();
        // ISO dates compare correctly as text, which the range and cutoff queries depend on.
        values.put("date", date.toString());
        values.put("step_count", steps);
        values.put("goal", goal);
        values.put("distance_meters", meters);
        values.put(
                "active_calories_kcal",
                StepMath.calories(meters, preferences.weight())
        );
        // This replaces the whole row, so distance and calories are always recomputed from the
        // current height and weight. save() relies on this to refresh today's estimates. A goal of
        // zero or less breaks the CHECK constraint and throws.
        db.replaceOrThrow("daily_steps", null, values);
    }

    private static void prune(
            SQLiteDatabase db,
            LocalDate today,
            int months
    ) {
        if (months > 0) {
            db.delete(
                    "daily_steps",
                    "date < ?",
                    new String[]{today.minusMonths(months).toString()}
            );
        }
    }
}
