/*
 * Base class for the app's Robolectric tests. Each test starts with fresh static app state and
 * AsyncTasks that run inline, and gets helpers to start activities, follow the intents they fire,
 * press keypad keys and read dialogs. Every helper that touches the UI calls idle afterwards, so
 * work posted to the main thread has run before a test asserts anything. start records each
 * controller in order, and last and rotate read that list, so the order of start calls decides
 * which activity they act on.
 */
package com.image.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.image.locker.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric with the media-store stand-in registered; AsyncTasks run at
 * once on the calling thread, and the app's static state starts afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockerTestCase {

    protected ILApplication app;
    /**
     * Holds controllers in the order they were started; rotate always acts on the last one.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        app = (ILApplication) RuntimeEnvironment.getApplication();
        // Each AsyncTask's background work runs on the calling thread, so a load finishes inside
        // the call that starts it. Its posted results are then run by idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers MediaStoreProvider under the authority "media", so the app's queries against
        // that authority reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Static fields on BaseActivity keep their values between tests in the same JVM. The
        // private counter is zeroed by reflection and the flags are reset directly.
        setStatic("mObserverCount", 0);
        BaseActivity.mWentToBackground = false;
        Utils.LOW_ON_MEMORY = false;
        // FileProvider caches its roots statically, under the data folder of the test that used
        // it first.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing the cache makes the next FileProvider lookup build its roots again under this
        // test's data folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDownApp() {
        // The lock timer is static, so one left scheduled by a test is cancelled here before the
        // next test runs.
        if (BaseActivity.mScreenLockTimer != null) {
            BaseActivity.mScreenLockTimer.cancel();
        }
    }

    /**
     * Reflection reaches private statics. A name BaseActivity does not declare throws
     * NoSuchFieldException, and setup fails.
     */
    static void setStatic(String name, Object value) throws Exception {
        Field field = BaseActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Creates, starts and resumes the activity for the intent, as the system would. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible. The idle
        // that follows runs whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    /** The controller of the activity started last. */
    protected ActivityController<?> last() {
        // Throws IndexOutOfBoundsException if no activity has been started yet in this test.
        return controllers.get(controllers.size() - 1);
    }

    /** Recreates the activity started last, as turning the device does, and returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T rotate() {
        // recreate swaps the new activity into the same controller, so the controllers list stays
        // correct without an update.
        ActivityController<?> controller = last().recreate();
        idle();
        return (T) controller.get();
    }

    /** Starts the activity that the given one started last, and checks its class. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started intent can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started from " + from, intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for work done on other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after about 15 seconds. Between checks it sleeps 50 ms and then drains the
        // looper, so results posted from other threads get delivered.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        // After the loop the looper is drained and the condition checked once more. A condition
        // met on the last pass still passes, and a timeout fails with a message.
        idle();
        org.junit.Assert.assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Types the digits on the activity's KeyPad, then presses done. */
    protected static void enterPin(Activity activity, String digits) {
        // Indexed by digit value: c - '0' turns '0'..'9' into 0..9, so "1234" clicks one, two,
        // three and four. Any non-digit character falls outside the array and throws.
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
                R.id.eight, R.id.nine};
        for (char c : digits.toCharArray()) {
            click(activity, keys[c - '0']);
        }
        // Done is pressed even for an empty string, which lets a test submit digits already typed.
        click(activity, R.id.done);
    }

    protected static Dialog latestDialog() {
        // Idles first, so a dialog posted by the previous action is shown before the latest one is
        // looked up.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        Dialog dialog = latestDialog();
        org.junit.Assert.assertNotNull("no dialog shown", dialog);
        // Reads the framework's standard message view. A dialog without that view gives null here,
        // and the next line throws.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Clicks a button of the latest dialog: android.R.id.button1 positive, button2 negative. */
    protected static void clickDialogButton(int buttonId) {
        View button = latestDialog().findViewById(buttonId);
        button.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected File lockFolder() {
        return Utils.getImageFolder(app);
    }
}
