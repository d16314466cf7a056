/*
 * End-to-end tests under Robolectric that drive MainActivity and StepService through taps,
 * permission results, sensor events and document-picker results, then check both the shown text
 * and the StepStore state. Each test starts from the Harness reset with the step counter attached,
 * so the singleton store and the service's listening flag cannot carry over between tests. Most
 * tests follow one order: seed the store with walk or save, launch, click, run the queued service
 * start with service(), and idle the main looper before asserting. Expected strings are built from
 * the app's own string resources, so the checks follow the resources' wording.
 */
package pt.quavemex.stepguard;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.quavemex.stepguard.Harness.*;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of shared/JOBS.md, driven the way a user meets the app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The day-month pattern in the US locale builds the dates expected in the chart's
     * selected-date text, such as 9 Mar.
     */
    private static final DateTimeFormatter CHART = DateTimeFormatter.ofPattern("d MMM", Locale.US);
    /**
     * Fixed when the test object is built, so every expectation within one test uses the same day.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void fresh() throws Exception {
        reset();
        attachSensor();
    }

    @Test
    public void launchShowsHeaderAndTabsAndRecreationKeepsTabPeriodAndDay() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertTrue(shows(activity, text(R.string.app_name)));
        // 8,000 is the goal of a store with no saved preferences, formatted with a grouping comma.
        assertTrue(shows(activity, text(R.string.of_goal, "8,000")));
        click(activity, R.string.settings);
        assertTrue(shows(activity, text(R.string.profile_goal)));
        click(activity, R.string.history);
        click(activity, R.string.last_30);
        // In the 30-day period the leftmost bar is the day 29 days before today, which has no
        // steps, so its caption reads 0.
        tapFirstBar(activity);
        String chosen = text(R.string.selected_date, today.minusDays(29).format(CHART), "0");
        assertTrue(shows(activity, chosen));

        // recreate() destroys and rebuilds the activity as a configuration change does; the chosen
        // tab, period and day must come back with it.
        controller.recreate();
        idle();
        // recreate() builds a new MainActivity, so the reference taken before it would point at
        // the old views.
        activity = controller.get();
        assertTrue(shows(activity, chosen));
        assertTrue(find(activity, text(R.string.last_30)).isSelected());
        assertTrue(find(activity, text(R.string.history)).isSelected());
    }

    @Test
    public void todayShowsStoredStepsEstimatesAndStatus() {
        grant(ACTIVITY_RECOGNITION);
        store.save(new StepStore.Preferences(8000, 175, 70, 0, true), today);
        walk(today, 10_000);
        MainActivity activity = launch().get();
        assertTrue(shows(activity, "10,000"));
        assertTrue(shows(activity, text(R.string.goal_reached)));
        // 10,000 steps at 175 cm give 7,262.5 m, shown as 7.26 km; that distance at 70 kg gives
        // 254.19 kcal, shown as 254; the movement time comes to 100 minutes.
        assertEquals(text(R.string.kilometers, "7.26"), value(activity, text(R.string.distance)));
        assertEquals(text(R.string.kilocalories, "254"), value(activity, text(R.string.calories)));
        assertEquals(text(R.string.minutes, "100"), value(activity, text(R.string.movement)));
        assertTrue(shows(activity, text(R.string.estimates_ready)));
        // Enabled, but no service listens: interrupted.
        assertTrue(shows(activity, text(R.string.status_interrupted)));
        assertTrue(shows(activity, text(R.string.interrupted_help)));
        click(activity, R.string.view_history);
        assertTrue(shows(activity, text(R.string.trend)));
    }

    @Test
    public void startCountingAsksForPermissionThenStartsTheService() {
        MainActivity activity = launch().get();
        click(activity, R.string.permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACTIVITY_RECOGNITION}, request.requestedPermissions);
        grant(ACTIVITY_RECOGNITION);
        // Robolectric records the request but does not answer it, so the test grants the
        // permission first and then delivers the result itself; PagesTest shows that a GRANTED
        // result without the grant is refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(store.state().enabled());
        // The app only queues the service start; listening turns true once service() runs it.
        service();
        assertTrue(StepService.listening());
        assertTrue(shows(activity, text(R.string.status_counting)));
        assertTrue(shows(activity, text(R.string.pause)));
    }

    @Test
    public void countingTurnsSensorEventsIntoStepsNotificationAndRedraw() {
        grant(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS);
        store.save(new StepStore.Preferences(8000, 175, 70, 0, true), today);
        MainActivity activity = launch().get();
        click(activity, R.string.start);
        service();
        // The first event only sets the baseline and adds no steps; the second adds 1,150 − 1,000
        // = 150 steps, which at 175 cm and 70 kg give 108.94 m and 3.81 kcal.
        sense(1000);
        sense(1150);
        // Advances the main looper's clock by three seconds, so work posted with a delay of up to
        // that long runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StepStore.Day day = store.day(today);
        assertEquals(150, day.steps());
        assertEquals(108.94, day.meters(), .01);
        assertEquals(3.81, day.calories(), .01);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1);
        assertEquals(text(R.string.notification_count, "150", "8,000"),
                notice.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shows(activity, "150"));
    }

    @Test
    public void pauseFromTodayAndFromTheNotification() throws Exception {
        grant(ACTIVITY_RECOGNITION);
        MainActivity activity = launch().get();
        click(activity, R.string.start);
        ServiceController<StepService> service = service();
        // Pausing from Today clears the flag and asks the platform to stop the service;
        // Robolectric only records the stop, so the test destroys the service itself.
        click(activity, R.string.pause);
        assertFalse(store.state().enabled());
        assertEquals(StepService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shows(activity, text(R.string.status_paused)));

        click(activity, R.string.resume);
        service = service();
        // The notification's first action is Pause; sending its PendingIntent only queues a
        // service start, which the test delivers to the running service as start id 2.
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(text(R.string.pause), notice.actions[0].title.toString());
        notice.actions[0].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
        assertFalse(store.state().enabled());
        assertFalse(StepService.listening());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shows(activity, text(R.string.status_paused)));
    }

    @Test
    public void historyShowsPeriodChartAveragesGoalsAndNewestRowsFirst() {
        // Stored days: 9,000 nine days ago, 3,000 two days ago, 8,000 today; the 7-day mean is
        // (3,000 + 8,000) / 7 = 1,571.4, shown as 1,571, and the 30-day mean is 20,000 / 30 =
        // 666.7, shown as 667.
        walk(today.minusDays(9), 9000);
        walk(today.minusDays(2), 3000);
        walk(today, 8000);
        MainActivity activity = launch().get();
        click(activity, R.string.history);
        assertEquals("1,571", value(activity, text(R.string.mean_7)));
        assertEquals("667", value(activity, text(R.string.mean_30)));
        // Within seven days only today reaches the 8,000 goal; over thirty days the 9,000 day
        // counts too, giving 2.
        assertEquals("1", value(activity, text(R.string.goals_reached)));
        View newest = find(activity, text(R.string.row_count, "8,000", "8,000"));
        View older = find(activity, text(R.string.row_count, "3,000", "8,000"));
        // Each matched text sits in a row whose parent is the list, so comparing the rows' indexes
        // checks the newest-first order.
        ViewGroup rows = (ViewGroup) newest.getParent().getParent();
        assertTrue(rows.indexOfChild((View) newest.getParent())
                < rows.indexOfChild((View) older.getParent()));
        // History opens on the 7-day period, which leaves out the day nine days back, and its
        // selected day is today.
        assertFalse(shows(activity, text(R.string.row_count, "9,000", "8,000")));
        assertTrue(shows(activity, text(R.string.selected_date, today.format(CHART), "8,000")));

        click(activity, R.string.last_30);
        assertEquals("2", value(activity, text(R.string.goals_reached)));
        assertTrue(shows(activity, text(R.string.row_count, "9,000", "8,000")));
        tapFirstBar(activity);
        assertTrue(shows(activity,
                text(R.string.selected_date, today.minusDays(29).format(CHART), "0")));
    }

    @Test
    public void settingsProfileChecksAsksForShorterRetentionAndApplies() {
        // The four-month-old day lies outside a three-month retention and must be gone once the
        // shorter period is applied.
        walk(today.minusMonths(4), 500);
        walk(today, 1000);
        MainActivity activity = launch().get();
        click(activity, R.string.settings);
        EditText goal = labelled(activity, R.string.goal);
        // A goal of 0 is rejected with an error on the field, and nothing is saved.
        goal.setText("0");
        click(activity, R.string.save);
        assertEquals(text(R.string.goal_error), goal.getError().toString());
        assertEquals(8000, store.state().preferences().goal());

        goal.setText("10000");
        ((EditText) labelled(activity, R.string.height)).setText("175");
        ((EditText) labelled(activity, R.string.weight)).setText("70,5");
        ((Spinner) labelled(activity, R.string.retention)).setSelection(2);
        click(activity, R.string.save);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Nothing is saved while the dialog shows: the goal stays 8,000 until the positive button.
        assertEquals(8000, store.state().preferences().goal());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new StepStore.Preferences(10000, 175, 70.5, 3, true),
                store.state().preferences());
        // Applying the new height also recomputes stored days: today's 1,000 steps at 175 cm
        // become 726.25 m, and today's goal follows to 10,000.
        StepStore.Day day = store.day(today);
        assertEquals(10000, day.goal());
        assertEquals(726.25, day.meters(), .001);
        assertNull(store.day(today.minusMonths(4)));
        assertEquals(text(R.string.saved), ShadowToast.getTextOfLatestToast());

        // Arabic writes its own digits: the height and weight that Settings shows still save.
        RuntimeEnvironment.setQualifiers("ar-rEG");
        // The relaunch picks up the Arabic resources; only the goal is retyped, so the height and
        // weight that Settings fills in must parse back to 175 and 70.5.
        activity = launch().get();
        click(activity, R.string.settings);
        ((EditText) labelled(activity, R.string.goal)).setText("9000");
        click(activity, R.string.save);
        assertEquals(new StepStore.Preferences(9000, 175, 70.5, 3, true),
                store.state().preferences());
    }

    @Test
    public void notificationSwitchPermissionSettingsAndAppInfo() {
        grant(ACTIVITY_RECOGNITION);
        MainActivity activity = launch().get();
        click(activity, R.string.start);
        ServiceController<StepService> service = service();
        click(activity, R.string.settings);
        // The caption carries the shadow sensor's name set in Harness.reset.
        assertTrue(shows(activity, text(R.string.sensor_label, "Test counter")));

        ((Switch) find(activity, text(R.string.show_count))).setChecked(false);
        // The switch saves at once, without Save; the next start command rebuilds the notification
        // with the status text in place of the count.
        assertFalse(store.state().preferences().showSteps());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(text(R.string.status_counting),
                notice.extras.getString(Notification.EXTRA_TEXT));

        click(activity, R.string.notification_permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied notification permission still leaves the channel settings button working, aimed
        // at the service's channel.
        click(activity, R.string.notification_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(StepService.CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        click(activity, R.string.app_info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), info.getData());
        // checkActivities(true) makes Robolectric's startActivity throw ActivityNotFoundException
        // when nothing resolves the intent, so the second tap falls back to the no_settings toast.
        shadowOf(app).checkActivities(true);
        click(activity, R.string.app_info);
        assertEquals(text(R.string.no_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesCsvAndJsonToThePickedDocument() throws Exception {
        // Weight 0 gives no calories, so the CSV row ends with an empty column, while 2,000 steps
        // at 175 cm give 1,452.50 m.
        store.save(new StepStore.Preferences(8000, 175, 0, 0, true), today);
        walk(today, 2000);
        MainActivity activity = launch().get();
        click(activity, R.string.settings);
        File csv = export(activity, R.string.export_csv, "text/csv");
        assertEquals("date,step_count,goal,distance_meters,active_calories_kcal\r\n"
                + today + ",2000,8000,1452.50,\r\n", Files.readString(csv.toPath()));
        File json = export(activity, R.string.export_json, "application/json");
        // The check matches the JSON writer's exact indentation and key order, not just the
        // values.
        assertTrue(Files.readString(json.toPath()).contains("\"date\": \"" + today
                + "\",\n      \"step_count\": 2000,"));
    }

    /**
     * Taps an export button, checks the picker's action and MIME type, answers it with a temporary
     * file and waits for the done toast.
     */
    private File export(MainActivity activity, int button, String type) throws Exception {
        click(activity, button);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(type, picker.intent.getType());
        File file = File.createTempFile("export", ".txt");
        // Clearing the recorded toasts first makes awaitToast wait for this export's toast instead
        // of returning on an earlier one.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(picker.intent, MainActivity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        awaitToast();
        assertEquals(text(R.string.export_done), ShadowToast.getTextOfLatestToast());
        return file;
    }

    /**
     * A down and an up at x = 1, y = 10 within the bars view make a tap on its leftmost bar.
     */
    private static void tapFirstBar(MainActivity activity) {
        View bars = barsOf(activity.getWindow().getDecorView());
        bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 10, 0));
        bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 10, 0));
        idle();
    }

    /**
     * Depth-first search for the first StepGraphics.Bars; it returns null when the window has
     * none, and tapFirstBar then throws.
     */
    private static View barsOf(View view) {
        if (view instanceof StepGraphics.Bars) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = barsOf(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
