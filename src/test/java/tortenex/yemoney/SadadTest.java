/*
 * Robolectric tests of the payments screen (SadadActivity), reached by logging in and opening it
 * from the home screen. Typing a phone number picks a network by its prefix. Tapping views found
 * by their tags chooses a service and one of its sub-types: "rasid" recharge, "fore" units or
 * "offer" packages. Units and offers are loaded from the server and paid through a confirm dialog,
 * and each test checks the answer text and the balance. Within one test the balance carries over,
 * so each expected value is the one before it minus the price just paid. The nested Contacts
 * provider feeds the contact picker.
 */
package tortenex.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SadadTest extends AppRunner {

    /**
     * "ali" starts with a balance of 50000, as openShowsBalanceOrTheLoginScreen shows; the
     * expected balances in the tests below are derived from that.
     */
    private static SadadActivity payments() throws Exception {
        return openPayments(loginAs("ali", "1234"));
    }

    /** Presses OK in the confirm dialog and waits for the server's answer. */
    private static void confirmAndWait(Activity p, String answer) throws InterruptedException {
        // The comparison is exact, so callers must pass the server's message character for
        // character, including any leading or trailing space and dot.
        confirm();
        waitFor(() -> text(p, R.id.txtResponsebaga).equals(answer));
    }

    private static View visible(Activity p, String tag) {
        // The search covers the whole window. The tests treat a view tagged NAME_selected as the
        // highlighted choice and one tagged NAME as not highlighted.
        return p.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void openShowsBalanceOrTheLoginScreen() throws Exception {
        // Without a logged-in client the screen finishes at once and sends the user to
        // LoginActivity.
        Activity loggedOut = start(new Intent(app(), SadadActivity.class));
        assertTrue(loggedOut.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        assertEquals("50000", text(payments(), R.id.txtbalance));
    }

    @Test
    public void typedNumberPicksServiceAndShowsItsName() throws Exception {
        SadadActivity p = payments();
        // The title and service name change as soon as the number is typed, but the contact name
        // is filled later, so it is polled.
        type(p, R.id.numbertel, "771234567");
        assertEquals("يمن موبايل", p.getTitle().toString());
        assertEquals("يمن موبايل", text(p, R.id.txtsrvcname));
        assertTrue(visible(p, "yem_selected") != null);
        waitFor(() -> text(p, R.id.lblcontactname).equals("محمد عبدالله الشامي"));
    }

    @Test
    public void eachPrefixPicksItsService() throws Exception {
        SadadActivity p = payments();
        // Each row holds a number, the tag of the network it should select and the title expected.
        // The 73 prefix maps to MTN, 71 to Sabafon, 70 to Y and a leading 0 to the landline
        // internet service. The last row returns to Yemen Mobile so the check below starts from
        // it.
        String[][] prefixes = {{"733123456", "mtn", "ام تي ان"}, {"712345678", "saba", "سبافون"}, {"701234567", "why", "واي"},
                {"01234567", "adsl", "الانترنت الارضي"}, {"771234567", "yem", "يمن موبايل"}};
        for (String[] prefix : prefixes) {
            type(p, R.id.numbertel, prefix[0]);
            assertTrue(prefix[1], visible(p, prefix[1] + "_selected") != null);
            assertEquals(prefix[2], p.getTitle().toString());
        }
        // A lone "7" fits several networks: the test expects Yemen Mobile to be shown
        // unhighlighted again and the button row to stay visible.
        type(p, R.id.numbertel, "7");
        assertTrue(visible(p, "yem") != null);
        assertEquals(View.VISIBLE, p.findViewById(R.id.linfbtns).getVisibility());
    }

    @Test
    public void servicePickedByHandShowsItsSubTypes() throws Exception {
        SadadActivity p = payments();
        type(p, R.id.numbertel, "736667788");
        // Picking a service by hand clears a typed number whose prefix (73, MTN) belongs to
        // another network.
        tap(p, "yem");
        assertEquals("", text(p, R.id.numbertel));
        assertEquals("يمن موبايل", p.getTitle().toString());
        assertTrue(visible(p, "yem_selected") != null);
        for (String subType : new String[]{"rasid", "fore", "offer"}) {
            assertEquals(View.VISIBLE, visible(p, subType).getVisibility());
        }
        // The second column names the sub-types that must be visible for each service; for example
        // "why" shows only "fore", so "rasid" and "offer" must not be VISIBLE. contains works
        // because no sub-type name is part of another.
        String[][] subTypes = {{"mtn", "fore offer"}, {"saba", "rasid fore offer"}, {"why", "fore"}, {"line", "rasid"}, {"adsl", "rasid"}};
        for (String[] service : subTypes) {
            tap(p, service[0]);
            for (String subType : new String[]{"rasid", "fore", "offer"}) {
                assertEquals(service[0] + " " + subType, service[1].contains(subType), visible(p, subType).getVisibility() == View.VISIBLE);
            }
        }
        assertEquals(View.VISIBLE, p.findViewById(R.id.mbtnquery).getVisibility());
        // The query button is hidden for Sabafon. A Yemen Mobile number typed after that does not
        // override the service picked by hand.
        tap(p, "saba");
        assertEquals(View.GONE, p.findViewById(R.id.mbtnquery).getVisibility());
        type(p, R.id.numbertel, "771234567");
        assertTrue(visible(p, "saba_selected") != null);
    }

    /** Types the number and loads its network's units ("fore") into the grid. */
    private static GridLayout loadUnits(SadadActivity p, String number) throws InterruptedException {
        type(p, R.id.numbertel, number);
        tap(p, "fore");
        GridLayout units = p.findViewById(R.id.linunits);
        waitFor(() -> units.getChildCount() == 3);
        return units;
    }

    @Test
    public void unitIsPickedConfirmedAndPaid() throws Exception {
        SadadActivity p = payments();
        GridLayout units = loadUnits(p, "771234567");
        // Each unit reads units, a dash, the price and "YER"; this one is 100 units for 120.
        assertEquals("100-120YER", ((TextView) units.getChildAt(0)).getText().toString());
        p.findViewById(R.id.btnbillf).performClick();
        // Paying before a unit is chosen gives a dialog asking the user to choose the category.
        assertEquals("من فضلك اختر الفئة", dialogMessage());

        units.getChildAt(0).performClick();
        p.findViewById(R.id.btnbillf).performClick();
        confirmAndWait(p, "تم شحن 100 وحدة للرقم 771234567 بمبلغ 120 ريال");
        // 50000 - 120 = 49880.
        assertEquals("49880", text(p, R.id.txtbalance));

        // A five-digit number is rejected locally, with a dialog, before any request is sent.
        type(p, R.id.numbertel, "77123");
        p.findViewById(R.id.btnbillf).performClick();
        assertEquals("رقم التلفون غير صحيح", dialogMessage());
    }

    @Test
    public void unitsAreKeptForTheNextLoad() throws Exception {
        SadadActivity p = payments();
        GridLayout units = loadUnits(p, "701234567");
        // The server is stopped after the first load. Deselecting "fore", emptying the grid and
        // selecting it again must rebuild the three units from what the activity kept, because no
        // request can be answered now.
        server.stop();
        tap(p, "fore_selected");
        units.removeAllViews();
        tap(p, "fore");
        waitFor(() -> units.getChildCount() == 3);
        assertEquals("100-130YER", ((TextView) units.getChildAt(0)).getText().toString());
    }

    @Test
    public void paymentPastTheBalanceIsRefused() throws Exception {
        // "saleh" has 100, less than the 120 price, so the server refuses the payment. The toast
        // shows its message after "error:", the balance stays 100 and the pay button is usable
        // again.
        SadadActivity p = openPayments(loginAs("saleh", "4321"));
        GridLayout units = loadUnits(p, "771234567");
        units.getChildAt(0).performClick();
        p.findViewById(R.id.btnbillf).performClick();
        confirmAndWait(p, "رصيدك غير كافي");
        assertEquals("error:رصيدك غير كافي", ShadowToast.getTextOfLatestToast());
        assertEquals("100", text(p, R.id.txtbalance));
        assertTrue(p.findViewById(R.id.btnbillf).isEnabled());
    }

    /** Types the amount of a recharge ("rasid"), sends it and confirms. */
    private static void recharge(SadadActivity p, String amount, String answer) throws InterruptedException {
        tap(p, "rasid");
        type(p, R.id.amount, amount);
        p.findViewById(R.id.btnbillsms).performClick();
        confirmAndWait(p, answer);
    }

    @Test
    public void rechargesAndBillsArePaid() throws Exception {
        SadadActivity p = payments();
        type(p, R.id.numbertel, "777654321");
        // 50000 - 500 = 49500.
        recharge(p, "500", "تم تسديد 500 ريال للرقم 777654321. ");
        assertEquals("49500", text(p, R.id.txtbalance));
        type(p, R.id.numbertel, "01234567");
        tap(p, "line");
        // The same number 01234567 serves both the landline and the ADSL bill once the service is
        // switched by hand.
        recharge(p, "1000", "تم تسديد 1000 ريال لفاتورة الهاتف الثابت للرقم 01234567");
        tap(p, "adsl");
        recharge(p, "800", "تم تسديد 800 ريال لفاتورة الإنترنت ADSL للرقم 01234567");
        // Deselecting ADSL is needed before typing the Sabafon number, because a service picked by
        // hand is not replaced by a typed prefix.
        tap(p, "adsl_selected");
        type(p, R.id.numbertel, "712345678");
        // For Sabafon the typed 100 is a count of units and costs 200, so 49500 - 1000 - 800 - 200
        // = 47500.
        recharge(p, "100", "تم شحن 100 وحدة للرقم 712345678 بمبلغ 200 ريال");
        assertEquals("47500", text(p, R.id.txtbalance));
    }

    @Test
    public void packagesArePaidActivatedAndSent() throws Exception {
        SadadActivity p = payments();
        type(p, R.id.numbertel, "777654321");
        tap(p, "offer");
        Spinner offers = p.findViewById(R.id.listOffers);
        // Yemen Mobile offers arrive in a spinner with four entries; choosing index 1 fills its
        // price 1500.0 into the amount field.
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() == 4);
        offers.setSelection(1);
        waitFor(() -> text(p, R.id.amount).equals("1500.0"));
        // Ticking the advance ("solfa") box adds 120 (1500.0 + 120 = 1620.0); the second click
        // unticks it, so the package is paid at 1500.
        p.findViewById(R.id.checksolfa).performClick();
        assertEquals("1620.0", text(p, R.id.amount));
        p.findViewById(R.id.checksolfa).performClick();
        tapText(p, "تسديد الباقة");
        confirmAndWait(p, ". تم تفعيل باقة مزايا الشهرية للرقم 777654321");
        tapText(p, "تفعيل الباقة");
        waitFor(() -> text(p, R.id.txtResponsebaga).equals("تم اشتراك الرقم في باقة مزايا الشهرية. "));
        // Paying the package and then activating it ("New") each cost 1500: 50000 - 1500 - 1500 =
        // 47000.
        assertEquals("47000", text(p, R.id.txtbalance));

        type(p, R.id.numbertel, "733123456");
        tap(p, "offer");
        LinearLayout mtnOffers = p.findViewById(R.id.linoffers);
        // MTN offers are shown as one RadioGroup in linoffers. Reloading replaces that group
        // rather than adding a second one, so the count stays 1 and the last child changes.
        waitFor(() -> mtnOffers.getChildCount() == 1);
        View shown = mtnOffers.getChildAt(0);
        tap(p, "offer_selected");
        tap(p, "offer");
        waitFor(() -> mtnOffers.getChildAt(mtnOffers.getChildCount() - 1) != shown);
        assertEquals(1, mtnOffers.getChildCount());
        ((RadioGroup) mtnOffers.getChildAt(0)).check(11);
        p.findViewById(R.id.btnbillf).performClick();
        confirmAndWait(p, "تم شحن باقة نت 1 جيجا للرقم 733123456 بمبلغ 1200 ريال");

        type(p, R.id.numbertel, "712345678");
        tap(p, "offer");
        waitFor(() -> offers.getAdapter().getCount() == 3);
        offers.setSelection(2);
        // Idling the main looper delivers the spinner's selection to the activity before the pay
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        p.findViewById(R.id.btnbillf).performClick();
        confirmAndWait(p, "تم شحن باقة سبأفون الأسبوعية للرقم 712345678 بمبلغ 1100 ريال");
        // 47000 - 1200 - 1100 = 44700.
        assertEquals("44700", text(p, R.id.txtbalance));
    }

    @Test
    public void queriesShowStatusSubscriptionsAndDues() throws Exception {
        SadadActivity p = payments();
        type(p, R.id.numbertel, "771234567");
        p.findViewById(R.id.mbtnquery).performClick();
        // The query fills the line status and one row per subscribed package. The row text starts
        // with the package name and its start date, and it carries renew and cancel buttons.
        waitFor(() -> text(p, R.id.txtStatusMobile).equals("الخط نشط"));
        LinearLayout subscriptions = p.findViewById(R.id.listQueryBagat);
        assertEquals(1, subscriptions.getChildCount());
        assertTrue(((TextView) ((LinearLayout) subscriptions.getChildAt(0)).getChildAt(0)).getText().toString()
                .startsWith("باقة مزايا الشهرية\n/ تاريخ الاشتراك:2024-06-01 08:00:00"));
        tapText(p, "تجديد");
        waitFor(() -> text(p, R.id.txtResponsebaga).equals("تم تجديد باقة مزايا الشهرية. "));
        // Renewing charges the package price again: 50000 - 1500 = 48500.
        assertEquals("48500", text(p, R.id.txtbalance));
        tapText(p, "الغاء");
        waitFor(() -> text(p, R.id.txtResponsebaga).equals("تم إلغاء باقة مزايا الشهرية. "));

        type(p, R.id.numbertel, "01234567");
        tap(p, "line");
        p.findViewById(R.id.mbtnquery).performClick();
        // For the landline and ADSL services the query writes the amount due into the amount
        // field, 2500 and 7800 here.
        waitFor(() -> text(p, R.id.amount).equals("2500"));
        tap(p, "adsl");
        p.findViewById(R.id.mbtnquery).performClick();
        waitFor(() -> text(p, R.id.amount).equals("7800"));
        assertTrue(text(p, R.id.txtResponsebaga).contains("7800"));
    }

    @Test
    public void owedSolfaTicksTheBoxAndAdds120() throws Exception {
        SadadActivity p = payments();
        CheckBox solfa = p.findViewById(R.id.checksolfa);
        type(p, R.id.numbertel, "777654321");
        p.findViewById(R.id.mbtnquery).performClick();
        // The advance check needs a queried number. 777654321 owes no advance, so the box stays
        // unticked, and the button is disabled only while the request runs.
        waitFor(() -> text(p, R.id.txtStatusMobile).length() > 0);
        View check = withText(p, "فحص السلفة");
        check.performClick();
        assertFalse(check.isEnabled());
        waitFor(check::isEnabled);
        assertFalse(solfa.isChecked());

        type(p, R.id.numbertel, "771234567");
        p.findViewById(R.id.mbtnquery).performClick();
        // The test waits for the Yemen Mobile panel to show the new query's result before pressing
        // the check again.
        waitFor(() -> p.findViewById(R.id.linyem).getVisibility() == View.VISIBLE);
        check.performClick();
        waitFor(solfa::isChecked);
        // For a number that owes an advance the box is ticked and 120 is added to the empty
        // amount, giving 120.0.
        assertEquals("120.0", text(p, R.id.amount));
    }

    /** The device's contacts, one contact. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME});
            // The number carries a country code, spaces, brackets and a dash, which the screen
            // must strip down to 779998888.
            cursor.addRow(new Object[]{"+967 (77) 999-8888", "سعيد"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void numberPickedFromContactsIsStripped() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SadadActivity p = payments();
        // Without READ_CONTACTS the first tap only requests the permission; once it is granted, a
        // second tap starts the ACTION_PICK activity for a result.
        tap(p, "mobileimg");
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(p, "mobileimg");
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
        assertEquals("779998888", text(p, R.id.numbertel));
        waitFor(() -> text(p, R.id.lblcontactname).equals("سعيد"));
    }

    @Test
    public void yemenMobileAmountShowsTheTaxNote() throws Exception {
        SadadActivity p = payments();
        type(p, R.id.numbertel, "771234567");
        tap(p, "rasid");
        // A lone "." is not a number, so no note is shown instead of failing.
        type(p, R.id.amount, ".");
        assertEquals("", text(p, R.id.infoprcnt));
        type(p, R.id.amount, "2500");
        // The net amount is 2500 × 0.8511 = 2127.75; switching to an MTN number removes the note.
        assertEquals("المبلغ بعد خصم الضريبة الحكومية: 2127.75 ريال", text(p, R.id.infoprcnt));
        type(p, R.id.numbertel, "733123456");
        type(p, R.id.amount, "1000");
        assertEquals("", text(p, R.id.infoprcnt));
    }
}
