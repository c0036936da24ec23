/*
 * Drives the first-run flow from the splash screen through PIN setup and email setup to the main
 * screen, then reads what was stored with Utils.loadData. Each step hands the intent the current
 * screen started to follow, so a screen must have started its successor before the test moves on.
 * The tests depend on LockerTestCase resetting the app's static state before each one.
 */
package com.image.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;

public class FirstRunTest extends LockerTestCase {

    /**
     * The splash starts its next screen from other work, so waitUntil keeps draining the looper
     * until an intent is queued; peek leaves that intent in place for follow to take.
     */
    PinSetupActivity splashToPinSetup() throws Exception {
        SplashScreen splash = start(SplashScreen.class);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, PinSetupActivity.class);
    }

    @Test
    public void firstRunStoresPinAndEmailAndOpensMainScreen() throws Exception {
        PinSetupActivity setup = splashToPinSetup();
        enterPin(setup, "1234");
        // The first complete entry starts no activity; it only switches the prompt to the confirm
        // message.
        assertEquals(app.getString(R.string.confirm_pin), text(setup, R.id.message1));
        enterPin(setup, "1234");
        EmailSetUpActivity email = follow(setup, EmailSetUpActivity.class);
        ((EditText) email.findViewById(R.id.email)).setText("me@mail.example");
        click(email, R.id.save);
        follow(email, LockedItemsListActivity.class);
        UserData data = Utils.loadData(app);
        assertEquals("1234", data.pin);
        assertEquals("me@mail.example", data.email);
    }

    @Test
    public void pinSetupRejectsASecondPinThatDiffers() throws Exception {
        PinSetupActivity setup = splashToPinSetup();
        // Three digits and done leave the entry open with three stars. The 4 is then erased by
        // back, so done (from the empty enterPin) submits 1235 as the first PIN, and 1236 then
        // fails to match it.
        enterPin(setup, "123");
        assertEquals("* * *", text(setup, R.id.pin_indicator));
        click(setup, R.id.four);
        click(setup, R.id.back);
        click(setup, R.id.five);
        enterPin(setup, "");
        enterPin(setup, "1236");
        assertEquals(app.getString(R.string.pin_mismatch), dialogMessage());
        // After the mismatch the prompt goes back to the setup message, and no activity has been
        // started.
        assertEquals(app.getString(R.string.setup), text(setup, R.id.message1));
        assertNull(shadowOf(setup).getNextStartedActivity());
        // Turning the device keeps the message.
        rotate();
        assertEquals(app.getString(R.string.pin_mismatch), dialogMessage());
    }

    @Test
    public void emailSetupRejectsAMalformedAddress() {
        EmailSetUpActivity email = start(EmailSetUpActivity.class);
        ((EditText) email.findViewById(R.id.email)).setText("not-an-address");
        click(email, R.id.save);
        assertEquals(app.getString(R.string.invalid_email_address), dialogMessage());
        // The rejected address is never saved, so the stored email is still empty.
        assertEquals("", Utils.loadData(app).email);
    }
}
