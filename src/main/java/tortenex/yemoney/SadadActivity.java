/*
 * Runs a payment screen. The user picks a service, either by tapping a button in TagFetchLayout or
 * through the first digits typed into the number field, and then a sub-type (rasid, fore or
 * offer); updateAmountHint decides which sub-types each service shows. Picking a sub-type calls a
 * load method that posts an ApiTask. The reply returns through onResponse, whose show methods fill
 * linUnits, the offers spinner or a radio group and may cache the list in OfferDatabase. The
 * selection lives in shared fields (tagf, SecondaryTag, operID, operLabel, pricePaid, offersList),
 * which bill, billBalance, paidOffer and sendRequest read before a confirm dialog sends the final
 * request. Style carries the current service color and must be set before any view is recolored.
 */
package tortenex.yemoney;

import tortenex.yemoney.util.AppHelper;
import tortenex.yemoney.util.OfferDatabase;
import tortenex.yemoney.util.ApiTask;
import tortenex.yemoney.util.ResponseListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment screen for mobile, landline and ADSL services; every server call reports back through
 * onResponse, which dispatches on the service string given to ApiTask.
 */
public class SadadActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Query button; query reassigns it from the clicked view, and it is re-enabled at the end of
     * every onResponse call that does not return early.
     */
    private Button queryButton;
    private EditText mobileNumberEditText;
    /**
     * The watcher the number field's main watcher has currently registered; it is kept so it can
     * be removed before its replacement is added.
     */
    private TextWatcher keyboardWatcher;
    private TextView contactNameLabel;
    /**
     * Row of service buttons whose tags start with a service name such as yem or adsl followed by
     * '_'; it is hidden when the service is detected from the number prefix.
     */
    private LinearLayout TagFetchLayout;
    private HorizontalScrollView scrollTagFetch;
    /**
     * Row of sub-type buttons (rasid, fore, offer), shown once a service is selected and filtered
     * by updateAmountHint.
     */
    private LinearLayout linTypeSubLine;
    private LinearLayout offersLayout;
    private LinearLayout linbtnsmobile;
    private LinearLayout linMobile;
    /**
     * Set from the clicked view when a unit or saba amount is submitted, so onResponse can enable
     * it again.
     */
    private Button btnSendInfo;
    private Button billButton;
    private Button billsmsButton;
    private RelativeLayout mainLayout;
    private LinearLayout balanceLayout;
    private LinearLayout yemLayout;
    private Button actionButton;
    private Button paidOfferButton;
    private Button checkSolfaButton;
    private EditText amountEditText;
    private LinearLayout paidLayout;
    private GridLayout linUnits;
    /**
     * Grid that holds one button per unit, created by createOfferButton; at most one child carries
     * the "_selected" tag suffix.
     */
    private HorizontalScrollView scrollUnits;
    private Spinner offersSpinner;
    private TextView balanceLabel;
    private TextView infoPercentLabel;
    private Button queryServiceButton;
    private TextView serviceNameLabel;
    /**
     * Tag of the selected service button with any "_selected" suffix left off, and empty when no
     * service is selected; most branching uses contains checks on it.
     */
    private String tagf = "";
    // set when the service was picked by hand, so the number prefix no longer selects it
    boolean flagChang = false;
    private OfferDatabase db;
    // name of the last looked-up contact
    private String lastOpenContactTag = "";
    /**
     * Prefix of the selected sub-type tag (rasid, fore or offer); inside btnfclick1 it briefly
     * holds the raw clicked tag before being replaced or cleared.
     */
    private String SecondaryTag = "";
    /**
     * Sent as isserver by the load methods. loadUnitsForTag sets it to "1", and each loader resets
     * it to "0" right after copying it, so the value applies only to the next request.
     */
    private String stateServer = "0";
    /**
     * Copied from the intent extra servtype in initViews; the unit show methods compare it with a
     * two-digit code to choose an alternate price column.
     */
    private String typeService = "";
    // selected service Id from offersList
    private String operID = "";
    // selected price from offersList
    private double pricePaid = 0;
    /**
     * Filled from the typepaid field of a querybalance reply.
     */
    private String paIdentify = "";
    private String completeSolfa = "";
    // label of the selected unit or offer
    private String operLabel = "";
    // color style of page
    private String Style = "#01939f";
    private TextView responseTextView;
    private LinearLayout queryAgatLayout;
    /**
     * Extra arguments of the last ApiTask reply; when the first element is "0", the show methods
     * save the received list into OfferDatabase.
     */
    private String[] popPar;
    /**
     * Offer list last shown by showOffers or showSabaOffers; spinner positions and findOfferField
     * lookups index into it, so it must change together with the spinner adapter.
     */
    private ArrayList<HashMap<String, String>> offersList;
    private TextView notePrice;
    /**
     * When checked, 120 is added to the offer prices computed in createOfferButton, clickSolfa,
     * the showOffers spinner listener and the checksolfa reply.
     */
    private CheckBox buySolfa;
    private TextView statusMobileLabel;

    /**
     * Hides the soft keyboard for whichever view has focus. getCurrentFocus returns null when
     * nothing is focused, and the resulting exception is caught and printed, so the call then does
     * nothing visible.
     */
    static public void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scroll to targeted TextView in any HorizontalScrollView
     *
     * @param scrollViewParent parent view of the targeted TextView
     * @param child            targeted TextView
     */
    private final void scrollToView(final HorizontalScrollView scrollViewParent, final View child) {
        // Posting to a Handler defers the measurement until after the pending layout pass, when
        // getLeft and getRight hold real positions even for a child that was just selected.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                int left = child.getLeft();
                int right = child.getRight();
                int scrollX = scrollViewParent.getWidth();

                // Centers the child: with left 300, right 500 and a parent 400 wide, toScroll is
                // (800 - 400) / 2 = 200, which puts the child's midpoint 400 at the middle of the
                // visible range 200 to 600; smoothScrollTo clamps targets outside the scroll
                // range.
                int toScroll = (left + right - scrollX) / 2;
                scrollViewParent.smoothScrollTo(toScroll, 0);
            }
        });
    }

    //query balance
    private void queryBalance() {
        String number = mobileNumberEditText.getText().toString();
        // Accepts only a nine-character string that AppHelper.isNumber approves; anything else
        // shows an alert and sends nothing.
        if (number.equals("") || !AppHelper.isNumber(number) || number.length() != 9) {
            AppHelper.showAlert(this, "", "قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        // isserver is fixed to "1" here rather than taken from stateServer, which is still reset
        // so that a later load does not reuse a pending "1".
        postDataParams.put("isserver", "1");
        postDataParams.put("mobile", number);
        stateServer = "0";
        responseTextView.setText("جاري التنفيذ");
        String[] p = AppHelper.buildRequest("android/queryBalance", "POST");
        // onResponse handles the "querybalance" reply only while tagf contains "yem"; for other
        // services only the shared userbalance update and button re-enable run.
        ApiTask t = new ApiTask(this, postDataParams, null, null, "querybalance");
        t.listener = this;
        t.execute(p);
    }

    private void loadOffers() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        // Copies the pending stateServer value before resetting it; the "getmobileoffers" reply
        // goes to showOffers.
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        responseTextView.setText("جاري التنفيذ");
        String[] p = AppHelper.buildRequest("android/getMobileOffers", "POST");
        ApiTask t = new ApiTask(this, postDataParams, null, null, "getmobileoffers");
        t.listener = this;
        t.execute(p);
    }

    /**
     * create offer button when distribute Offers into GridLayout
     *
     * @param label displayed label of created button
     * @param operId    id of operation for referencing to builded button
     */
    public TextView createOfferButton(String label, String operId) {
        // The tag has the form operId_label, for example "12_100-95YER"; selectItem later takes
        // the part before the first '_' as operID, and sendRequest takes the part after it as the
        // label it shows.
        final TextView button = new TextView(this);
        button.setText(label);
        button.setPadding(20, 20, 20, 20);
        button.setTextSize(18);
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setTag(operId + "_" + label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(4, 4, 4, 4);
        button.setLayoutParams(params);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag doubles as selection state: a "_selected" suffix marks the chosen
                // button, so a second tap clears it and empties operID and operLabel.
                if (button.getTag().toString().contains("selected")) {
                    clearSelection(button);
                } else {
                    selectItem(button);
                    // For yem offers the amount field is prefilled from the offer's baga_price,
                    // with 120 added when buySolfa is checked; a price of 500 becomes "620.0",
                    // because String.valueOf prints the double with a decimal.
                    if (tagf.contains("yem") && SecondaryTag.contains("offer")) {
                        buySolfa.setVisibility(View.VISIBLE);
                        String priceOffer = findOfferField(offersList, operId, "baga_price");
                        pricePaid = Double.parseDouble(priceOffer);
                        if (buySolfa.isChecked()) {
                            pricePaid += 120;
                        }
                        amountEditText.setText(String.valueOf(pricePaid));
                    }
                }
            }
        });
        return button;
    }

    /**
     * Generic search of field data in arraylist
     *
     * @param offersListNow currennt array list from server
     * @param targetOperId  find operaion Id
     * @param field         desirated field
     */
    public String findOfferField(ArrayList<HashMap<String, String>> offersListNow, String targetOperId, String field) {
        // Linear scan that returns the field of the first entry whose id equals targetOperId. It
        // returns "0" when the list is null, empty or has no match, and null when the matching
        // entry lacks the field; paidOffer treats "0" as no selection.
        String res = "0";
        if (offersListNow != null && offersListNow.size() > 0) {
            for (int j = 0; j < offersListNow.size(); j += 1) {
                if (offersListNow.get(j).get("id").equals(targetOperId)) {
                    res = offersListNow.get(j).get(field);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * reload the units or offers from the server for the selected tags
     */
    public void loadUnitsForTag() {
        // Marks only the next request with isserver "1": the first loader that runs copies the
        // flag and resets it, so any later loader in the same call sends "0". The first two checks
        // exclude each other, the rest are independent, and if none match the flag stays "1" for
        // the next load.
        stateServer = "1";
        if (tagf.contains("yem") && SecondaryTag.contains("fore")) {
            loadMobileUnits();
        } else if (tagf.contains("saba") && SecondaryTag.contains("fore")) {
            loadSabaUnits();
        }
        if (tagf.contains("mtn") && SecondaryTag.contains("fore")) {
            loadMtnUnits();
        }
        if (tagf.contains("why") && SecondaryTag.contains("fore")) {
            loadWhyUnits();
        }
        if (tagf.contains("saba") && SecondaryTag.contains("offer")) {
            loadSabaOffers();
        }
        if (tagf.contains("mtn") && SecondaryTag.contains("offer")) {
            loadMtnOffers();
        }
        if (tagf.contains("yem") && SecondaryTag.contains("offer")) {
            loadOffers();
        }
        if (tagf.contains("adsl") && SecondaryTag.contains("rasid")) {
            loadAdslLiner();
        }
    }

    /**
     * reset the offers Grid selected to default state
     */
    public void resetGridSelection(GridLayout gridActive) {
        // Passes the grid's numeric id as text, which never equals "lintype", so deselecting units
        // leaves SecondaryTag unchanged.
        for (int i = 0; i < gridActive.getChildCount(); i += 1) {
            View v = gridActive.getChildAt(i);
            if (v instanceof TextView) {
                final TextView button = (TextView) v;
                deselectItem(button, gridActive.getId() + "");
            }
        }

    }

    /**
     * set button background to main style color
     */
    public void applyThemeToLayout(LinearLayout activeLayout) {
        // Visits only direct children. Every Button gets the Style color; other views are
        // recolored only when their tag is mobiletxt, txtamttg or mobileimg, and mobileimg is
        // tinted through a color filter only when it is an ImageView. Style must already hold a
        // color string that Color.parseColor accepts.
        for (int i = 0; i < activeLayout.getChildCount(); i += 1) {
            View v = activeLayout.getChildAt(i);

            if (v instanceof Button) {
                v.setBackgroundColor(Color.parseColor(Style));
            } else if (v.getTag() != null) {
                String tag = v.getTag().toString();
                if (tag.equals("mobiletxt")) {
                    v.setBackgroundColor(Color.parseColor(Style));
                }
                if (tag.equals("txtamttg")) {
                    v.setBackgroundColor(Color.parseColor(Style));
                }
                if (tag.equals("mobileimg")) {
                    if (v instanceof ImageView) {
                        ((ImageView) v).setColorFilter(Color.parseColor(Style));
                    }
                }
            }
        }
    }

    /**
     * show only the children whose tag prefix is in the given list
     */
    public void filterByTags(LinearLayout activeLayout, String[] arrForSpilt) {
        // Compares the tag text before the first '_' with the allowed list, so a button tagged
        // "offer_selected" still counts as offer. Button is a TextView subclass, so buttons are
        // filtered too, and every TextView child is expected to carry a tag.
        for (int i = 0; i < activeLayout.getChildCount(); i += 1) {
            View v = activeLayout.getChildAt(i);
            if (v instanceof TextView) {
                final TextView button = (TextView) v;
                String tags = button.getTag().toString();
                String[] arrayTags = tags.split("_");
                if (Arrays.asList(arrForSpilt).contains(arrayTags[0])) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * when any Offer button be pressed
     *
     * @param button selected button
     */
    public void selectItem(TextView button) {
        // Clearing linUnits first keeps at most one unit button marked; then this one is painted
        // in Style. The tag is read before "_selected" is appended, so operLabel holds the plain
        // operId_label text and operID holds its id part.
        resetGridSelection(linUnits);
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        button.setBackgroundColor(Color.parseColor(Style));
        String tage = button.getTag().toString();
        button.setTag(tage + "_selected");
        operID = tage.split("_")[0];
        operLabel = tage;
    }

    /**
     * reset a button to its default state
     *
     * @param button target button
     */
    public void deselectItem(TextView button, String typeDisActive) {
        // typeDisActive is compared with "lintype", which only btnfclick1 passes; the reset
        // helpers pass a numeric view id, so only a direct tap on a selected sub-type clears
        // SecondaryTag.
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        button.setTag(button.getTag().toString().replace("_selected", ""));
        if (typeDisActive.equals("lintype")) {
            SecondaryTag = "";
        }
    }

    public void updateServiceLabel(String serviceType) {
        // The contains checks run in a fixed order and the first match wins. Each known service
        // sets the label, the screen title and a color passed to applyColorTheme; an unknown type
        // blanks the label and returns before any recoloring, so Style keeps its value.
        String corStyle = "";
        if (serviceType.contains("yem")) {
            serviceNameLabel.setText("يمن موبايل");
            AppHelper.setScreenTitle(this, "يمن موبايل", "sadad");
            corStyle = "#ba0549";
        } else if (serviceType.contains("mtn")) {
            serviceNameLabel.setText("ام تي ان");
            AppHelper.setScreenTitle(this, "ام تي ان", "sadad");
            corStyle = "#ffca08";
        } else if (serviceType.contains("saba")) {
            serviceNameLabel.setText("سبافون");
            AppHelper.setScreenTitle(this, "سبافون", "sadad");
            corStyle = "#005098";
        } else if (serviceType.contains("why")) {
            serviceNameLabel.setText("واي");
            AppHelper.setScreenTitle(this, "واي", "sadad");
            corStyle = "#703aab";
        } else if (serviceType.contains("line")) {
            serviceNameLabel.setText("الهاتف الثابت");
            AppHelper.setScreenTitle(this, "الهاتف الثابت", "sadad");
            corStyle = "#e87d10";
        } else if (serviceType.contains("adsl")) {
            serviceNameLabel.setText("الانترنت الارضي");
            AppHelper.setScreenTitle(this, "الانترنت الارضي", "sadad");
            corStyle = "#333491";
        } else {
            serviceNameLabel.setText("");
            return;
        }
        applyColorTheme(corStyle);
    }

    /**
     * send an action for a package of the entered number to the server
     *
     * @param action  type of action (New, Remove or Renew)
     * @param bagaKey unique key of Offer
     * @param sender  button to disable while the request runs, may be null
     */
    public void sendBagaAction(String action, String bagaKey, View sender) {
        // The number is checked before anything is disabled, so an invalid number leaves the
        // sender enabled; the reply comes back as "actionbaga".
        String number = mobileNumberEditText.getText().toString();
        if (number.equals("") || !AppHelper.isNumber(number) || number.length() != 9) {
            AppHelper.showAlert(this, "", "قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseTextView.setText("جاري تنفيذ العملية...");
        if (sender != null) {
            // Remembered so the shared code at the end of onResponse can enable it again;
            // cancel and renew pass null and are never disabled.
            actionButton = (Button) sender;
            actionButton.setEnabled(false);
        }
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("action", action);
        postDataParams.put("bagakey", bagaKey);
        postDataParams.put("mobile", number);

        String[] p = AppHelper.buildRequest("android/actionBaga", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "actionbaga");
        t.listener = this;
        t.execute(p);
    }

    @Override
    public void onResponse(String s, String service, String... arr) {
        // popPar keeps this reply's extra arguments for the show methods called below, which read
        // its first element to decide on caching.
        popPar = arr;
        // Contact-name replies return early and skip the shared button re-enable. A Name
        // containing "!", a missing Name or JSON that cannot be parsed all fall back to
        // AppHelper.findContactName on the trimmed number, and lastOpenContactTag ends up holding
        // whatever was shown, or empty.
        if (service.equals("getnametel")) {
            String fullNameTel;
            try {
                JSONObject jo = new JSONObject(s);
                String curName = jo.getString("Name");
                if (!curName.contains("!")) {
                    contactNameLabel.setText(curName);
                    fullNameTel = curName;
                } else {
                    fullNameTel = AppHelper.findContactName(mobileNumberEditText.getText().toString().trim(), lastOpenContactTag, this);
                    if (!fullNameTel.isEmpty()) {
                        contactNameLabel.setText(fullNameTel);
                    } else {
                        contactNameLabel.setText("");
                        fullNameTel = "";
                    }
                }
                lastOpenContactTag = fullNameTel;
            } catch (Exception e) {
                fullNameTel = AppHelper.findContactName(mobileNumberEditText.getText().toString().trim(), lastOpenContactTag, this);
                if (!fullNameTel.isEmpty()) {
                    contactNameLabel.setText(fullNameTel);
                } else {
                    contactNameLabel.setText("");
                    fullNameTel = "";
                }
                lastOpenContactTag = fullNameTel;
            }
            return;
        }
        String m = "";
        try {
            // Every other reply must be a JSON object with both success and error keys; a missing
            // key throws into the catch, which shows a generic read error. An empty success or a
            // non-empty error turns error into the message shown as a toast and in the response
            // text.
            JSONObject jo = new JSONObject(s);
            String success = jo.getString("success");
            String msg = jo.getString("error");
            if (success.equals("") || !msg.equals("")) {
                m = msg;
            } else {
                if (service.equals("getadslwliner")) {
                    responseTextView.setText("");
                }
                // Each list branch converts the reply with AppHelper.jsonToList and hands it to
                // the matching show method, which replaces the contents of linUnits, the spinner
                // or the radio container.
                if (service.equals("getmtn")) {

                    ArrayList<HashMap<String, String>> arrActionsMTN = AppHelper.jsonToList(jo);
                    showMtnUnits(arrActionsMTN);
                    responseTextView.setText("");
                }
                if (service.equals("getwhy")) {
                    ArrayList<HashMap<String, String>> arrActionsWHY = AppHelper.jsonToList(jo);
                    showWhyUnits(arrActionsWHY);
                    responseTextView.setText("");
                }
                if (service.equals("getsaba")) {

                    ArrayList<HashMap<String, String>> arrActions = AppHelper.jsonToList(jo);
                    showSabaUnits(arrActions);
                    responseTextView.setText("");
                }
                if (service.equals("getmobile")) {
                    ArrayList<HashMap<String, String>> arrActions = AppHelper.jsonToList(jo);
                    showMobileUnits(arrActions);
                    responseTextView.setText("");
                }
                if (service.equals("getsabaoffers")) {
                    ArrayList<HashMap<String, String>> seroffersList = AppHelper.jsonToList(jo);
                    showSabaOffers(seroffersList);
                    responseTextView.setText("");
                }
                if (service.equals("gettypetarif")) {
                    ArrayList<HashMap<String, String>> seroffersList = AppHelper.jsonToList(jo);
                    showOffers(seroffersList);
                    responseTextView.setText("");
                }
                if (service.equals("getmtnoffers")) {

                    ArrayList<HashMap<String, String>> offersList = AppHelper.jsonToList(jo);

                    showOffersRadio(offersList);
                    responseTextView.setText("");
                }
                if (service.equals("getmobileoffers")) {

                    ArrayList<HashMap<String, String>> offersList = AppHelper.jsonToList(jo);

                    showOffers(offersList);
                    responseTextView.setText("");
                }
                // Balance replies return early, so they skip the shared userbalance update and the
                // button re-enable. The raw text is cached through AppHelper.cacheResponse only
                // when popPar's first element is "0".
                if (service.equals("getbalance")) {
                    balanceLabel.setText(success);
                    if (popPar != null && popPar[0].equals("0")) {
                        AppHelper.cacheResponse(this, service, s);
                    }
                    return;
                }
                if (service.equals("actionbaga")) {
                    responseTextView.setText(success + ". " + msg);
                    if (jo.has("userbalance")) {
                        String resultb = jo.getString("userbalance");
                        if (!resultb.equals("")) {
                            AppHelper.updateBalance(this, resultb, balanceLabel);
                        }
                    }
                }
                // paidoffer, post and billbalance follow the same pattern: isinsert "1" clears the
                // amount field, and a non-empty userbalance refreshes the balance label.
                if (service.equals("paidoffer")) {
                    responseTextView.setText(msg + ". " + success);
                    if (jo.has("isinsert")) {
                        String isinsert = jo.getString("isinsert");
                        if (isinsert.equals("1")) {
                            amountEditText.setText("");
                        }
                    }
                    if (jo.has("userbalance")) {
                        String resultb = jo.getString("userbalance");
                        if (!resultb.equals("")) {
                            AppHelper.updateBalance(this, resultb, balanceLabel);
                        }
                    }
                }
                if (service.equals("post")) {
                    responseTextView.setText(success);
                    if (jo.has("isinsert")) {
                        String isinsert = jo.getString("isinsert");
                        if (isinsert.equals("1")) {
                            amountEditText.setText("");
                        }
                    }
                    if (jo.has("userbalance")) {
                        String resultb = jo.getString("userbalance");
                        if (!resultb.equals("")) {
                            AppHelper.updateBalance(this, resultb, balanceLabel);
                        }
                    }
                    // For post replies a bagaprice other than "0" is written into the amount
                    // field; JSONObject.get throws rather than returning null for a missing key,
                    // which the has check guards against.
                    if (jo.has("bagaprice")) {
                        if (jo.get("bagaprice") != null && !jo.get("bagaprice").toString().equals("0")) {
                            amountEditText.setText(jo.get("bagaprice").toString());
                        }

                    }
                }
                if (service.equals("billbalance")) {
                    responseTextView.setText(success + ". " + msg);
                    if (jo.has("isinsert")) {
                        String isinsert = jo.getString("isinsert");
                        if (isinsert.equals("1")) {
                            amountEditText.setText("");
                        }
                    }
                    if (jo.has("userbalance")) {
                        String resultb = jo.getString("userbalance");
                        if (!resultb.equals("")) {
                            AppHelper.updateBalance(this, resultb, balanceLabel);
                        }
                    }
                }
                // Handled only while a yem service is selected. The reply feeds the offers spinner
                // through showOffers, sets paIdentify from typepaid and the status label from
                // success, then rebuilds the subscription rows.
                if (service.equals("querybalance") && tagf.contains("yem")) {

                    ArrayList<HashMap<String, String>> offersList = AppHelper.jsonToList(jo);
                    showOffers(offersList);
                    paIdentify = jo.getString("typepaid");
                    statusMobileLabel.setText(success);
                    responseTextView.setText("");
                    buySolfa.setVisibility(View.VISIBLE);
                    //fetch this mobile archived Offers into layout
                    JSONArray res = jo.getJSONArray("offers");
                    ArrayList<HashMap<String, String>> offers = new ArrayList<HashMap<String, String>>();
                    // Each element of the offers array becomes a map from its keys to string
                    // values, and a JSON null is stored as the text "null". Rows are rebuilt only
                    // when at least one entry exists, so an empty array leaves earlier rows on
                    // screen.
                    for (int i = 0; i < res.length(); i += 1) {
                        JSONObject rawobj = res.getJSONObject(i);
                        HashMap<String, String> temp = new HashMap<>();
                        Iterator<String> keys = rawobj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object oval = rawobj.get(key);
                                String valtxt = "";
                                if (oval != null) {
                                    valtxt = oval.toString();
                                }
                                temp.put(key, valtxt);
                            } catch (JSONException e) {
                            }
                        }
                        offers.add(temp);
                    }
                    if (offers.size() > 0) {
                        showSubscriptions(offers);
                    }
                    if (jo.has("userbalance")) {
                        String resultb = jo.getString("userbalance");
                        if (!resultb.equals("")) {
                            AppHelper.updateBalance(this, resultb, balanceLabel);
                        }
                    }
                }

                if (service.equals("addeditop")) {
                    responseTextView.setText(success);
                    amountEditText.setText("");
                }

                // Runs for every successful reply that gets this far, including those whose branch
                // above already applied the same userbalance.
                if (jo.has("userbalance")) {
                    String resultb = jo.getString("userbalance");
                    if (!resultb.equals("")) {
                        AppHelper.updateBalance(this, resultb, balanceLabel);
                    }
                }
            }
            // checksolfa is tested outside the success check, so it runs even when the server
            // reported an error. A solfa of "2" ticks buySolfa and adds 120 to pricePaid once; if
            // the box is already ticked nothing changes, so repeated checks do not stack.
            if (service.equals("checksolfa")) {
                String solfa = jo.getString("solfa");
                if (solfa.equals("2")) {
                    if (!buySolfa.isChecked()) {
                        buySolfa.setChecked(true);
                        pricePaid += 120;
                        amountEditText.setText(String.valueOf(pricePaid));
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON error in the branches above, including a missing solfa or typepaid key,
            // lands here and replaces the message with a generic read error.
            m = "خطأ اثناء قراءة البيانات";
        }
        if (!m.equals("")) {
            Toast.makeText(this, "error:" + m, Toast.LENGTH_SHORT).show();
            responseTextView.setText(m);
        }
        // Every button a request may have disabled is re-enabled here, whichever service replied;
        // a field is null when no click has assigned it yet.
        if (queryButton != null) {
            queryButton.setEnabled(true);
        }
        if (billButton != null) {
            billButton.setEnabled(true);
        }
        if (btnSendInfo != null) {
            btnSendInfo.setEnabled(true);
        }
        if (actionButton != null) {
            actionButton.setEnabled(true);
        }
        if (paidOfferButton != null) {
            paidOfferButton.setEnabled(true);
        }
        if (checkSolfaButton != null) {
            checkSolfaButton.setEnabled(true);
        }
    }

    /**
     * Caches the list in mobileUnitsTable when popPar's first element is "0", then rebuilds
     * linUnits with one button per unit labelled unit-priceYER. When typeService is "77" the
     * mobile_price1 column is shown instead of mobile_price, and a missing key prints as "null".
     */
    public void showMobileUnits(ArrayList<HashMap<String, String>> offers) {
        if (offers.size() > 0 && popPar != null && popPar[0].equals("0")) {
            db.saveItems(db.mobileUnitsTable, offers);
            db.close();
        }
        linUnits.removeAllViews();
        String offerId = "";
        String offerTitle = "";
        String offerPrice = "";
        for (final HashMap<String, String> offer : offers) {
            offerId = offer.get("mobile_id");
            offerTitle = offer.get("mobile_unit");
            offerPrice = offer.get("mobile_price") + "YER";
            if (typeService.equals("77")) {
                offerPrice = offer.get("mobile_price1") + "YER";
            }
            String label = offerTitle + "-" + offerPrice;
            linUnits.addView(createOfferButton(label, offerId));
        }
    }

    /**
     * activate the selected offer
     *
     * @param sender selected button
     */
    public void activeOffer(View sender) {
        // Resolves operID to its baga_key through the current offersList; when nothing matches,
        // the key sent is "0".
        String desOperId = findOfferField(offersList, operID, "baga_key");
        sendBagaAction("New", desOperId, sender);
    }

    //query balance
    public void loadBalance() {
        // Runs on the thread pool instead of AsyncTask's default serial executor, so the balance
        // request does not wait behind tasks started with execute.
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("isserver", "1");
        stateServer = "0";
        String[] p = AppHelper.buildRequest("android/getBalance", "POST");
        ApiTask t = new ApiTask(this, postDataParams, null, null, "getbalance");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
    }

    /**
     * reset any LinearLayout selected to default state
     */
    public void resetLayoutSelection(LinearLayout layoutLinear) {
        // As with resetGridSelection, the numeric id never equals "lintype", so SecondaryTag
        // survives; deselectService therefore leaves the old sub-type value in place.
        for (int i = 0; i < layoutLinear.getChildCount(); i += 1) {
            View v = layoutLinear.getChildAt(i);
            if (v instanceof TextView) {
                final TextView button = (TextView) v;
                deselectItem(button, layoutLinear.getId() + "");
            }
        }

    }

    /**
     * reset the Offers Grid buttons when any Offer button selected type
     */
    public void clearSelection(TextView button) {
        // Unlike deselectItem, this also clears operID and operLabel, so sendRequest reports a
        // missing category until another unit is chosen.
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        button.setTag(button.getTag().toString().replace("_selected", ""));
        operID = "";
        operLabel = "";
    }

    /**
     * set the theme style from the custom color set in button parent
     */
    public void applyColorTheme(String colorStr) {
        // set global value to colorStr
        Style = colorStr;
        // status bar apply
        setStatusBarColor(colorStr);

        //sub main
        balanceLayout.setBackgroundColor(Color.parseColor(colorStr));
        // balanceLayout and the status bar are colored above; the same parsed color then goes to
        // the service label and the action bar before the paid and mobile rows are themed.
        serviceNameLabel.setBackgroundColor(Color.parseColor(colorStr));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorStr)));

        //paid layout
        applyThemeToLayout(paidLayout);

        //mobileLayout
        applyThemeToLayout(linMobile);
        applyThemeToLayout(linbtnsmobile);
        queryServiceButton.setBackgroundColor(Color.parseColor(colorStr));
        billsmsButton.setBackgroundColor(Color.parseColor(colorStr));

        // Only LinearLayouts that are direct children of mainLayout are themed, each through
        // applyThemeToLayout's single-level pass.
        for (int i = 0; i < mainLayout.getChildCount(); i += 1) {
            View v = mainLayout.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout realView = (LinearLayout) v;
                applyThemeToLayout(realView);
            }
        }
    }

    /**
     * Sends the current number and amount without validating them; billBalance and query check
     * their inputs before calling. The reply arrives as "post", and like loadBalance the task runs
     * on the thread pool.
     */
    public void postAction(String action, String type) {
        String amountTransition = amountEditText.getText().toString();
        String number = mobileNumberEditText.getText().toString();

        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("action", action);
        postDataParams.put("mobile", number);
        postDataParams.put("amount", amountTransition);
        postDataParams.put("numtype", type);

        String[] p = AppHelper.buildRequest("android/post", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "post");
        t.listener = this;
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
    }

    /**
     * Same shape as showMobileUnits for why units: the list is cached in whyUnitsTable, and
     * typeService "70" switches the price to why_price1.
     */
    public void showWhyUnits(ArrayList<HashMap<String, String>> offers) {
        if (offers.size() > 0 && popPar != null && popPar[0].equals("0")) {
            db.saveItems(db.whyUnitsTable, offers);
            db.close();
        }
        linUnits.removeAllViews();
        String offerId = "";
        String offerTitle = "";
        String offerPrice = "";
        for (final HashMap<String, String> offer : offers) {
            offerId = offer.get("why_id");
            offerTitle = offer.get("why_unit");
            offerPrice = offer.get("why_price") + "YER";
            if (typeService.equals("70")) {
                offerPrice = offer.get("why_price1") + "YER";
            }
            String label = offerTitle + "-" + offerPrice;
            linUnits.addView(createOfferButton(label, offerId));
        }
    }

    /**
     * generic method for send desirated service type (adsl,line,yem,saba)
     *
     * @param v for set as disabled
     */
    public void bill(View v) {
        // Only adsl goes to billBalance here; every other service, line included, is submitted
        // through sendRequest with the selected unit.
        if (tagf.contains("adsl")) {
            billBalance(v);
        } else {
            sendRequest(v);
        }
    }

    // bill the entered amount for the selected service
    public void billBalance(View v) {
        // On the yem path validation errors go to the response text, not an alert; an amount of
        // exactly "0" is refused, and the button is disabled only after the user confirms.
        if (tagf.contains("yem")) {
            final String number = mobileNumberEditText.getText().toString();
            final String amountTransition = amountEditText.getText().toString();
            if (number.equals("") || !AppHelper.isNumber(number) || number.length() != 9) {
                responseTextView.setText("قم بكتابة رقم التلفون بشكل صحيح");
                return;
            }
            if (!AppHelper.isNumber(amountTransition) || amountTransition.equals("0")) {
                responseTextView.setText("المبلغ غير صحيح");
                return;
            }

            String nameForAlert = AppHelper.findContactName(number, lastOpenContactTag, this);
            if (!nameForAlert.isEmpty()) {
                contactNameLabel.setText(nameForAlert);
                lastOpenContactTag = nameForAlert;
            }
            String msg = "سيتم تسديد الرقم:" + number + ". بمبلغ: " + amountTransition + "\n" + nameForAlert + "\nهل توافق؟";
            AppHelper.showConfirmDialog(this, "yem", "رصيد يمن موبايل", "تسديد رصيد يمن موبايل", amountTransition, number + " | " + nameForAlert, new Callable<Void>() {
                @Override
                public Void call() {

                    responseTextView.setText("جاري التحميل...");
                    // Stored in billButton so that onResponse re-enables it when the "billbalance"
                    // reply arrives.
                    billButton = (Button) v;
                    billButton.setEnabled(false);
                    HashMap<String, String> postDataParams = new HashMap<String, String>();
                    postDataParams.put("mobile", number);
                    postDataParams.put("amount", amountTransition);
                    String[] p = AppHelper.buildRequest("android/billBalance", "POST");
                    ApiTask t = new ApiTask(SadadActivity.this, postDataParams, null, null, "billbalance");
                    t.listener = SadadActivity.this;
                    t.execute(p);
                    return null;
                }
            });
        } else if (tagf.contains("line") || tagf.contains("adsl")) {
            // line and adsl go through postAction with action "bill"; numtype is "5" for adsl and
            // "4" for line, with adsl tested first. No button is disabled on this path.
            String alertMessage = "";
            String amountTransition = amountEditText.getText().toString();
            String mobileNumber = mobileNumberEditText.getText().toString();
            if (amountTransition.isEmpty()) {
                alertMessage = "من فضلك اكتب المبلغ !";
                AppHelper.showAlert(this, "خطأ", alertMessage);
                return;
            }
            if (!AppHelper.isNumber(amountTransition)) {
                alertMessage = "المبلغ غير صحيح!";
                AppHelper.showAlert(this, "خطأ", alertMessage);
                return;
            }
            if (mobileNumber.isEmpty()) {
                alertMessage = "اكتب رقم الهاتف من فضلك!";
                AppHelper.showAlert(this, "خطأ", alertMessage);
                return;

            }
            String typeOp = "";
            String msg = "";
            if (tagf.contains("adsl")) {
                msg = "تسديد الانترنت الارضي ADSL";
                typeOp = "5";
            } else if (tagf.contains("line")) {
                msg = "تسديد الهاتف الثابت";
                typeOp = "4";
            }
            final String typeOperation = typeOp;
            String nameForAlert = AppHelper.findContactName(mobileNumber, lastOpenContactTag, this);
            if (!nameForAlert.isEmpty()) {
                contactNameLabel.setText(nameForAlert);
                lastOpenContactTag = nameForAlert;
            }
            AppHelper.showConfirmDialog(this, tagf, msg, msg, amountTransition, mobileNumber + " | " + nameForAlert, new Callable<Void>() {
                @Override
                public Void call() {
                    responseTextView.setText("جاري التنفيذ...");
                    postAction("bill", typeOperation);
                    return null;
                }
            });
        } else if (tagf.contains("saba")) {
            // saba accepts an eight- or nine-character number without a digit check and sends the
            // typed amount as anothersum to addEditOp, the endpoint sendRequest uses with unit_id.
            final String number = mobileNumberEditText.getText().toString();
            final String amountTransition = amountEditText.getText().toString();
            final String servName = serviceNameLabel.getText().toString();
            if (amountTransition.isEmpty()) {
                AppHelper.showAlert(this, "خطأ", "من فضلك اكتب المبلغ !");
                return;
            }

            if ((number.length() == 9 || number.length() == 8)) {
                AppHelper.showConfirmDialog(this, "sabagomla", servName, amountTransition + " وحدة ", amountTransition, number + " | " + contactNameLabel.getText().toString(), new Callable<Void>() {
                    @Override
                    public Void call() {
                        responseTextView.setText("جاري التنفيذ...");
                        btnSendInfo = (Button) v;
                        btnSendInfo.setEnabled(false);
                        HashMap<String, String> postDataParams = new HashMap<String, String>();
                        postDataParams.put("anothersum", amountTransition);
                        postDataParams.put("tel", number);
                        postDataParams.put("metag", tagf);
                        postDataParams.put("secmetag", SecondaryTag);
                        String[] p = AppHelper.buildRequest("android/addEditOp", "POST");
                        ApiTask t = new ApiTask(SadadActivity.this, postDataParams, null, null, "addeditop");
                        t.listener = SadadActivity.this;
                        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
                        return null;
                    }
                });
            } else {
                AppHelper.showAlert(this, servName, "رقم التلفون غير صحيح");
            }

        }
    }

    /**
     * click on a service button
     *
     * @param v target view
     */
    public void btnfclick(View v) {
        // Tapping the selected service deselects it and lets the number prefix choose again;
        // tapping another one sets flagChang so the text watcher stops selecting automatically.
        final TextView button = (TextView) v;
        if (v.getTag().toString().contains("selected")) {
            deselectService(button);
            flagChang = false;
        } else {
            selectService(button);
            flagChang = true;
            String number = mobileNumberEditText.getText().toString();
            // When the typed prefix belongs to another service the number is cleared: with "731"
            // typed and the yem button tapped, "73" matches while tagf lacks "mtn", so the field
            // empties. Clearing fires the text watcher, which with flagChang set only shows the
            // service row.
            if (number.length() >= 2) {
                String prefix = number.substring(0, 2);
                String firstDigit = number.substring(0, 1);
                if (prefix.equals("77") && !tagf.contains("yem")) {
                    mobileNumberEditText.setText("");
                } else if (prefix.equals("73") && !tagf.contains("mtn")) {
                    mobileNumberEditText.setText("");
                } else if (prefix.equals("71") && !tagf.contains("saba")) {
                    mobileNumberEditText.setText("");
                } else if (prefix.equals("70") && !tagf.contains("why")) {
                    mobileNumberEditText.setText("");
                } else if (firstDigit.equals("0") && !tagf.contains("adsl") && !tagf.contains("line")) {

                    mobileNumberEditText.setText("");
                }
            }
        }
    }

    /**
     * click on a sub-type button (rasid, fore, offer)
     *
     * @param v target view
     */
    public void btnfclick1(View v) {
        // All panels are hidden first, so each tap starts from a blank state before the chosen
        // sub-type opens its own panels.
        amountEditText.requestFocus();
        amountEditText.setCursorVisible(true);
        hideAllPanels();
        String tagNow = v.getTag().toString();
        // SecondaryTag briefly holds the raw tag; deselectItem with "lintype" then empties it, or
        // selectSecondary replaces it with the prefix. A tag such as "fore_selected" takes the
        // deselect path.
        SecondaryTag = tagNow;
        final TextView button = (TextView) v;
        if (tagNow.contains("selected")) {
            deselectItem(button, "lintype");
        } else {
            selectSecondary(button);
            if (tagNow.contains("fore")) {
                loadUnitsForService();
                queryServiceButton.setVisibility(View.VISIBLE);
            } else if (tagNow.contains("rasid")) {
                // For adsl, units are loaded before showRechargePanel runs, and showRechargePanel
                // then hides the units scroll and shows the paid panel.
                if (tagf.contains("adsl")) {
                    loadUnitsForService();
                    queryServiceButton.setVisibility(View.VISIBLE);
                }
                showRechargePanel();
            } else if (tagNow.contains("offer")) {
                loadServiceOptions();
                // The query-service button is shown for every service except yem.
                if (!tagf.contains("yem")) {
                    queryServiceButton.setVisibility(View.VISIBLE);
                }
            }
            billsmsButton.setVisibility(View.VISIBLE);
        }
        hidekeyboard(v);
    }

    /**
     * map buttons by global declaration buttons UI
     */
    public void initViews() {
        infoPercentLabel = findViewById(R.id.infoprcnt);
        queryButton = findViewById(R.id.mbtnquery);
        billsmsButton = findViewById(R.id.btnbillsms);
        offersLayout = findViewById(R.id.linoffers);
        offersSpinner = findViewById(R.id.listOffers);
        linbtnsmobile = findViewById(R.id.linbtnsmobile);
        linMobile = findViewById(R.id.linmobile);
        mainLayout = findViewById(R.id.relmain);
        balanceLayout = findViewById(R.id.linbalance);
        balanceLabel = findViewById(R.id.txtbalance);
        statusMobileLabel = findViewById(R.id.txtStatusMobile);
        queryAgatLayout = findViewById(R.id.listQueryBagat);
        queryServiceButton = findViewById(R.id.btnbillf);
        yemLayout = findViewById(R.id.linyem);
        // TextView text for display responses
        responseTextView = findViewById(R.id.txtResponsebaga);
        // text label for information needed
        notePrice = findViewById(R.id.txtnoteprice);
        buySolfa = findViewById(R.id.checksolfa);
        amountEditText = findViewById(R.id.amount);
        serviceNameLabel = findViewById(R.id.txtsrvcname);
        paidLayout = findViewById(R.id.linpaid);

        // typeService comes only from the launching intent; without a servtype extra it stays
        // empty, and the unit show methods keep their default price column.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("servtype")) {
                typeService = (String) extras.get("servtype");

            }
        }
        linUnits = findViewById(R.id.linunits);
        scrollUnits = findViewById(R.id.scrollunits);
        db = new OfferDatabase(this);
        linTypeSubLine = findViewById(R.id.linsecond);
        mobileNumberEditText = findViewById(R.id.numbertel);
        contactNameLabel = findViewById(R.id.lblcontactname);
        TagFetchLayout = findViewById(R.id.linfbtns);
        scrollTagFetch = findViewById(R.id.scrollfbtns);
        // set the main change listener for all services
        mobileNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher added on the last keystroke is replaced, so one watcher hides the
                // keyboard when the text reaches nine digits.
                mobileNumberEditText.removeTextChangedListener(keyboardWatcher);
                keyboardWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() == 9) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(mobileNumberEditText.getWindowToken(), 0);
                        }
                    }
                };
                mobileNumberEditText.addTextChangedListener(keyboardWatcher);
                String number = mobileNumberEditText.getText().toString();
                // While no service was picked by hand (flagChang false), the first two digits
                // choose it: 77 yem, 73 mtn, 71 saba, 70 why, and any leading 0 line and adsl.
                // This runs on every change, and each selectService call clears the amount and
                // hides the panels again.
                if (number.length() >= 2) {
                    if (!flagChang) {
                        String prefix = number.substring(0, 2);
                        String firstDigit = number.substring(0, 1);
                        if (prefix.equals("77")) {
                            String serviceType = "yem";
                            updateServiceLabel(serviceType);
                            selectServiceByPrefix(serviceType);
                        } else if (prefix.equals("73")) {
                            String serviceType = "mtn";
                            updateServiceLabel(serviceType);
                            selectServiceByPrefix(serviceType);
                        } else if (prefix.equals("71")) {
                            String serviceType = "saba";
                            updateServiceLabel(serviceType);
                            selectServiceByPrefix(serviceType);
                        } else if (prefix.equals("70")) {
                            String serviceType = "why";
                            updateServiceLabel(serviceType);
                            selectServiceByPrefix(serviceType);
                        } else if (firstDigit.equals("0")) {
                            //adsl and line have same prefix
                            String serviceType = "adsl";
                            String lineType = "line";
                            // Both services are selected in turn. selectService clears every
                            // service button first, so the second call leaves the adsl button
                            // selected, with tagf on its tag and the adsl theme applied, while
                            // selectServiceByPrefix sets the label text last.
                            updateServiceLabel(serviceType);
                            selectServiceByPrefix(lineType);
                            updateServiceLabel(lineType);
                            selectServiceByPrefix(serviceType);
                        }
                        // A detected service hides the manual service row.
                        TagFetchLayout.setVisibility(View.GONE);
                    } else {
                        TagFetchLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Below two digits the selection is cleared, unless it was picked by hand, and
                    // the service row reappears.
                    if (!flagChang) {
                        clearFixedButtons();
                    }
                    TagFetchLayout.setVisibility(View.VISIBLE);
                }
                // At nine characters the keyboard is hidden and the contact name is requested from
                // the server; the "getnametel" reply updates contactNameLabel.
                if (number.length() == 9) {
                    try {
                        hideSoftKeyboard(SadadActivity.this);
                        fetchContactName(number);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Applies only to yem services: shows the typed amount times 0.8511 with two
                // decimals, so 1000 displays 851.10; empty or non-numeric input blanks the label.
                if (!tagf.contains("yem")) {
                    return;
                }
                String val = amountEditText.getText().toString();
                if (val.equals("") || !AppHelper.isNumber(val)) {
                    infoPercentLabel.setText("");
                    return;
                }
                Double value = Double.parseDouble(val);
                double percentFloat = 0.8511;
                Double percent = value * percentFloat;
                infoPercentLabel.setText("المبلغ بعد خصم الضريبة الحكومية: " + String.format("%.2f", percent) + " ريال");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * select from subType feautres buttons
     */
    public void selectSecondary(TextView button) {
        // Clears every sub-type button first (their numeric layout id keeps SecondaryTag), then
        // marks this one and stores its tag prefix, so "offer_x" yields offer.
        resetLayoutSelection(linTypeSubLine);
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        button.setBackgroundColor(Color.parseColor(Style));
        String tage = button.getTag().toString();
        button.setTag(tage + "_selected");
        SecondaryTag = tage.split("_")[0];

    }

    public void setStatusBarColor(String colorStr) {
        // set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar coloring needs API 21; older devices keep their default color.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(colorStr));
        }
    }

    /**
     * Same shape as showMobileUnits for saba units, cached in sabaUnitsTable; the price always
     * comes from saba_price.
     */
    public void showSabaUnits(ArrayList<HashMap<String, String>> offers) {
        if (offers.size() > 0 && popPar != null && popPar[0].equals("0")) {
            db.saveItems(db.sabaUnitsTable, offers);
            db.close();
        }
        linUnits.removeAllViews();
        String offerId = "";
        String offerTitle = "";
        String offerPrice = "";
        for (final HashMap<String, String> offer : offers) {
            offerId = offer.get("saba_id");
            offerTitle = offer.get("saba_unit");
            offerPrice = offer.get("saba_price") + "YER";
            if (typeService.equals("71")) {
                offerPrice = offer.get("saba_price") + "YER";
            }
            String label = offerTitle + "-" + offerPrice;
            linUnits.addView(createOfferButton(label, offerId));
        }
    }

    /**
     * The button stays disabled until onResponse runs; the "checksolfa" reply may tick buySolfa
     * and raise pricePaid by 120.
     */
    public void checkSolfa(View v) {
        String mobileNumber = mobileNumberEditText.getText().toString();
        if (mobileNumber.equals("") || !AppHelper.isNumber(mobileNumber) || mobileNumber.length() != 9) {
            responseTextView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseTextView.setText("جاري التحميل...");

        checkSolfaButton = (Button) v;
        checkSolfaButton.setEnabled(false);
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("mobile", mobileNumber);
        String[] p = AppHelper.buildRequest("android/checkSolfa", "POST");
        ApiTask t = new ApiTask(SadadActivity.this, postDataParams, null, null, "checksolfa");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    /**
     * Recomputes the price from the selected offer on each toggle, so unticking removes the 120
     * again: 500 gives 620.0 when ticked and 500.0 when not. With no selection findOfferField
     * returns "0", so the price is 0 or 120.
     */
    public void clickSolfa(View v) {
        String priceNow = findOfferField(offersList, operID, "baga_price");
        pricePaid = Double.parseDouble(priceNow);
        if (buySolfa.isChecked()) {
            pricePaid += 120;
        }
        String notePriceStr = "سيتم تسديد الرقم بملغ:" + pricePaid + ". يمكنك تعديل المبلغ!";
        notePrice.setText(notePriceStr);
        amountEditText.setText(String.valueOf(pricePaid));
    }

    /**
     * reset all panels to default state
     */
    public void hideAllPanels() {
        yemLayout.setVisibility(View.GONE);
        queryServiceButton.setVisibility(View.GONE);
        paidLayout.setVisibility(View.GONE);
        infoPercentLabel.setVisibility(View.GONE);
        // The percent label's text is cleared as well, so an old value does not reappear when a
        // panel shows the label again.
        infoPercentLabel.setText("");
        offersSpinner.setVisibility(View.GONE);
        offersLayout.setVisibility(View.GONE);
        billsmsButton.setVisibility(View.GONE);
    }

    public void selectService(TextView button) {
        // clearFixedButtons deselects every service button and empties tagf and linUnits before
        // this one is marked. The tag is read before "_selected" is appended, so tagf gets the
        // plain tag, which updateAmountHint needs to filter the sub-type row.
        clearFixedButtons();
        hideAllPanels();
        amountEditText.setText("");
        String tage = button.getTag().toString();
        updateServiceLabel(tage);
        button.setTextColor(ContextCompat.getColor(this, R.color.white));
        button.setBackgroundColor(Color.parseColor(Style));
        tagf = button.getTag().toString();
        button.setTag(tage + "_selected");
        linTypeSubLine.setVisibility(View.VISIBLE);
        updateAmountHint();
    }

    public void selectServiceByPrefix(String serviceType) {
        hideAllPanels();
        // Matches the tag text before the first '_' exactly, scrolls the matching button to the
        // middle of the row and selects it; the line and adsl label override below runs
        // afterwards.
        for (int i = 0; i < TagFetchLayout.getChildCount(); i += 1) {
            View v = TagFetchLayout.getChildAt(i);
            if (v instanceof TextView) {
                String tag = v.getTag().toString();
                final TextView button = (TextView) v;
                String tagPage = tag.split("_")[0];
                if (tagPage.equals(serviceType)) {
                    scrollToView(scrollTagFetch, v);
                    selectService(button);
                }
            }
        }
        if (serviceType.equals("line")) {
            serviceNameLabel.setText("الهاتف الثابت");
        } else if (serviceType.equals("adsl")) {
            serviceNameLabel.setText("والانترنت الارضي");
        }
    }

    /**
     * Same as showMobileUnits for mtn units, cached in mtnUnitsTable; typeService "73" switches
     * the price to mtn_price1.
     */
    public void showMtnUnits(ArrayList<HashMap<String, String>> offers) {
        if (offers.size() > 0 && popPar != null && popPar[0].equals("0")) {
            db.saveItems(db.mtnUnitsTable, offers);
            db.close();
        }
        linUnits.removeAllViews();
        String offerId = "";
        String offerTitle = "";
        String offerPrice = "";
        for (final HashMap<String, String> offer : offers) {
            offerId = offer.get("mtn_id");
            offerTitle = offer.get("mtn_unit");
            offerPrice = offer.get("mtn_price") + "YER";
            if (typeService.equals("73")) {
                offerPrice = offer.get("mtn_price1") + "YER";
            }
            String label = offerTitle + "-" + offerPrice;
            linUnits.addView(createOfferButton(label, offerId));
        }
    }

    /**
     * Starts from hidden panels and an empty grid. yem loads its offers and opens the paid panel
     * with the spinner and percent label, mtn shows the radio container, and saba only loads, with
     * its spinner shown later by showSabaOffers; the units scroll becomes visible for every
     * service.
     */
    public void loadServiceOptions() {
        hideAllPanels();
        linUnits.removeAllViews();
        if (tagf.contains("yem")) {
            loadOffers();
            yemLayout.setVisibility(View.VISIBLE);
            //recharge panel
            paidLayout.setVisibility(View.VISIBLE);
            offersSpinner.setVisibility(View.VISIBLE);
            infoPercentLabel.setVisibility(View.VISIBLE);
        } else if (tagf.contains("mtn")) {
            loadMtnOffers();
            offersLayout.setVisibility(View.VISIBLE);
        } else if (tagf.contains("saba")) {
            loadSabaOffers();
        }
        scrollUnits.setVisibility(View.VISIBLE);
    }

    /**
     * Clears tagf and hides the sub-type row and the units area; clearFixedButtons calls it for
     * every button, so it also runs on buttons that were not selected.
     */
    public void deselectService(TextView button) {
        button.setTextColor(ContextCompat.getColor(this, R.color.black));
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        button.setTag(button.getTag().toString().replace("_selected", ""));
        tagf = "";
        linTypeSubLine.setVisibility(View.GONE);
        resetLayoutSelection(linTypeSubLine);
        scrollUnits.setVisibility(View.GONE);
        linUnits.removeAllViews();
    }

    /**
     * Sends the number as the baseUrl parameter of a GET request; the reply, routed as
     * "getnametel", is handled at the top of onResponse.
     */
    public void fetchContactName(String targetTag) {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("baseUrl", targetTag);
        String[] p = AppHelper.buildRequest("android/test", "GET");
        ApiTask t = new ApiTask(this, postDataParams, null, null, "getnametel");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    /**
     * get offers from server and bind into ArrayList for Spinner control
     */
    public void showOffers(ArrayList<HashMap<String, String>> offers) {
        // offersList is replaced before the adapter is built, because the spinner listener reads
        // it by position.
        offersList = offers;
        if (offers.size() > 0 && popPar != null && popPar[0].equals("0")) {
            db.saveItems(db.mobileOffersTable, offers);
            db.close();
        }
        linUnits.removeAllViews();
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("اختر الباقة");
        String offerId = "";
        String offerTitle = "";
        String offerPrice = "";
        String txt = "";
        for (final HashMap<String, String> offer : offers) {
            offerId = offer.get("id");
            offerTitle = offer.get("baga_arname");
            offerPrice = offer.get("baga_price") + "YER";
            txt = offerTitle + "/ " + offerPrice;
            spinnerArray.add(txt);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        offersSpinner.setAdapter(spinnerArrayAdapter);
        offersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the placeholder prompt, so item pos maps to offersList index pos -
                // 1; choosing the third entry reads index 2. Setting the adapter may report
                // position 0 at first, which this check ignores.
                if (pos > 0) {
                    operID = offersList.get(pos - 1).get("id");
                    pricePaid = Double.parseDouble(offersList.get(pos - 1).get("baga_price"));
                    if (buySolfa.isChecked()) {
                        pricePaid += 120;
                    }
                    amountEditText.setText(String.valueOf(pricePaid));
                    String notePriceStr = "سيتم تسديد الرقم بملغ:" + pricePaid + ". يمكنك تعديل المبلغ!";
                    notePrice.setText(notePriceStr);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Inserts separators after fixed character indexes: '-' after 3 and 5, a space after 7, and
     * ':' after 9 and 11, so "ABCDEFGHIJKLMN" becomes "ABCD-EF-GH IJ:KL:MN". Shorter input gets
     * fewer separators, and an empty string returns empty.
     */
    public String formatDigits(String strTarget) {
        String res = "";
        if (!strTarget.equals("")) {
            char[] chars = strTarget.toCharArray();
            for (int i = 0; i < chars.length; i += 1) {
                String addedStr = String.valueOf(chars[i]);
                if (i == 3 || i == 5) {
                    addedStr = addedStr + "-";
                }
                if (i == 7) {
                    addedStr = addedStr + " ";
                }
                if (i == 9 || i == 11) {
                    addedStr = addedStr + ":";
                }
                res = res + addedStr;
            }
        }

        return res;
    }

    /**
     * load the units of the selected service
     */
    public void loadUnitsForService() {
        // Exactly one loader runs, for the first matching service, and line has none; the units
        // scroll is shown and the paid panel and percent label are hidden whatever matched.
        if (tagf.contains("yem")) {
            loadMobileUnits();
        } else if (tagf.contains("mtn")) {
            loadMtnUnits();
        } else if (tagf.contains("why")) {
            loadWhyUnits();
        } else if (tagf.contains("saba")) {
            loadSabaUnits();
        } else if (tagf.contains("adsl")) {
            loadAdslLiner();
        }
        scrollUnits.setVisibility(View.VISIBLE);
        paidLayout.setVisibility(View.GONE);
        infoPercentLabel.setVisibility(View.GONE);
    }

    public void showSabaOffers(ArrayList<HashMap<String, String>> offers) {
        // Replaces offersList as showOffers does. Selecting an entry stores operID and sets
        // operLabel to name/price, the form sendRequest splits on '/' to show the price, so
        // "Pack/300" yields 300.
        offersList = offers;
        if (offers.size() > 0 && popPar != null && popPar[0].equals("0")) {
            db.saveItems("getsabaoffers", offers);
            db.close();
        }
        linUnits.removeAllViews();
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("اختر الباقة");
        String offerId = "";
        String offerTitle = "";
        String offerPrice = "";
        String txt = "";
        for (final HashMap<String, String> offer : offers) {
            offerId = offer.get("id");
            offerTitle = offer.get("offer_name");
            offerPrice = offer.get("offer_price") + "YER";
            txt = offerTitle + "/ " + offerPrice;
            spinnerArray.add(txt);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        offersSpinner.setAdapter(spinnerArrayAdapter);
        offersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos > 0) {
                    operID = offersList.get(pos - 1).get("id");
                    operLabel = offersList.get(pos - 1).get("offer_name") + "/" + offersList.get(pos - 1).get("offer_price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        offersSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * find the service type by label in pressed button
     *
     * @param strRaw raw label
     */
    public String detectServiceType(String strRaw) {
        // Returns the first service name found, checked in the order yem, mtn, saba, why, line,
        // adsl, or an empty string; sendRequest passes the result to the confirm dialog.
        if (strRaw.contains("yem")) {
            return "yem";
        } else if (strRaw.contains("mtn")) {
            return "mtn";
        } else if (strRaw.contains("saba")) {
            return "saba";
        } else if (strRaw.contains("why")) {
            return "why";
        } else if (strRaw.contains("line")) {
            return "line";
        } else if (strRaw.contains("adsl")) {
            return "adsl";
        }
        return "";
    }

    /**
     * visible the recharge layout panel & points
     */
    public void showRechargePanel() {
        // Empties and hides the units area so that only the recharge panel and the percent label
        // remain.
        linUnits.removeAllViews();
        scrollUnits.setVisibility(View.GONE);
        paidLayout.setVisibility(View.VISIBLE);
        infoPercentLabel.setVisibility(View.VISIBLE);
    }

    public void showOffersRadio(ArrayList<HashMap<String, String>> offers) {
        // Cached in mtnOffersTable under the usual popPar check. The radio group is placed in
        // offersLayout after its previous contents are removed, so only the latest list is shown.
        if (offers.size() > 0 && popPar != null && popPar[0].equals("0")) {
            db.saveItems(db.mtnOffersTable, offers);
            db.close();
        }
        linUnits.removeAllViews();
        String offerId = "";
        String offerTitle = "";
        String parentId = "";
        String offerPrice = "";
        String label = "";
        RadioGroup group = new RadioGroup(this);
        group.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        group.setLayoutParams(params);
        for (final HashMap<String, String> offer : offers) {
            offerId = offer.get("id");
            offerTitle = offer.get("offer_name");
            parentId = offer.get("parent_id");
            offerPrice = offer.get("offer_price") + "YER";
            RadioButton rdbn = new RadioButton(this);
            label = offerTitle + "-" + offerPrice;
            rdbn.setTag(offerId);
            rdbn.setText(label);
            // The view id is the offer id parsed as an int, which lets the checked listener find
            // the button again; a non-numeric id throws NumberFormatException.
            rdbn.setId(Integer.parseInt(offerId));
            rdbn.setTextSize(16);
            rdbn.setPadding(5, 10, 5, 10);
            rdbn.setBackgroundResource(R.color.black_overlay1);
            rdbn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Entries with parent_id "0" become plain TextView headings in the group, and the
            // others become radio buttons; the RadioGroup keeps one check among its RadioButton
            // children, and the headings take no part in it.
            if (parentId.equals("0")) {
                TextView tv = new TextView(this);
                tv.setText(offerTitle);
                tv.setBackgroundResource(R.color.backs4);
                tv.setTextColor(getResources().getColor(R.color.black));
                tv.setPadding(5, 10, 5, 10);
                tv.setTextSize(18);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                group.addView(tv);
            } else {
                group.addView(rdbn);
            }
        }
        offersLayout.removeAllViews();
        offersLayout.addView(group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                // checkedId is the offer id set as the view id, so the button is found by it; its
                // tag gives operID and its text, such as name-priceYER, gives operLabel.
                RadioButton rb = findViewById(checkedId);
                operID = rb.getTag().toString();
                operLabel = rb.getText().toString();
            }
        });

    }

    public void clearFixedButtons() {
        // Runs deselectService on every TextView in the service row, so linUnits and the sub-type
        // row are cleared even when no service was selected.
        for (int i = 0; i < TagFetchLayout.getChildCount(); i += 1) {
            View v = TagFetchLayout.getChildAt(i);
            if (v instanceof TextView) {
                TextView button = (TextView) v;
                deselectService(button);
            }
        }
        tagf = "";
    }

    /**
     * loop throw arraylist and show subs into panel
     */
    public void showSubscriptions(ArrayList<HashMap<String, String>> offers) {
        // Rebuilds queryAgatLayout from scratch. Each row shows the offer name with its start and
        // end values passed through formatDigits, plus cancel and renew buttons that share the row
        // width equally through width 0 and weight 50 each.
        queryAgatLayout.removeAllViews();
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param2 =
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        param2.weight = 50;
        for (final HashMap<String, String> offer : offers) {
            final String offerId = offer.get("offerId");
            String offerName = offer.get("offerName");
            String offerStartDate = formatDigits(offer.get("offerStartDate"));
            String offerEndDate = formatDigits(offer.get("offerEndDate"));
            final LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            TextView txt = new TextView(this);

            Button btnCancel = new Button(this);
            Button btnReNew = new Button(this);
            LinearLayout btnContainer = new LinearLayout(this);
            btnContainer.setOrientation(LinearLayout.HORIZONTAL);
            btnContainer.setLayoutParams(params);
            btnCancel.setLayoutParams(param2);
            btnReNew.setLayoutParams(param2);
            btnCancel.setTextColor(Color.parseColor("#e20b4a"));
            btnReNew.setTextColor(Color.parseColor("#1b5e72"));
            String offerTitleStr = offerName + "\n/ تاريخ الاشتراك:" + offerStartDate + "\n/ تاريخ الانتهاء: " + offerEndDate;
            txt.setText(offerTitleStr);
            btnCancel.setTag(offerId);
            btnCancel.setText("الغاء");
            btnReNew.setText("تجديد");
            btnContainer.addView(btnCancel);
            btnContainer.addView(btnReNew);
            row.addView(txt);
            row.addView(btnContainer);
            row.setBackgroundResource(R.drawable.bordershape);

            // Cancel and renew send Remove and Renew through sendBagaAction with a null sender, so
            // no button is disabled; the offer id and row are then stored in pendingOfferId and
            // pendingRow. An entry without offerId shows an error text instead.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get the tag from current row
                    if (offerId != null) {
                        sendBagaAction("Remove", offerId, null);
                        pendingOfferId = offerId;
                        pendingRow = row;
                    } else {
                        responseTextView.setText("خطاء");
                    }

                }
            });
            btnReNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // current row found = valid
                    if (offerId != null) {
                        sendBagaAction("Renew", offerId, null);
                        pendingOfferId = offerId;
                        pendingRow = row;
                    } else {
                        responseTextView.setText("خطاء");
                    }
                }
            });

            queryAgatLayout.addView(row);
        }
        responseTextView.setText("");
    }

    // temp id var set for targeted row archived offers
    private String pendingOfferId = "";
    private LinearLayout pendingRow;

    /**
     * generic method for hide keyboard
     */
    public void hidekeyboard(View view) {
        // Hides the keyboard using the window token of the view passed in, so it works without
        // looking up the focused view.
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Decides which sub-type buttons appear for each service: yem and saba show all three, mtn
     * shows fore and offer, why only fore, line and adsl only rasid. saba also hides the query
     * button and asks for a unit count instead of an amount, while mtn and why leave the query
     * button's visibility unchanged.
     */
    public void updateAmountHint() {
        amountEditText.setHint("المبلغ");
        if (!tagf.contains("yem")) {
            if (tagf.contains("mtn")) {
                filterByTags(linTypeSubLine, new String[]{"fore", "offer"});
            } else if (tagf.contains("saba")) {
                queryButton.setVisibility(View.GONE);
                filterByTags(linTypeSubLine, new String[]{"rasid", "fore", "offer"});
                amountEditText.setHint("عدد الوحدات");
            } else if (tagf.contains("why")) {
                filterByTags(linTypeSubLine, new String[]{"fore"});
            } else if (tagf.contains("line")) {
                filterByTags(linTypeSubLine, new String[]{"rasid"});
                queryButton.setVisibility(View.VISIBLE);
            } else if (tagf.contains("adsl")) {
                filterByTags(linTypeSubLine, new String[]{"rasid"});
                queryButton.setVisibility(View.VISIBLE);
            }
        } else {
            queryButton.setVisibility(View.VISIBLE);
            filterByTags(linTypeSubLine, new String[]{"rasid", "fore", "offer"});
        }
    }

    /**
     * Adds the client id from AppHelper.getUserInfo and AppHelper.apiKey to the usual isserver
     * flag; the reply arrives as "getmobile".
     */
    public void loadMobileUnits() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        responseTextView.setText("جاري التحميل...");
        HashMap<String, String> info;
        info = AppHelper.getUserInfo(this);
        postDataParams.put("client_id", info.get("client_id"));
        postDataParams.put("key", AppHelper.apiKey);
        String[] p = AppHelper.buildRequest("android/getMobileUnits", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "getmobile");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    /**
     * Unlike the mobile and why loaders, it sends only isserver and leaves the response text
     * unchanged; the reply arrives as "getsaba".
     */
    public void loadSabaUnits() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        String[] p = AppHelper.buildRequest("android/getSabaUnits", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "getsaba");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    // function to load offers from server
    public void loadMtnOffers() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        String[] p = AppHelper.buildRequest("android/getMtnOffers", "POST");
        // The "getmtnoffers" reply is drawn as a radio group by showOffersRadio.
        ApiTask t = new ApiTask(this, postDataParams, null, null, "getmtnoffers");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    /**
     * Shows a loading text and consumes the pending isserver flag; the "getmtn" reply goes to
     * showMtnUnits.
     */
    public void loadMtnUnits() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        responseTextView.setText("جاري التحميل...");
        String[] p = AppHelper.buildRequest("android/getMtnUnits", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "getmtn");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    /**
     * onResponse only clears the response text for the "getadslwliner" reply; nothing is drawn
     * from it.
     */
    public void loadAdslLiner() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        String[] p = AppHelper.buildRequest("android/getAdslwLiner", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "getadslwliner");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    /**
     * load network units async from server
     */
    public void loadWhyUnits() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        responseTextView.setText("جاري التحميل...");
        HashMap<String, String> info;
        info = AppHelper.getUserInfo(this);
        // Like loadMobileUnits, sends client_id and the API key together with isserver; the reply
        // arrives as "getwhy".
        postDataParams.put("client_id", info.get("client_id"));
        postDataParams.put("key", AppHelper.apiKey);
        String[] p = AppHelper.buildRequest("android/getWhyUnits", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "getwhy");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Request code 100 matches selectContactNumber. The picked number is stripped of dashes,
        // parentheses, spaces and the prefixes "+967" and "00967", so "(+967) 12-34" becomes
        // "1234". Setting the text triggers the number watcher, which may select a service and, at
        // nine characters, fetch the name.
        if (resultCode == RESULT_OK && reqCode == 100) {
            Uri uri = data.getData();

            Cursor cursor = managedQuery(uri, null, null, null, null);
            cursor.moveToFirst();
            String number = cursor.getString(cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            ));

            number = number.replace("-", "");
            number = number.replace(")", "");
            number = number.replace("(", "");
            number = number.replace("+967", "");
            number = number.replace("00967", "");
            number = number.replace(" ", "");
            mobileNumberEditText.setText(number);

            String newUpdateName = AppHelper.findContactName(number, "", this);
            contactNameLabel.setText(newUpdateName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sadad);
        // Without a login the screen opens LoginActivity and finishes before any view is bound.
        if (!AppHelper.isLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }
        AppHelper.setScreenTitle(this, "التسديدات", "sadad");
        initViews();
        loadBalance();
        // For an opaque color, Integer.toHexString of the ARGB int gives eight hex digits such as
        // ff01939f, so Style becomes "#ff01939f", an alpha-first form that Color.parseColor
        // accepts.
        Style = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorBackMain));
    }

    /**
     * Sends client_id together with the isserver flag; the "getsabaoffers" reply goes to
     * showSabaOffers.
     */
    public void loadSabaOffers() {
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        HashMap<String, String> info;
        info = AppHelper.getUserInfo(this);
        postDataParams.put("client_id", info.get("client_id"));
        postDataParams.put("isserver", stateServer);
        stateServer = "0";
        responseTextView.setText("جاري التحميل...");

        String[] p = AppHelper.buildRequest("android/getSabaOffers", "POST");

        ApiTask t = new ApiTask(this, postDataParams, null, null, "getsabaoffers");
        t.listener = SadadActivity.this;
        t.execute(p);
    }

    public void paidOffer(View v) {
        final String number = mobileNumberEditText.getText().toString();
        final String paidAmount = amountEditText.getText().toString();

        // The offer key is resolved from operID before validation; "0" (no match) or an empty key
        // means no offer was chosen.
        String offerKey = findOfferField(offersList, operID, "baga_key");
        if (number.equals("") || !AppHelper.isNumber(number) || number.length() != 9) {
            responseTextView.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        if (offerKey.equals("0") || offerKey.equals("")) {
            responseTextView.setText("من فضلك اختر الباقة المطلوبة");
            return;
        }
        String serviceName = findOfferField(offersList, operID, "baga_arname");
        // When the contact lookup finds nothing, the name falls back to lastOpenContactTag. The
        // button is disabled only after confirmation, and the reply comes back as "paidoffer".
        String nameForAlert = AppHelper.findContactName(number, lastOpenContactTag, this);
        if (nameForAlert.isEmpty() && !lastOpenContactTag.isEmpty()) {
            nameForAlert = lastOpenContactTag;
        }
        String msg = "سيتم تسديد الرقم:" + number + ". بمبلغ: " + paidAmount + "\n" + nameForAlert + "\nهل توافق؟";
        AppHelper.showConfirmDialog(this, "yem", "باقات يمن موبايل", serviceName, paidAmount, number + " | " + nameForAlert, new Callable<Void>() {
            @Override
            public Void call() {
                paidOfferButton = (Button) v;
                paidOfferButton.setEnabled(false);
                responseTextView.setText("جاري التنفيذ...");
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                postDataParams.put("mobile", number);
                postDataParams.put("amount", paidAmount);
                postDataParams.put("offer_key", offerKey);

                String[] p = AppHelper.buildRequest("android/paidOffer", "POST");

                ApiTask t = new ApiTask(SadadActivity.this, postDataParams, null, null, "paidoffer");
                t.listener = SadadActivity.this;
                t.execute(p);
                return null;
            }
        });

    }

    public void query(View v) {
        hidekeyboard(v);
        // yem queries the balance and opens the offer panels; line and adsl post a query with
        // numtype "5" or "4" and disable the clicked button until the "post" reply. Other services
        // get nothing beyond the hidden keyboard.
        if (tagf.contains("yem")) {
            queryBalance();
            yemLayout.setVisibility(View.VISIBLE);
            //recharge panel
            paidLayout.setVisibility(View.VISIBLE);
            offersSpinner.setVisibility(View.VISIBLE);
        } else if (tagf.contains("line") || tagf.contains("adsl")) {
            String number = mobileNumberEditText.getText().toString();
            if (number.isEmpty()) {
                AppHelper.showAlert(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            } else {
                String typeMobile = "";
                if (tagf.contains("adsl")) {
                    typeMobile = "5";
                } else if (tagf.contains("line")) {
                    typeMobile = "4";
                }
                queryButton = (Button) v;
                queryButton.setEnabled(false);
                responseTextView.setText("جاري التنفيذ...");
                postAction("query", typeMobile);
            }
            hidekeyboard(v);
        }
    }

    /**
     * pick a phone number from the contacts
     */
    public void selectContactNumber(View v) {
        // Returns silently when AppHelper.hasContactsPermission reports false; otherwise the
        // picked number arrives in onActivityResult under request code 100.
        if (!AppHelper.hasContactsPermission(this)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 100);
    }

    /**
     * send request to server with complete params
     *
     * @param view for set button as disabled to prevent duplicated request
     */
    public void sendRequest(View view) {
        // The confirmation is built from operLabel. For fore the label is the part after '_' and
        // the price is the last '-' piece, so "12_100-95YER" shows 100-95YER priced 95YER; saba
        // offers split on '/' instead. operID must be all digits, and the number must have eight
        // or nine characters.
        String number = mobileNumberEditText.getText().toString();
        String bagaId = operID.split("_")[0];
        String servName = serviceNameLabel.getText().toString();
        if (!(number.length() == 9 || number.length() == 8)) {
            AppHelper.showAlert(this, servName, "رقم التلفون غير صحيح");
            return;
        }
        if (operID.equals("") || bagaId.equals("")) {
            AppHelper.showAlert(this, servName, "من فضلك اختر الفئة");
            return;
        }

        if (!AppHelper.isDigits(operID) || !AppHelper.isDigits(bagaId)) {
            AppHelper.showAlert(this, servName, "رقم الفئة غير صحيح!");
            return;
        }
        String typeClass = "-";
        String label = operLabel;
        if (SecondaryTag.contains("fore")) {
            label = operLabel.split("_")[1];
        } else if (tagf.contains("saba")) {
            typeClass = "/";
        }
        String nameForAlert = AppHelper.findContactName(number, lastOpenContactTag, this);
        if (nameForAlert.isEmpty() && !lastOpenContactTag.isEmpty()) {
            nameForAlert = lastOpenContactTag;
        }
        String[] partServiceType = operLabel.split(typeClass);
        String servPrice = partServiceType[partServiceType.length - 1];
        AppHelper.showConfirmDialog(this, detectServiceType(tagf), servName, label, servPrice, number + " | " + nameForAlert, new Callable<Void>() {
            @Override
            public Void call() {
                responseTextView.setText("جاري التنفيذ...");
                // Stored in btnSendInfo so the "addeditop" reply re-enables it; the request runs
                // on the thread pool and sends tagf and SecondaryTag as metag and secmetag.
                btnSendInfo = (Button) view;
                btnSendInfo.setEnabled(false);
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                postDataParams.put("unit_id", bagaId);
                postDataParams.put("tel", number);
                postDataParams.put("metag", tagf);
                postDataParams.put("secmetag", SecondaryTag);
                String[] p = AppHelper.buildRequest("android/addEditOp", "POST");
                ApiTask t = new ApiTask(SadadActivity.this, postDataParams, null, null, "addeditop");
                t.listener = SadadActivity.this;
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
                return null;
            }
        });
    }
}
