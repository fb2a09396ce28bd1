/*
 * Robolectric tests of the home screen, reached by logging in through the launcher and login
 * screens against the local server that AppRunner starts. Each test idles the main looper until
 * the server's replies arrive. It then checks shown texts, dialogs, stored values or the intents
 * the home screen sends.
 */
package tortenex.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import tortenex.yemoney.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppRunner {

    /**
     * Gives "" when no dialog was shown, the latest is closed or it lacks txtnotepopup, so waitFor
     * can poll it before any popup appears.
     */
    private static String popupText() {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = popup == null || !popup.isShowing() ? null : popup.findViewById(R.id.txtnotepopup);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void launchShowsClientTotalsAdsAndWelcomeOnce() throws Exception {
        Activity home = loginAs("ali", "1234");
        assertEquals("علي أحمد الحميري | 1001", home.getTitle().toString());
        boolean welcomed = false;
        // The welcome need not be the latest dialog, so every shown dialog is checked for a
        // message starting with that text.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            welcomed |= shown instanceof AlertDialog && shadowOf((AlertDialog) shown).getMessage().toString().startsWith("للانتقال للنافذة السابقة");
        }
        assertTrue(welcomed);
        // Totals and ads fill in from later replies, so the test waits until both views have text.
        waitFor(() -> text(home, R.id.sum).length() > 0 && text(home, R.id.adswidget).length() > 0);
        assertEquals("الرصيد الحالي \n50000 ريال ", text(home, R.id.balance));
        assertEquals("3000 | تحصيلات ", text(home, R.id.priceallops));
        assertEquals("10000 | الاجمالي ", text(home, R.id.sum));
        assertEquals("60000 | التأمينات ", text(home, R.id.sumtoyou));
        assertEquals("خصم 5% على جميع باقات يمن موبايل هذا الأسبوع@ سدد فاتورة الهاتف الثابت والإنترنت من خلال التطبيق@ ", text(home, R.id.adswidget));
        assertEquals("yes", AppHelper.getValue(app(), "isfirstnewhome"));
    }

    @Test
    public void missingPermissionsAreAskedFor() throws Exception {
        // With READ_PHONE_STATE denied, launch finishes its screen and requests only that
        // permission; the ones AppRunner granted are not in the request.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity home = launch();
        assertTrue(home.isFinishing());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void lastAdPopsUpOnceThenTheRadMessageShows() throws Exception {
        Activity home = loginAs("ali", "1234");
        // The ad with id 2 pops up first; closing it stores "seen" under "adid2", and after that a
        // refresh shows the getrad message instead.
        waitFor(() -> popupText().equals("سدد فاتورة الهاتف الثابت والإنترنت من خلال التطبيق"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnclose).performClick();
        assertEquals("seen", AppHelper.getValue(app(), "adid2"));

        tapText(home, "تحديث");
        waitFor(() -> popupText().equals("عزيزنا الوكيل، تم تحديث أسعار وحدات سبأفون"));
    }

    @Test
    public void refreshReloadsTotalsAndAds() throws Exception {
        Activity home = loginAs("ali", "1234");
        waitFor(() -> text(home, R.id.sum).length() > 0 && text(home, R.id.adswidget).length() > 0);
        ((TextView) home.findViewById(R.id.sum)).setText("");
        ((TextView) home.findViewById(R.id.adswidget)).setText("");
        // The two views were emptied just above, so the wait below proves the refresh refilled
        // them rather than the first load.
        tapText(home, "تحديث");
        waitFor(() -> text(home, R.id.sum).equals("10000 | الاجمالي ") && text(home, R.id.adswidget).length() > 0);
    }

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        Activity home = loginAs("ali", "1234");
        // Each pair is a tile tag and the activity it must open; each tap's intent is taken right
        // after the tap, so every tile is checked on its own.
        String[][] tiles = {{"phone", "SadadActivity"}, {"adsl", "AdslActivity"}, {"transfer", "TransferActivity"},
                {"mngr", "ClientsActivity"}, {"bulk", "OperationActivity"}, {"sim", "ServiceActivity"}, {"another", "MainActivity"}};
        for (String[] tile : tiles) {
            tap(home, tile[0]);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals("tortenex.yemoney." + tile[1], opened.getComponent().getClassName());
            // The bulk and sim tiles also carry fixed extras.
            if (tile[0].equals("bulk")) {
                assertEquals("152", opened.getStringExtra("op_id"));
                assertEquals("tel,anothersum", opened.getStringExtra("op_fields"));
            }
            if (tile[0].equals("sim")) {
                assertEquals("147,148,150,167,168,176", opened.getStringExtra("ids"));
            }
        }
    }

    @Test
    public void logoutClearsStoredValuesAndOpensLogin() throws Exception {
        Activity home = loginAs("ali", "1234");
        // Logout must finish home and open LoginActivity with client_id and isfirstnewhome
        // cleared.
        home.findViewById(R.id.txtlogout).performClick();
        waitFor(home::isFinishing);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("", AppHelper.getValue(app(), "client_id"));
        assertEquals("", AppHelper.getValue(app(), "isfirstnewhome"));
        // null shows that no activity other than the login screen was started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
