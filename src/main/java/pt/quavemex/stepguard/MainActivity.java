/*
 * Builds the app's whole interface in code: a header, a scrolling content column and a three-tab
 * bottom bar, where open() clears the column and rebuilds the Today, History or Settings page. The
 * current tab, the chart period and the chosen chart day survive recreation through the
 * instance-state bundle. Today and History read from StepStore and are refreshed on resume and
 * whenever a registered broadcast reports a step, date, time or time-zone change. Counting is
 * started and paused through StepService once activity recognition is permitted, settings are
 * checked before StepStore.save, and exports write stored days to a user-chosen document on a
 * background thread.
 */
package pt.quavemex.stepguard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class MainActivity extends Activity {
    /**
     * Retention choices for the Settings spinner, in display order; 0 gets the indefinite label.
     * The spinner position indexes straight back into this array when saving, so labels and values
     * stay aligned only while both come from this one array.
     */
    private static final int[] RETENTION_MONTHS = {0, 1, 3, 6, 12, 24};
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to tell permission
     * replies and document-creation results apart.
     */
    private static final int ACTIVITY_PERMISSION = 10;
    private static final int NOTIFICATION_PERMISSION = 11;
    private static final int EXPORT_CSV = 12;
    private static final int EXPORT_JSON = 13;
    /**
     * Static, so it is shared by every instance of this activity, and single-threaded, so exports
     * run one at a time in the order they were submitted.
     */
    private static final ExecutorService EXPORTER = Executors.newSingleThreadExecutor();

    private StepStore store;
    /**
     * These views belong to the Today page: buildToday replaces them each time it runs, and
     * refreshToday writes into them, so they only reflect the screen while Today is shown.
     */
    private StepGraphics.Ring ring;
    private TextView stepCount;
    private TextView stepGoal;
    private TextView goalReached;
    private TextView status;
    private TextView statusHelp;
    private TextView dateLabel;
    private TextView distance;
    private TextView calories;
    private TextView minutes;
    private TextView estimates;
    private Button action;
    /**
     * Only assigned by buildSettings; refreshNotificationButton relies on the Settings page having
     * been built first.
     */
    private Button notificationButton;
    private LinearLayout root;
    private LinearLayout content;
    private ScrollView scroll;
    private NumberFormat integers;
    private NumberFormat decimals;
    private Locale locale;
    /**
     * Saved and restored by ordinal, so the order of the Page constants is part of the saved
     * state.
     */
    private Page page = Page.TODAY;
    /**
     * Number of days shown by the History chart; setPeriod only ever sets 7 or 30.
     */
    private int period = 7;
    /**
     * Day highlighted in the History chart; stays null until History is first built, then
     * refreshHistory keeps it inside the visible window.
     */
    private LocalDate selectedDay;
    /**
     * Indexed by Page ordinal: buildShell fills slot i for Page.values()[i], and open compares i
     * with the current page's ordinal.
     */
    private final TextView[] tabButtons = new TextView[3];

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = StepStore.get(this);
        // The first locale in the configuration drives both the number formats and the date
        // formats used on every page.
        locale = getResources().getConfiguration().getLocales().get(0);
        integers = NumberFormat.getIntegerInstance(locale);
        decimals = NumberFormat.getNumberInstance(locale);
        // Kilometres are shown with at most two fraction digits, e.g. 1234 metres becomes 1.234
        // and is printed as 1.23 in an English locale.
        decimals.setMaximumFractionDigits(2);
        // A null bundle means a fresh start, so the field defaults apply: Today, a 7-day period
        // and no selected day.
        if (saved != null) {
            page = Page.values()[saved.getInt("page")];
            period = saved.getInt("period", 7);
            String day = saved.getString("selected_day");
            if (day != null) selectedDay = LocalDate.parse(day);
        }
        // The shell must exist before open, because open writes into content and restyles
        // tabButtons, both created here.
        buildShell();
        open(page);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putInt("page", page.ordinal());
        out.putInt("period", period);
        // Stored as ISO text so that LocalDate.parse in onCreate reads it back unchanged.
        if (selectedDay != null) out.putString("selected_day", selectedDay.toString());
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered here and removed in onStop, so pages are refreshed by
        // broadcasts only between those two callbacks.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // From API level 33 one non-exported registration covers all four actions; below that the
        // system time actions are registered plainly and the app's own action separately.
        if (Build.VERSION.SDK_INT >= 33) {
            filter.addAction(StepService.CHANGED);
            registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(changes, filter);
            // Step updates are only accepted from senders holding the app's internal permission
            registerReceiver(changes, new IntentFilter(StepService.CHANGED),
                    StepService.PRIVATE_PERMISSION, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes today's date to the store before any page reads from it, so the refreshes below
        // see the state maintain leaves behind.
        store.maintain(LocalDate.now());
        if (page == Page.TODAY) refreshToday();
        if (page == Page.HISTORY) refreshHistory();
        // Settings only re-reads the notification button, because the permission can change while
        // the user is away in system settings.
        if (page == Page.SETTINGS) refreshNotificationButton();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(changes);
        super.onStop();
    }

    /**
     * Settings ignores these broadcasts; Today and History redraw from the store, with History
     * rebuilt in full.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (page == Page.TODAY) refreshToday();
            if (page == Page.HISTORY) refreshHistory();
        }
    };

    private void buildShell() {
        // Content is drawn behind the system bars; the insets listener below then pads root so the
        // header and tab bar stay clear of them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        else getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        root = column();
        root.setBackgroundColor(0xFF101A16);
        // From API level 30 the padding also covers display cutouts and the keyboard, so the
        // bottom tab bar rises above an open keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Insets are consumed here so child views do not pad for the same bars a second time.
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
        });
        setContentView(root);

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        padding(header, 20, 10, 20, 10);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.quavemex_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(getString(R.string.logo));
        header.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(32)));
        TextView app = label(getString(R.string.app_name), 23, 0xFFF0F7F1, true);
        if (Build.VERSION.SDK_INT >= 28) app.setAccessibilityHeading(true);
        LinearLayout.LayoutParams appParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appParams.setMarginStart(dp(12));
        header.addView(app, appParams);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same shorthand appears in the layout
        // params throughout this class.
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(this);
        // Lets short pages stretch to the full height between header and tab bar.
        scroll.setFillViewport(true);
        // Zero height with weight 1 gives the scroll view all space left over after the header and
        // the navigation row.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        content = column();
        padding(content, 20, 6, 20, 22);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout navigation = row();
        navigation.setBackgroundColor(0xFF182820);
        padding(navigation, 8, 6, 8, 6);
        int[] titles = {R.string.today, R.string.history, R.string.settings};
        int[] icons = {R.drawable.ic_today, R.drawable.ic_history, R.drawable.ic_settings};
        // Depends on titles and icons listing the tabs in Page order, because Page.values()[i] is
        // the click target and i is also the tabButtons index.
        for (int i = 0; i < titles.length; i++) {
            Page target = Page.values()[i];
            TextView tab = label(getString(titles[i]), 13, 0xFFB5C8BA, true);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(dp(57));
            padding(tab, 3, 5, 3, 5);
            // Mutated so that the tint open applies to this tab does not change other users of the
            // same drawable resource.
            Drawable icon = getDrawable(icons[i]).mutate();
            icon.setBounds(0, 0, dp(20), dp(20));
            tab.setCompoundDrawables(null, icon, null, null);
            tab.setCompoundDrawablePadding(dp(4));
            tab.setOnClickListener(view -> open(target));
            tab.setFocusable(true);
            tabButtons[i] = tab;
            navigation.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(navigation, new LinearLayout.LayoutParams(-1, -2));
        // Asks for insets to be dispatched again so the listener pads root now that the views
        // exist.
        root.requestApplyInsets();
    }

    private void open(Page target) {
        // Tabs are restyled before the page is rebuilt, so the selected tab follows page even when
        // the same tab is tapped again.
        page = target;
        for (int i = 0; i < tabButtons.length; i++) {
            TextView tab = tabButtons[i];
            boolean current = i == page.ordinal();
            int color = current ? 0xFFB7F57A : 0xFFB5C8BA;
            tab.setSelected(current);
            tab.setTextColor(color);
            tab.setBackground(pill(current ? 0xFF355246 : 0xFF182820, 15));
            // Index 1 is the top compound drawable, the icon set in buildShell.
            tab.getCompoundDrawables()[1].setTint(color);
        }
        // The old page is dropped entirely; History clears content again inside refreshHistory
        // before rebuilding it.
        content.removeAllViews();
        if (page == Page.TODAY) buildToday();
        if (page == Page.HISTORY) refreshHistory();
        if (page == Page.SETTINGS) buildSettings();
        // Resets to the top; for History a scroll restore that refreshHistory posted runs after
        // this call.
        scroll.scrollTo(0, 0);
    }

    private void buildToday() {
        LinearLayout hero = card(content);
        LinearLayout heading = row();
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = heading(R.string.today, 21);
        heading.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        dateLabel = label("", 13, 0xFFB5C8BA, false);
        dateLabel.setGravity(Gravity.END);
        heading.addView(dateLabel, new LinearLayout.LayoutParams(-2, -2));
        hero.addView(heading);

        FrameLayout gauge = new FrameLayout(this);
        // Screen width in dp, used only to size the ring.
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        // Screen width minus 90 dp, clamped to 150–254 dp; e.g. 360 dp gives 270, clamped to 254,
        // while 200 dp gives 110, raised to 150.
        int ringSize = dp(Math.max(150, Math.min(254, screenWidth - 90)));
        LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(-1, ringSize);
        ringParams.setMargins(0, dp(8), 0, dp(8));
        hero.addView(gauge, ringParams);
        ring = new StepGraphics.Ring(this);
        gauge.addView(ring, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));
        LinearLayout center = column();
        center.setGravity(Gravity.CENTER);
        // The text column takes 71% of the ring width, so the count and goal sit inside the ring
        // instead of over its stroke.
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams((int) (ringSize * 0.71f),
                -2, Gravity.CENTER);
        gauge.addView(center, centerParams);
        stepCount = label("", 49, 0xFFF0F7F1, true);
        stepCount.setSingleLine(true);
        // Text shrinks from 49 sp to as little as 14 sp in 1 sp steps, keeping long counts on one
        // line within the fixed 76 dp height.
        stepCount.setAutoSizeTextTypeUniformWithConfiguration(14, 49, 1, TypedValue.COMPLEX_UNIT_SP);
        stepCount.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        stepCount.setGravity(Gravity.CENTER);
        center.addView(stepCount, new LinearLayout.LayoutParams(-1, dp(76)));
        stepGoal = label("", 14, 0xFFB5C8BA, false);
        stepGoal.setGravity(Gravity.CENTER);
        center.addView(stepGoal, new LinearLayout.LayoutParams(-1, -2));
        goalReached = label(getString(R.string.goal_reached), 14, 0xFFB7F57A, true);
        goalReached.setGravity(Gravity.CENTER);
        hero.addView(goalReached);
        status = label("", 14, 0xFFB7F57A, true);
        status.setGravity(Gravity.CENTER);
        append(hero, status, 3);
        statusHelp = label("", 13, 0xFFB5C8BA, false);
        statusHelp.setGravity(Gravity.CENTER);
        append(hero, statusHelp, 4);
        action = button(R.string.start, true, this::countingAction);
        append(content, action, 14);

        LinearLayout metrics = card(content);
        distance = metric(metrics, R.string.distance);
        calories = metric(metrics, R.string.calories);
        minutes = metric(metrics, R.string.movement);
        estimates = label("", 12, 0xFFB5C8BA, false);
        append(metrics, estimates, 8);
        append(content, button(R.string.view_history, false, () -> open(Page.HISTORY)), 12);
        // Fills the newly created views at once instead of waiting for the next resume or
        // broadcast.
        refreshToday();
    }

    private void refreshToday() {
        LocalDate today = LocalDate.now();
        StepStore.State state = store.state();
        // With no record for today the count is 0 and the goal comes from preferences; with a
        // record, the goal stored on that day is used.
        StepStore.Day day = store.day(today);
        long steps = day == null ? 0 : day.steps();
        int goal = day == null ? state.preferences().goal() : day.goal();
        dateLabel.setText(today.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(locale)));
        // Progress is a plain ratio, e.g. 6500 of 10000 gives 0.65; a count above the goal gives a
        // value over 1 and is passed on unchanged.
        ring.setProgress((float) steps / goal);
        stepCount.setText(number(steps));
        stepGoal.setText(getString(R.string.of_goal, number(goal)));
        goalReached.setVisibility(steps >= goal ? View.VISIBLE : View.GONE);

        // A missing day or missing metres shows a dash; otherwise metres become kilometres, e.g.
        // 2500 is shown as 2.5.
        distance.setText(day == null || day.meters() == null ? "—"
                : getString(R.string.kilometers,
                decimals.format(day.meters().doubleValue() / 1000)));
        // Calories are rounded to a whole number before grouping, e.g. 187.6 is shown as 188.
        calories.setText(day == null || day.calories() == null ? "—"
                : getString(R.string.kilocalories, number(Math.round(day.calories().doubleValue()))));
        minutes.setText(getString(R.string.minutes, number(StepMath.minutes(steps))));
        // The wording about estimates changes only when both height and weight are above 0,
        // meaning both were saved.
        estimates.setText(state.preferences().height() > 0 && state.preferences().weight() > 0
                ? R.string.estimates_ready : R.string.estimates);

        // No step-counter sensor is treated as unavailable, which disables the action button
        // below.
        boolean available = StepService.counter(this) != null;
        int label;
        int help = 0;
        int button;
        // Checked in priority order: missing sensor, missing permission, enabled and listening
        // (counting), enabled without a listening service (interrupted), started but disabled
        // (paused), else ready.
        if (!available) {
            label = R.string.status_missing;
            help = R.string.missing_help;
            button = R.string.start;
        } else if (!StepService.permitted(this)) {
            label = R.string.status_permission;
            help = R.string.permission_help;
            button = R.string.permission;
        } else if (state.enabled() && StepService.listening()) {
            label = R.string.status_counting;
            button = R.string.pause;
        } else if (state.enabled()) {
            label = R.string.status_interrupted;
            help = R.string.interrupted_help;
            button = R.string.resume;
        } else if (state.started()) {
            label = R.string.status_paused;
            button = R.string.resume;
        } else {
            label = R.string.status_ready;
            button = R.string.start;
        }
        status.setText(label);
        statusHelp.setVisibility(help == 0 ? View.GONE : View.VISIBLE);
        if (help != 0) statusHelp.setText(help);
        // The button is disabled and dimmed only when there is no sensor; in every other state it
        // stays tappable.
        action.setEnabled(available);
        action.setAlpha(available ? 1f : 0.45f);
        action.setText(button);
    }

    private void countingAction() {
        // Before the first request the rationale check is also false, so the stored asked_motion
        // flag is what separates a first ask from a lasting denial that can only be undone in app
        // settings.
        if (!StepService.permitted(this)) {
            if (getPreferences(MODE_PRIVATE).getBoolean("asked_motion", false)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION)) {
                appSettings();
            } else {
                // The flag is written before the request so that a later denial is recognised on
                // the next tap.
                getPreferences(MODE_PRIVATE).edit().putBoolean("asked_motion", true).apply();
                requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                        ACTIVITY_PERMISSION);
            }
            return;
        }
        // Pausing happens only when the store is enabled and the service is listening; the
        // interrupted state falls through to startCounting and tries again.
        if (store.state().enabled() && StepService.listening()) {
            store.setEnabled(false, LocalDate.now());
            stopService(new Intent(this, StepService.class));
            refreshToday();
            return;
        }
        startCounting();
    }

    private void startCounting() {
        // The boolean setEnabled returns decides whether the enabled flag is rolled back when
        // StepService.start reports failure.
        boolean changed = store.setEnabled(true, LocalDate.now());
        if (!StepService.start(this)) {
            if (changed) store.setEnabled(false, LocalDate.now());
            toast(R.string.interrupted_help);
        }
        refreshToday();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == ACTIVITY_PERMISSION) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED
                    && page == Page.TODAY) startCounting();
            else if (page == Page.TODAY) {
                toast(R.string.permission_denied);
                refreshToday();
            }
        }
        if (request == NOTIFICATION_PERMISSION) {
            // After a notification grant a service that is already listening is started again
            // through StepService.start; the button label is then re-evaluated on Settings.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED
                    && StepService.listening()) StepService.start(this);
            if (page == Page.SETTINGS) refreshNotificationButton();
        }
    }

    private void refreshHistory() {
        // The current scroll offset is saved before rebuilding and restored by the post at the
        // end, so changing the period does not jump to the top.
        int scrollPosition = scroll.getScrollY();
        content.removeAllViews();
        LinearLayout chartCard = card(content);
        chartCard.addView(heading(R.string.trend, 21));
        LinearLayout selector = row();
        Button sevenDays = button(R.string.last_7, period == 7, () -> setPeriod(7));
        Button thirtyDays = button(R.string.last_30, period == 30, () -> setPeriod(30));
        sevenDays.setSelected(period == 7);
        thirtyDays.setSelected(period == 30);
        selector.addView(sevenDays, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, -2, 1);
        right.setMarginStart(dp(8));
        selector.addView(thirtyDays, right);
        append(chartCard, selector, 12);

        LocalDate today = LocalDate.now();
        LocalDate start = today.minusDays(period - 1);
        // The last 30 days are always loaded whatever the period, because both the 7-day and the
        // 30-day averages are shown on every History page.
        List<StepStore.Day> thirty = store.days(today.minusDays(29), today);
        Map<LocalDate, StepStore.Day> samples = new HashMap<>();
        long sevenTotal = 0;
        long thirtyTotal = 0;
        long achieved = 0;
        for (StepStore.Day item : thirty) {
            samples.put(item.date(), item);
            thirtyTotal += item.steps();
            // The 7-day total counts records dated from six days ago through today, e.g. from the
            // 4th to the 10th when today is the 10th.
            if (!item.date().isBefore(today.minusDays(6))) sevenTotal += item.steps();
            // Goals reached counts only days inside the selected period, so it changes with the
            // 7/30 toggle while both averages do not.
            if (!item.date().isBefore(start) && item.steps() >= item.goal()) achieved++;
        }
        // One slot per day of the period, oldest first; days without a record keep 0 steps and a 0
        // goal.
        long[] steps = new long[period];
        int[] goals = new int[period];
        for (int i = 0; i < period; i++) {
            StepStore.Day item = samples.get(start.plusDays(i));
            if (item != null) {
                steps[i] = item.steps();
                goals[i] = item.goal();
            }
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern("d MMM", locale);
        // Axis labels mark the first, middle and last day: the middle offset is 3 for a 7-day
        // period and 14 for a 30-day one.
        String[] labels = {start.format(format), start.plusDays((period - 1) / 2L).format(format),
                today.format(format)};
        TextView selected = label("", 14, 0xFFF0F7F1, true);
        // A selection outside the window falls back to today, e.g. a day 20 days back is dropped
        // on switching from 30 to 7 days.
        if (selectedDay == null || selectedDay.isBefore(start) || selectedDay.isAfter(today))
            selectedDay = today;
        // Offset of the selected day from start, always 0 to period−1 after the clamp above.
        int index = (int) (selectedDay.toEpochDay() - start.toEpochDay());
        StepGraphics.Bars bars = new StepGraphics.Bars(this, steps, goals, labels, index,
                selectedIndex -> {
                    // Storing the tapped day in the field keeps the selection through later
                    // refreshes and through recreation.
                    selectedDay = start.plusDays(selectedIndex);
                    selected.setText(getString(R.string.selected_date,
                            selectedDay.format(format), number(steps[selectedIndex])));
                });
        bars.setContentDescription(getString(R.string.chart_description));
        selected.setText(getString(R.string.selected_date, selectedDay.format(format),
                number(steps[index])));
        selected.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams barsParams = new LinearLayout.LayoutParams(-1, dp(148));
        barsParams.topMargin = dp(16);
        chartCard.addView(bars, barsParams);
        append(chartCard, selected, 10);

        LinearLayout averages = card(content);
        // Both averages divide by the full window length, not by the number of recorded days, e.g.
        // 14000 steps on two recorded days of the last week give 2000.
        metric(averages, R.string.mean_7).setText(number(Math.round(sevenTotal / 7.0)));
        metric(averages, R.string.mean_30).setText(number(Math.round(thirtyTotal / 30.0)));
        metric(averages, R.string.goals_reached).setText(number(achieved));
        append(averages, label(getString(R.string.history_basis), 12, 0xFFB5C8BA, false), 8);

        LinearLayout daily = card(content);
        daily.addView(heading(R.string.daily_records, 19));
        boolean any = false;
        // Walks the list from its end and stops at the first date before start, so rows come out
        // newest first when days returns dates in ascending order.
        for (int i = thirty.size() - 1; i >= 0; i--) {
            StepStore.Day item = thirty.get(i);
            if (item.date().isBefore(start)) break;
            any = true;
            addMetric(daily, item.date().format(format),
                    getString(R.string.row_count, number(item.steps()), number(item.goal())));
        }
        if (!any) append(daily, label(getString(R.string.no_days), 14, 0xFFB5C8BA, false), 10);
        // Posted so the scroll happens after the rebuilt content has been laid out and is tall
        // enough to reach the old offset.
        scroll.post(() -> scroll.scrollTo(0, scrollPosition));
    }

    private void setPeriod(int value) {
        period = value;
        refreshHistory();
    }

    private void buildSettings() {
        StepStore.Preferences preferences = store.state().preferences();
        LinearLayout profile = card(content);
        profile.addView(heading(R.string.profile_goal, 20));
        EditText goal = field(profile, R.string.goal, Integer.toString(preferences.goal()), false);
        // An empty field stands for 0, the unset value; other values are written without grouping
        // because parseField turns commas into dots, e.g. a grouped 1,234.5 would become 1.234.5
        // and fail to parse.
        EditText height = field(profile, R.string.height,
                preferences.height() == 0 ? "" : ungrouped(preferences.height()), true);
        EditText weight = field(profile, R.string.weight,
                preferences.weight() == 0 ? "" : ungrouped(preferences.weight()), true);
        TextView retentionLabel = label(getString(R.string.retention), 14, 0xFFB5C8BA, true);
        append(profile, retentionLabel, 13);
        Spinner retention = new Spinner(this, Spinner.MODE_DROPDOWN);
        retention.setId(View.generateViewId());
        retentionLabel.setLabelFor(retention.getId());
        String[] labels = new String[RETENTION_MONTHS.length];
        int selected = 0;
        for (int i = 0; i < RETENTION_MONTHS.length; i++) {
            int months = RETENTION_MONTHS[i];
            labels[i] = months == 0 ? getString(R.string.indefinite)
                    : getResources().getQuantityString(R.plurals.months, months, months);
            // If the stored months value is not in the list, the spinner stays on position 0, the
            // indefinite option.
            if (months == preferences.months()) selected = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        retention.setAdapter(adapter);
        retention.setSelection(selected);
        retention.setMinimumHeight(dp(48));
        append(profile, retention, 4);

        LinearLayout notifications = card(content);
        notifications.addView(heading(R.string.notifications_battery, 20));
        Sensor sensor = StepService.counter(this);
        append(notifications, label(sensor == null ? getString(R.string.status_missing)
                : getString(R.string.sensor_label, sensor.getName()), 14, 0xFFB5C8BA, false), 9);
        Switch notificationSteps = new Switch(this);
        notificationSteps.setText(R.string.show_count);
        notificationSteps.setTextColor(0xFFF0F7F1);
        notificationSteps.setTextSize(14);
        notificationSteps.setMinHeight(dp(48));
        notificationSteps.setChecked(preferences.showSteps());
        // The switch saves on every change, separately from the Save button, and a listening
        // service is started again so it picks up the new value.
        notificationSteps.setOnCheckedChangeListener((view, checked) -> {
            store.setShowSteps(checked);
            if (StepService.listening()) StepService.start(this);
        });
        append(notifications, notificationSteps, 8);
        // Added to the profile card, so it appears under the retention spinner even though it is
        // created after the notification controls.
        append(profile,
                button(R.string.save, true, () -> saveSettings(goal, height, weight, retention)), 8);
        append(notifications, label(getString(R.string.notification_help), 13, 0xFFB5C8BA, false), 6);
        notificationButton = button(R.string.notification_settings, false, this::notificationsAction);
        append(notifications, notificationButton, 9);
        refreshNotificationButton();
        append(notifications, label(getString(R.string.battery_help), 13, 0xFFB5C8BA, false), 14);
        append(notifications, button(R.string.app_info, false, this::appSettings), 9);

        LinearLayout transfer = card(content);
        transfer.addView(heading(R.string.export, 20));
        append(transfer, label(getString(R.string.export_help), 13, 0xFFB5C8BA, false), 9);
        append(transfer, button(R.string.export_csv, false, () -> chooseExport(false)), 10);
        append(transfer, button(R.string.export_json, false, () -> chooseExport(true)), 8);
    }

    private void saveSettings(EditText goal, EditText height, EditText weight, Spinner retention) {
        // Fields are checked in order goal, height, weight; the first invalid one gets an error
        // and focus, and nothing is saved.
        double parsedGoal = parseField(goal);
        double parsedHeight = parseField(height);
        double parsedWeight = parseField(weight);
        // The goal must be a whole number from 1 to 100000: empty text parses to NaN and fails,
        // and 12.5 fails the rint check.
        if (!Double.isFinite(parsedGoal) || parsedGoal < 1 || parsedGoal > 100_000
                || parsedGoal != Math.rint(parsedGoal)) {
            showFieldError(goal, R.string.goal_error);
            return;
        }
        // Height and weight may be left empty; only non-empty text is range-checked, e.g. 25 cm or
        // 600 kg are rejected.
        if (!height.getText().toString().trim().isEmpty() && (!Double.isFinite(parsedHeight)
                || parsedHeight < 30 || parsedHeight > 300)) {
            showFieldError(height, R.string.height_error);
            return;
        }
        if (!weight.getText().toString().trim().isEmpty() && (!Double.isFinite(parsedWeight)
                || parsedWeight < 2 || parsedWeight > 500)) {
            showFieldError(weight, R.string.weight_error);
            return;
        }
        int months = RETENTION_MONTHS[retention.getSelectedItemPosition()];
        StepStore.Preferences previous = store.state().preferences();
        // An empty height or weight parses to NaN and is saved as 0.
        double savedHeight = Double.isFinite(parsedHeight) ? parsedHeight : 0;
        double savedWeight = Double.isFinite(parsedWeight) ? parsedWeight : 0;
        Runnable commit = () -> {
            // Reads showSteps when the commit runs, so the switch's separately saved value is kept
            // instead of being overwritten.
            boolean showSteps = store.state().preferences().showSteps();
            store.save(new StepStore.Preferences((int) parsedGoal, savedHeight, savedWeight,
                    months, showSteps), LocalDate.now());
            if (StepService.listening()) StepService.start(this);
            View current = getCurrentFocus();
            if (current != null) {
                getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
                        current.getWindowToken(), 0);
                current.clearFocus();
            }
            toast(R.string.saved);
        };
        // Asks for confirmation only when the new retention is finite and shorter than before or
        // previously indefinite: 12 to 3 and 0 to 6 ask, 3 to 12 and anything to 0 do not;
        // cancelling saves nothing.
        if (months > 0 && (previous.months() == 0 || months < previous.months())) {
            new AlertDialog.Builder(this).setTitle(R.string.retention_confirm)
                    .setMessage(R.string.retention_text)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.save, (dialog, which) -> commit.run()).show();
        } else commit.run();
    }

    private void showFieldError(EditText field, int message) {
        field.setError(getString(message));
        field.requestFocus();
    }

    private double parseField(EditText field) {
        // Accepts a comma as the decimal mark, e.g. "72,5" parses as 72.5; anything unparseable,
        // including empty text, gives NaN.
        String text = field.getText().toString().trim().replace(',', '.');
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    private String ungrouped(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(new Locale.Builder().setLocale(locale)
                .setUnicodeLocaleKeyword("nu", "latn").build());
        format.setGroupingUsed(false);
        return format.format(value);
    }

    private void refreshNotificationButton() {
        // The permission-request label is shown only on API level 33 and above, while the
        // permission is missing and has not been asked for yet; after one request the button
        // always opens system settings.
        boolean request = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("asked_notifications", false);
        notificationButton.setText(request ? R.string.notification_permission
                : R.string.notification_settings);
    }

    private void notificationsAction() {
        // Uses the same three conditions as refreshNotificationButton, so the action matches the
        // label the button shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("asked_notifications", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("asked_notifications", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION);
        } else {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Opens the "steps" channel's settings when app notifications are enabled and that
            // channel exists, otherwise the app-wide notification settings.
            if (manager.areNotificationsEnabled()
                    && manager.getNotificationChannel(StepService.CHANNEL) != null)
                openSystem(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, StepService.CHANNEL));
            else openSystem(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        }
    }

    private void appSettings() {
        openSystem(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    /**
     * Shows the no_settings toast instead of crashing when no activity handles the intent.
     */
    private void openSystem(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            toast(R.string.no_settings);
        }
    }

    private void chooseExport(boolean json) {
        // Asks the system picker to create a document named after today's ISO date, e.g.
        // StepGuard-2024-05-01.csv, with the primary storage Downloads folder as the suggested
        // starting location.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(json ? "application/json" : "text/csv")
                .putExtra(Intent.EXTRA_TITLE, "StepGuard-" + LocalDate.now()
                        + (json ? ".json" : ".csv"))
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                                "primary:" + Environment.DIRECTORY_DOWNLOADS));
        try {
            startActivityForResult(intent, json ? EXPORT_JSON : EXPORT_CSV);
        } catch (ActivityNotFoundException missing) {
            toast(R.string.no_settings);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker and a result without a document URI.
        if ((request != EXPORT_JSON && request != EXPORT_CSV) || result != RESULT_OK || data == null
                || data.getData() == null) return;
        // Only the application context and the URI are used inside the task, so the export and its
        // toast do not depend on this activity still existing.
        Context appContext = getApplicationContext();
        Uri uri = data.getData();
        EXPORTER.execute(() -> {
            int message;
            try {
                // Passes null for both bounds, unlike the History page, which asks for a date
                // range.
                List<StepStore.Day> days = store.days(null, null);
                // Mode "wt" truncates, so exporting over an existing file leaves no bytes of the
                // old content behind.
                OutputStream output = appContext.getContentResolver().openOutputStream(uri, "wt");
                if (output == null) throw new IOException("Missing output stream");
                // Closing the writer also closes the output stream, whether or not the write
                // succeeds.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output,
                        StandardCharsets.UTF_8))) {
                    StepExport.write(writer, days, request == EXPORT_JSON);
                }
                message = R.string.export_done;
            } catch (IOException | JSONException | SecurityException failure) {
                message = R.string.export_error;
            }
            // Copied into a local that is assigned once so the lambda passed to runOnUiThread can
            // capture it.
            int shown = message;
            runOnUiThread(() -> Toast.makeText(appContext, shown, Toast.LENGTH_SHORT).show());
        });
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setBackground(pill(0xFF182820, 22));
        padding(card, 17, 16, 17, 16);
        // The first card in a parent gets no top margin and later cards get 14 dp, so the gaps
        // fall only between cards.
        append(parent, card, parent.getChildCount() == 0 ? 0 : 14);
        return card;
    }

    private TextView metric(LinearLayout parent, int label) {
        return addMetric(parent, getString(label), "");
    }

    /**
     * The label takes all remaining width and the value sits at the end; the value view is
     * returned so callers can fill it in later.
     */
    private TextView addMetric(LinearLayout parent, String label, String value) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(34));
        row.addView(label(label, 14, 0xFFB5C8BA, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView metric = label(value, 15, 0xFFF0F7F1, true);
        metric.setGravity(Gravity.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(8));
        row.addView(metric, params);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return metric;
    }

    /**
     * Number input without the signed flag, so a minus sign cannot be typed; the decimal flag is
     * set only for height and weight.
     */
    private EditText field(LinearLayout parent, int label, String value, boolean decimalNumber) {
        TextView caption = label(getString(label), 14, 0xFFB5C8BA, true);
        append(parent, caption, 12);
        EditText input = new EditText(this);
        input.setId(View.generateViewId());
        // Links the caption to the input so accessibility services read the caption as the field's
        // label.
        caption.setLabelFor(input.getId());
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | (decimalNumber ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        input.setTextSize(16);
        input.setTextColor(0xFFF0F7F1);
        input.setText(value);
        input.setMinHeight(dp(49));
        input.setBackground(pill(0xFF101A16, 12));
        padding(input, 12, 8, 12, 8);
        append(parent, input, 5);
        return input;
    }

    private TextView heading(int text, int size) {
        TextView title = label(getString(text), size, 0xFFF0F7F1, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        return title;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return label;
    }

    private Button button(int text, boolean primary, Runnable action) {
        // Primary buttons get a filled accent pill with dark text, secondary ones a muted pill
        // with light text; the ripple is drawn over the pill shape.
        Button result = new Button(this, null, android.R.attr.borderlessButtonStyle);
        result.setAllCaps(false);
        result.setTextSize(15);
        result.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        result.setText(text);
        result.setTextColor(primary ? 0xFF101A16 : 0xFFF0F7F1);
        result.setMinimumHeight(dp(49));
        padding(result, 12, 8, 12, 8);
        result.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33101A16 : 0x44B7F57A),
                pill(primary ? 0xFFB7F57A : 0xFF355246, 13), null));
        result.setOnClickListener(view -> action.run());
        return result;
    }

    private GradientDrawable pill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        return new LinearLayout(this);
    }

    private void append(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private void padding(View view, int left, int top, int right, int bottom) {
        view.setPaddingRelative(dp(left), dp(top), dp(right), dp(bottom));
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds, e.g. 48 dp at density 2.75 gives 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String number(long value) {
        return integers.format(value);
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Constant order must match the tab order in buildShell and must stay fixed, because the
     * ordinal is written to saved state.
     */
    private enum Page { TODAY, HISTORY, SETTINGS }
}
