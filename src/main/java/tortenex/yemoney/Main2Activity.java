/*
 * Home screen of a logged-in user. onCreate requires five permissions and finishes if any is
 * missing. It also finishes at once when launched with the extra "isclose" = "okis", and opens
 * LoginActivity when no session exists. Otherwise it shows the client name and id in the header,
 * binds and styles the icon labels, and sends two ApiTask requests, "getreportcuts" and "getads",
 * with itself as listener. onResponse dispatches on the type tag to fill the report labels, the
 * ads ticker and popup, the "getrad" handler or the logout cleanup. gotowindow turns a tapped
 * view's tag into the screen to open.
 */
package tortenex.yemoney;

import tortenex.yemoney.util.ApiTask;
import tortenex.yemoney.util.AppHelper;
import tortenex.yemoney.util.ResponseListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity  implements ResponseListener
{

    /**
     * Icon labels show glyphs from AppHelper.getIcon, which render as icons only in this font.
     */
    private Typeface iconTypeface;
    private TextView
            phoneLabel,transferLabel,simLabel,bulkLabel,mngrLabel,anotherServiceLabel,rasidIcon,logoutLabel,reportLabel,adsWidget,priceAllOpsLabel,priceSimLabel,sumLabel,transfersLabel,balanceLabel,sumToYouLabel;

    /**
     * Must run before any response arrives, because onResponse writes into these labels; onCreate
     * calls it before getReport and loadAds.
     */
    private void bindViews(){
        sumToYouLabel = findViewById(R.id.sumtoyou);
        logoutLabel = findViewById(R.id.txtlogout);
        reportLabel = findViewById(R.id.txtreport);
        adsWidget = findViewById(R.id.adswidget);
        rasidIcon = findViewById(R.id.iconrasid);

        priceAllOpsLabel = findViewById(R.id.priceallops);
        priceSimLabel = findViewById(R.id.pricesim);
        transfersLabel = findViewById(R.id.transfers);
        sumLabel = findViewById(R.id.sum);
        balanceLabel = findViewById(R.id.balance);

        phoneLabel = findViewById(R.id.iconphone);
        anotherServiceLabel = findViewById(R.id.anothersrvc);
        transferLabel = findViewById(R.id.icontransfer);
        simLabel = findViewById(R.id.iconsim);
        bulkLabel = findViewById(R.id.iconbulkpaid);
        mngrLabel = findViewById(R.id.iconmngr);
        // The typeface is created before setupIcons, which applies it to every icon label.
        iconTypeface = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");
        setupIcons();

        reportLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Main2Activity.this,ReportActivity.class);
                startActivity(intent);
            }
        });


        logoutLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is delegated to AppHelper; a response tagged "logout" is handled by the
                // matching branch of onResponse.
                AppHelper.logout(Main2Activity.this);
            }
        });
    }



    /**
     * Each of the six service icons gets the icon font, a glyph, size 40 and 15 pixels of vertical
     * padding. The report and logout labels combine a glyph with a text label.
     */
    private void setupIcons(){
        mngrLabel.setTypeface(iconTypeface);
        bulkLabel.setTypeface(iconTypeface);
        simLabel.setTypeface(iconTypeface);
        transferLabel.setTypeface(iconTypeface);
        anotherServiceLabel.setTypeface(iconTypeface);
        phoneLabel.setTypeface(iconTypeface);

        phoneLabel.setText(AppHelper.getIcon(this,"fa_mobile"));
        anotherServiceLabel.setText(AppHelper.getIcon(this,"fa_th_large"));
        transferLabel.setText(AppHelper.getIcon(this,"fa_usd"));
        simLabel.setText(AppHelper.getIcon(this,"fa_save"));
        bulkLabel.setText(AppHelper.getIcon(this,"fa_suitcase"));
        mngrLabel.setText(AppHelper.getIcon(this,"fa_users"));

        mngrLabel.setTextSize(40);
        bulkLabel.setTextSize(40);
        simLabel.setTextSize(40);
        transferLabel.setTextSize(40);
        anotherServiceLabel.setTextSize(40);
        phoneLabel.setTextSize(40);
        mngrLabel.setPadding(0,15,0,15);
        bulkLabel.setPadding(0,15,0,15);
        simLabel.setPadding(0,15,0,15);
        transferLabel.setPadding(0,15,0,15);
        anotherServiceLabel.setPadding(0,15,0,15);
        phoneLabel.setPadding(0,15,0,15);
        rasidIcon.setTypeface(iconTypeface); rasidIcon.setPadding(0,15,0,15);rasidIcon.setText(AppHelper.getIcon(this,"fa_signal"));
        reportLabel.setTypeface(iconTypeface); reportLabel.setPadding(0,15,0,15);reportLabel.setText(AppHelper.getIcon(this,"fa_file_text_o")+" "+"تقرير"+" ");
        logoutLabel.setTypeface(iconTypeface); logoutLabel.setText(AppHelper.getIcon(this,"fa_sign_out")+" "+"خروج"+" ");

    }


    /**
     * The context is cast to Activity for its layout inflater, so a plain Context fails with
     * ClassCastException. Only the close button stores "seen" under "adid" + adId, the key
     * onResponse checks. Closing by back or an outside touch saves nothing, so the same ad pops up
     * again on the next load.
     */
    public static void showNotePopup(final Context context, String msg, final String adId){
        Activity owner = (Activity) context;

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        View popupView = owner.getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        TextView msgLabel = popupView.findViewById(R.id.txtnotepopup);
        msgLabel.setText(msg);
        alert.setCancelable(true);
        alert.setView(popupView);
        alert.create();
        // show() returns the dialog that the close button later dismisses.
        final AlertDialog dialog = alert.show();
        Button btnClose = popupView.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppHelper.saveValue(context,"adid"+adId,"seen");
            }
        });

    }

    /**
     * Collects every one of the five permissions not yet granted and requests them together with
     * request code 1. It returns false whenever at least one was requested; for example, if only
     * READ_PHONE_STATE is missing, the list has one entry and the result is false.
     */
    private boolean checkPermissions() {
        int sdcard_write             = ContextCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        int phone_access             = ContextCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.READ_PHONE_STATE );
        int internet_access             = ContextCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.INTERNET );
        int wifi_access             = ContextCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.ACCESS_WIFI_STATE );
        int network_access             = ContextCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.ACCESS_NETWORK_STATE );
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (sdcard_write != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (internet_access != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.INTERNET);

        if (phone_access != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

        if (wifi_access != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);

        if (network_access != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(Main2Activity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),1);
            return  false;
        }
        return true;
    }

    /**
     * Posts isserver=1 to android/getAds under the tag "getads", with this activity as listener so
     * onResponse receives the reply.
     */
    public void loadAds(final Context context){
        HashMap<String,String> postdata = new HashMap<String, String>();
        postdata.put("isserver", "1");

        String[] urlstr = AppHelper.buildRequest("android/getAds","POST");

        ApiTask apiTask = new ApiTask(Main2Activity.this,postdata,null,null,"getads");

        apiTask.listener = this;
        apiTask.execute(urlstr);
    }



    @Override
    public void onResponse(String response, String type, String... msgs) {
        String errorMsg = "";
        try {
            JSONObject jsonObj = new JSONObject(response);
            String statusok = jsonObj.getString("success");
            errorMsg = jsonObj.getString("error");
            if (!statusok.equals("") && errorMsg.equals("")) {
                if(type.equals("getreportcuts")){
                    if(jsonObj.get("balance")!=null) {
                        // Each report label gets its server value followed by a fixed caption, and
                        // the balance gets its caption on the line above.
                        priceAllOpsLabel.setText( jsonObj.get("priceallops").toString() + " | تحصيلات ");
                        priceSimLabel.setText( jsonObj.get("pricesim").toString() + " | شرائح ");
                        transfersLabel.setText( jsonObj.get("dailymustyou").toString() + " | تحويلات ");
                        sumLabel.setText( jsonObj.get("summust").toString() + " | الاجمالي ");
                        sumToYouLabel.setText( jsonObj.get("sumtoyou").toString() + " | التأمينات ");
                        balanceLabel.setText("الرصيد الحالي " + "\n" + jsonObj.get("balance").toString() + " ريال ");
                    }

                }
                if(type.equals("getads")){
                    String adstext = "";
                    JSONArray adsj = jsonObj.getJSONArray("data");
                    for(int i =0 ; i < adsj.length(); i++){
                        JSONObject c = adsj.getJSONObject(i);

                        String title = c.getString("ad_text");
                        // Ad texts are joined with "@ " after each one; for example, ads "A" and
                        // "B" give "A@ B@ ".
                        adstext += title+"@ ";


                        // only the last ad is shown as a popup, once
                        if (i == adsj.length()-1){
                            String adid = c.get("ad_id").toString();
                            String savedadstr = AppHelper.getValue(this,"adid"+adid);
                            // An empty stored value means this ad was never closed, so the popup
                            // is shown; once it has been closed, afterAdsShown runs instead.
                            if (savedadstr.equals("")) {
                                showNotePopup(this,title,adid);
                            } else {
                                AppHelper.afterAdsShown(this);
                            }
                        }


                    }
                    // With no ads, afterAdsShown still runs, so it is skipped only when the popup
                    // is shown.
                    if (adsj.length() <= 0) {

                        AppHelper.afterAdsShown(this);
                    }
                    adsWidget.setText(adstext);
                    // A TextView scrolls as a marquee only while selected, so selection is set
                    // after the text.
                    adsWidget.setSelected(true);
                    // The whole response object is handed on after the ticker is filled.
                    AppHelper.handleAdsResponse(jsonObj,this);
                }
                if(type.equals("getrad")){
                    AppHelper.handleRadResponse(this,jsonObj);
                }



            }

            if(type.equals("logout")){
                Toast.makeText(this,errorMsg+" ",Toast.LENGTH_LONG).show();
                // Reassigns AppHelper's shared preferences to "name_shared" and clears every
                // stored value there, including the seen-ad flags and first-visit flag.
                AppHelper.sharedPreferences = getSharedPreferences("name_shared", MODE_PRIVATE);
                SharedPreferences.Editor editor = AppHelper.sharedPreferences.edit();
                editor.clear();
                editor.apply();
                Intent intent = new Intent();
                intent.setClass(Main2Activity.this,LoginActivity.class);
                // REORDER_TO_FRONT brings an existing LoginActivity forward instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }


        } catch (final Exception e) {
            errorMsg = "خطأ اثناء قراءة البيانات";
        }
        if(!errorMsg.equals("")){
            Toast.makeText(Main2Activity.this,errorMsg+"",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends an empty post body; onResponse matches the reply by the tag "getreportcuts".
     */
    public void getReport(){
        HashMap<String,String> postdata = new HashMap<String, String>();
        String[] urlstr = AppHelper.buildRequest("android/getreportcuts","POST");

        ApiTask apiTask = new ApiTask(this,postdata,null,null,"getreportcuts");

        apiTask.listener = this;
        apiTask.execute(urlstr);
    }


    /**
     * The view's tag selects the target screen. An unknown tag returns without starting anything,
     * and a view without a tag throws NullPointerException at toString.
     */
    public void gotowindow(View view){
        String t = view.getTag().toString();
        Intent intent = new Intent();
        Class target = null;
        if(t.equals("phone")){
            intent = new Intent();
            target = SadadActivity.class ;
        } else if(t.equals("adsl")){
            intent = new Intent();
            target = AdslActivity.class;
        } else if(t.equals("transfer")){
            intent = new Intent();
            target = TransferActivity.class;
        }else if(t.equals("mngr")){
            intent = new Intent();
            target = ClientsActivity.class;
        }else if(t.equals("bulk")){
            intent = new Intent();
            // The bulk tile opens OperationActivity with fixed operation 152 and the fields
            // "tel,anothersum", leaving type, price and detail empty.
            intent.putExtra("op_id","152");
            intent.putExtra("op_name","تسديد الجملة");
            intent.putExtra("op_fields","tel,anothersum");
            intent.putExtra("servtype","");
            intent.putExtra("opprice","");
            intent.putExtra("op_detail","");
            target = OperationActivity.class;
        }else if(t.equals("sim")){
            intent = new Intent();
            // The sim tile opens ServiceActivity with a fixed list of service ids.
            intent.putExtra("ids","147,148,150,167,168,176");
            intent.putExtra("name","خدمات اضافية");
            target = ServiceActivity.class;
        }else if(t.equals("another")){
            intent = new Intent();
            target = MainActivity.class;
        }else{
            return;
        }

        // setClass keeps the extras put on the intent by the chosen branch.
        intent.setClass(Main2Activity.this,target);
        startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // The activity finishes whatever the user answers to the permission request, so the app
        // must be reopened after granting.
        if (!checkPermissions()) {
            AppHelper.showMessage(this,"يجب اتاحة الصلاحيات للتطبيق!","من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
            return;
        }

        try{
            Bundle extras = getIntent().getExtras();
            if(extras!=null) {
               if(extras.containsKey("isclose")) {
                   String isclose = (String) extras.get("isclose");
                   // This is the signal LoginActivity sends from its back handler, and it closes
                   // this screen without further setup.
                   if(isclose.equals("okis")){
                       finish();
                       return;
                   }
               }
            }
            // Without a session, LoginActivity is brought forward and onCreate returns without
            // finishing, so this screen stays underneath.
            if (!AppHelper.isLoggedIn(this)) {
                Intent intent = new Intent();
                intent.setClass(Main2Activity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;
            }

        } catch(Exception e){
            // Any exception here is only logged, and setup continues as if the user were logged
            // in.
            e.printStackTrace();
        }


        String clientid = AppHelper.getUserData(this).get("client_id");
        String name = AppHelper.getUserData(this).get("client_name") + " | " + clientid;
        AppHelper.setupHeader(this,name,"newhome");
        bindViews();
        getReport();
        loadAds(Main2Activity.this);
        String firstcheck = AppHelper.getValue(this,"isfirstnewhome");
        // The welcome message appears once, because "isfirstnewhome" is then stored as "yes".
        if(firstcheck.equals("")){
            AppHelper.showMessage(this,"مرحباً بك في النافذة الجديدة!","للانتقال للنافذة السابقة انقر ايقونة النسخة الكاملة في هذه النافذة!");
            AppHelper.saveValue(this,"isfirstnewhome","yes");
        }

    }

    /**
     * Takes a View so a layout button can reload the report and the ads together.
     */
    public void refreshMyData(View view){
        getReport();
        loadAds(this);

    }

}
