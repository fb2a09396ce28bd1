package tortenex.yemoney;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreStub;
import stubs.StubServer;
import tortenex.yemoney.util.AppHelper;

/**
 * What the device and the launcher do for the start and the tests: the stand-in server on a free
 * local port, the permissions a user grants, the device key store, and starting activities the
 * way the system would.
 */
public abstract class AppRunner {

    protected StubServer server;

    @Before
    public void startDevice() throws Exception {
        // A fresh server for each test. siteUrl is static, so it must be set before any activity
        // sends a request.
        server = StubServer.start("stubs/server-data.json");
        AppHelper.siteUrl = server.url();
        // READ_CONTACTS is not granted, so contact lookups return "". A test may deny one of these
        // before launching.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.USE_FINGERPRINT);
        AndroidKeyStoreStub.install();
    }

    @After
    public void stopDevice() {
        // Stops the server so the next test starts its own.
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names as LAUNCHER. */
    protected static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Takes the first match; throws IndexOutOfBoundsException when the manifest has no
        // LAUNCHER activity.
        ResolveInfo info = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        return start(intent.setClassName(app(), info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) throws Exception {
        // The intent must name an explicit component, else getComponent() is null.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, resume and makes the window visible, so views can be clicked
        // and drawn.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one asked for, or returns null when it asked for none. */
    protected static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent; a second call gives the following one or
        // null.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** From the launcher through the login screen: the home screen of the logged-in client. */
    protected static Activity loginAs(String login, String password) throws Exception {
        Activity loginScreen = follow(launch());
        type(loginScreen, R.id.clientlogin, login);
        type(loginScreen, R.id.clientpass, password);
        loginScreen.findViewById(R.id.btnlogin).performClick();
        // The login screen finishes only after the server's reply has been handled.
        waitFor(loginScreen::isFinishing);
        return follow(loginScreen);
    }

    /** The payments screen opened from the home screen's phone tile, its balance loaded. */
    protected static SadadActivity openPayments(Activity home) throws Exception {
        tap(home, "phone");
        SadadActivity payments = (SadadActivity) follow(home);
        waitFor(() -> text(payments, R.id.txtbalance).length() > 0);
        return payments;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** Clicks the view with that tag, as a user taps it. */
    protected static void tap(Activity screen, String tag) {
        screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** The view that shows that text. */
    protected static View withText(Activity screen, String shown) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, shown, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows that text; the first match wins.
        return found.get(0);
    }

    /** Clicks the view that shows that text. */
    protected static void tapText(Activity screen, String shown) {
        withText(screen, shown).performClick();
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses OK in the dialog shown last. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Lets the main looper run until the condition holds, as replies of the server arrive. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 25 ms is about 5 s. The sleep lets the request's background thread finish,
        // and idle() then runs its onPostExecute.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for the screen");
    }
}
