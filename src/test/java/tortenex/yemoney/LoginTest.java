/*
 * Robolectric tests of the login screen, which each test reaches by following the launch screen to
 * LoginActivity. They type a name and password, click the screen's buttons and links, and drive a
 * shadow fingerprint sensor. They then check the dialog text, the result label, the values
 * AppHelper saved and the next activity started. Every network answer comes from the `server`
 * field inherited from AppRunner; stopping it is how a test simulates a connection failure.
 */
package tortenex.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import tortenex.yemoney.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRunner {

    /**
     * Every test gets its screen through here, so if the launch screen stops opening LoginActivity
     * first, all of them fail at this assert rather than later in a confusing way.
     */
    private Activity loginScreen() throws Exception {
        Activity screen = follow(launch());
        assertTrue(screen instanceof LoginActivity);
        return screen;
    }

    @Test
    public void rightPasswordOpensHomeAndSavesTheClient() throws Exception {
        // The client id "1001" comes from the server's login answer, while the password is the
        // typed one; both must be stored under these keys for later screens and for the
        // fingerprint login.
        Activity home = loginAs("ali", "1234");
        assertTrue(home instanceof Main2Activity);
        assertEquals("1001", AppHelper.getValue(app(), "client_id"));
        assertEquals("1234", AppHelper.getValue(app(), "clientpass"));
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirMessages() throws Exception {
        Activity screen = loginScreen();
        screen.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة اسم الدخول", dialogMessage());
        type(screen, R.id.clientlogin, "ali");
        screen.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة كلمة المرور", dialogMessage());
        type(screen, R.id.clientpass, "9999");
        screen.findViewById(R.id.btnlogin).performClick();
        // The button stays disabled while the request is in flight and is enabled again once the
        // error arrives; the screen must not finish on a wrong password.
        assertFalse(screen.findViewById(R.id.btnlogin).isEnabled());
        // The answer arrives off the main thread, so the label is polled until it has any text
        // before its exact value is compared.
        waitFor(() -> text(screen, R.id.lblresultlogin).length() > 0);
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة", text(screen, R.id.lblresultlogin));
        assertTrue(screen.findViewById(R.id.btnlogin).isEnabled());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        Activity screen = loginScreen();
        // With the server stopped the request fails to connect. Only the start of the message is
        // compared; the rest of the label is not checked.
        server.stop();
        type(screen, R.id.clientlogin, "ali");
        type(screen, R.id.clientpass, "1234");
        screen.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> text(screen, R.id.lblresultlogin).length() > 0);
        assertTrue(text(screen, R.id.lblresultlogin).startsWith("تعذر الاتصال بالخادم"));
    }

    @Test
    public void fingerprintScanLogsInWithSavedNameAndPassword() throws Exception {
        // The saved fingerprint flag and credentials, one enrolled fingerprint and a secure
        // keyguard are all set up before the screen is created; with them the test expects the
        // fingerprint icon to be visible.
        AppHelper.saveValue(app(), "isfinger", "1");
        AppHelper.saveValue(app(), "clientlogin", "ali");
        AppHelper.saveValue(app(), "clientpass", "1234");
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);

        Activity screen = loginScreen();
        View icon = screen.findViewById(R.id.imgprint);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        Dialog fingerDialog = ShadowDialog.getLatestDialog();
        assertTrue(fingerDialog.isShowing());
        // Cancelling closes the dialog and leaves the password field shown, yet a scan that
        // succeeds afterwards still logs in with the saved name and password.
        fingerDialog.findViewById(R.id.btncancel).performClick();
        assertFalse(fingerDialog.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.clientpass).getVisibility());

        sensor.authenticationSucceeds();
        assertEquals("ali", text(screen, R.id.clientlogin));
        // After a successful scan the password field is hidden and the screen finishes on its own,
        // once the server's answer opens Main2Activity.
        assertEquals(View.GONE, screen.findViewById(R.id.clientpass).getVisibility());
        waitFor(screen::isFinishing);
        assertEquals(Main2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        Activity screen = loginScreen();
        // getNextStartedActivity removes the intent it returns, so each click is checked right
        // after it, in this order.
        screen.findViewById(R.id.lblgotoregister).performClick();
        assertEquals(registerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.txttermslogin).performClick();
        assertEquals(AbountActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tapText(screen, "نسيت كلمة المرور");
        assertEquals(ResetPassActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.gotoabout).performClick();
        Intent site = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The about link opens the server's base URL in a viewer app through ACTION_VIEW rather
        // than starting an activity of the app.
        assertEquals(server.url(), site.getData().toString());
    }

    @Test
    public void backClosesTheApp() throws Exception {
        Activity screen = loginScreen();
        // Back finishes the login screen and starts Main2Activity, which the test expects to be
        // finishing as well, so back leaves the app instead of returning to the home screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        Activity home = follow(screen);
        assertTrue(home instanceof Main2Activity);
        assertTrue(home.isFinishing());
    }
}
