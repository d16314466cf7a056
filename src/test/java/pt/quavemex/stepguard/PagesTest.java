/*
 * Tests the branches behind the jobs: the Today status for each mix of sensor, permission and
 * counting flag, a refused start, settings validation and the retention prompt, an empty history,
 * and failed or cancelled exports. Unlike JobsTest, the set-up does not attach the step counter,
 * so the first launch sees a phone without one, and tests attach it where they need it.
 */
package pt.quavemex.stepguard;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.quavemex.stepguard.Harness.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The branches of the pages that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @Before
    public void fresh() throws Exception {
        reset();
    }

    /**
     * A help of 0 means the status has no help text to check.
     */
    private void assertStatus(MainActivity activity, int label, int help, int button) {
        assertTrue(shows(activity, text(label)));
        if (help != 0) assertTrue(shows(activity, text(help)));
        assertTrue(shows(activity, text(button)));
    }

    @Test
    public void todayStatusFollowsSensorPermissionAndCountingState() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Without a sensor the status reads as missing and Start is disabled; with no height or
        // weight stored, the estimates prompt shows instead of values.
        assertStatus(activity, R.string.status_missing, R.string.missing_help, R.string.start);
        assertFalse(find(activity, text(R.string.start)).isEnabled());
        assertTrue(shows(activity, text(R.string.estimates)));

        attachSensor();
        // pause().resume() makes the activity check the sensor and permission again without
        // relaunching.
        controller.pause().resume();
        assertStatus(activity, R.string.status_permission, R.string.permission_help,
                R.string.permission);
        grant(ACTIVITY_RECOGNITION);
        controller.pause().resume();
        assertStatus(activity, R.string.status_ready, 0, R.string.start);
        assertFalse(shows(activity, text(R.string.missing_help)));
        // Enabling and then disabling, rather than never enabling, is what gives Paused with
        // Resume instead of Ready with Start.
        store.setEnabled(true, LocalDate.now());
        store.setEnabled(false, LocalDate.now());
        controller.pause().resume();
        assertStatus(activity, R.string.status_paused, 0, R.string.resume);
    }

    @Test
    public void aDeniedOrRefusedStartLeavesCountingOff() {
        attachSensor();
        MainActivity activity = launch().get();
        // This test never grants the permission in the shadow app, so the later GRANTED result
        // meets a refused service start.
        click(activity, R.string.permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // A lasting denial: the next tap opens the app's settings.
        click(activity, R.string.permission);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The platform reports a grant that the service start then refuses: the flag rolls back.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(store.state().enabled());
        assertEquals(text(R.string.interrupted_help), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsRejectEachBadFieldAndAskOnlyForAShorterRetention() {
        MainActivity activity = launch().get();
        click(activity, R.string.settings);
        EditText goal = labelled(activity, R.string.goal);
        EditText height = labelled(activity, R.string.height);
        EditText weight = labelled(activity, R.string.weight);
        Spinner retention = labelled(activity, R.string.retention);
        // Each bad value is corrected or cleared before the next save, so each save fails on one
        // field only: 12.5 is no whole goal, 25 fails the height check and 600 the weight check.
        goal.setText("12.5");
        click(activity, R.string.save);
        assertEquals(text(R.string.goal_error), goal.getError().toString());
        goal.setText("9000");
        height.setText("25");
        click(activity, R.string.save);
        assertEquals(text(R.string.height_error), height.getError().toString());
        height.setText("");
        weight.setText("600");
        click(activity, R.string.save);
        assertEquals(text(R.string.weight_error), weight.getError().toString());
        // None of the failed saves changed the stored goal.
        assertEquals(8000, store.state().preferences().goal());

        // Blank height and weight pass and are stored as 0, as the final preferences show.
        weight.setText("");
        // With months at 0, index 4 still prompts, so 0 ranks as longer than any chosen period;
        // the negative button keeps 0.
        retention.setSelection(4);
        click(activity, R.string.save);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, store.state().preferences().months());
        // Dismissing and resetting the recorded dialog lets the null check below prove that no new
        // dialog appeared.
        ask.dismiss();
        ShadowAlertDialog.reset();
        retention.setSelection(5);
        // Stored months become 12, so index 5, the 24-month choice, is longer and saves at once
        // along with the typed goal of 9,000.
        store.save(new StepStore.Preferences(8000, 0, 0, 12, true), LocalDate.now());
        click(activity, R.string.save);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(new StepStore.Preferences(9000, 0, 0, 24, true), store.state().preferences());
    }

    @Test
    public void historyWithoutDaysSaysSo() {
        MainActivity activity = launch().get();
        click(activity, R.string.history);
        assertTrue(shows(activity, text(R.string.no_days)));
    }

    @Test
    public void anExportThatCannotBeWrittenSaysSoAndACancelledOneNothing() throws Exception {
        MainActivity activity = launch().get();
        click(activity, R.string.settings);
        click(activity, R.string.export_csv);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cancelled result shows no toast, and the write into a missing folder fails, so
        // exactly one toast, the error, appears.
        shadowOf(activity).receiveResult(picker, MainActivity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(picker, MainActivity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///missing/folder/steps.csv")));
        awaitToast();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(text(R.string.export_error), ShadowToast.getTextOfLatestToast());
    }
}
