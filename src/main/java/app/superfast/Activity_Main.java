/*
 * Drives the main VPN screen. On creation it builds the dialogs, makes one profile per address in
 * VPNManager.Server_IPS to fill Server_UUIDS, and wires the play button and the flag and location
 * views. Connecting goes through startVPN, which asks the system for VPN permission; once it is
 * granted, onActivityResult recreates a single profile for the server at SpinerIndex and starts
 * OpenVpnService with that profile's UUID. While the activity is resumed, a VPNConnector calls
 * onUpdate with the service, which restores the selected server on the first update and then
 * repaints through UpdateUI. SpinerIndex, the "app_data" prefs and OpenVpnService's static
 * connection state link these paths, and onPause unbinds the connector that onResume creates.
 */
package app.superfast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.superfast.core.OpenVpnService;
import app.superfast.core.ProfileManager;
import app.superfast.core.VPNConnector;
import app.superfast.fragments.FeedbackFragment;

import com.bumptech.glide.Glide;

public class Activity_Main extends Activity {

    private VPNConnector mConn;
    private Animation PlayButAnim;
    private Boolean ActiveAnimation;
    /**
     * Last state painted by UpdateUI. Because it starts at 6, a first update that also reports 6
     * skips the repaint branch and leaves the layout's initial images and text.
     */
    private int mConnectionState = 6;
    private OpenVpnService OpenService;
    private ImageView Status, PlayBut, Status2, Img_Flg, board;
    private TextView LocView, DownInfo, UpInfo,TimeInfo;
    private Dialog DisconnectDialog, LoadingDialog, LocationDialog, RateDialog;
    String SelectedUUID = "";

    /**
     * Index shared by VPNManager.Server_IPS, Server_NameS and FlagIds. It is set from a list tap
     * or from the "spiner_index" pref, and onActivityResult reads it to pick the server.
     */
    private int SpinerIndex = 0;
    private boolean ConnectCommand = false;
    /**
     * True from onCreate until the first onUpdate, so the saved server is restored only once per
     * activity creation and not on every service update.
     */
    private Boolean OnOpen = false;
    private String[] FlagIds;
    private int RateIndex = 0;
    private Boolean CanClose=false;
    /**
     * Launch counter. Each onCreate reads it from "open_count" and writes it back one higher.
     */
    private int OpenCount = 0;
    public static Typeface typeface;
    private int mLastTab;
    private RecyclerView RV;
    Button Dis_Cancel;
    FrameLayout Dis_FrameLayout;
    Boolean check=false;
    public static Activity_Main mainActivity;
    public static final String TAG = "OpenConnect";
    private PrefManager prefManager;


    RelativeLayout selectFastCountry;
    Button disconnect_VP;
    TextView Status_connection,vpnCatchit;
    RelativeLayout relBut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static and shared by every dialog in this class. It must be loaded before
        // InitiateDisconnectDialog and the rate dialog call setTypeface with it.
        typeface =
                Typeface.createFromAsset(
                        this.getAssets(), "font/montserratsmibold.ttf");
        // Status and navigation bar colors are set only above KITKAT_WATCH, because
        // Window.setStatusBarColor exists from API 21 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.my_statusbar_color));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.black_overlay));
        }
        selectFastCountry = findViewById(R.id.selectcountry);
        mainActivity =this;
        OnOpen = true;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Only builds LoadingDialog, as a non-cancelable dialog; nothing here shows it.
        LoadAdsDio();
        Status_connection = findViewById(R.id.location_view1);
        vpnCatchit = findViewById(R.id.usa);
        relBut = findViewById(R.id.btnRel);
        PlayBut = findViewById(R.id.play);
        DownInfo = findViewById(R.id.textView7);
        UpInfo = findViewById(R.id.textView22);
        LocView = findViewById(R.id.location_view);

        LocView.setTypeface(typeface);
        Status_connection.setTypeface(typeface);
        vpnCatchit.setTypeface(
                Typeface.createFromAsset(
                        this.getAssets(), "font/monteserotbold.ttf"));

        Img_Flg = findViewById(R.id.img_flg);

        showAdsDialog();
        // Must run before any Disconnect call, since Disconnect only shows the dialog built here.
        InitiateDisconnectDialog();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long ram = (memoryInfo.totalMem / 1024)/1024;
        if(ram <= 1024){
            ActiveAnimation = false;
        }else
            ActiveAnimation = true;
        ActiveAnimation = false;
        // Clearing first makes the loop create exactly one profile per server. Server_UUIDS is
        // sized to Server_IPS, so index i means the same server in both; with three addresses,
        // UUIDS[0..2] hold the three new profile ids.
        ProfileManager.mProfiles.clear();
        VPNManager.Server_UUIDS = new String [VPNManager.Server_IPS.length];
        for(int i=0;i<VPNManager.Server_IPS.length;i++){

            FeedbackFragment.recordProfileAdd(getBaseContext());
            VPNManager.Server_UUIDS[i] = ProfileManager.create(VPNManager.Server_IPS[i]).getUUID().toString();
        }
        new BackTask(this).execute();

        selectFastCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowLocationsWindow();
            }
        });
        Img_Flg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowLocationsWindow();
            }
        });
        PlayBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads OpenVpnService's static state, not this activity's copy. State 5 opens the
                // disconnect confirmation; any other state starts a new connection attempt.
                if(OpenVpnService.mConnectionState == 5){
                    Disconnect();
                }else{
                    ConnectCommand = true;
                    Toast.makeText(getBaseContext() , "Wait Connecting!" , Toast.LENGTH_LONG).show();
                    startVPN();
                }
            }
        });



        // A "read" PrefManager is used for the lookups and a fresh "edit" one for the write. The
        // pre-increment saves the new count: a stored 4 becomes 5 in OpenCount and 5 in the prefs.
        prefManager = new PrefManager(getBaseContext(),"app_data","read");
        OpenCount = prefManager.ReadInt("open_count");
        RateIndex = prefManager.ReadInt("rate_index");
        prefManager = new PrefManager(getBaseContext(),"app_data","edit");
        prefManager.SaveIntData("open_count",++OpenCount);

    }


    Dialog loadAds;

    /**
     * Builds a titleless loading dialog with a transparent window into loadAds; this method does
     * not show it.
     */
    private void showAdsDialog() {


        loadAds = new Dialog(this);
        loadAds.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadAds.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loadAds.setContentView(R.layout.dialog_loading);

    }



    public void LoadAdsDio(){
        LoadingDialog = new Dialog(this);
        LoadingDialog.setContentView(R.layout.ads_show);
        LoadingDialog.setCancelable(false);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }
    /**
     * Builds the full-screen server list. The adapter receives Server_NameS and FlagIds, and its
     * click index is used directly on FlagIds and later on Server_IPS, so these arrays must share
     * order and length. A tap saves the index, updates the flag, starts connecting and closes the
     * list.
     */
    public void InitiateLocationWindow(){
        LocationDialog = new Dialog(this , android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LocationDialog.setContentView(R.layout.location_screen);

        RV = LocationDialog.findViewById(R.id.rv);
        RV.setLayoutManager(new LinearLayoutManager(this));
        Location_Adapter location_adapter = new Location_Adapter(VPNManager.Server_NameS, VPNManager.FlagIds, new Location_Adapter.OnItemListener() {
            @Override
            public void OnItemClick(int index) {
                prefManager = new PrefManager(getBaseContext(),"app_data","edit");
                SpinerIndex = index;
                // Persisted so that onUpdate can restore the same server when the screen reopens
                // while the service reports state 5.
                prefManager.SaveIntData("spiner_index",SpinerIndex);
                Img_Flg.setImageResource(VPNManager.FlagIds[SpinerIndex]);
                ConnectCommand = true;
                Toast.makeText(getBaseContext() , "Wait Connecting!" , Toast.LENGTH_LONG).show();
                check = true;
                startVPN();
                LocationDialog.dismiss();
            }
        });
        RV.setAdapter(location_adapter);
    }
    /**
     * Only shows LocationDialog, so InitiateLocationWindow must already have built it.
     */
    public void ShowLocationsWindow(){
        LocationDialog.show();

    }

    /**
     * Tries the market: URI first. If no activity handles it, the ActivityNotFoundException leads
     * to the https store page for the same package id.
     */
    public void Rate(){
        Uri uri;
        String pkgName = getPackageName();
        try {
            uri = Uri.parse("market://details?id=" + pkgName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
    /**
     * Creates a new rate dialog on every back press. Rate stores 420 in "rate_index" and in
     * RateIndex, then opens the store page; Later closes the activity.
     */
    public void InitiateRateDialog(){
        RateDialog = new Dialog(Activity_Main.this);
        RateDialog.setContentView(R.layout.rating_dialog);

        TextView Rate = RateDialog.findViewById(R.id.btn_rt);
        TextView Report=RateDialog.findViewById(R.id.textView14);
        TextView Later = RateDialog.findViewById(R.id.btn_later);
        Rate.setTypeface(typeface);
        Later.setTypeface(typeface);
        Report.setTypeface(typeface);

        Rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefManager = new PrefManager(getBaseContext(),"app_data","edit");
                prefManager.SaveIntData("rate_index",420);
                RateIndex = 420;
                RateDialog.dismiss();
                Rate();
            }
        });
        Later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialog.dismiss();
                // When the service reports 6, the task is also removed from recents; in any other
                // state the activity only finishes.
                if(OpenVpnService.mConnectionState == 6){
                    finishAndRemoveTask();
                }else
                    finish();

            }



        });
        RateDialog.setCancelable(true);
        RateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        RateDialog.show();

    }
    /**
     * Stop calls stopVPN on the bound service and then dismisses; Cancel only dismisses. The
     * dialog is not cancelable, so the back key cannot close it.
     */
    public void InitiateDisconnectDialog(){
        DisconnectDialog = new Dialog(this);
        DisconnectDialog.setContentView(R.layout.disconnect_screen);
        disconnect_VP = DisconnectDialog.findViewById(R.id.btn_dscnt);
        Dis_Cancel = DisconnectDialog.findViewById(R.id.btn_cncl);
        Dis_FrameLayout = DisconnectDialog.findViewById(R.id.dscnt_ad);
        TextView closeActivity=DisconnectDialog.findViewById(R.id.textView12);
        closeActivity.setTypeface(typeface);
        Dis_Cancel.setTypeface(typeface);
        disconnect_VP.setTypeface(typeface);
        disconnect_VP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mConn.service stays null until the connector has bound, so a tap before binding
                // only closes the dialog. mConn itself is assigned in onResume.
                if(mConn.service != null)
                    mConn.service.stopVPN();
                DisconnectDialog.dismiss();
            }
        });
        Dis_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisconnectDialog.dismiss();
            }
        });
        DisconnectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisconnectDialog.setCancelable(false);
    }
    public void Disconnect(){
        DisconnectDialog.show();


    }

    /**
     * Changes the button image, status text and enabled views only when State differs from the
     * last painted state; the traffic counters are refreshed on every call. Example: going from 6
     * to 1 disables the button, flag and location views and shows "Connecting"; going from 1 to 5
     * re-enables the button, and the flag stays disabled until a later 6.
     */
    public void UpdateUI(OpenVpnService OpenService){

                int State = OpenService.getConnectionState();
                OpenService.startActiveDialog(this);
                if(mConnectionState != State){
                    if(State == 6){
                        Glide.with(this).load(R.drawable.disconnect).into(PlayBut);
                        Status_connection.setText("Disconnected");
                        PlayBut.setEnabled(true);
                        if(!ActiveAnimation)
                            LocView.setEnabled(true);
                        Img_Flg.setEnabled(true);
                        Img_Flg.setImageAlpha(255);
                    }
                    else if (State == 5) {
                        Glide.with(this).load(R.drawable.connected).into(PlayBut);
                        Status_connection.setText("Connected");
                        PlayBut.setEnabled(true);

                    } else if(State == 1 || State == 4){
                        PlayBut.setEnabled(false);
                        Glide.with(this).load(R.drawable.connecting).into(PlayBut);
                        Status_connection.setText("Connecting");
                        LocView.setEnabled(false);
                        Img_Flg.setEnabled(false);
                    }
                    // Recording the state here is what keeps a repeated state from repainting on
                    // the next update.
                    mConnectionState = State;
                }


                // After the block above, mConnectionState always equals State, so these two checks
                // test the same value. The counters come from mConn.newStats received and sent
                // bytes, formatted by humanReadableByteCount.
                if(State == 5){
                    DownInfo.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
                    UpInfo.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                }
                else if(mConnectionState == 6) {
                    DownInfo.setText("0 mbs");
                    UpInfo.setText("0 mbs");
                }

    }
    public void showToast(String txt){
        Toast.makeText(getApplicationContext() , txt , Toast.LENGTH_SHORT).show();

    }
    /**
     * VpnService.prepare returns a consent Intent when the user has not yet allowed this app, and
     * null when permission is already held. An exception from prepare or from launching the
     * consent screen quietly abandons the attempt.
     */
    private void startVPN() {
        Intent intent = null;
        try {
            intent = VpnService.prepare(this);
        } catch (Exception e) {
            return;
        }
        if (intent != null) {
            try {
                startActivityForResult(intent, 0);
            } catch (Exception ane) {
                return;
            }
        } else {
            // With permission already held, the result handler is called directly with request
            // code 0 and RESULT_OK, so both paths share the same service start.
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Passes the consent result on as this activity's own result before acting on it.
        setResult(result);
        if (result == RESULT_OK) {
            // SpinerIndex must be a valid index into Server_IPS; the adapter index and the
            // persisted index both feed it.
            // The list is cleared again so only the profile for the chosen server remains; its
            // UUID is what the service is started with.
            ProfileManager.mProfiles.clear();
            String uuid = ProfileManager.create(VPNManager.Server_IPS[SpinerIndex]).getUUID().toString();
            Intent startService = new Intent(getBaseContext() , OpenVpnService.class);
            // The service gets the chosen profile's UUID under this extra key.
            startService.putExtra("app.openconnect.UUID",uuid);
            startService(startService);
        }
        else{
            if(ActiveAnimation){

            }else{

            }

        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("active_tab", mLastTab);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is made on each resume to pair with the unbind in onPause. Its onUpdate
        // stores the service and delegates all repainting to UpdateUI.
        mConn = new VPNConnector(Activity_Main.this,false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                OpenService = service;
                if(OnOpen) {

                    // On the first update after creation, a running tunnel (state 5) restores the
                    // saved server index so the flag matches it. In any other state, the index is
                    // reset to 0 and that reset is persisted.
                    if (OpenService.getConnectionState() == 5) {
                        prefManager = new PrefManager(getBaseContext(), "app_data", "read");
                        SpinerIndex = prefManager.ReadInt("spiner_index");
                        check = true;
                    } else {
                        prefManager = new PrefManager(getBaseContext(), "app_data", "edit");
                        SpinerIndex = 0;
                        check = false;
                        prefManager.SaveIntData("spiner_index",SpinerIndex);
                    }
                    // FlagIds is indexed with the restored value, so the saved "spiner_index" must
                    // be within the array's bounds.
                    Img_Flg.setImageResource(VPNManager.FlagIds[SpinerIndex]);
                    OnOpen = false;
                }
                UpdateUI(service);
            }
        };


    }

    @Override
    protected void onDestroy() {
        Globals.adsshown =  false;
       super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The connector's active dialog is stopped before unbinding, while the connector is still
        // attached to the service.
        mConn.stopActiveDialog();
        mConn.unbind();
        // Globals.adsshown is set true on pause and back to false in onDestroy.
        Globals.adsshown =  true ;

        super.onPause();
    }

    /**
     * Does not call super, so back never finishes the activity directly. It opens the rate dialog,
     * whose Later button does the closing.
     */
    @Override
    public void onBackPressed() {
            InitiateRateDialog();
    }
}
