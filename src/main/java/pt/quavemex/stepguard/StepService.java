/*
 * Runs in the foreground to read the step-counter sensor, passes each sample to StepStore and
 * keeps an ongoing notification with today's count and a pause action. onStartCommand stops the
 * service unless counting is enabled, permitted and supported by a sensor. Otherwise it starts the
 * foreground notification, registers the sensor listener and a receiver for date, time and
 * time-zone changes, and runs rollover, which maintains the store and reschedules itself for the
 * next local midnight. Every change goes out as a broadcast limited to this package and to holders
 * of PRIVATE_PERMISSION. The static listening flag lets other components ask whether counting is
 * active.
 */
package pt.quavemex.stepguard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public final class StepService extends android.app.Service
        implements android.hardware.SensorEventListener {
    static final String CHANGED =
            "pt.quavemex.stepguard.STEPS_CHANGED";

    static final String PRIVATE_PERMISSION =
            "pt.quavemex.stepguard.permission.INTERNAL";

    private static final String PAUSE =
            "pt.quavemex.stepguard.PAUSE";

    static final String CHANNEL = "steps";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Set only by a successful sensor registration and cleared whenever the service finishes or is
     * destroyed. It also gates sensor events and notification refreshes.
     */
    private static boolean listening;

    private final android.os.Handler handler = new android.os.Handler(
            android.os.Looper.getMainLooper());

    /**
     * Kept as one instance so removeCallbacks cancels exactly the runnable that was posted.
     */
    private final Runnable rollover = this::rollover;

    private final Runnable refreshNotice = () -> {
        // Cleared before refreshing, so the next recorded step can schedule another update.
        noticePending = false;
        refreshNotice();
    };

    private final android.content.BroadcastReceiver clockChanges =
            new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context,
                        android.content.Intent intent) {
                    rollover();
                }
            };

    private StepStore store;

    private android.hardware.SensorManager sensors;

    private NotificationManager notifications;

    private int boot;

    private LocalDate lastDay;

    private boolean clockRegistered;

    private boolean noticePending;

    static boolean listening() {
        return listening;
    }

    static boolean permitted(android.content.Context context) {
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29, so older releases count
        // as permitted.
        return android.os.Build.VERSION.SDK_INT < 29
                || context.checkSelfPermission(
                android.Manifest.permission.ACTIVITY_RECOGNITION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    static android.hardware.Sensor counter(android.content.Context context) {
        return context.getSystemService(
                        android.hardware.SensorManager.class)
                .getDefaultSensor(
                        android.hardware.Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * Returns false instead of throwing when the system refuses the start. The service checks the
     * same conditions again in onStartCommand.
     */
    static boolean start(android.content.Context context) {
        if (!permitted(context)
                || counter(context) == null) return false;
        try {
            context.startForegroundService(new android.content.Intent(
                    context, StepService.class));
            return true;
        } catch (IllegalStateException | SecurityException e) {
            return false;
        }
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = StepStore.get(this);
        sensors = getSystemService(
                android.hardware.SensorManager.class);
        notifications = getSystemService(
                NotificationManager.class);
        // Falls back to -1 when the setting is absent. StepMath then treats a sample whose
        // timestamp and count both go back as a counter restart.
        boot = android.provider.Settings.Global.getInt(
                getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);
        NotificationChannel channel =
                new NotificationChannel(CHANNEL,
                        getString(R.string.notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        notifications.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(android.content.Intent intent,
            int flags, int startId) {
        // The notification's pause action turns counting off in the store before stopping, so a
        // later restart does not resume it.
        if (intent != null && PAUSE.equals(intent.getAction())) {
            store.setEnabled(false, LocalDate.now());
            finishService();
            return START_NOT_STICKY;
        }
        if (!store.state().enabled() || !permitted(this)
                || counter(this) == null) {
            finishService();
            return START_NOT_STICKY;
        }
        try {
            Notification notice = buildNotice();
            // From Android 14 onward, startForeground must name a foreground-service type, and
            // health is used here.
            if (android.os.Build.VERSION.SDK_INT
                    >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(NOTIFICATION_ID, notice,
                        android.content.pm.ServiceInfo
                                .FOREGROUND_SERVICE_TYPE_HEALTH);
            else startForeground(NOTIFICATION_ID, notice);
            // The guard avoids a second registration when onStartCommand runs again on a service
            // that is already running.
            if (!listening) listening =
                    sensors.registerListener(this, counter(this),
                            android.hardware.SensorManager
                                    .SENSOR_DELAY_NORMAL);
        } catch (IllegalStateException | SecurityException e) {
            finishService();
            return START_NOT_STICKY;
        }
        if (!listening) {
            finishService();
            return START_NOT_STICKY;
        }
        if (!clockRegistered) {
            android.content.IntentFilter clocks =
                    new android.content.IntentFilter();
            clocks.addAction(android.content.Intent.ACTION_DATE_CHANGED);
            clocks.addAction(android.content.Intent.ACTION_TIME_CHANGED);
            clocks.addAction(android.content.Intent.ACTION_TIMEZONE_CHANGED);
            if (android.os.Build.VERSION.SDK_INT >= 33)
                registerReceiver(clockChanges, clocks,
                        android.content.Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(clockChanges, clocks);
            clockRegistered = true;
        }
        rollover();
        // START_STICKY lets the system recreate the service. The recreated service gets a null
        // intent, which skips the pause branch and goes through the usual checks.
        return START_STICKY;
    }

    private void finishService() {
        // Cleared before signalling, so receivers read the stopped state.
        listening = false;
        signal();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        sensors.unregisterListener(this);
        if (clockRegistered)
            unregisterReceiver(clockChanges);
        handler.removeCallbacksAndMessages(null);
        listening = false;
        signal();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(
            android.hardware.SensorEvent event) {
        float raw = event.values[0];
        // Ignores events arriving after listening was cleared, and readings that are non-finite,
        // negative or timestamped at or before zero.
        if (!listening || !Float.isFinite(raw) || raw < 0
                || event.timestamp <= 0) return;
        LocalDate today = LocalDate.now();
        // If the date changed since the last rollover, for example because the posted callback ran
        // late, the store is maintained for the new day before this sample is recorded.
        if (!today.equals(lastDay)) rollover();
        // The day comes from the sensor timestamp, not the delivery time, so a step counted just
        // before midnight but delivered after it still goes to the earlier day.
        LocalDate day = StepMath.dayOf(event.timestamp,
                android.os.SystemClock.elapsedRealtimeNanos(),
                Instant.now(), ZoneId.systemDefault());
        // The cast drops any fraction of the counter. Broadcasts and notification updates happen
        // only when record reports a change.
        if (store.record(new StepMath.Sample((long) raw,
                boot, event.timestamp), day, today)) {
            signal();
            // Coalesce notification updates while steps keep arriving.
            if (!noticePending) {
                noticePending = true;
                // At most one notification update is pending at a time, so a burst of steps yields
                // one refresh after 2.5 seconds.
                handler.postDelayed(refreshNotice, 2500);
            }
        }
    }

    @Override
    public void onAccuracyChanged(
            android.hardware.Sensor sensor, int accuracy) {}

    private void rollover() {
        // Cancelling first keeps only one midnight callback queued, even when rollover is also
        // triggered by a clock change or a sensor event.
        handler.removeCallbacks(rollover);
        LocalDate today = LocalDate.now();
        store.maintain(today);
        lastDay = today;
        signal();
        refreshNotice();
        ZonedDateTime now = ZonedDateTime.now();
        long next = now.toLocalDate().plusDays(1)
                .atStartOfDay(now.getZone()).toInstant()
                .toEpochMilli();
        // The 100 ms floor stops a zero or negative delay near midnight. At 23:59:59.950 the gap
        // is 50 ms, so rollover runs again after 100 ms.
        handler.postDelayed(rollover, Math.max(100,
                next - now.toInstant().toEpochMilli()));
    }

    private void refreshNotice() {
        // Posts only while listening and, from API 33, only when POST_NOTIFICATIONS is granted.
        if (listening && (android.os.Build.VERSION.SDK_INT < 33
                || checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager
                .PERMISSION_GRANTED))
            notifications.notify(NOTIFICATION_ID, buildNotice());
    }

    private Notification buildNotice() {
        StepStore.State state = store.state();
        StepStore.Day day = store.day(LocalDate.now());
        long steps = day == null ? 0 : day.steps();
        // Before today's record exists, the count shows 0 against the goal from preferences.
        int goal = day == null ? state.preferences().goal()
                : day.goal();
        NumberFormat numbers = NumberFormat.getIntegerInstance(
                getResources().getConfiguration().getLocales().get(0));
        String text = state.preferences().showSteps()
                ? getString(R.string.notification_count,
                numbers.format(steps), numbers.format(goal))
                : getString(R.string.status_counting);
        int flags = PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
        // Distinct request codes, 0 and 1, keep the open and pause PendingIntents from replacing
        // each other.
        PendingIntent pause = PendingIntent.getService(this, 1,
                new Intent(this, StepService.class).setAction(PAUSE),
                flags);
        Notification.Builder builder =
                new Notification.Builder(this, CHANNEL)
                        .setContentTitle(getString(
                                R.string.app_name))
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_steps)
                        .setContentIntent(open)
                        .setOngoing(true).setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .addAction(new Notification.Action.Builder(
                                Icon.createWithResource(this, R.drawable.ic_steps),
                                getString(R.string.pause), pause)
                                .build());
        // From API 31 this shows the notification at once, not after the system's usual delay.
        if (android.os.Build.VERSION.SDK_INT >= 31)
            builder.setForegroundServiceBehavior(
                    Notification
                            .FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    private void signal() {
        // setPackage limits delivery to this app's own receivers, and the permission argument
        // further limits them to holders of PRIVATE_PERMISSION.
        sendBroadcast(new android.content.Intent(CHANGED)
                        .setPackage(getPackageName()),
                PRIVATE_PERMISSION);
    }
}
