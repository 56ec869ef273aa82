/*
 * Runs the main lock screen: it binds a BLE service, loads the user's locks from a REST server,
 * scans for nearby locks and matches each scanned device to one of the user's locks by MAC address
 * to fill the search tab. Tapping a matched lock asks the server for an unlock command or key pair
 * for that lock type, then hands it to the service to connect and send. The service reports back
 * through local broadcasts, all handled in lockBroadcastReceiver. Shared fields such as
 * foundlocks, clickedLockPos, connectingTo, sendingCommand and the sent flags carry state from the
 * tap, through the server callback, to later broadcasts. Unlock, lock and stored offline events
 * are reported back to the server.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.b.AccessDevice;
import solnora.apps.astute.lockvue.bluetooth.LockVueBLESDK;
import solnora.apps.astute.lockvue.c.BleDevice;
import solnora.apps.astute.lockvue.c.SmartArmorCipher;
import solnora.apps.astute.lockvue.common.AppSession;
import solnora.apps.astute.lockvue.common.BleHexUtils;
import solnora.apps.astute.lockvue.e.a.NokeClient;
import solnora.apps.astute.lockvue.lock.ble.NokeDevice;
import solnora.apps.astute.lockvue.lock.ble.NokeServerSdk;
import solnora.apps.astute.lockvue.lock.ble.PacketFormatter;
import solnora.apps.astute.lockvue.f.LockRecord;
import solnora.apps.astute.lockvue.f.LockStore;
import solnora.apps.astute.lockvue.network.LockApi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.client.api.model.AccountInfo;
import com.client.api.model.ErrorResponse;
import com.client.api.model.LockEntry;
import com.client.api.model.LockInfo;
import com.client.api.model.NokeUnlockRequest;
import com.client.api.model.OfflineData;
import com.client.api.model.ScanResults;
import com.client.api.model.SharedLock;
import com.client.api.model.TelemetryRequest;
import com.client.api.model.UnlockRecord;
import com.client.api.model.UnlockRequest;
import com.client.api.model.UpcomingLock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * LockActivity that allow to list locks and allow the
 * user to connect BLE connected locks via their MAC addresses.
 *
 *@version 2.2.3
 */
public class LockActivity extends AppCompatActivity
        implements TabHost.OnTabChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    public static final String TAG = "lockactivity";
    private static final int PROFILE_SETTING = 100000;
    /**
     * Request code sent with the Bluetooth enable prompt. onActivityResult only notes a refusal of
     * it, so coming back from this prompt does not start a scan; a scan tap or a refresh does.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /** Set when the user refuses the enable-Bluetooth prompt, so onResume does not ask again. */
    private boolean btEnableDeclined = false;
    /**
     * State strings stored on LockEntry. LockSearchAdapter shows the green icon and a fresh
     * battery value for any row whose state contains either of them.
     */
    private static final String unlocked = "unlocked";
    private static final String connected = "connected";
    /**
     * Manufacturer names exactly as LockInfo.getManufacturer returns them. finishedGetLocks sorts
     * locks into the four per-type lists by exact match on these, and connectingTo holds one of
     * these same objects while a connection is in progress.
     */
    private final String NOKESTR = "Noke";
    private final String AIRBOLTSTR = "AirBolt";
    private final String SCSTR = "Smart Armor";
    private final String AASTR = "Astute Access";
    int serverPacketCount =  0;
    protected LockSearchAdapter searchadapter;
    protected PermissionListAdapter adapter;
    protected Context context;
    /**
     * Combined list of every LockEntry across the four types, rebuilt by finishedGetLocks.
     * createlocked searches it by MAC to turn a reported MAC into the lock id the server expects.
     */
    private ArrayList totalLocks = new ArrayList();
    /**
     * Per-type lock lists filled by finishedGetLocks. updateSearchTableDisplay matches each kind
     * of scanned device only against the list of its own type, so a lock filed under the wrong
     * manufacturer never shows as found.
     */
    private ArrayList<LockEntry> allNokeLocks = new ArrayList<LockEntry>();
    private ArrayList<LockEntry> allAirBoltLocks = new ArrayList<LockEntry>();
    private ArrayList<LockEntry> allSCLocks = new ArrayList<LockEntry>();
    private ArrayList<LockEntry> allAALocks = new ArrayList<LockEntry>();
    private String addLockMac = "";
    public NokeServerSdk serverSdk = null;
    private String m_Text="";
    /**
     * Bound BLE service. It is null until onServiceConnected runs and is set back to null by
     * onServiceDisconnected and onDestroy; scanning, connecting and writing all go through it.
     */
    private LockVueBLESDK mService = null;
    /**
     * The NOKESTR device being unlocked. It is set from the scan list on tap or when
     * NOKE_STATUS_DATA arrives, and cleared on GATT disconnect; oneClickUnlock and the search
     * adapter read its session.
     */
    private NokeDevice mDevice = null;
    /**
     * Per-type device copies made on tap from the scanned device, so the broadcast handlers that
     * run after the server reply can reach the device and, for SCSTR and AASTR, its battery and
     * cipher helpers.
     */
    private BleDevice mAirBoltDevice = null;
    private SmartArmorCipher mSmartArmorDevice = null;
    private AccessDevice mAstuteAccessDevice = null;
    private Boolean autoUnlock = true;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * True while a scan is running. connectBluetooth starts a scan when false and restarts one
     * when true; FOUND_DEVICES, GATT errors and GATT disconnect set it back to false.
     */
    private boolean scanning = false;
    public NokeClient client = null;
    /**
     * Number of lock-list requests still outstanding. getlocks sets it to two, and the owned and
     * shared callbacks each decrement it on a usable reply, so finishedGetLocks merges only after
     * both lists have arrived.
     */
    private int taskCounter = 0;
    /**
     * Index into allNokeLocks of the lock whose unlock was last requested; createUnlock's callback
     * marks that entry unlocked when the server reply arrives.
     */
    private int currPos = -1;
    /**
     * Index into foundlocks of the row being unlocked. Every broadcast handler that updates a row
     * uses it, so foundlocks must keep its order while a connection is active.
     */
    private int clickedLockPos = -1;
    private boolean mRequestingLocationUpdates = false;
    private com.mikepenz.materialdrawer.AccountHeader headerResult = null;
    private Drawer result = null;
    private int newBattery = -1;
    /**
     * Delay in milliseconds: 5000 gives five seconds before the SCSTR follow-up status command and
     * before the disconnect that follows a locked status.
     */
    private long WAIT_PERIOD = 5000;
    /**
     * Created during field initialisation on the main thread, so runnables posted with postDelayed
     * run on the UI thread and may touch views and mService.
     */
    private Handler mHandler = new Handler();
    /** Whether new_service_init bound the service, which onDestroy then unbinds. */
    private boolean serviceBound = false;
    private Realm realm;
    /**
     * One progress dialog shared by the lock fetch and every unlock request. A new unlock request
     * dismisses a showing dialog before opening its own, and each callback dismisses whatever this
     * field points to when the reply arrives.
     */
    private ProgressDialog dialog;
    /**
     * Filled by the shared-lock and owned-lock callbacks; finishedGetLocks reads both arrays, so
     * both must be set before taskCounter reaches zero.
     */
    private SharedLock[] sharedLocks;
    private LockInfo[] ownedLocks;
    private TabHost tabHost;
    private ListView lockListView;
    private ListView searchListView;
    private Button scanButton;
    private SwipeRefreshLayout refreshcontrol;
    private LinearLayout scanlayout;
    private TextView scantv;
    private SimpleTooltip scantooltip;
    /**
     * Latest fix from the fused location listener. It is null until the first update, and while
     * null every request goes out without the X-Astute-Location header.
     */
    private Location mCurrentLocation;
    /**
     * Latest scan results per lock type. Each FOUND_DEVICES broadcast replaces them and GATT
     * disconnect sets them to null; updateSearchTableDisplay treats null and empty alike as
     * nothing found.
     */
    private ArrayList<NokeDevice> foundNokeDevices;
    private ArrayList<BleDevice> foundABDevices;
    private ArrayList<AccessDevice> foundAAdevices;
    private ArrayList<SmartArmorCipher> foundscdevices;
    private ArrayList<ScanResults> founddevices;
    /**
     * Type constant of the connection in progress, or empty when there is none. The battery
     * handler branches on it, and the NOKE_STATUS_DATA handler continues a tapped unlock only when
     * it equals NOKESTR.
     */
    private String connectingTo="";

    /**
     * Number of fetched locks that rule out one-step unlock. Any positive count switches the
     * preference off in finishedGetLocks; getlocks resets it to zero before each fetch.
     */
    private int onestepeligibilitycount=0;
    private boolean onestepallowed = false;
    /**
     * True while an unlock command is in flight. The NOKE_STATUS_DATA handler starts no new unlock
     * while it is set; RECEIVED_APP_DATA, an error reply and GATT disconnect clear it.
     */
    private boolean sendingCommand = false;
    private String scbatt = "";

    /**
     * Backing list of the My Access tab: owned locks wrapped as indefinite Owner permissions plus
     * the server's upcoming permissions, in the order the replies arrive.
     */
    private ArrayList<UpcomingLock> upcomingPerModelArrayList = new ArrayList<UpcomingLock>();

    // Location Services
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private static final int REQUEST_LOC = 200;


    // If this activity is running for first time, will run  walkthrough
    static final int FINISH_INTRO = 1;

    /**
     * Rows of the search tab. Its indices are what searchAndConnect, clickedLockPos and the
     * broadcast handlers use, and updateSearchTableDisplay rebuilds it after each scan.
     */
    ArrayList<LockEntry> foundlocks = new ArrayList<LockEntry>();

    /**
     * Builds the two tabs, wires the scan and refresh controls, checks Bluetooth and location
     * permission, then binds the BLE service and starts the lock fetch. Binding is asynchronous,
     * so mService is still null when getlocks runs; the first scan is started later by
     * showWalkthrough or the intro result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_view);

        // Device and app information sent with the server requests
        version = Build.MANUFACTURER + " " + com.jaredrummler.android.device.DeviceName.getDeviceName() + ", Android v"+ Build.VERSION.RELEASE +", LockVue App v2.2.3(18)";

        TextView tv = new TextView(this);
        tv.setText("Find Locks");
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tabHost = (TabHost) findViewById(R.id.tabHost);

        // A TabHost found by id must have setup called before addTab, or adding tabs fails.
        tabHost.setup();


        realm = LockStore.getInstance(this).getRealm();

        // create the Search tab
        TabHost.TabSpec tabSpec;
        tabSpec = tabHost.newTabSpec("Search");
        tabSpec.setContent(R.id.searchtab);
        tabSpec.setIndicator("Find & Unlock");
        tabHost.addTab(tabSpec);

        // create the Device tab
        tabSpec = tabHost.newTabSpec("Devices");
        tabSpec.setContent(R.id.devicelisttab);
        tabSpec.setIndicator("My Access");
        tabHost.addTab(tabSpec);

        scanButton = (Button) findViewById(R.id.scanButton);

        // Clearing scanning first makes connectBluetooth start a fresh scan rather than stop a
        // running one and recurse.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                scanning = false;
                connectBluetooth();


            }
        });

        scantv = (TextView) findViewById(R.id.scantextView);

        scanlayout = (LinearLayout) findViewById(R.id.scanlayout);
        scanlayout.bringToFront();

        // show message if Bluetooth is not available
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the activity closes. The return keeps the rest of setup,
        // including service binding and the lock fetch, from running on a finishing activity.
        if (mBtAdapter == null) {
            Toast.makeText(this,
                    "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        else{
            // Only coarse location is checked, but both coarse and fine are requested together;
            // the answer arrives in onRequestPermissionsResult with REQUEST_LOC.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOC);

            }
        }

        // get the listview
        lockListView = (ListView) findViewById(R.id.locklistview);
        searchListView = (ListView) findViewById(R.id.searchlistview);
        // The isConnecting guard drops taps while one connection attempt is under way;
        // FOUND_DEVICES, GATT errors and GATT disconnect clear it again.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                if(!isConnecting){
                    isConnecting=true;
                    clickedLockPos = i;
                    searchAndConnect(i);

                }
            }
        });


        refreshcontrol = (SwipeRefreshLayout) findViewById(R.id.scanrefresh);
        // Swipe-to-refresh stops its spinner at once and calls connectBluetooth, which restarts
        // the scan when one is running.
        refreshcontrol
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        refreshcontrol.setRefreshing(false);
                        connectBluetooth();

                    }
                });

        // Register and handle the logout receiver
        IntentFilter filter = new IntentFilter();
        // The logout confirmation sends this action; logoutReceiver then finishes this activity.
        filter.addAction("com.package.ACTION_LOGOUT");
        registerReceiver(logoutReceiver, filter);

        // Starts the service bind and registers the local receiver before any scan can begin, so
        // scan results are not missed.
        new_service_init();
        // context is read by the adapters and by startLocationUpdates, so it must be set before
        // the location client can connect in onStart.
        context = this;
        serverSdk = new NokeServerSdk(getApplicationContext());

        client = new NokeClient();

        // The client is built once here; onStart connects it, onConnected starts location updates,
        // onPause and onStop remove them, and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            createLocationRequest();
        }

        // getlocks fires the server requests; when both lock lists are in, finishedGetLocks leads
        // on to the walkthrough or the first scan.
        initializeDrawer(savedInstanceState);
        getlocks();
        scantooltip = new SimpleTooltip.Builder(this)
                .anchorView(refreshcontrol)
                .text(getText(R.string.refreshtooltip))
                .gravity(Gravity.CENTER)
                .transparentOverlay(true)
                .modal(true)
                .build();


    }

    /**
     * Redraws the list of the tab just shown so row state that changed while it was hidden is
     * painted. The Devices adapter is only created by the upcoming-permissions callback in
     * getlocks.
     */
    @Override
    public void onTabChanged(String tabId) {
        if(tabId.equals("Devices")){
            adapter.notifyDataSetChanged();
        }else{
            //First time when tab is shown, searchadapter is null
            if(searchadapter!=null){
                searchadapter.notifyDataSetChanged();
            }

        }



    }

    /**
     * Uploads the offline lock events stored for the current user, one telemetry request per
     * record, and deletes each record once the server answers 200 or 204. Records whose upload
     * fails or is rejected stay stored and are sent again on the next getlocks run with offline
     * registration on.
     */
    private void sendOfflineTelemetry(){
        try{
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());
            final SharedPreferences.Editor editor = settings.edit();
            // Username saved in default preferences, empty if none was saved; the stored records
            // are filtered by this value.
            String username = settings.getString(getString(R.string.username_key), "");
            RealmResults<LockRecord> results = LockStore.getInstance().getLocks();
            for(int i = 0; i < results.size(); i++){
                        LockRecord record = results.get(i);
                        Log.e(TAG, "Record user: " + record.getToken());

            }

            RealmResults<LockRecord> result = results.where().equalTo("token", username).findAll();
            Log.e(TAG, "Offline telemetry: " + results.size() + ", filtered: " + result.size());
            for(int i = 0; i < result.size(); i++){
                // The record is final so its callback can delete exactly this record by id once
                // its own request succeeds.
                final LockRecord record = result.get(i);

                String guid = record.getGuid();

                TelemetryRequest telemetryRequest = new TelemetryRequest();
                telemetryRequest.setGuid(guid);
                telemetryRequest.setLockId(record.getName());
                telemetryRequest.setTimestamp(record.getAppGuid());
                telemetryRequest.setEventType(record.getSerial());
                // The stored latitude and longitude travel as the location object of the telemetry
                // event.
                UnlockRecord unlockrecord = new UnlockRecord(record.getLatitude(), record.getLongitude());
                telemetryRequest.setLocation(unlockrecord);

                // Same header set as the unlock requests, but without the live location header,
                // because the event already carries the stored location.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
                headers.put("Accept", "application/json");
                headers.put("X-Astute-ClientPlatform", "Android");
                headers.put("X-Astute-App-Version", version);

                LockApi userService = getInterfaceService();
                Call<Void> call = userService.uploadTelemetry(headers,telemetryRequest);
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        int status = response.code();
                        // 204 No Content also counts as success; every other status leaves the
                        // record in the store for the next upload.
                        if (status != 200 && status != 204) {
                            Log.e(TAG, "OfflineTelemetry UNsuccessfully sent: " + status);
                            try{
                            Gson gson = new GsonBuilder().create();
                                ErrorResponse error_response = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                            }catch (Exception e){
                                System.out.println(e.getLocalizedMessage());
                            }

                        } else {
                            Log.d(TAG, "OfflineTelemetry successfully sent");
                            // Delete from DB
                            LockStore.getInstance().deleteLock(record.getId());

                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        System.out.println("Error sending Locked command to server. " + t.getLocalizedMessage());
                    }
                });


            }
        }catch(Exception e){
            // A failure while reading the store or building a request ends the loop; requests
            // already enqueued still complete and delete their own records.
            e.printStackTrace();
        }



    }

    /**
     * Starts an unlock for the tapped search row. It stops scanning, finds the scanned device of
     * the row's type whose address matches the row's MAC, stores a per-type device copy and
     * connectingTo, and for the three non-NOKESTR types asks the server for unlock material. The
     * NOKESTR path connects first and asks the server only when status data arrives. If no scanned
     * device matches, nothing is sent and isConnecting stays true until the next scan result,
     * error or disconnect.
     */
    private void searchAndConnect(int position){
        LockEntry lock = foundlocks.get(position);
        // Clears lockedsentflag so createlocked reports the locking of this new session.
        lockedsentflag = false;
        mService.stopScan();
        if(lock.getType().equals(NOKESTR)){
            String lockstr = lock.getLockInfo().getMacAddress();
            // NOKESTR devices are matched on their name field, compared exactly with the lock's
            // MAC string; the other three types compare MAC addresses ignoring case.
            for(NokeDevice device : foundNokeDevices){
                if(device.name.equals(lockstr)){
                    mDevice = device;
                    mService.connectNoke(device);
                    connectingTo = NOKESTR;
                    break;
                }
            }
        }else if(lock.getType().equals(AIRBOLTSTR) ){
            String bleMacAddr = lock.getLockInfo().getMacAddress();
            for(BleDevice device : foundABDevices){
                if(device.getAddress().toLowerCase().equals(bleMacAddr.toLowerCase())){
                    // A fresh BleDevice is built from the scanned one; the auth, battery and lock
                    // handlers read this copy, not the entry in the scan list.
                    mAirBoltDevice = new BleDevice(device.getAddress(),device.getDevice());
                    mAirBoltDevice.setAddress(device.getAddress());
                    connectingTo = AIRBOLTSTR;
                    UnlockRequest request = new UnlockRequest();
                    String lockID = lock.getLockInfo().getId();
                    request.setLockId(lockID);
                    request.setNote("something");
                    createAirboltUnlock(request);

                    break;
                }
            }
        }else if(lock.getType().equals(SCSTR)) {
            String bleMacAddr = lock.getLockInfo().getMacAddress();
            for(SmartArmorCipher device : foundscdevices){
                if(device.getAddress().toLowerCase().equals(bleMacAddr.toLowerCase())){

                    // The server request goes out before mSmartArmorDevice is assigned; the
                    // callback reads that field only when the response arrives on the main thread,
                    // after this method has returned.
                    UnlockRequest request = new UnlockRequest();
                    String lockID = lock.getLockInfo().getId();
                    request.setLockId(lockID);
                    request.setNote("something");
                    createSmartArmorUnlock(request);
                    mSmartArmorDevice = new SmartArmorCipher(device.getAddress(),device.getDevice());
                    mSmartArmorDevice.setAddress(device.getAddress());
                    connectingTo = SCSTR;
                    break;

                }
            }

        }else if(lock.getType().equals(AASTR)){
            String bleMacAddr = lock.getLockInfo().getMacAddress();
            for(AccessDevice device : foundAAdevices){
                if(device.getAddress().toLowerCase().equals(bleMacAddr.toLowerCase())){
                    UnlockRequest request = new UnlockRequest();
                    String lockID = lock.getLockInfo().getId();
                    request.setLockId(lockID);
                    request.setNote("something");
                    // The AccessDevice copy keeps the battery level captured at scan time, which
                    // the ACTION_BATTERY_AVAILABLE handler later reports to the server.
                    mAstuteAccessDevice = new AccessDevice(device.getAddress(),device.getDevice(),device.getBatteryLevel());
                    mAstuteAccessDevice.setAddress(device.getAddress());
                    createAstuteAccessUnlock(request);
                    connectingTo = AASTR;
                    break;
                }
            }

        }

    }



    /**
     * Device and app description built in onCreate and sent as X-Astute-App-Version with
     * telemetry, unlock and unlocked requests.
     */
    private String version = "";
    /**
     * Sets the toolbar and builds the navigation drawer with a header for the signed-in account. A
     * CODELOGIN login gets a drawer without the activity entry. Item identifiers map to actions in
     * the click handler: 1 opens this screen, 2 the telemetry screen, 3 asks to log out and 4
     * opens settings, so the identifiers and the handler must change together.
     */
    private void initializeDrawer(Bundle savedInstanceState){
        Toolbar _toolbar = (Toolbar) findViewById(R.id.toolbarlocks);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_battery);
        AppSession.getInstance().loadAccount();

        // get the account and build the header with it
        AccountInfo subaccount = AppSession.getInstance().getAccount();
        com.mikepenz.materialdrawer.model.interfaces.IProfile profile = new com.mikepenz.materialdrawer.model.ProfileDrawerItem().withName(subaccount.getName()).withTextColor(Color.BLACK).withEmail(subaccount.getEmail()).withIcon("https://avatar.example/profile.png").withIdentifier(100L);
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(false)
                .withTextColor(-16777216)
                .addProfiles(profile)
                .withSavedInstance(savedInstanceState)
                .build();

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        // CODELOGIN is read from default preferences and picks the reduced drawer; getlocks reads
        // the same flag to skip the owned-lock request.
        boolean onecodelogin = settings.getBoolean("CODELOGIN", false);

        //Create the drawer
        if(!onecodelogin){
            result = new DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(_toolbar)
                    .withHasStableIds(true)
                    .withAccountHeader(headerResult)
                    .addDrawerItems(new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withName(R.string.title_activity_locks).withDescription("").withIcon(R.drawable.unlocked).withIdentifier(1L).withSelectable(false),
                            new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withName(R.string.title_activity_activity).withDescription("").withIcon(R.drawable.clock).withIdentifier(2L).withSelectable(false),
                            new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withName("Settings").withDescription("").withIcon(R.drawable.setting).withIdentifier(4L).withSelectable(false),
                            new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withName("Logout").withDescription("").withIcon(R.drawable.logout).withIdentifier(3L).withSelectable(false)
                    ) // add the items we want to use with our Drawer
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                            //check if the drawerItem is set.
                            //there are different reasons for the drawerItem to be null
                            //--> click on the header
                            //--> click on the footer
                            //those items don't contain a drawerItem
                            if (drawerItem != null) {
                                Intent intent = null;
                                if (drawerItem.getIdentifier() == 1) {
                                    intent = new Intent(LockActivity.this, LockActivity.class);
                                }  else if (drawerItem.getIdentifier() == 2) {
                                    Log.d("Drawer activity","Intent Telemetry");
                                    intent = new Intent(LockActivity.this, TelemetryActivity.class);
                                }  else if (drawerItem.getIdentifier() == 3) {
                                    // Logout only opens the confirmation dialog; intent stays
                                    // null, so nothing else is started from this click.
                                    logout();
                                }else if (drawerItem.getIdentifier() == 4) {
                                    intent = new Intent(LockActivity.this, PreferencesActivity.class);
                                }
                                if (intent != null) {
                                    LockActivity.this.startActivity(intent);
                                }
                            }

                            return false;
                        }
                    })
                    .withSavedInstance(savedInstanceState)
                    .withShowDrawerOnFirstLaunch(true)
                    .build();

        }
        else{

            result = new DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(_toolbar)
                    .withHasStableIds(true)
                    .withAccountHeader(headerResult)
                    .addDrawerItems(new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withName(R.string.title_activity_locks).withDescription("").withIcon(R.drawable.unlocked).withIdentifier(1L).withSelectable(false),
                            new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withName("Settings").withDescription("").withIcon(R.drawable.setting).withIdentifier(4L).withSelectable(false),
                            new com.mikepenz.materialdrawer.model.PrimaryDrawerItem().withName("Logout").withDescription("").withIcon(R.drawable.logout).withIdentifier(3L).withSelectable(false)
                    ) // add the items we want to use with our Drawer
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                            //check if the drawerItem is set.
                            //there are different reasons for the drawerItem to be null
                            //--> click on the header
                            //--> click on the footer
                            //those items don't contain a drawerItem
                            if (drawerItem != null) {
                                Intent intent = null;
                                if (drawerItem.getIdentifier() == 1) {
                                    intent = new Intent(LockActivity.this, LockActivity.class);
                                } else if (drawerItem.getIdentifier() == 3) {
                                    logout();
                                }else if (drawerItem.getIdentifier() == 4) {
                                    intent = new Intent(LockActivity.this, PreferencesActivity.class);
                                }
                                if (intent != null) {
                                    LockActivity.this.startActivity(intent);
                                }
                            }

                            return false;
                        }
                    })
                    .withSavedInstance(savedInstanceState)
                    .withShowDrawerOnFirstLaunch(true)
                    .build();

        }

        if (savedInstanceState == null) {
            // set the selection to the item with the identifier 1
            result.setSelection(1L, false);
        }
    }

    /**
     * Asks for confirmation. On OK it clears the session, broadcasts the logout action so
     * registered receivers, this activity's included, finish their activities, and opens the
     * landing page. Cancel only closes the dialog.
     */
    private void logout(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AppSession.getInstance().clearSession();
                Intent intent = new Intent(LockActivity.this,Landing_Page.class);
                Intent i = new Intent();
                i.setAction("com.package.ACTION_LOGOUT");
                // The broadcast goes out before the landing page starts; logoutReceiver
                // unregisters itself and finishes this activity.
                sendBroadcast(i);
                LockActivity.this.startActivity(intent);
            }
        }).setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.setTitle("Confirm Logout");
        dialog.setMessage("Are you sure you want to logout?");
        AlertDialog alert11 = dialog.create();
        alert11.show();

    }



    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.w(TAG, "onConnectionFailed:" + result);
        Toast.makeText(this, "An error has occurred.",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * When the location request was denied (grantResults[0] of -1 is PERMISSION_DENIED) and the
     * platform says a rationale should be shown, a dialog explains why and asks again on OK. A
     * cancelled request has no results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOC && grantResults.length > 0 && grantResults[0] != 0 && grantResults[0] == -1
                && ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("This permission is important to Connect to the locks via Bluetooth.").setTitle("Important permission required");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(LockActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_LOC);
                }
            });

            builder.show();
        }
    }

    /**
     * Only the intro walkthrough's return starts a scan; the Bluetooth enable result only notes
     * whether the user refused.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FINISH_INTRO:
                connectBluetooth();
                break;
            case REQUEST_ENABLE_BT:
                btEnableDeclined = resultCode != RESULT_OK;
                break;
        }

    }

    // Bind the BLE service and register for its broadcasts
    private void new_service_init() {
        Log.d(TAG, "INITIALIZING SERVICE");
        Intent bindIntent = new Intent(this, LockVueBLESDK.class);
        // BIND_AUTO_CREATE creates the service when needed; mService is only set later, in
        // onServiceConnected.
        serviceBound = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if(mServiceConnection==null){
            Log.d(TAG," mSERVICE is still null");
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same
        // in-process manager arrive; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(lockBroadcastReceiver, locksUpdateIntentFilter());
    }

    // Oneclick unlock
    private void oneClickUnlock(int pos) {
        // Needs mDevice set and pos to index allNokeLocks. It asks the server only when the
        // device's name equals the lock's MAC exactly, and stores pos in currPos so the reply
        // handler can mark that entry unlocked.
        if(mDevice !=null ){
            LockInfo info = allNokeLocks.get(pos).getLockInfo();
            Log.d(TAG, mDevice.name + ", " +info.getMacAddress());
            currPos = pos;
            if( mDevice.name.contentEquals(info.getMacAddress())){
                // Command type 0 is sent with the session read from the device's status payload;
                // the server answers with the command string that createUnlock passes to
                // sendNokeCommand.
                NokeUnlockRequest request = new NokeUnlockRequest();
                request.setCommandType(0);
                request.setSession(mDevice.getSession());
                request.setLockId(info.getId());
                createUnlock(request);
            }else{
                Log.d(TAG,"Mac dont match");
            }
        }
    }

    /**
     * Every action the receiver branches on must be listed here or its broadcasts never arrive.
     * Several listed actions have no branch in the receiver and are only logged.
     */
    private static IntentFilter locksUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("solnora.apps.astute.lockvue.FOUND_DEVICES");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_GATT_CONNECTED");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("nokeLockSDKService.BLUETOOTH_GATT_ERROR");
        intentFilter.addAction("nokeLockSDKService.RECEIVED_SERVER_DATA");
        intentFilter.addAction("nokeLockSDKService.RECEIVED_APP_DATA");
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTED");
        intentFilter.addAction("solnora.apps.astute.lockvue.NOKE_STATUS_DATA");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_RESPONSE_CODE_WRITE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_RSSI_DATA_AVAILABLE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_BATTERY_LEVEL_DATA_AVAILABLE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_LOCK_DATA_AVAILABLE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_LOCK_WRITE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_ALARM_WRITE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_BATT_DATA_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_SC_LOCK_DATA_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_LOCK_STATUS_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_BATTERY_AVAILABLE");
        return intentFilter;
    }

    /**
     * Connecting here pairs with the disconnect in onStop; once connected, onConnected starts
     * location updates.
     */
    @Override
    public void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Wrapped because logoutReceiver unregisters itself on logout, and unregistering a
        // receiver that is no longer registered throws IllegalArgumentException.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lockBroadcastReceiver);
            unregisterReceiver(logoutReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // The service is unbound and also told to stop, so leaving this screen ends its BLE work;
        // mService is then cleared, and the delayed lock commands are dropped.
        if (serviceBound) {
            unbindService(mServiceConnection);
        }
        if (mService != null) {
            mService.stopSelf();
        }
        mService= null;
        mHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Location updates are removed before disconnecting, since stopLocationUpdates only acts while
     * the client is connected.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Stop location updates to save battery, but don't disconnect the GoogleApiClient object.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Connected to Google Play services
        startLocationUpdates();
    }



    /*---------LOCATION SERVICES ---------------*/
    // Creating location request object
    protected void createLocationRequest() {
        // Asks for a fix every 4 seconds, at most every 2 seconds when fixes are available sooner,
        // at high accuracy; the fix is only read when a request header is built.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(4000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


        // Requesting location updates
    protected void startLocationUpdates() {


        // On Android 6 and later it returns without requesting when neither fine nor coarse
        // location is granted, so no updates arrive until the next onConnected or onResume after
        // permission is given.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission( context, android.Manifest.permission.ACCESS_COARSE_LOCATION  ) != PackageManager.PERMISSION_GRANTED) {

            return;
        }else{
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }


    }

    // Location listener
    @Override
    public void onLocationChanged(Location location) {

        mCurrentLocation = location;

    }

    protected void stopLocationUpdates() {
        // Guarded because removing updates needs a connected client, and onPause can run before
        // the client has connected.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Restarts the location updates dropped in onPause when the client is already connected;
        // on first start onConnected does this instead.
        if (mGoogleApiClient.isConnected()) {
            if (!mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }

        // If Bluetooth was turned off while away, the user is asked again unless they refused the
        // prompt; a scan only resumes on a tap or refresh.
        if (!mBtAdapter.isEnabled() && !btEnableDeclined) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onBackPressed() {
        // close the drawer first and if the drawer is closed close the activity
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();

        }

    }

    /**
     * Merges shared and owned locks into per-type LockEntry lists once both requests are in, marks
     * every entry locked and decides one-step unlock eligibility. Any lock other than a NOKESTR
     * Padlock or KeyLokr turns onestepunlockeligibility and onestepunlock off. The combined list
     * then goes to AppSession, and the walkthrough or first scan begins.
     */
    private void finishedGetLocks(){
        if(taskCounter ==0){
            ArrayList alllocks = new ArrayList<LockInfo>();
            // combine shared and owned locks
            for (int i = 0; i < sharedLocks.length; i++) {

                // Each SharedLock carries a list of LockInfo entries; shared locks are added
                // before the owned ones.
                alllocks.addAll(sharedLocks[i].getLocks());
            }

            Collections.addAll(alllocks, ownedLocks);

            for (int i = 0; i < alllocks.size(); i++) {
                // Example: two shared NOKESTR Padlocks and one owned AIRBOLTSTR lock give two
                // entries in allNokeLocks, one in allAirBoltLocks and an eligibility count of 1,
                // so one-step unlock is turned off.
                LockInfo b = (LockInfo) alllocks.get(i);
                LockEntry locklane = new LockEntry();
                // Every entry starts as locked; search rows flip to unlocked on server replies and
                // on lock status bytes.
                locklane.setState("locked");
                locklane.setType(b.getManufacturer());
                locklane.setLockInfo(b);

                // Locks from any other manufacturer match no branch and are left out of every
                // list, so they never show in the search tab.
                if (b.getManufacturer().equals(NOKESTR)) {
                    if(!b.getModel().equals("Padlock") && !b.getModel().equals("KeyLokr") ){
                        onestepeligibilitycount++;
                    }
                    allNokeLocks.add(locklane);
                } else if (b.getManufacturer().equals(AIRBOLTSTR)) {
                    onestepeligibilitycount++;
                    allAirBoltLocks.add(locklane);
                } else if (b.getManufacturer().equals(SCSTR)) {
                    onestepeligibilitycount++;
                    allSCLocks.add(locklane);
                } else if (b.getManufacturer().equals(AASTR)) {
                    onestepeligibilitycount++;
                    onestepeligibilitycount++;

                    allAALocks.add(locklane);
                }

            }

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());


            // NOKESTR entries are reduced to one per details text, keeping the first; entries of
            // the other types are kept as they are.
            allNokeLocks = noDuplicates(allNokeLocks);
            totalLocks.addAll(allNokeLocks);

            // Example: one AASTR lock makes the count positive, so both preferences are set false;
            // with only NOKESTR Padlock and KeyLokr locks the count stays 0, eligibility is stored
            // true and the user's own onestepunlock choice is left unchanged.
            if(onestepeligibilitycount>0){
                final SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onestepunlockeligibility", false);
                editor.putBoolean("onestepunlock",false);
                // commit writes synchronously, so the NOKE_STATUS_DATA handler sees the new
                // onestepunlock value on its next read.
                editor.commit();
                onestepallowed = false;
            }else{
                final SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onestepunlockeligibility",  true);
                editor.commit();
                onestepallowed = true;
            }

            totalLocks.clear();
            totalLocks.addAll(allNokeLocks);
            totalLocks.addAll(allAirBoltLocks);
            totalLocks.addAll(allSCLocks);
            totalLocks.addAll(allAALocks);

            // Publishes the combined per-type list to AppSession.
            AppSession.getInstance().setDevices(totalLocks);


            // Cleared so the first connectBluetooth call starts a scan rather than stopping one.
            scanning = false;
            // Show walkthrough if first time running the app
            showWalkthrough();
        } else{
            // Reached only when called while requests are still outstanding; nothing is merged.
            Log.e(TAG,"Task Counter: " + taskCounter);
        }
    }

    // get the users locks
    protected void getlocks() {
        // Reset before each fetch; finishedGetLocks counts again from the fresh lists.
        onestepeligibilitycount=0;
        // On the first call from onCreate the service is not bound yet, hence the null check.
        if (mService != null) mService.foundDevices.clear();

        // One dialog covers all the requests below; each callback dismisses it, so the first reply
        // to arrive hides it.
        dialog = ProgressDialog.show(this, "", "Fetching Locks. Please wait...", true);
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = settings.edit();
        // A CODELOGIN login skips the owned-lock request, so only the shared list is awaited.
        boolean onecodelogin  = settings.getBoolean("CODELOGIN", false);
        taskCounter = 1;
        ownedLocks = new LockInfo[0];
        if (!onecodelogin) {
        LockInfo lockinfo = new LockInfo();
        // Two lists, owned and shared, must arrive before merging; upcoming permissions and
        // offline data are not counted.
        taskCounter = 2;

        LockApi userService = getInterfaceService();
        Call<List<LockInfo>> call = userService.getOwnedLocks("Bearer " + AppSession.getInstance().getToken());
                call.enqueue(new Callback<List<LockInfo>>() {
                    @Override
                    public void onResponse(Call<List<LockInfo>> call, Response<List<LockInfo>> response) {
                        if (response.code() == 200){
                            List<LockInfo> data = response.body();

                            dialog.dismiss();
                            // Each owned lock also appears in the My Access tab as an Owner
                            // permission with indefinite dates, which PermissionListAdapter shows
                            // as 'Indefinite'.
                            ownedLocks = data.toArray(new LockInfo[data.size()]);
                            for(LockInfo ownedLock : ownedLocks){
                                UpcomingLock lock = new UpcomingLock();
                                lock.setLockInfo(ownedLock);
                                lock.setActiveFrom("indefinite");
                                lock.setActiveTo("indefinite");
                                lock.setPermissionType("Owner");
                                upcomingPerModelArrayList.add(lock);
                            }
                            // The permissions reply may have shown the list already.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            taskCounter--;
                            if(taskCounter ==0){
                                finishedGetLocks();
                            }
                        }else{
                            // Any non-200 reply leaves taskCounter above zero, so the merge and
                            // the first scan do not happen for this fetch.
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<LockInfo>> call, Throwable t) {
                        dialog.dismiss();
                        System.out.println("Error getting locks. Please try again" + t.getLocalizedMessage());
                    }
                });
        }

            //Get user permissions
            LockApi userService1 = getInterfaceService();
            Call<List<UpcomingLock>> call1 = userService1.getUpcomingPermissions("Bearer " + AppSession.getInstance().getToken());
            call1.enqueue(new Callback<List<UpcomingLock>>() {
                @Override
                public void onResponse(Call<List<UpcomingLock>> call1, Response<List<UpcomingLock>> response) {
                    if (response.code() == 200) {
                        List<UpcomingLock> data = response.body();
                        if (data.size() > 0) {
                            // Permissions are appended after whatever owned-lock entries are
                            // already in the list, so their order depends on which reply arrives
                            // first.
                            upcomingPerModelArrayList.addAll(data);
                            dialog.dismiss();
                        }else{
                            dialog.dismiss();
                        }
                        // The Devices adapter is created on the first successful reply; later
                        // replies only notify it, since it keeps a reference to the same list
                        // object.
                        if (adapter == null) {
                            adapter = new PermissionListAdapter(context, upcomingPerModelArrayList);
                            lockListView.setAdapter(adapter);
                        } else {

                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<List<UpcomingLock>> call, Throwable t) {
                    dialog.dismiss();
                    System.out.println("Error getting MyUpcoming Permissions. Please try again" + t.getLocalizedMessage());
                }
            });

            // Get shared locks
        LockApi userService2 = getInterfaceService();
        Call<List<SharedLock>> call2 = userService2.getSharedLocks("Bearer " + AppSession.getInstance().getToken());
        call2.enqueue(new Callback<List<SharedLock>>() {
            @Override
            public void onResponse(Call<List<SharedLock>> call2, Response<List<SharedLock>> response) {
                if (response.code() == 200) {
                    List<SharedLock> data = response.body();
                    dialog.dismiss();
                    sharedLocks = data.toArray(new SharedLock[data.size()]);
                    taskCounter--;
                    if(taskCounter ==0){
                        finishedGetLocks();
                    }

                } else {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<List<SharedLock>> call, Throwable t) {
                dialog.dismiss();
                System.out.println("Error getting locks. Please try again" + t.getLocalizedMessage());
            }
        });

        // Runs only when the offlineRegistered preference is true: stored telemetry is uploaded
        // first, then the offline lock data is refreshed.
        if(settings.getBoolean(getString(R.string.offlineRegistered), false)==true){

            sendOfflineTelemetry();

            // APPGUID read from preferences, empty if absent, is sent with the offline-locks
            // request.
            String APPGUID = settings.getString(getString(R.string.APPGUID), "");

            LockApi userService = getInterfaceService();
            Call<OfflineData> call = userService.getOfflineLocks("Bearer " + AppSession.getInstance().getToken(), APPGUID);
            call.enqueue(new Callback<OfflineData>() {
                @Override
                public void onResponse(Call<OfflineData> call, Response<OfflineData> response) {
                    if (response.code() == 200) {
                        OfflineData result = response.body();
                        // The whole body is stored as JSON under offlineLocksData with apply,
                        // replacing the previous copy; editor comes from the enclosing getlocks
                        // call.
                        String jsonInString = new Gson().toJson(response.body());

                        Log.e(TAG,jsonInString);

                        dialog.dismiss();
                        editor.putString(getString(R.string.offlineLocksData), jsonInString);
                        editor.apply();
                    } else {
                        Log.e(TAG,"Error getting offline Locks." + response.code());
                    }
                    dialog.dismiss();
                }

                @Override
                public void onFailure(Call<OfflineData> call, Throwable t) {
                    dialog.dismiss();
                    System.out.println("Error getting locks. Please try again. " + t.getLocalizedMessage());
                }
            });
        }






    }

    /**
     * Reads first_start on a background thread. On first run it starts IntroActivity for a result,
     * whose FINISH_INTRO return starts the scan; otherwise it posts connectBluetooth to the UI
     * thread, as the scan clears and redraws the rows.
     */
    private void showWalkthrough(){
        // run the walkthrough if first time, else start scanning for locks.
         Thread thread  =   new Thread(new Runnable() {
             @Override
             public void run() {
                 final SharedPreferences preferences = PreferenceManager
                         .getDefaultSharedPreferences(getBaseContext());
                 // find out from shared prefs if this is the first time we are starting the app.
                 boolean first = preferences.getBoolean("first_start", true);
                 if (first) {
                     final Intent intro = new Intent(LockActivity.this,
                             IntroActivity.class);
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             // Starting an activity is posted to the UI thread from the worker
                             // thread.
                             LockActivity.this.startActivityForResult(intro,FINISH_INTRO);
                         }
                     });


                 }else{
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             connectBluetooth();
                         }
                     });
                 }

             }
         });

        thread.start();

    }

    /**
     * Keeps the first entry for each distinct details string, in order, and returns a new list;
     * null input returns null. Example: entries with details A, B, A give A, B. Two locks with
     * different MACs but equal details collapse to one.
     */
    private ArrayList noDuplicates(ArrayList<LockEntry> input){
        ArrayList names = new ArrayList();
        ArrayList<LockEntry> newLocks = new ArrayList<LockEntry>();
        if(input!=null){
            for ( int i = 0 ; i < input.size() ; i++) // Iterating through the Origin ArrayList
            {
                String modelName = input.get(i).getLockInfo().getDetails();
                if ( ! names.contains(modelName) ) // If the Name is not already in the destination ArrayList
                {
                    newLocks.add(input.get(i));
                    names.add(modelName);
                }
            }
        }else{
            return null;
        }


        return newLocks;
    }
    /* ---------------- Server calls ------------------------------------- */
    private void createUnlock(NokeUnlockRequest unlockRequest) {
        // Asks the server for a NOKESTR unlock command for the session in unlockRequest and sends
        // it to mDevice through the service. On success the allNokeLocks entry at currPos and the
        // search row at clickedLockPos, if there is one, are marked unlocked; on an error reply the
        // server message is toasted and sendingCommand is cleared so the next status packet can
        // try again.
        Log.d(TAG, "Getting unlock from server");
        // Closes any dialog still showing from an earlier request so only one is on screen and the
        // field points to the new one.
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = ProgressDialog.show(this, "", "Authorising Unlock. Please wait...", true);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
        headers.put("Accept", "application/json");
        headers.put("X-Astute-ClientPlatform", "Android");
        headers.put("X-Astute-App-Version", version);
        // Getting current location
        if(mCurrentLocation!=null) {
            // Location header as 'latitude,longitude' in decimal degrees, for example
            // '12.5,-3.25'; it is left out until a fix exists.
            String latlon =  mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude();
            headers.put("X-Astute-Location",latlon);
            Log.e("Location",latlon);
        }

        try {
            LockApi userService = getInterfaceService();
            Call<String> call = userService.unlockNoke(headers,unlockRequest);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.d(TAG, "Getting unlock from server");
                    dialog.dismiss();
                    if (response.code() == 200){
                        String result = response.body();
                        dialog.dismiss();
                        Log.d(TAG, "cmd received");
                        if (result != null) {
                            // sendingCommand stays set until RECEIVED_APP_DATA or a GATT
                            // disconnect clears it, blocking further one-step unlocks meanwhile.
                            sendingCommand = true;
                            mService.sendNokeCommand(mDevice, result);
                            // Update the status to "unlocked"

                            LockEntry loc = allNokeLocks.get(currPos);
                            loc.setState(unlocked);
                            allNokeLocks.set(currPos, loc);

                            if (clickedLockPos != -1) {
                                LockEntry foundlock = foundlocks.get(clickedLockPos);
                                foundlock.setState(unlocked);
                                foundlocks.set(clickedLockPos, foundlock);
                            }
                            searchadapter.notifyDataSetChanged();
                        }
                    }else{
                        dialog.dismiss();
                        sendingCommand = false;
                        ErrorResponse error_response = null;
                        Gson gson = new GsonBuilder().create();
                        try {
                            error_response = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                            showMessage("Error " + response.code() + ": " + error_response.getMessage());
                        } catch (Exception e) {
                            System.out.println(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    dialog.dismiss();
                    System.out.println("Unlock failed. " + t.getLocalizedMessage());

                }
            });
        }catch(Exception e){
            e.printStackTrace();
            dialog.dismiss();
        }
    }

    private void createAirboltUnlock(UnlockRequest unlockRequest) {
        // Asks the server for an AIRBOLTSTR command, then has the service connect to the stored
        // device with it; the command is also kept on mAirBoltDevice. Unlike NOKESTR, connecting
        // starts only after the server grants a command, and the auth response and battery reading
        // then arrive as broadcasts.
        Log.d(TAG, "Getting unlock from server");
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = ProgressDialog.show(this, "", "Authorising Unlock. Please wait...", true);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
        headers.put("Accept", "application/json");
        headers.put("X-Astute-ClientPlatform", "Android");
        headers.put("X-Astute-App-Version", version);
        // Getting current location
        if(mCurrentLocation!=null) {
            String latlon =  mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude();
            headers.put("X-Astute-Location",latlon);
            Log.e("Location",latlon);
        }

        try {
            LockApi userService = getInterfaceService();
            Call<String> call = userService.unlockAirBolt(headers,unlockRequest);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.d(TAG, "Getting unlock from server");
                    dialog.dismiss();
                    if (response.code() == 200){
                        String result = response.body();
                        dialog.dismiss();
                        if (result != null) {
                            sendingCommand = true;
                            mService.connectAirBolt(mAirBoltDevice.getDevice(), result);
                            mAirBoltDevice.setCommand(result);
                            LockEntry foundlock = foundlocks.get(clickedLockPos);
                            foundlocks.set(clickedLockPos, foundlock);
                            searchadapter.notifyDataSetChanged();
                        }
                    }else{
                        dialog.dismiss();
                        sendingCommand = false;
                        ErrorResponse error_response = null;
                        Gson gson = new GsonBuilder().create();
                        try {
                            error_response = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                            showMessage("Error " + response.code() + ": " + error_response.getMessage());
                        } catch (Exception e) {
                            System.out.println(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    dialog.dismiss();
                    System.out.println("Unlock failed. " + t.getLocalizedMessage());

                }
            });
        }catch(Exception e){
            e.printStackTrace();
            dialog.dismiss();
        }
    }

    private void createSmartArmorUnlock(UnlockRequest unlockRequest) {
        // Fetches the SCSTR key material, a JSON object with AESKey and IV, keeps both in scaes
        // and sciv for encrypting later packets, and connects the service to mSmartArmorDevice
        // with them. A body missing either field throws JSONException, which is only logged, so no
        // connection starts.
        Log.d(TAG, "Getting unlock from server");
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = ProgressDialog.show(this, "", "Authorising Unlock. Please wait...", true);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
        headers.put("Accept", "application/json");
        headers.put("X-Astute-ClientPlatform", "Android");
        headers.put("X-Astute-App-Version", version);
        // Getting current location
        if(mCurrentLocation!=null) {
            String latlon =  mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude();
            headers.put("X-Astute-Location",latlon);
            Log.e("Location",latlon);
        }

        try {
                LockApi userService = getInterfaceService();
                Call<String> call = userService.unlockSmartArmor(headers,unlockRequest);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Log.d(TAG, "Getting unlock from server");
                        dialog.dismiss();
                        if (response.code() == 200){
                            String result = response.body();
                            dialog.dismiss();
                            Log.d(TAG, "cmd received");
                            if (result != null) {
                                try{
                                    JSONObject jResult = new JSONObject(result);
                                    String aesKey = jResult.getString("AESKey");
                                    String iv = jResult.getString("IV");

                                    // Stored in fields because the data, battery and status
                                    // handlers encrypt every later SCSTR packet with the same
                                    // pair.
                                    scaes = aesKey;
                                    sciv = iv;
                                    mService.connectSmartArmor(mSmartArmorDevice.getDevice(), aesKey, iv);

                                    LockEntry foundlock = foundlocks.get(clickedLockPos);
                                    foundlocks.set(clickedLockPos, foundlock);
                                    searchadapter.notifyDataSetChanged();

                                }catch(Exception e){
                                    Log.e(TAG, e.getLocalizedMessage());
                                }
                            }
                        }else{
                            dialog.dismiss();
                            sendingCommand = false;
                            ErrorResponse error_response = null;
                            Gson gson = new GsonBuilder().create();
                            try {
                                error_response = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                                showMessage("Error " + response.code() + ": " + error_response.getMessage());
                            } catch (Exception e) {
                                System.out.println(e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        dialog.dismiss();
                        System.out.println("Unlock failed. " + t.getLocalizedMessage());

                    }
                });
        }catch(Exception e){
            e.printStackTrace();
            dialog.dismiss();
        }
    }

    private void createAstuteAccessUnlock(UnlockRequest unlockRequest) {

        // Same flow as the SCSTR request, but the second value is read from the EKey field and the
        // service's access-lock connect is used; both values are kept in scaes and sciv.
        Log.d(TAG, "Getting unlock from server");
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = ProgressDialog.show(this, "", "Authorising Unlock. Please wait...", true);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
        headers.put("Accept", "application/json");
        headers.put("X-Astute-ClientPlatform", "Android");
        headers.put("X-Astute-App-Version", version);
        // Getting current location
        if(mCurrentLocation!=null) {
            String latlon =  mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude();
            headers.put("X-Astute-Location",latlon);
            Log.e("Location",latlon);
        }

        try {
            LockApi userService = getInterfaceService();
            Call<String> call = userService.unlockAccessLock(headers,unlockRequest);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.d(TAG, "Getting unlock from server");
                    dialog.dismiss();
                    if (response.code() == 200){
                        String result = response.body();
                        dialog.dismiss();
                        Log.d(TAG, "cmd received");
                        if (result != null) {
                            try{
                                JSONObject jResult = new JSONObject(result);
                                String aesKey = jResult.getString("AESKey");
                                String iv = jResult.getString("EKey");

                                scaes = aesKey;
                                sciv = iv;
                                mService.connectAccessLock(mAstuteAccessDevice.getDevice(), aesKey, iv);
                                LockEntry foundlock = foundlocks.get(clickedLockPos);
                                foundlocks.set(clickedLockPos, foundlock);
                                searchadapter.notifyDataSetChanged();

                            }catch(Exception e){
                                Log.e(TAG, e.getLocalizedMessage());
                            }
                        }
                    }else{
                        dialog.dismiss();
                        sendingCommand = false;
                        ErrorResponse error_response = null;
                        Gson gson = new GsonBuilder().create();
                        try {
                            error_response = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                            showMessage("Error " + response.code() + ": " + error_response.getMessage());
                        } catch (Exception e) {
                            System.out.println(e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    dialog.dismiss();
                    System.out.println("Unlock failed. " + t.getLocalizedMessage());

                }
            });
        }catch(Exception e){
            e.printStackTrace();
            dialog.dismiss();
        }
    }

    private void postLockUnlocked(String lockID,int batt, String type){
        // Reports a successful unlock with its battery level to the endpoint for the lock type.
        // Non-200 replies toast the server message; a network failure dismisses the shared dialog.
        Log.d(TAG, "Sending unlocked to server");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
        headers.put("Accept", "application/json");
        headers.put("X-Astute-ClientPlatform", "Android");
        headers.put("X-Astute-App-Version", version);
        // Getting current location
        if(mCurrentLocation!=null) {
            String latlon =  mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude();
            headers.put("X-Astute-Location",latlon);
            Log.e("Location",latlon);
        }

        try {
            LockApi userService = getInterfaceService();
            // The call is first built for SCSTR, and the switch replaces it for AIRBOLTSTR and
            // AASTR, so any other type posts to the SCSTR endpoint.
            Call<Void> call = userService.markSmartArmorUnlocked(headers,lockID,batt);
            // pick the unlocked endpoint for the lock type
            switch(type){
                // A switch on strings compares with equals, so type must match one of the
                // constants exactly.
                case SCSTR:
                    call = userService.markSmartArmorUnlocked(headers,lockID,batt);
                    break;
                case AIRBOLTSTR:
                    call = userService.markAirBoltUnlocked(headers,lockID,batt);
                    break;
                case AASTR:
                    call = userService.markAccessLockUnlocked(headers,lockID,batt);
                    break;
            }
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d(TAG, "Sending unlocked to server");
                    int status = response.code();
                    if (status!=200) {
                        Log.e(TAG,  type+" Unlocked post UNsuccessful");
                        try{
                            Gson gson = new GsonBuilder().create();
                            ErrorResponse error_response = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                            showMessage("Error " + response.code() + ": " + error_response.getMessage());
                        }catch(Exception e){
                            System.out.println(e.getLocalizedMessage());
                        }
                    } else {
                        Log.w(TAG, type+" Unlocked post successful");
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    dialog.dismiss();
                    System.out.println("Post Unlocked failed. " + t.getLocalizedMessage());

                }
            });
        }catch (Exception e){
            e.printStackTrace();
            dialog.dismiss();
        }
    }

    private void createlocked(String MAC){
        // Reports that a lock closed. It returns early when lockedsentflag is set, looks the MAC
        // up in totalLocks to get the lock id, and only logs when the MAC is unknown. Callers
        // guard against duplicate reports with createlockedsent and the AppSession flag.
        if(lockedsentflag){
            return;
        }
        Log.d(TAG, "Sending locked to server, mac: "+MAC);

        // Case-insensitive MAC search; the first match wins.
        int found_pos = findMAC(MAC,totalLocks);
        if(found_pos != -1){
            LockEntry b = (LockEntry) totalLocks.get(found_pos);

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
            headers.put("Accept", "application/json");
            headers.put("X-Astute-ClientPlatform", "Android");
            // This header carries only the app version number, not the device description used by
            // the other requests.
            headers.put("X-Astute-App-Version", "2.2.3(18)");

            LockApi userService = getInterfaceService();
            Call<Void> call = userService.markLocked(headers,b.getLockInfo().getId());
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    int status = response.code();
                    // 200 and 204 are success; nothing is retried on failure.
                    if (status != 200 && status != 204) {
                        Log.e(TAG, "Locked UNsuccessfully sent: " + status);
                        try{
                            Gson gson = new GsonBuilder().create();
                            ErrorResponse error_response = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                        }catch (Exception e){
                            System.out.println(e.getLocalizedMessage());
                        }

                    } else {
                        Log.d(TAG, "Locked successfully sent");
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    System.out.println("Error sending Locked command to server. " + t.getLocalizedMessage());

                }
            });
        }else{
            Log.e(TAG,"Couldnt find MAC in locked");
        }
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call, with basic request logging,
     * a 15 second connect timeout, a 30 second read timeout and Gson conversion. The base URL is
     * read from AppSession each time, so a changed URL applies to the next request.
     */
    private LockApi getInterfaceService(){
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppSession.getInstance().getApiUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        return retrofit.create(LockApi.class);

    }

    /* ---------------- BLE management code ------------------------------------- */
    private void connectBluetooth(){

        // Starts or restarts a scan. With Bluetooth off it asks to enable it. With no scan running
        // it clears the search rows, redraws and starts a scan; with a scan running it stops it
        // and calls itself again, which now starts a fresh scan because scanning is false. Results
        // arrive as FOUND_DEVICES, and mService must already be bound.
        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            if (!scanning) {
                // Cleared before redrawing, so updateSearchTableDisplay rebuilds the rows from the
                // per-type lists of the previous scan until new results arrive.
                foundlocks.clear();
                updateSearchTableDisplay();

                mService.startScan();
                scanning = true;
            } else {
                dialog.dismiss();
                mService.stopScan();
                scanning = false;
                connectBluetooth();
            }
        }
    }


    // code to manage connection from service/broadcast
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Takes the service from the local binder. If initialize fails, Bluetooth cannot be used
        // and the activity closes.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((LockVueBLESDK.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService = " + mService);
            if (!mService.initialize()) {
                String statusmessage = "Unable to initialize Bluetooth";
                Log.e(TAG, statusmessage);
                finish();
            }
        }

        // Runs when the service's process goes away unexpectedly; mService is cleared so the null
        // checks elsewhere skip it.
        public void onServiceDisconnected(ComponentName classname) {
            if(mService != null){
                mService.disconnect();
            }
            mService = null;
            Log.d(TAG,"SERVICE DISCONNECTED");
        }

    };

    /**
     * Monitor used only by waitFor; nothing notifies it, so each wait lasts its full timeout
     * unless interrupted.
     */
    private final Object mLock = new Object();

    // The battery value is the little-endian hex word at characters 4-8 of the session string
    private int getBattery(String batt){
        // The session string must be at least eight characters, or substring throws.
        Log.d(TAG, "status for batt: "+batt);
        // Example: characters 'D007' give '07D0', which is 2000, so 2000 - 2000 leaves 0; 'B409'
        // give '09B4', which is 2484, so 484 divided by 10 gives 48.
        String battery_raw = batt.substring(6, 8) + batt.substring(4, 6);
        Log.d(TAG, "hex from status: "+battery_raw);
        int battval_int = Integer.parseInt(battery_raw, 16)-2000;
        // Results above 1 are scaled down by ten; 1, 0 and negatives all become 0.
        if(battval_int>1){
            battval_int = battval_int / 10;
        }
        else{
            battval_int=0;
        }
        return battval_int;
    }


    // Sleep for an interval
    protected void waitFor(int sleepMs) {
        // Blocks the calling thread for up to sleepMs milliseconds on mLock; an interrupt ends the
        // wait early and is only logged.
        synchronized (mLock) {
            try {
                Log.d(TAG, "wait(" + sleepMs + ")");
                mLock.wait(sleepMs);
            } catch (InterruptedException e)
            {
                Log.d(TAG, "Sleeping interrupted", e);
            }
        }
    }



    /**
     * Returns the index of the first entry whose LockInfo MAC equals lockstr ignoring case, or -1
     * when none does. Every element is cast to LockEntry, so the list must hold only those.
     */
    private int findMAC(String lockstr, ArrayList list){
        for(int i=0; i<list.size(); i++){
            LockEntry entry = (LockEntry) list.get(i);
            if(entry.getLockInfo().getMacAddress().toLowerCase().equals(lockstr.toLowerCase()) ){
                return i;
            }
        }
        return -1;
    }

    /**
     * Short toast; callers reach it from Retrofit callbacks and local broadcasts, both delivered
     * on the main thread.
     */
    private void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the search rows from the latest scan lists: for each scanned device it looks up the
     * user's lock of the same type by MAC, resets it to locked and appends it. Scanned devices
     * that are not the user's locks are skipped. Rows are appended, so callers clear foundlocks
     * first. Example: scanned NOKESTR names X and Y where only X is in allNokeLocks give one row
     * for X, and the scan panel is hidden.
     */
    private void updateSearchTableDisplay(){



        // NOKESTR devices are matched by name, the other types by MAC address.
        if(foundNokeDevices!=null && foundNokeDevices.size()>0){
            for(NokeDevice noke : foundNokeDevices){
                int found = findMAC(noke.name,allNokeLocks);
                if(found != -1){
                    LockEntry loc = allNokeLocks.get(found);
                    // The same LockEntry object as in the per-type list is added, so state set on
                    // a search row also shows on that list entry.
                    loc.setState("locked");
                    foundlocks.add(loc);


                }
            }

        }
        if(foundABDevices!=null && foundABDevices.size()>0){
            for(BleDevice ABLock:foundABDevices ){
                int found = findMAC(ABLock.getAddress(),allAirBoltLocks);
                if(found != -1){

                    LockEntry loc = allAirBoltLocks.get(found);

                    loc.setState("locked");

                    foundlocks.add(loc);
                }
            }
        }

        if(foundscdevices!=null && foundscdevices.size()>0){
            for(SmartArmorCipher ABLock:foundscdevices ){
                int found = findMAC(ABLock.getAddress(),allSCLocks);

                if(found != -1){

                    LockEntry loc = allSCLocks.get(found);

                    loc.setState("locked");

                    foundlocks.add(loc);
                }
            }
        }

        if(foundAAdevices!=null && foundAAdevices.size()>0) {
            for(AccessDevice ABLock:foundAAdevices ){
                int found = findMAC(ABLock.getAddress(),allAALocks);

                if(found != -1){

                    LockEntry loc = allAALocks.get(found);

                    loc.setState("locked");

                    foundlocks.add(loc);
                }
            }

        }

        // Reducing duplicates replaces foundlocks with a new list, so any earlier adapter still
        // points at the old one; a new adapter is created below for that reason.
        if(foundlocks.size()>0) {
            foundlocks = noDuplicates(foundlocks);
            // hide scan layout
            scanVisible(false);

        }
        else{
            // Show scan layout
            scanVisible(true);
        }
        // The adapter is created on the UI thread because this method can be reached from the
        // walkthrough's background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                searchadapter = new LockSearchAdapter(context,foundlocks);
                searchListView.setAdapter(searchadapter);
            }
        });




    }


    /**
     * Shows the empty-scan panel with its tooltip when there are no rows and hides it otherwise;
     * the work is posted to the UI thread because callers may run on a background thread.
     */
    private void scanVisible(final boolean visible){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visible){
                    scanlayout.setVisibility(View.VISIBLE);
                    scanlayout.bringToFront();

                    showTooltip();
                }else{
                    scanlayout.setVisibility(View.INVISIBLE);
                    if(scantooltip.isShowing()){
                        scantooltip.dismiss();

                    }

                }
            }
        });
    }

    private void showTooltip(){

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // A new tooltip replaces the shown one only while the enable_tooltip preference is true,
        // which is its default; otherwise the existing one is kept.
        if (sharedPref.getBoolean("enable_tooltip", true))
        {
            scantooltip.dismiss();
            scantooltip = new SimpleTooltip.Builder(this)
                    .anchorView(refreshcontrol)
                    .text(getText(R.string.refreshtooltip))
                    .gravity(Gravity.START)
                    .transparentOverlay(true)
                    .modal(true)
                    .build();
            scantooltip.show();
        }
    }

    /**
     * Blocks row taps while a tap is being handled; set on tap and cleared only by FOUND_DEVICES,
     * GATT errors and GATT disconnect.
     */
    private boolean isConnecting = false;
    /**
     * Key pair from the last SCSTR or AASTR unlock reply, used to encrypt every later SCSTR
     * packet; the values stay set after a disconnect.
     */
    private String scaes;
    private String sciv;
    /**
     * Unregisters itself before finishing, which is why onDestroy wraps its own unregister in a
     * try.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive", "Logout in progress");
            unregisterReceiver(this);
            finish();
        }
    };
    /**
     * Handles every service broadcast on the main thread, branching on the action string. The
     * whole handler sits in one try, so a failure in one branch is printed and later broadcasts
     * are still handled.
     */
    private final BroadcastReceiver lockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                final String action = intent.getAction();
                Log.w(TAG, "Received Broadcast from LOCKVUEBLESDK: " + action);
                // End of a scan: taps are allowed again, scanning is marked stopped, and the
                // per-type device lists are replaced from the ScanResults extra; with no extra the
                // previous lists are reused.
                if (action.equals("solnora.apps.astute.lockvue.FOUND_DEVICES")) {
                    isConnecting = false;
                    scanning = false;
                    foundlocks.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });

                    ScanResults results = (ScanResults) intent.getExtras().getSerializable("solnora.apps.astute.lockvue.FOUND_DEVICES");
                    if (results != null) {
                        foundNokeDevices = results.getNokeDevices();
                        foundABDevices = results.getAirBoltDevices();
                        foundscdevices = results.getSmartArmorDevices();
                        foundAAdevices = results.getAccessDevices();
                    }
                    updateSearchTableDisplay();

                } else if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                    Log.w(TAG, "Noke connected");

                } else if (action.equals("solnora.apps.astute.lockvue.ACTION_GATT_DISCONNECTED")) {

                    // A dropped connection resets all per-connection state and both sent flags,
                    // here and in AppSession, so the next connection can report locked and
                    // unlocked again; the scan lists are cleared and a new scan starts.
                    mDevice = null;
                    connectingTo = "";
                    lockedsentflag = false;
                    createlockedsent = false;
                    createUnlockedsent = false;
                    AppSession.getInstance().setLockedSent(false);
                    AppSession.getInstance().setUnlockedSent(false);
                    // Get rid of all found locks
                    foundlocks = new ArrayList<LockEntry>();
                    foundNokeDevices = null;
                    foundABDevices = null;
                    foundscdevices = null;
                    foundAAdevices = null;
                    updateSearchTableDisplay();

                    scanning = false;
                    sendingCommand = false;
                    isConnecting= false;
                    // 1 is the locked code in the status handler, so a first status of 1 on the
                    // next connection counts as no change.
                    lockStatus=1;

                    connectBluetooth();

                } else if (action.equals("au.com.lock.airbolt.airbolt.bluetooth.ACTION_RESPONSE_CODE_WRITE")) {
                    Log.w(TAG, "Received auth resp. Reading lock char");
                    // After the AIRBOLTSTR lock answers the written command, the lock
                    // characteristic is read next.
                    mService.readLockCharacteristic();
                } else if (action.equals("solnora.apps.astute.lockvue.ACTION_BATTERY_AVAILABLE")) {
                    // connectingTo is only ever assigned one of the type constants or the empty
                    // string, so the reference comparisons here match the constant it was set
                    // from.
                    if(connectingTo == AASTR){
                        // The AASTR battery is the level captured at scan time and copied into
                        // mAstuteAccessDevice on tap.
                        String battery = String.valueOf(mAstuteAccessDevice.getBatteryLevel());
                        LockEntry lock = foundlocks.get(clickedLockPos);
                        LockInfo info = lock.getLockInfo();

                        info.setBattery(battery);

                        searchadapter.notifyDataSetChanged();

                        // Both the activity flag and the AppSession flag must be clear, so only
                        // one unlocked report goes out per connection; GATT disconnect clears
                        // both.
                        if (!createUnlockedsent && !AppSession.getInstance().isUnlockedSent()) {
                            createUnlockedsent = true;
                            AppSession.getInstance().setUnlockedSent(true);
                            postLockUnlocked(info.getId(), Integer.valueOf(battery),connectingTo);
                        }

                    }else if(connectingTo == AIRBOLTSTR || connectingTo == SCSTR){
                        // AIRBOLTSTR and SCSTR deliver the battery level as raw bytes in the
                        // extra.
                        final byte[] battery = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                        if(battery.length>0){

                            // the battery level arrives as hex bytes
                            int battvalue =Integer.valueOf(BleHexUtils.toHexString(battery, false), 16);

                            // The bytes are read as one hexadecimal number; for example a single
                            // byte 0x5A gives '5A', which is 90.
                            Log.w(TAG, "Batt: "+battvalue);
                            // Set battery
                            String battery_str = String.valueOf(battvalue);
                            LockEntry lock = foundlocks.get(clickedLockPos);
                            LockInfo info = lock.getLockInfo();
                            info.setBattery(battery_str);

                            searchadapter.notifyDataSetChanged();

                            if (!createUnlockedsent  && !AppSession.getInstance().isUnlockedSent()) {
                                createUnlockedsent = true;
                                AppSession.getInstance().setUnlockedSent(true);
                                postLockUnlocked(info.getId(), Integer.valueOf(battery_str), connectingTo);
                            }

                            // SCSTR locks then receive a status command, built from the last data
                            // received and encrypted with scaes and sciv, after WAIT_PERIOD.
                            if(connectingTo == SCSTR){
                                // Send the follow-up command after a delay
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        // Runs on the main thread through mHandler and uses
                                        // whatever mSmartArmorDevice holds when the delay ends.
                                        String scbattery = mSmartArmorDevice.buildStatusCommand(mSmartArmorDevice.getLastData());
                                        byte[] packet = mSmartArmorDevice.encrypt(BleHexUtils.fromHexString(scbattery),scaes,sciv);
                                        mService.writeData(packet);

                                    }
                                }, WAIT_PERIOD);

                            }

                        }else{
                            Log.e(TAG,"No battery value");
                        }
                    }

                } else if (action.equals("solnora.apps.astute.lockvue.ACTION_DATA_AVAILABLE")) {
                    // SCSTR data from the lock: each new value gets an encrypted response built
                    // from it and is written back through the service.
                    final byte[] txValue = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                    String string_txValue = BleHexUtils.toHexString(txValue,false);
                    Log.w(TAG, string_txValue);

                    // Answer only data that differs from the last received value
                    if(!mSmartArmorDevice.getLastData().equals(string_txValue)){
                        // Stored first, so a repeat of the same notification is not answered a
                        // second time.
                        mSmartArmorDevice.setLastData(string_txValue);
                        final String responseCommand = mSmartArmorDevice.buildResponseCommand(string_txValue);
                        byte[] packet = mSmartArmorDevice.encrypt(BleHexUtils.fromHexString(responseCommand),scaes,sciv);
                        Log.w(TAG,"SC Command: " +responseCommand);

                        mService.writeData(packet);
                    }

                }else if(action.equals("solnora.apps.astute.lockvue.ACTION_LOCK_STATUS_AVAILABLE")){

                    // The first byte is the lock status code; the switch acts only when it differs
                    // from lockStatus, so repeated notifications of one state are ignored.
                    final byte[] txValue = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");

                    int errorcode =0;
                    if(txValue!=null && txValue.length>0){
                        // Example: status byte 0xFE reads as -2 in a Java byte; masking with 0xff
                        // gives 254, the error case.
                        errorcode = txValue[0];
                        // treat the status byte as unsigned
                        if(errorcode<0){
                            errorcode = errorcode & 0xff;
                        }
                        Log.w(TAG,"lock status: "+errorcode);
                        if(lockStatus!=errorcode){
                            LockEntry lock = foundlocks.get(clickedLockPos);
                            LockInfo info = lock.getLockInfo();
                            switch(errorcode){
                                // 0 means unlocked: the row turns green and the service
                                // acknowledges the unlock.
                                case 0:
                                    lock.setState(unlocked);
                                    mService.acknowledgeUnlock();
                                    break;
                                // 1 means locked: the lock is reported once, the row is marked,
                                // and the service disconnects after WAIT_PERIOD, which leads to
                                // the GATT disconnect reset and a new scan.
                                case 1:
                                    if (!createlockedsent && !AppSession.getInstance().isLockedSent()) {
                                        createlockedsent = true;
                                        AppSession.getInstance().setLockedSent(true);
                                        createlocked(info.getMacAddress());
                                    }
                                    lock.setState("locked");
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            if(mService !=null){
                                                mService.disconnect();
                                            }


                                        }
                                    }, WAIT_PERIOD);
                                    break;
                                case 2:
                                    Log.e(TAG,"SmartArmor LockStatus code 02");
                                    break;
                                // 254 tells the user and disconnects at once.
                                case 254:
                                    Log.e(TAG,"SmartArmor LockStatus Error code: "+errorcode);
                                    Toast.makeText(context,"Something went wrong. Disconnecting from device", Toast.LENGTH_LONG).show();
                                    if(mService !=null){
                                        mService.disconnect();
                                    }
                                    break;
                                default:
                                    Log.e(TAG,"SmartArmor LockStatus Error code: "+errorcode);
                                    break;
                            }
                            // lockStatus is updated after the switch, so every code, known or not,
                            // becomes the new baseline.
                            lockStatus = errorcode;
                            searchadapter.notifyDataSetChanged();
                        }

                    }else{
                        Log.e(TAG,"No data in lock status.");
                    }


                }else if (action.equals("solnora.apps.astute.lockvue.NOKE_STATUS_DATA")) {
                    // A NOKESTR lock sent its status; this both starts one-step unlocks and
                    // continues tapped unlocks. Clearing the locked-sent flags lets the coming
                    // session report its own locking.
                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext());
                    createlockedsent = false;
                    AppSession.getInstance().setLockedSent(false);

                    // One-step mode: with onestepunlock on and no command in flight, any listed
                    // NOKESTR lock that sends status is unlocked without a tap, and its search row
                    // shows it.
                    if (settings.getBoolean("onestepunlock", false) == true && !sendingCommand ){
                        String str = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                        int pos = findMAC(str,allNokeLocks);
                        if (pos!= -1) {


                            // The last scanned device whose name matches becomes mDevice; if none
                            // matches, mDevice keeps its previous value.
                            for(NokeDevice device : foundNokeDevices){

                                if(device.name.equals(str)){
                                    mDevice = device;
                                }
                            }
                            connectingTo = NOKESTR;

                            // The payload carries the session that oneClickUnlock sends to the
                            // server.
                            mDevice.setPayload(intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA"));
                            Log.w(TAG,"Noke Session string: "+mDevice.getSession());
                            sendingCommand = true;
                            clickedLockPos = findMAC(str, foundlocks);
                            oneClickUnlock(pos);
                        }
                    }else{

                        // Tap mode: only continues a connection that searchAndConnect began for a
                        // NOKESTR lock, reading the session from the payload and requesting the
                        // unlock.
                        if (!sendingCommand) {
                            if (mDevice != null) {
                                mDevice.setPayload(intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA"));
                                Log.w(TAG, "Noke Session string: " + mDevice.getSession());
                                if (connectingTo.equals(NOKESTR)) {
                                    int pos = findMAC(mDevice.name, allNokeLocks);
                                    if (pos != -1) {
                                        oneClickUnlock(pos);
                                    }
                                }
                            }
                        }
                    }

                } else if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                    // On a GATT error the scan and tap guards are cleared and scanning restarts;
                    // sendingCommand keeps its value.
                    scanning = false;
                    isConnecting= false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "BLE Error 133. Rescanning...",Toast.LENGTH_LONG).show();
                        }
                    });
                    connectBluetooth();

                } else if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                    // Reply from a NOKESTR lock to a sent command; any reply clears sendingCommand
                    // so another unlock may start.
                    String mac = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                    byte[] packet = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                    Log.w(TAG, "APP DATA RECEIVED: " + PacketFormatter.formatHex(packet));

                    // The second byte is the result code; a packet shorter than two bytes throws
                    // and is caught by the outer try.
                    byte status = packet[0x01];
                    sendingCommand = false;


                    switch (status) {
                        case (byte) 0x60: /* Success */
                            Log.w(TAG, "Command Success");
                            break;
                        case (byte) 0x61: /* Invalid Key */
                            showMessage("Invalid Key");
                            break;
                        case (byte) 0x62: /* Invalid Command */
                            Log.w(TAG, "Invalid Command");
                            break;
                        case (byte) 0x63: /* Invalid Permission */
                            showMessage("Invalid Permission");
                            break;
                        // Shutdown is treated as the lock closing and is reported once through
                        // createlocked.
                        case (byte) 0x64: /* Shutdown */
                            Log.w(TAG, "Shutdown");

                            if (!createlockedsent && !AppSession.getInstance().isLockedSent()) {
                                createlockedsent = true;
                                AppSession.getInstance().setLockedSent(true);
                                createlocked(mac);
                            }
                            break;
                        case (byte) 0x65: /* Invalid Data */
                            Log.w(TAG, "Invalid Data");
                            break;
                        case (byte) 0xFF:
                            Log.w(TAG, "Invalid");
                            break;
                        default:
                            break;
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Last SCSTR status code acted on; starts at 1, the locked code, and is set back to 1 on
     * disconnect.
     */
    private int lockStatus = 1;
    /**
     * Activity-level twins of the AppSession locked and unlocked flags; both copies must be clear
     * before a report is sent, and both are cleared on GATT disconnect.
     */
    private boolean createlockedsent =false;
    private boolean createUnlockedsent =false;
    /**
     * Checked by createlocked to skip reporting; cleared on tap and on disconnect.
     */
    private boolean lockedsentflag = false;

    /**
     * Renders search rows from the given list, held by reference, so a replaced list needs a new
     * adapter. Icons are looked up by name: manufacturer and model lowercased, spaces turned into
     * underscores, plus _black or _green.
     */
    private class LockSearchAdapter extends ArrayAdapter<LockEntry> {
        private final Context context;
        private final ArrayList<LockEntry> locks;
        public LockSearchAdapter(final Context context,
                                 ArrayList<LockEntry> updatedlocks){
            super(context, R.layout.lock_detail, updatedlocks);
            this.context = context;
            locks = updatedlocks;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a fresh row on every call without reusing convertView.
            View rowView = inflater.inflate(R.layout.lock_detail, parent, false);
            TextView manufacturer = (TextView) rowView.findViewById(R.id.manufacview);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            TextView detailedlabel = (TextView) rowView.findViewById(R.id.detailedlabel);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            TextView battery = (TextView) rowView.findViewById(R.id.batt_tv);
            ImageView battimage = (ImageView) rowView.findViewById(R.id.batt_image);
            ImageView calendarimage = (ImageView) rowView.findViewById(R.id.calendar_image);
            calendarimage.setVisibility(View.INVISIBLE);

            LockEntry entry = locks.get(position);
            LockInfo info = entry.getLockInfo();
            String state = entry.getState();

            String man = info.getManufacturer();
            String model = info.getModel();
            int newbatt = -1;

            Context c = imageView.getContext();
            // Example: manufacturer 'Acme Co' and model 'Bolt 2' look up drawable
            // acme_co_bolt_2_black; getIdentifier returns 0 when no such drawable exists.
            int resId_b = c.getResources().getIdentifier(man.replace(" ", "_").toLowerCase()+"_"+model.replace(" ", "_").toLowerCase()+"_black", "drawable", c.getPackageName());
            int resId_g = c.getResources().getIdentifier(man.replace(" ", "_").toLowerCase()+"_"+model.replace(" ", "_").toLowerCase()+"_green", "drawable", c.getPackageName());

            if(model!= null && !model.equals("")){
                manufacturer.setText(man+" ("+model+")");
            }else{
                manufacturer.setText(man);
            }

            // Connected or unlocked rows show the green icon and a fresh battery value, written
            // back into LockInfo as 'N.00%' so the row still shows it after the lock closes.
            if(state.contains(connected) || state.contains(unlocked)){


                // Only NOKESTR Padlock and KeyLokr read the battery from the device session; other
                // models, and a missing device, show 100.
                if(man.equals(NOKESTR) && (model.equals("Padlock") || model.equals("KeyLokr") )){
                    if(mDevice!=null){
                        newbatt = getBattery(mDevice.getSession());
                    }else{
                        // Default high battery
                        newbatt = 100;
                    }
                }else{
                    // Default high battery
                    newbatt = 100;
                }
                // newBattery is capped at 100, while the shown text uses the uncapped value.
                newBattery = newbatt<=100?newbatt:100;

                // Below 25 percent the battery icon is tinted red, otherwise green.
                if(newbatt<25){
                    battimage.setColorFilter(Color.rgb(255,0,0));

                }else{
                    battimage.setColorFilter(Color.rgb(0,255,0));
                }
                battery.setText(newbatt+ "%");
                info.setBattery(newbatt+".00%");
                imageView.setImageResource(resId_g);
            }else {
                imageView.setImageResource(resId_b);

                // The stored battery is either 'Unknown' or a number with optional decimals, and
                // only its integer part is shown; for example '87.00%' splits on the dot to 87.
                if(info.getBattery().equals("Unknown")){
                    battery.setText("N/A");
                }
                else{
                    int batt = Integer.valueOf(info.getBattery().split("\\.")[0]);
                    newBattery = batt;
                    if(batt < 25){
                        battimage.setColorFilter(Color.rgb(255,0,0));

                    }else{
                        battimage.setColorFilter(Color.rgb(0,255,0));
                    }
                    battery.setText(batt+"%");
                }
            }


            textView.setText(info.getName());
            detailedlabel.setText(info.getDetails());

            return rowView;
        }
    }

    /**
     * Renders the My Access tab from owned and upcoming permissions. The calendar icon opens a
     * tooltip with the permission type and active dates.
     */
    private class PermissionListAdapter extends ArrayAdapter<UpcomingLock> {
        private final Context context;
        private final ArrayList<UpcomingLock> permissions;
        public PermissionListAdapter(final Context context,
                                     ArrayList<UpcomingLock> permissions){
            super(context, R.layout.lock_detail, permissions);
            this.context = context;
            this.permissions = permissions;
            Log.e(TAG,"values: "+permissions);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.lock_detail, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            TextView detailedlabel = (TextView) rowView.findViewById(R.id.detailedlabel);
            TextView manufac = (TextView) rowView.findViewById(R.id.manufacview);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            TextView battery = (TextView) rowView.findViewById(R.id.batt_tv);
            ImageView battimage = (ImageView) rowView.findViewById(R.id.batt_image);
            final ImageView calendarimage = (ImageView) rowView.findViewById(R.id.calendar_image);
            calendarimage.setClickable(true);

            // Rows come from upcomingPerModelArrayList, owned locks and server permissions alike.
            UpcomingLock p = permissions.get(position);
            LockInfo info = p.getLockInfo();
            String man = info.getManufacturer();
            String model = info.getModel();
            org.joda.time.format.DateTimeFormat.forPattern("dd-MM-yy HH:mm z").withZoneUTC();

            String fromDate = "Indefinite";
            String toDate = "Indefinite";

            // Only dates that are set and not indefinite are parsed and shown in the device's time
            // zone as 'dd-MMM-yy HH:mm, z'. Active From skips any value containing 'indefinite',
            // Active To only the exact word, both ignoring case.
            if(p.getActiveFrom() != null && !p.getActiveFrom().toLowerCase().contains("indefinite")){
                org.joda.time.DateTime date = new org.joda.time.DateTime(p.getActiveFrom(), DateTimeZone.UTC);
                date.withZone(DateTimeZone.getDefault());
                Date newDate = date.toDate();
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "dd-MMM-yy HH:mm, z", Locale.getDefault());
                // Usually user's default time zone
                dateFormat.setTimeZone(TimeZone.getDefault());

                fromDate =  dateFormat.format(newDate);

            }



            if(p.getActiveTo() != null  && !p.getActiveTo().toLowerCase().equals("indefinite")){
                org.joda.time.DateTime date = new org.joda.time.DateTime(p.getActiveTo(), DateTimeZone.UTC);
                date.withZone(DateTimeZone.getDefault());
                Date newDate = date.toDate();
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "dd-MMM-yy HH:mm, z", Locale.getDefault());
                // Usually user's default time zone
                dateFormat.setTimeZone(TimeZone.getDefault());

                toDate = dateFormat.format(newDate);
            }


            // Tooltip text built once per row; the closing note says the times shown follow the
            // device's current time zone.
            final String details = "Permission Type: "+p.getPermissionType() + "\nActive From: " + fromDate + "\nActive To: "+toDate+"\n*Times based on your current location";

            // The tooltip opens when the finger lifts; returning true consumes every touch on the
            // icon.
            calendarimage.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:

                            new SimpleTooltip.Builder(context)
                                    .anchorView(calendarimage)
                                    .backgroundColor(getResources().getColor(R.color.primary))
                                    .text(details)
                                    .dismissOnInsideTouch(true)
                                    .dismissOnOutsideTouch(true)
                                    .gravity(Gravity.START)
                                    .animated(true)
                                    .build()
                                    .show();
                    }
                    return true;
                }
            });

            Context c = imageView.getContext();
            // Permission rows always use the black icon, looked up by the same manufacturer and
            // model naming as the search rows.
            int resId = c.getResources().getIdentifier(man.replace(" ", "_").toLowerCase()+"_"+model.replace(" ", "_").toLowerCase()+"_black", "drawable", c.getPackageName());


            if(model!= null && !model.equals("")){
                manufac.setText(man+" ("+model+")");
            }else{
                manufac.setText(man);
            }



            imageView.setImageResource(resId);

            // Battery text follows the same rule as the search rows: 'Unknown' shows N/A,
            // otherwise the integer part is shown with the red or green tint.
            String batt = info.getBattery();
            if(batt.equals("Unknown")){
                battery.setText("N/A");
            }
            else{
                int battval = Integer.valueOf(batt.split("\\.")[0]);
                newBattery = battval;
                if(battval < 25){
                    battimage.setColorFilter(Color.rgb(255,0,0));

                }else{
                    battimage.setColorFilter(Color.rgb(0,255,0));
                }
                battery.setText(battval+"%");
            }


            textView.setText(info.getName());
            detailedlabel.setText(info.getDetails());

            return rowView;
        }
    }
}
