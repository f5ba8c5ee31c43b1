/*
 * Robolectric tests that launch MotionTrackerActivity as Android would and check its dialogs,
 * menu, sounds, drawing and saved state. started() accepts the licence, and sizedTask() gives the
 * compass task an 800 by 400 surface. frame() then drives the task's private doUpdate and doDraw
 * by reflection with a chosen time step, so every timed expectation is exact rather than set by
 * the clock. Sensor readings come in through read(), and saved() exposes the task's state Bundle.
 * Static fields in the app outlive a test, so clearStatics() resets them after each one.
 */
package com.j;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app's jobs, each started as Android starts it: the launcher activity in MotionTracker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionTrackerTest {
    /**
     * The size given to every task and every drawn bitmap. Pixel checks work from it: the bottom
     * centre is (400, 400), and a point 100 above it is (400, 300).
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 400;

    /** Robolectric keeps static fields between tests, and MotionTracker refuses a second instance. */
    @After
    public void clearStatics() {
        // The fields are set by name through reflection, so renaming any of them in the app fails
        // here only at run time.
        ReflectionHelpers.setStaticField(MotionTracker.class, "singleton", null);
        ReflectionHelpers.setStaticField(SoundSystem.class, "s_instance", null);
        // Reset so each test sees the no-sensor warning as not yet shown. Within one test the flag
        // is kept, and the recreation test relies on that.
        ReflectionHelpers.setStaticField(MotionTrackerActivity.class, "m_warningMessageShown", false);
    }

    @Test
    public void startShowsTheCompassWithTheHudBelow() {
        // started() has already pressed Accept, so no licence dialog stands over the activity.
        MotionTrackerActivity activity = started().get();

        assertTrue(activity.getApplication() instanceof MotionTracker);
        assertEquals(activity.getApplication(), MotionTracker.getInstance());
        ViewGroup layout = activity.findViewById(R.id.trackerLayout);
        CompassView compass = activity.findViewById(R.id.compassView);
        // The task exists as soon as the activity is set up, before any surface size is given.
        assertNotNull(compass.getTask());
        // Child index 0 is drawn first, so the HUD include at index 1 is drawn over the compass.
        assertEquals(0, layout.indexOfChild(compass));
        assertEquals(1, layout.indexOfChild(activity.findViewById(R.id.hudInclude)));
        assertTrue(activity.findViewById(R.id.distanceCounter) instanceof DistanceCounter);
    }

    @Test
    public void eulaShowsUntilAcceptedWhileRefuseOrBackCloses() {
        // No acceptance is stored yet in this test, so setup() shows the licence dialog.
        MotionTrackerActivity refused = Robolectric.buildActivity(MotionTrackerActivity.class).setup().get();
        AlertDialog eula = shown(R.string.eula_title);
        assertTrue(shadowOf(eula).getMessage().toString().startsWith("Motion Tracker licence agreement"));
        assertEquals("Accept", eula.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog hands button clicks to its listener through a message on the main looper, so
        // the looper must idle before finish() has run.
        shadowOf(getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        MotionTrackerActivity backedOut = Robolectric.buildActivity(MotionTrackerActivity.class).setup().get();
        // Back cancels the dialog, and the cancel listener finishes the activity just as Refuse
        // does.
        shown(R.string.eula_title).onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(backedOut.isFinishing());

        // Accepting stores a preference that outlives the activity, so the launch that follows
        // shows no licence dialog.
        assertFalse(started().get().isFinishing());
        Robolectric.buildActivity(MotionTrackerActivity.class).setup();
        assertNull(shown(R.string.eula_title));
    }

    @Test
    public void noSensorWarningComesBackAfterBackButNotAfterOk() {
        // No sensors are added in this test, so the warning appears once the licence is accepted.
        ActivityController<MotionTrackerActivity> controller = started();
        AlertDialog warning = shown(R.string.alert_err_no_sensor_title);
        assertEquals(string(R.string.alert_err_no_sensor_msg), shadowOf(warning).getMessage().toString());
        // Back dismisses the warning without marking it handled, so the next onStart shows it
        // again.
        warning.onBackPressed();
        controller.pause().stop().restart().resume(); // restart runs onStart
        // OK marks the warning handled, and after that onStart no longer shows it.
        shown(R.string.alert_err_no_sensor_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        controller.pause().stop().restart().resume(); // restart runs onStart
        assertNull(shown(R.string.alert_err_no_sensor_title));
    }

    @Test
    public void noSensorWarningNeedsOrientationOrBothAccelerometerAndMagneticField() {
        // Sensors added to this manager stay for the rest of the test, so each launch below sees
        // every sensor added before it.
        SensorManager sensors = sensorManager();
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        started();
        assertNotNull(shown(R.string.alert_err_no_sensor_title));
        // Clears the list of shown dialogs so that shown() cannot find the earlier warning.
        ShadowDialog.reset();

        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // The licence was accepted by started(), so this launch shows no licence dialog and needs
        // no Accept. Accelerometer and magnetic field together are enough.
        Robolectric.buildActivity(MotionTrackerActivity.class).setup();
        assertNull(shown(R.string.alert_err_no_sensor_title));

        // Leaves the magnetic field and orientation sensors. With the accelerometer gone, the
        // orientation sensor alone must prevent the warning.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        Robolectric.buildActivity(MotionTrackerActivity.class).setup();
        assertNull(shown(R.string.alert_err_no_sensor_title));
    }

    @Test
    public void sweepTicksAtEachEndAndDrawsBothRings() throws InterruptedException {
        MotionTrackerActivity activity = started().get();
        GameTask task = sizedTask(activity);
        CompassView compass = activity.findViewById(R.id.compassView);
        long created = System.currentTimeMillis();
        // Calling surfaceCreated by hand starts the task's own drawing thread, whose progress the
        // loop below watches.
        compass.surfaceCreated(compass.getHolder());
        ShadowSoundPool sounds = sounds();
        // Polls the thread's m_lastFrameTime until it is 1500 ms past creation. It gives up after
        // 1000 tries of about 10 ms, so a stalled thread ends the wait after roughly ten seconds
        // and fails on the tick check instead of hanging.
        for (int i = 0; i < 1000 && (long) ReflectionHelpers.getField(task, "m_lastFrameTime") < created + 1500; i++) {
            Thread.sleep(10); // until the thread has drawn frames for well over a sweep
        }
        // The thread is stopped and joined before the test runs its own frames, so doUpdate is
        // never run by two threads at once.
        task.setRunning(false);
        task.join();
        assertTrue(sounds.wasResourcePlayed(R.raw.mt_tick));

        frame(task, 750); // ends the sweep the thread left
        sounds.clearPlayed();
        Bitmap halfway = frame(task, 375);
        // After clearPlayed only the 375 ms frame counts, and it plays the tick exactly once.
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.mt_tick).size());
        // Both rings, of radius 200 about the bottom centre: the white outer stroke over the grey inner one.
        assertEquals(Color.WHITE, halfway.getPixel(WIDTH / 2, HEIGHT - 200));
        assertEquals(Color.LTGRAY, halfway.getPixel(WIDTH / 2, HEIGHT - 198));

        // Stopping the tick and cleaning up SoundSystem leaves the next activity to load its
        // sounds again.
        SoundSystem.getInstance().stopSound(eSoundIds.eSound_Tick);
        SoundSystem.getInstance().cleanup();
        GameTask later = sizedTask(Robolectric.buildActivity(MotionTrackerActivity.class).setup().get());
        frame(later, 750); // a later start loads the sounds into a new pool
        // sounds() is called afresh because m_pool now holds the new pool. The shadow taken
        // earlier belongs to the old one.
        assertTrue(sounds().wasResourcePlayed(R.raw.mt_tick));
    }

    @Test
    public void contactFlashesOncePerSweepAndTheFirstBleepsAndSetsTheCounter() {
        MotionTrackerActivity activity = started().get();
        GameTask task = sizedTask(activity);
        TargetSwarm swarm = ReflectionHelpers.getField(task, "m_swarm");
        // The first target is at (400, 300), 100 from the bottom centre. The second is at (550,
        // 300), about 180.3 away (the square root of 150² + 100²).
        swarm.addTarget(new Point(WIDTH / 2, HEIGHT - 100));
        swarm.addTarget(new Point(WIDTH / 2 + 150, HEIGHT - 100));
        ShadowSoundPool sounds = sounds();

        // A zero step starts the sweep. The radius then grows 400 per 750 ms, so 150 ms gives 80,
        // 180 ms gives 96 and 375 ms gives 200.
        frame(task, 0);
        frame(task, 150); // radius 80 has not reached the target 100 away (its radius 6.67)
        assertFalse(sounds.wasResourcePlayed(R.raw.mt_hit));
        frame(task, 30); // radius 96 reaches it
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.mt_hit).size());
        // The bleep's playback rate is the target's distance over the radius at which it was
        // found: 100 / 96, about 1.042.
        assertEquals(100.0f / 96.0f, sounds.getResourcePlaybacks(R.raw.mt_hit).get(0).rate, 0.0001f);
        assertDistance(activity, "9.", "57"); // 960, less 30 ms at one unit per 10 ms
        // At 280 ms into the sweep, the first target's spot is drawn white.
        assertEquals(Color.WHITE, frame(task, 100).getPixel(WIDTH / 2, HEIGHT - 100));

        // At 340 ms the radius is about 181.3, just past 180.3.
        frame(task, 60); // the second target, 180 away, is reached with no bleep
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.mt_hit).size());
        assertEquals(Color.WHITE, frame(task, 100).getPixel(WIDTH / 2 + 150, HEIGHT - 100));
        // At 600 ms the radius is 320, and the first target is no longer white.
        assertFalse(Color.WHITE == frame(task, 260).getPixel(WIDTH / 2, HEIGHT - 100)); // one flash a sweep
        // The counter keeps counting down from the first target. 957 less 520 ms (100 + 60 + 100 +
        // 260) at one unit per 10 ms gives 905, so the second target did not set it.
        assertDistance(activity, "9.", "05");

        // The steps so far add up to 750 ms.
        frame(task, 50); // the sweep ends
        frame(task, 180); // the next sweep reaches it again
        // At 180 ms into the new sweep, the first target is found again and bleeps a second time.
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.mt_hit).size());
        // Ten seconds take the countdown far past zero, and the display shows 0.00 rather than a
        // negative value.
        frame(task, 10000);
        assertDistance(activity, "0.", "00");
    }

    @Test
    public void menuAddsResetsAndTogglesMovement() {
        MotionTrackerActivity activity = started().get();
        GameTask task = sizedTask(activity);
        // A PopupMenu supplies a real Menu for the activity's callbacks to fill and inspect.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.compassView)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem add = menu.findItem(R.id.addTarget);
        MenuItem moving = menu.findItem(R.id.moveTargets);

        for (int i = 0; i < 30; i++) {
            // Each add is preceded by onPrepareOptionsMenu, which decides whether Add stays
            // enabled.
            activity.onPrepareOptionsMenu(menu);
            assertTrue(add.isEnabled());
            assertTrue(activity.onOptionsItemSelected(add));
        }
        activity.onPrepareOptionsMenu(menu);
        // Once 30 targets exist, Add is disabled.
        assertFalse(add.isEnabled());
        assertEquals(30, saved(task).getParcelableArrayList("TARGET_LIST").size());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.reset)));
        // The targets are read back through the task's state bundle, not through a field.
        assertEquals(0, saved(task).getParcelableArrayList("TARGET_LIST").size());

        assertFalse(moving.isChecked());
        activity.onOptionsItemSelected(moving);
        // onPrepareOptionsMenu carries the task's movement setting into the item's check mark.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(task.getMovementEnabled());
        assertTrue(moving.isChecked());
        activity.onOptionsItemSelected(moving);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(task.getMovementEnabled());
        assertFalse(moving.isChecked());
    }

    @Test
    public void driftLegsLastTheMovementRatioTimesTwoSecondsWithinItsBounds() {
        GameTask task = sizedTask(started().get());
        // The ratio is clamped: adding 10 gives 3.0, and taking away 10 gives 0.1.
        task.modifyMovementRatio(10.0f);
        assertEquals(3.0f, saved(task).getFloat("MOVEMENT_RATIO"), 0.0f);
        assertFalse(task.canDecrementMovementRatio());
        task.modifyMovementRatio(-10.0f);
        assertEquals(0.1f, saved(task).getFloat("MOVEMENT_RATIO"), 0.0f);
        assertFalse(task.canIncrementMovementRatio());

        TrackerTarget target = new TrackerTarget(new Point(100, 100));
        // A ratio of 1.5 makes this leg last 1.5 × 2000 = 3000 ms.
        target.addMovement(new Point(400, 400), 1.5f);
        // At 2999 ms the leg still has a destination. The next 1 ms ends the leg, and legTargetX
        // returns NaN.
        target.update(2999);
        assertFalse(Float.isNaN(legTargetX(target)));
        target.update(1);
        assertTrue(Float.isNaN(legTargetX(target)));
    }

    @Test
    public void headingTurnsTheSceneTheShortWayAndAveragesSmallChanges() {
        SensorManager sensors = sensorManager();
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        MotionTrackerActivity activity = started().get();
        GameTask task = sizedTask(activity);

        // A turn takes 250 ms of frames: after 125 ms it is halfway, and after 250 ms it has
        // landed.
        read(sensors, orientation, 90.0f);
        assertFalse(lit(frame(task, 250), WIDTH / 4, 100)); // the left half turned down
        read(sensors, orientation, 340.0f); // from 90 the short way is -110, through 0
        assertTrue(lit(frame(task, 125), 200, 200)); // halfway at 35, not 215
        Bitmap landed = frame(task, 125);
        assertTrue(lit(landed, 505, 100)); // lands on 340, whose edge crosses y 100 at x 509, not 339's 515
        assertFalse(lit(landed, 512, 100));

        for (int i = 0; i < 25; i++) {
            read(sensors, orientation, 345.0f);
        }
        assertTrue(lit(frame(task, 250), 495, 100)); // 25 small changes only wait
        read(sensors, orientation, 335.0f);
        assertFalse(lit(frame(task, 250), 495, 100)); // their mean, +5, turns to 345: the edge is at x 480
        read(sensors, orientation, 20.0f); // from 345 the short way is +35, through 0
        assertFalse(lit(frame(task, 250), 294, 100)); // lands on 20, whose edge crosses y 100 at x 291, not 19's 297

        // The first task is paused before its sensor is removed. The fused task below is a
        // separate GameTask on the same holder.
        task.onPause();
        shadowOf(sensors).removeSensor(orientation);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        // No activity owns this task, so it gets its size and its resume call by hand.
        GameTask fused = new GameTask(activity.<CompassView>findViewById(R.id.compassView).getHolder(), activity);
        fused.setSurfaceSize(WIDTH, HEIGHT);
        fused.onResume();
        // With no readings yet, (600, 100) is dark.
        assertFalse(lit(frame(fused, 0), 600, 100));
        // Gravity of 9.81 along z means the device lies flat with the screen up.
        read(sensors, accelerometer, 0.0f, 0.0f, 9.81f);
        read(sensors, magnetic, 30.0f, 0.0f, -40.0f); // north along the device's x axis: heading -90
        assertTrue(lit(frame(fused, 250), 600, 100)); // the left half turned up
    }

    @Test
    public void recreationKeepsTargetsMovementRatioAndTheWarningsState() {
        ActivityController<MotionTrackerActivity> controller = started();
        // The warning is dismissed with OK first, so after recreation the test can check that it
        // stays hidden.
        shown(R.string.alert_err_no_sensor_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        GameTask task = sizedTask(controller.get());
        task.addTarget();
        task.addTarget();
        task.setMovementEnabled(true);
        // From the starting ratio of 1.0 this gives 2.0, as checked after recreation.
        task.modifyMovementRatio(1.0f);

        controller.recreate();
        GameTask recreated = ((CompassView) controller.get().findViewById(R.id.compassView)).getTask();
        // Recreation builds a new task, so everything checked below came through the saved state.
        assertFalse(recreated == task);
        assertTrue(recreated.getMovementEnabled());
        assertEquals(2, saved(recreated).getParcelableArrayList("TARGET_LIST").size());
        assertEquals(2.0f, saved(recreated).getFloat("MOVEMENT_RATIO"), 0.0f);
        assertNull(shown(R.string.alert_err_no_sensor_title));
    }

    /** Launches the activity and presses Accept on the licence agreement. */
    private static ActivityController<MotionTrackerActivity> started() {
        ActivityController<MotionTrackerActivity> controller =
                Robolectric.buildActivity(MotionTrackerActivity.class).setup();
        // Precondition: the licence has not been accepted earlier in the test. Otherwise shown()
        // returns null and getButton throws NullPointerException.
        shown(R.string.eula_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the Accept listener run before the caller goes on.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static AlertDialog shown(int titleId) {
        // Scans every dialog shown since the last ShadowDialog.reset() and returns the first one
        // still showing whose title matches. Returns null if none does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Each shown dialog is cast to AlertDialog before its title is compared.
            if (dialog.isShowing() && string(titleId).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The activity's task, its surface sized through the holder's callback. */
    private static GameTask sizedTask(MotionTrackerActivity activity) {
        CompassView compass = activity.findViewById(R.id.compassView);
        // Uses the RGBA_8888 format with the 800 by 400 size, just as the holder's callback would.
        compass.surfaceChanged(compass.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        return compass.getTask();
    }

    /** One frame of the task's run loop with the given delta, drawn on a bitmap. */
    private static Bitmap frame(GameTask task, long delta) {
        // Calls the private doUpdate by reflection, with delta in milliseconds, as the tests'
        // worked timings assume.
        ReflectionHelpers.callInstanceMethod(task, "doUpdate", ClassParameter.from(long.class, delta));
        // Idling lets work the update posted to the main looper run before the caller reads views.
        shadowOf(getMainLooper()).idle();
        // A new bitmap each time, so pixel checks see only this frame's drawing.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        ReflectionHelpers.callInstanceMethod(task, "doDraw", ClassParameter.from(Canvas.class, new Canvas(bitmap)));
        return bitmap;
    }

    /** Whether the background's green half shows at a point. */
    private static boolean lit(Bitmap bitmap, int x, int y) {
        // Green above 38 counts as lit; black and other dark pixels do not.
        return Color.green(bitmap.getPixel(x, y)) > 38;
    }

    private static ShadowSoundPool sounds() {
        // m_pool is read by reflection from whatever SoundSystem instance exists at the time of
        // the call.
        SoundPool pool = ReflectionHelpers.getField(SoundSystem.getInstance(), "m_pool");
        return shadowOf(pool);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static void read(SensorManager sensors, Sensor sensor, float... values) {
        // Delivers the built event to every listener registered for that sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    private static Bundle saved(GameTask task) {
        Bundle state = new Bundle();
        // A fresh bundle on each call, so nothing from an earlier save carries over.
        task.saveState(state);
        return state;
    }

    private static void assertDistance(MotionTrackerActivity activity, String whole, String hundredths) {
        // The counter is two views, the whole part with its point and the two hundredths digits,
        // so "9." and "57" read as 9.57.
        assertEquals(whole, ((TextView) activity.findViewById(R.id.distance_pre_radix)).getText().toString());
        assertEquals(hundredths, ((TextView) activity.findViewById(R.id.distance_post_radix)).getText().toString());
    }

    /** The x that the target's current drift leg heads for, NaN between legs. */
    private static float legTargetX(TrackerTarget target) {
        Parcel parcel = Parcel.obtain();
        target.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Skips the fields written before it, two ints and two floats, in the order writeToParcel
        // writes them. A change to that order makes this read another field.
        parcel.readInt();
        parcel.readInt();
        parcel.readFloat();
        parcel.readFloat();
        return parcel.readFloat();
    }
}
