package pt.quavemex.stepguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: a fresh store and listening flag, the phone's step counter and the app's views. */
final class Harness {
    static Application app;
    static StepStore store;
    static Sensor counter;
    private static long raw;
    private static long nanos;

    private Harness() {}

    /** Robolectric keeps static fields between tests: each test starts from a new store and flag. */
    static void reset() throws Exception {
        for (Field field : new Field[]{StepStore.class.getDeclaredField("instance"),
                StepService.class.getDeclaredField("listening")}) {
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        app = RuntimeEnvironment.getApplication();
        store = StepStore.get(app);
        raw = 0;
        nanos = 0;
        counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(counter).setName("Test counter");
    }

    /** Gives the phone its step counter. */
    static void attachSensor() {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(counter);
    }

    static void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Enables counting and stores steps on the given days, through the store's own recording. */
    static void walk(LocalDate day, long... steps) {
        store.setEnabled(true, LocalDate.now());
        store.record(new StepMath.Sample(raw, 1, ++nanos), day, LocalDate.now());
        for (long count : steps) {
            raw += count;
            store.record(new StepMath.Sample(raw, 1, ++nanos), day, LocalDate.now());
            day = day.plusDays(1);
        }
    }

    /** Starts MainActivity from the launcher intent of the packaged manifest. */
    static ActivityController<MainActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs StepService for the intent that the app or the notification sent last. */
    static ServiceController<StepService> service() {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<StepService> controller =
                Robolectric.buildService(StepService.class, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    static void sense(long count) {
        event(count, SystemClock.elapsedRealtimeNanos());
        idle();
    }

    static void event(float raw, long timestamp) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[]{raw})
                        .setTimestamp(timestamp).build());
    }

    /** Waits for the toast that the export thread posts back to the main thread. */
    static void awaitToast() throws InterruptedException {
        for (int wait = 0; wait < 500 && ShadowToast.getTextOfLatestToast() == null; wait++) {
            Thread.sleep(10);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int id, Object... arguments) {
        return app.getString(id, arguments);
    }

    /** A shown view whose text is the given string. */
    static TextView find(Activity activity, String text) {
        TextView view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text);
        return view;
    }

    /** The last match in drawing order, so a tab wins over a page heading of the same text. */
    private static TextView find(View view, String text) {
        TextView found = view instanceof TextView label && text.contentEquals(label.getText())
                && label.isShown() ? label : null;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView inner = find(group.getChildAt(i), text);
                if (inner != null) found = inner;
            }
        return found;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The value beside a metric's label. */
    static String value(Activity activity, String label) {
        return ((TextView) ((ViewGroup) find(activity, label).getParent()).getChildAt(1))
                .getText().toString();
    }

    /** The input that a caption labels. */
    static <T extends View> T labelled(Activity activity, int id) {
        return activity.findViewById(find(activity, text(id)).getLabelFor());
    }

    static void click(Activity activity, int id) {
        find(activity, text(id)).performClick();
        idle();
    }
}
