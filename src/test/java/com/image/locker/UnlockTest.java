/*
 * Robolectric tests that drive the real screens of the locker through unlocking. The splash screen
 * leads to the lock screen, where a PIN or an enrolled fingerprint opens the main list. Leaving
 * the app and coming back asks for the PIN again, and an idle timer closes every open screen. A
 * forgotten PIN is mailed as a file into the outbox folder, and the splash screen fetches remote
 * settings from titledata.json into the "prefs" preferences. Before every test, clearStandIn
 * empties that folder state and stores a user with PIN 1234; the helpers splash and splashToLock
 * then chain the screens for each test.
 */
package com.image.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Unlocking (PIN, fingerprint, lock on return, idle quit), the forgotten-PIN mail and the remote settings. */
public class UnlockTest extends LockerTestCase {

    /**
     * The folder comes from the standin.dir system property, so the test run must set it; with the
     * property missing, new File(null) throws NullPointerException as soon as the class is
     * instantiated.
     */
    File standin = new File(System.getProperty("standin.dir"));
    File outbox = new File(standin, "outbox");

    @Before
    public void clearStandIn() throws Exception {
        // mkdirs comes first because listFiles returns null for a folder that does not exist, and
        // the loop below would then throw NullPointerException.
        outbox.mkdirs();
        for (File f : outbox.listFiles()) {
            f.delete();
        }
        // Deleting both files means no remote settings are left over from an earlier test;
        // titledata.json is what the splash screen's fetch reads in
        // remoteSettingsAreFetchedAtMostTwiceADay.
        new File(standin, "standin.properties").delete();
        new File(standin, "titledata.json").delete();
        storeUser("me@mail.example");
    }

    /**
     * The PIN is always 1234 and only the recovery email varies;
     * failedPinMailIsReportedAndLinksToTheEmailSetup passes "" to make sending fail.
     */
    void storeUser(String email) {
        UserData data = new UserData();
        data.pin = "1234";
        data.email = email;
        Utils.saveData(app, data);
    }

    SplashScreen splash() throws Exception {
        SplashScreen splash = start(SplashScreen.class);
        // The splash screen does not start its next screen during start, so the test waits until
        // one is queued; only then can the caller follow it.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    LockScreen splashToLock() throws Exception {
        return follow(splash(), LockScreen.class);
    }

    /**
     * A wrong PIN shows pin_mismatch, starts nothing and keeps that message across a rotation; the
     * right PIN then opens the main list and finishes the lock screen.
     */
    @Test
    public void wrongPinIsRefusedAndRightPinOpensMainScreen() throws Exception {
        LockScreen lock = splashToLock();
        enterPin(lock, "4321");
        assertEquals(app.getString(R.string.pin_mismatch), dialogMessage());
        // After a failed attempt the entered digits are cleared, so the next PIN is typed from an
        // empty indicator.
        assertEquals("", text(lock, R.id.pin_indicator));
        assertNull(shadowOf(lock).getNextStartedActivity());
        // Turning the device keeps the message.
        lock = rotate();
        assertEquals(app.getString(R.string.pin_mismatch), dialogMessage());
        // button1 is the dialog's positive button, and it must be dismissed before the next PIN is
        // entered.
        clickDialogButton(android.R.id.button1);
        enterPin(lock, "1234");
        follow(lock, LockedItemsListActivity.class);
        // The lock screen finishes once it opens the main list, so Back from that list does not
        // lead back to it.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void enrolledFingerUnlocksWhenTheSettingIsOn() throws Exception {
        // The fingerprint indicator needs all three of these: the system feature, detected
        // hardware and one enrolled finger. Even with all three, it stays GONE until the
        // prefs_finger_print preference is on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        LockScreen off = splashToLock();
        assertEquals(View.GONE, off.findViewById(R.id.fp_indicator).getVisibility());

        // commit rather than apply, so the value is already written when the next splash screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefs_finger_print", true).commit();
        LockScreen lock = splashToLock();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.fp_indicator).getVisibility());
        // A failed match must neither start the main list nor finish the lock screen; only the
        // success below does that.
        fingerprint.authenticationFails();
        idle();
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());
        fingerprint.authenticationSucceeds();
        idle();
        follow(lock, LockedItemsListActivity.class);

        // Once the PIN has unlocked and the lock screen is gone, the finger opens nothing.
        LockScreen pin = splashToLock();
        enterPin(pin, "1234");
        follow(pin, LockedItemsListActivity.class);
        // The next-to-last controller is the second lock screen, because follow started the main
        // list after it. Destroying that screen must end its fingerprint listening, so
        // ShadowFingerprintManager has no pending request and throws IllegalStateException when
        // asked to succeed.
        controllers.get(controllers.size() - 2).pause().stop().destroy();
        assertThrows(IllegalStateException.class, fingerprint::authenticationSucceeds);
    }

    @Test
    public void returnFromBackgroundAsksForThePinAgain() throws Exception {
        LockScreen unlock = splashToLock();
        enterPin(unlock, "1234");
        follow(unlock, LockedItemsListActivity.class);
        ActivityController<?> mainController = last();
        // The first two controllers are the splash and lock screens; destroying them leaves only
        // the main list, as after a real unlock.
        for (ActivityController<?> splashAndLock : controllers.subList(0, 2)) {
            splashAndLock.pause().stop().destroy();
        }
        // Moving to another screen of the app does not lock.
        mainController.pause();
        start(HelpActivity.class);
        mainController.stop();
        ActivityController<?> helpController = last().pause();
        mainController.restart().resume();
        helpController.stop().destroy();
        // Nor does turning the device, which recreates the screen.
        RuntimeEnvironment.setQualifiers("+land");
        mainController.configurationChange();
        idle();
        // shadowOf(app) holds activities started from any context, so this proves that neither the
        // screen change nor the rotation started a lock screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Leaving the app does.
        mainController.pause().stop();
        mainController.restart().resume();
        idle();
        LockScreen lock = follow((Activity) mainController.get(), LockScreen.class);
        assertTrue(lock.getIntent().getBooleanExtra("homepresslock", false));
        // This lock screen ignores Back, and the right PIN finishes it without starting the main
        // list again, which leaves the user on the already open list.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        enterPin(lock, "1234");
        assertTrue(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void everyScreenClosesAfterTheIdleTime() {
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        HelpActivity help = start(HelpActivity.class);
        // mTimeLeft is shared by every screen. The test expects each run of the timer task to use
        // up one mTimerGap: from 2 × gap, the first run leaves one gap and the second reaches
        // zero. That second run closes both the help screen that owns the task and the main list.
        BaseActivity.mTimeLeft.set(2 * help.mTimerGap);
        help.mTimerTask.run();
        idle();
        assertFalse(main.isFinishing() || help.isFinishing());
        help.mTimerTask.run();
        idle();
        assertTrue(main.isFinishing() && help.isFinishing());
    }

    ForgotPasswordActivity lockToForgot() throws Exception {
        LockScreen lock = splashToLock();
        click(lock, R.id.forgot_pwd);
        return follow(lock, ForgotPasswordActivity.class);
    }

    @Test
    public void forgotPinMailsThePinToTheRecoveryEmail() throws Exception {
        ForgotPasswordActivity forgot = lockToForgot();
        // The screen shows the stored recovery address before anything is sent.
        assertTrue(text(forgot, R.id.email_message).contains("me@mail.example"));
        click(forgot, R.id.send_pin);
        assertEquals(app.getString(R.string.send_pin_success, "me@mail.example"), dialogMessage());
        File[] mails = outbox.listFiles();
        assertEquals(1, mails.length);
        // The outbox gets exactly one file per mail, in the form "To: <address>\nPIN: <pin>\n",
        // written in UTF-8.
        assertEquals("To: me@mail.example\nPIN: 1234\n",
                new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8));
        clickDialogButton(android.R.id.button1);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void failedPinMailIsReportedAndLinksToTheEmailSetup() throws Exception {
        // An empty recovery address makes sending fail: no mail file is written, and the screen
        // stays open after the error so the user can follow invalid_email to the email setup.
        storeUser("");
        ForgotPasswordActivity forgot = lockToForgot();
        click(forgot, R.id.send_pin);
        assertEquals(app.getString(R.string.send_pin_failed), dialogMessage());
        assertEquals(0, outbox.listFiles().length);
        clickDialogButton(android.R.id.button1);
        assertFalse(forgot.isFinishing());
        click(forgot, R.id.invalid_email);
        follow(forgot, EmailSetUpActivity.class);
    }

    void writeTitleData(String json) throws Exception {
        Files.write(new File(standin, "titledata.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void remoteSettingsAreFetchedAtMostTwiceADay() throws Exception {
        // gameredirectconfig and crosspromotiondata are JSON strings nested inside the JSON
        // object, which is why their quotes are escaped twice.
        writeTitleData("{\"rect_gap\":7,\"gameredirectconfig\":\"{\\\"targetapp\\\":\\\"market://details?id=x\\\","
                + "\\\"suspended\\\":true,\\\"forceupdate\\\":false}\",\"crosspromotiondata\":\"{\\\"showad\\\":true,"
                + "\\\"showcrosspromo\\\":true,\\\"frequency\\\":3,\\\"picurl\\\":\\\"https://p.example/a.png\\\","
                + "\\\"title\\\":\\\"Promo\\\",\\\"package\\\":\\\"com.promo\\\",\\\"androidappurl\\\":\\\"market://details?id=com.promo\\\","
                + "\\\"alternate_inter\\\":false}\"}");
        splash();
        SharedPreferences prefs = app.getSharedPreferences("prefs", 0);
        assertEquals(7, prefs.getInt("rect_gap", 0));
        assertTrue(prefs.getBoolean("suspended", false));
        assertEquals("market://details?id=x", prefs.getString("targetApp", null));
        assertEquals("com.promo", prefs.getString("promo_package", null));
        assertEquals(3, prefs.getInt("frequency", 0));

        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        // suspended = true makes the main list show redirect_message; its OK button opens the
        // stored targetApp address with ACTION_VIEW.
        assertEquals(app.getString(R.string.redirect_message), dialogMessage());
        clickDialogButton(android.R.id.button1);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=x", store.getDataString());

        writeTitleData("{\"gameredirectconfig\":\"{\\\"targetapp\\\":\\\"t\\\",\\\"suspended\\\":false,\\\"forceupdate\\\":false}\"}");
        // This fetch comes straight after the last one, so it is skipped and rect_gap keeps its 7.
        splash();
        assertEquals(7, prefs.getInt("rect_gap", 0));
        // With the last fetch dated 13 hours back, the next splash fetches again. Keys absent from
        // the new data are removed, so rect_gap disappears, and suspended takes the new false.
        prefs.edit().putLong("lastfetch_info", System.currentTimeMillis() - 13 * 60 * 60 * 1000L).commit();
        splash();
        assertFalse(prefs.contains("rect_gap"));
        assertFalse(prefs.getBoolean("suspended", true));
    }
}
