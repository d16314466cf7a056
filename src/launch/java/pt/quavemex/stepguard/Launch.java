/*
 * The start: opens StepGuard under Robolectric, which stands in for the phone, the way the
 * launcher does, with Robolectric's shadow step-counter sensor as the device's sensor, and saves a
 * picture of the window to target/stepguard.png. Run it with: mvn test -Dtest=Launch
 */
package pt.quavemex.stepguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

/**
 * NATIVE graphics mode makes drawing into a Bitmap render real pixels; without it the saved PNG
 * would not show the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The counter is added to the shadow SensorManager before the activity is built, so it is
        // already present at the activity's first lifecycle call.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(counter).setName("Robolectric step counter");
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(counter);
        // The launcher intent comes from the packaged manifest; with no launcher activity it is
        // null and the next statement throws.
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // visible() attaches the window, which gives the decor view its measured size; idling the
        // main looper afterwards runs work posted during start-up before the picture is taken.
        Activity activity = Robolectric.buildActivity(type, launch)
                .create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // A decor view of zero width or height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and its target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/stepguard.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StepGuard started: " + activity.getComponentName()
                + "; picture in target/stepguard.png");
    }
}
