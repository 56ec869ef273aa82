/*
 * Loads lock records and an encrypted key bundle saved in preferences, scans for nearby Bluetooth
 * locks through the bound LockVueBLESDK service, and unlocks a matched lock with decrypted key
 * material. Scan results and lock events come back as local broadcasts. The receiver turns these
 * into row changes, further BLE commands, and lock or unlock records in LockStore. Four lock
 * families run in parallel, each with a stored list, a scanned-device list and a current device,
 * while connectingTo names the family being connected. Location updates run alongside so each
 * record carries the last known coordinates, and two adapters draw the nearby and stored locks in
 * separate tabs.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.bluetooth.LockVueBLESDK;
import solnora.apps.astute.lockvue.crypto.KeystoreRsa;
import solnora.apps.astute.lockvue.common.AppSession;
import solnora.apps.astute.lockvue.common.BleHexUtils;
import solnora.apps.astute.lockvue.b.AccessDevice;
import solnora.apps.astute.lockvue.c.BleDevice;
import solnora.apps.astute.lockvue.c.SmartArmorCipher;
import solnora.apps.astute.lockvue.e.a.NokeClient;
import solnora.apps.astute.lockvue.lock.ble.NokeDevice;
import solnora.apps.astute.lockvue.lock.ble.NokeServerSdk;
import solnora.apps.astute.lockvue.lock.ble.PacketFormatter;
import solnora.apps.astute.lockvue.f.LockStore;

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
import android.util.Base64;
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
import com.client.api.model.AstuteAccessKey;
import com.client.api.model.LockEntry;
import com.client.api.model.LockInfo;
import com.client.api.model.OfflineData;
import com.client.api.model.OfflineKey;
import com.client.api.model.RsaPackets;
import com.client.api.model.ScanResults;
import com.client.api.model.SharedLock;
import com.client.api.model.SmartArmorKey;
import com.client.api.model.UnlockRecord;
import com.client.api.model.UnlockRequest;
import com.client.api.model.UpcomingLock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTimeZone;

/**
 * Serves as its own tab-change listener, location-client callback and location listener, so those
 * callbacks land on the methods below rather than on separate objects.
 */
public class OfflineLockActivity extends AppCompatActivity implements TabHost.OnTabChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * The only request code that onActivityResult acts on: an activity started with it triggers a
     * fresh scan when it returns.
     */
    static final int FINISH_INTRO = 1;
    /**
     * Used for the system enable-Bluetooth prompt; onActivityResult only notes a refusal, so turning
     * Bluetooth on starts no scan by itself and the user must refresh.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /** Set when the user refuses the enable-Bluetooth prompt, so onResume does not ask again. */
    private boolean btEnableDeclined = false;
    /**
     * Code for the location permission request made in onCreate and repeated from
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_LOC = 200;
    private static final int PROFILE_SETTING = 100000;
    public static final String TAG = "Offlinelockactivity";
    /**
     * Raw list of FoundLock entries from all four families, rebuilt by finishedGetLocks in family
     * order. createlocked looks MAC addresses up here, so a lock of any family can be recorded as
     * locked.
     */
    private ArrayList totalLocks = new ArrayList();
    /**
     * Stored locks of one family each, filled only by finishedGetLocks. updateSearchTableDisplay
     * matches scanned devices against the list of the same family, and oneClickUnlock indexes the
     * NOKESTR list directly.
     */
    private ArrayList<LockEntry> allNokeLocks = new ArrayList<>();
    private ArrayList<LockEntry> allAirBoltLocks = new ArrayList<>();
    private ArrayList<LockEntry> allSCLocks = new ArrayList<>();
    private ArrayList<LockEntry> allAALocks = new ArrayList<>();
    /**
     * Status strings put on FoundLock; SearchResultAdapter tests them with contains, so any status
     * holding either word renders as open with a battery figure.
     */
    private static final String unlocked = "unlocked";
    private static final String connected = "connected";
    protected Context context;
    private String addLockMac = "";
    /**
     * Builds NOKESTR unlock commands from the live session text plus the decrypted key and
     * command.
     */
    public NokeServerSdk serverSdk = null;
    private String m_Text = "";
    int serverPacketCount = 0;
    private LockVueBLESDK mService = null;

    /**
     * Device of the current connection, one per family; connectingTo decides which one is live.
     * Only mDevice is cleared on GATT disconnect, while the other three keep their last value
     * until the next tap replaces them.
     */
    private NokeDevice mDevice = null;
    private BleDevice mAirBoltDevice = null;
    private SmartArmorCipher mSmartArmorDevice = null;
    private AccessDevice mAstuteAccessDevice = null;
    private Boolean autoUnlock = true;
    private LockInfo[] ownedLocks;
    private SharedLock[] sharedLocks;
    private ListView searchListView;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * True while a scan runs; connectBluetooth uses it to stop a running scan before starting a
     * new one. Scan results, disconnects and GATT errors reset it.
     */
    private boolean scanning = false;
    public NokeClient client = null;
    private TabHost tabHost;
    private SharedPreferences sharedPreferences;
    private int taskCounter = 0;
    private int currPos = -1;
    /**
     * Index into foundlocks of the tapped row, or 0 in the one-step path. Battery and status
     * broadcasts write into the FoundLock at this index, so foundlocks must keep the same order
     * between a tap and those broadcasts.
     */
    private int clickedLockPos = -1;

    private boolean mRequestingLocationUpdates = false;
    private Button scanButton;
    private GoogleApiClient mGoogleApiClient;
    private TextView scantv;
    private LinearLayout scanlayout;
    private LocationRequest mLocationRequest;
    /**
     * Last fix from onLocationChanged; null until the first one arrives, in which case records
     * carry 0,0.
     */
    private Location mCurrentLocation;
    protected OfflineLockActivity.LockDetailAdapter adapter;
    private ListView lockListView;
    private AccountHeader headerResult = null;
    private Drawer result = null;
    private int newBattery = -1;
    /**
     * Delay in milliseconds, 5000, before the follow-up SCSTR command is written and before
     * disconnecting after a lock report.
     */
    private long WAIT_PERIOD = 5000;
    private Handler mHandler = new Handler();
    /** Whether new_service_init bound the service, which onDestroy then unbinds. */
    private boolean serviceBound = false;

    private ArrayList<UpcomingLock> upcomingPerModelArrayList = new ArrayList<UpcomingLock>();
    private SwipeRefreshLayout refreshcontrol;
    private SimpleTooltip scantooltip;
    protected OfflineLockActivity.SearchResultAdapter searchadapter;
    /**
     * Nearby stored locks shown in the search tab. They are cleared before each rebuild, filled by
     * updateSearchTableDisplay and then replaced by the de-duplicated copy, which is the list the
     * adapter receives.
     */
    ArrayList<LockEntry> foundlocks = new ArrayList<>();
    private ArrayList<ScanResults> founddevices;
    /**
     * Devices from the last scan result, per family. They are null until the first FOUND_DEVICES
     * broadcast and again after a GATT disconnect; updateSearchTableDisplay treats null as no
     * devices.
     */
    private ArrayList<NokeDevice> foundNokeDevices;
    private ArrayList<BleDevice> foundABDevices;
    private ArrayList<SmartArmorCipher> foundscdevices;
    private ArrayList<AccessDevice> foundAAdevices;
    /**
     * Family names; each must equal the manufacturer string stored on LockInfo exactly, since
     * finishedGetLocks, searchAndConnect and the switch in createUnlock compare against them.
     */
    private final String NOKESTR = "Noke";
    private final String AIRBOLTSTR = "AirBolt";
    private final String SCSTR = "Smart Armor";
    private final String AASTR = "Astute Access";
    /**
     * Progress dialog of the running scan. It is created on the UI thread in connectBluetooth and
     * dismissed by the scan result, by a scan restart, and in the catch blocks of the record
     * writers.
     */
    private ProgressDialog dialog;
    /**
     * Family of the connection in progress, empty when none. The battery branch of the receiver
     * compares it with == against these constants; that matches because only the constants
     * themselves, or the empty literal, are ever assigned to it.
     */
    private String connectingTo = "";
    /**
     * Counts stored locks that make one-step unlock unavailable; getlocks resets it and
     * finishedGetLocks raises it.
     */
    private int onestepeligibilitycount = 0;
    /**
     * Mirror of the eligibility flag that finishedGetLocks writes to preferences.
     */
    private boolean onestepallowed = false;

    /**
     * True from the moment an unlock is prepared until the lock replies with app data or the link
     * drops. The NOKESTR status handler sends nothing while it is set, so one session gets one
     * unlock.
     */
    private boolean sendingCommand = false;
    private String scbatt = "";
    /**
     * Last lock-status report seen; a report equal to it is ignored. It starts at 1 and returns to
     * 1 on disconnect, so a first report of 1 after connecting changes nothing and only a
     * differing value such as 0 acts.
     */
    private int lockStatus = 1;
    /**
     * Stops the same shutdown from being recorded twice: a shutdown code sets it when it records a
     * lock, and the next NOKESTR status broadcast clears it.
     */
    private boolean createlockedsent = false;
    // One unlock record a connection from the battery broadcasts; a disconnect clears it.
    private boolean createUnlockedsent = false;
    private String user;
    /**
     * AES key and IV from the decrypted packet of the current SCSTR or AASTR lock. They are kept
     * so that later commands written from the receiver are encrypted with the same values.
     */
    private String scaes;
    private String sciv;
    /**
     * Read from preferences in onCreate and stored with every lock or unlock record.
     */
    private boolean codeLogin;
    /**
     * Blocks further taps on the search list until a scan result, a disconnect or a GATT error
     * clears it, so only one connection attempt runs at a time.
     */
    private boolean isConnecting = false;
    /**
     * Unregisters itself before finishing, so the later unregister of the same receiver in
     * onDestroy throws and lands in that method's catch block.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive", "Logout in progress");
            OfflineLockActivity.this.unregisterReceiver(this);
            finish();
        }
    };
    private String version = "";
    /**
     * mService is set only here, after the asynchronous bind from new_service_init completes; code
     * that runs before then sees it as null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder rawBinder) {
            mService = ((LockVueBLESDK.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService = " + mService);
            // If the service cannot start Bluetooth, the screen closes rather than staying open
            // without a working link.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Closes any open lock link before the reference is dropped.
            if (mService != null) {
                mService.disconnect();
            }
            mService = null;
            Log.d(TAG, "SERVICE DISCONNECTED");
        }
    };
    /**
     * Drives the whole lock flow. Each action from the service updates the connection flags and
     * found-lock rows, and several answer by writing the next command, reading the battery, or
     * recording a lock or unlock. Actions in the filter with no branch here change nothing.
     */
    private final BroadcastReceiver lockBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.w(TAG, "Received Broadcast from LOCKVUEBLESDK: " + action);
            // Scan finished: clears the connection and scan flags, closes the progress dialog on
            // the UI thread, stores the per-family device lists and rebuilds the search rows.
            if (action.equals("solnora.apps.astute.lockvue.FOUND_DEVICES")) {
                isConnecting = false;
                scanning = false;
                foundlocks.clear();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                Bundle bundle = intent.getExtras();
                ScanResults results = (ScanResults) bundle.getSerializable("solnora.apps.astute.lockvue.FOUND_DEVICES");
                // A result without the extra keeps the previous device lists, so rows from the
                // last scan come back.
                if (results != null) {
                    foundNokeDevices = results.getNokeDevices();
                    foundABDevices = results.getAirBoltDevices();
                    foundscdevices = results.getSmartArmorDevices();
                    foundAAdevices = results.getAccessDevices();
                }
                updateSearchTableDisplay();
            }
            else if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                Log.w(TAG, "Noke connected");
            }
            else if (action.equals("solnora.apps.astute.lockvue.ACTION_GATT_DISCONNECTED")) {
                mDevice = null;
                connectingTo = "";
                createUnlockedsent = false;
                foundlocks.clear();
                foundNokeDevices = null;
                foundABDevices = null;
                foundscdevices = null;
                foundAAdevices = null;
                updateSearchTableDisplay();
                scanning = false;
                sendingCommand = false;
                isConnecting = false;
                // Back to the initial value, so the first report on the next connection is judged
                // the same way.
                lockStatus = 1;
            }
            else if (action.equals("au.com.lock.airbolt.airbolt.bluetooth.ACTION_RESPONSE_CODE_WRITE")) {
                //bluetooth write response code
                Log.w(TAG, "Received auth resp. Reading lock char");
                // The read of the lock characteristic follows the auth write; its result comes
                // back as a later broadcast.
                mService.readLockCharacteristic();
            }
            else if (action.equals("solnora.apps.astute.lockvue.ACTION_BATTERY_AVAILABLE")) {
                if (connectingTo == AASTR) {
                    String batt = String.valueOf(mAstuteAccessDevice.getBatteryLevel());
                    LockEntry fl = foundlocks.get(clickedLockPos);
                    LockInfo li = fl.getLockInfo();
                    li.setBattery(batt);
                    fl.setState(unlocked);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchadapter.notifyDataSetChanged();
                        }
                    });
                    if (!createUnlockedsent) {
                        createUnlockedsent = true;
                        postLockUnlocked(li.getId(), Integer.valueOf(batt));
                    }
                }
                else if (connectingTo == AIRBOLTSTR || connectingTo == SCSTR) {
                    final byte[] data = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                    if (data.length > 0) {
                        // Reads the hex text of the payload as one base-16 number, so a single
                        // byte 0x55 gives 85 and the two bytes 0x00 0x64 give 100.
                        Integer batt = Integer.valueOf(BleHexUtils.toHexString(data, false), 16);
                        Log.w(TAG, "Batt: " + batt);
                        String battStr = String.valueOf(batt);
                        LockEntry fl = foundlocks.get(clickedLockPos);
                        LockInfo li = fl.getLockInfo();
                        li.setBattery(battStr);

                        fl.setState(unlocked);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               searchadapter.notifyDataSetChanged();
                            }
                        });
                        if (!createUnlockedsent) {
                            createUnlockedsent = true;
                            postLockUnlocked(li.getId(), Integer.valueOf(battStr));
                        }
                        // SCSTR only: after WAIT_PERIOD, the command from buildLockCommand for the
                        // device's current status is encrypted with scaes and sciv and written to
                        // the lock.
                        if (connectingTo == SCSTR) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String scbattery = mSmartArmorDevice.buildStatusCommand(mSmartArmorDevice.getLastData());
                                    byte[] result = mSmartArmorDevice.encrypt(BleHexUtils.fromHexString(scbattery), scaes, sciv);
                                    mService.writeData(result);
                                }
                            }, WAIT_PERIOD);
                        }
                    }
                    else {
                        Log.e(TAG, "No battery value");
                    }
                }
            }
            else if (action.equals("solnora.apps.astute.lockvue.ACTION_DATA_AVAILABLE")) {
                final byte[] data = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                final String lockMsg = BleHexUtils.toHexString(data, false);
                Log.w(TAG, lockMsg);
                if (!mSmartArmorDevice.getLastData().equals(lockMsg)) {
                    mSmartArmorDevice.setLastData(lockMsg);
                    String responseCommand = mSmartArmorDevice.buildResponseCommand(lockMsg);
                    byte[] result = mSmartArmorDevice.encrypt(BleHexUtils.fromHexString(responseCommand), scaes, sciv);
                    Log.w(TAG, "SC Command: " + responseCommand);
                    mService.writeData(result);
                }
            }
            else if (action.equals("solnora.apps.astute.lockvue.ACTION_LOCK_STATUS_AVAILABLE")) {
                byte[] data = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                if (data != null && data.length > 0) {
                    // Java bytes are signed, so masking recovers the unsigned value: a byte of -2
                    // becomes 254, which the switch below treats as the error case.
                    int report = data[0];
                    if (report < 0)
                        report &= 255;
                    Log.w(TAG, "lock status: " + report);
                    // A repeated report is dropped; the row and lockStatus change only on a new
                    // value.
                    if (lockStatus != report) {
                        LockEntry f = foundlocks.get(clickedLockPos);
                        LockInfo li = f.getLockInfo();

                        switch (report) {
                            // 0 marks the row unlocked and asks for the battery. That arrives as
                            // ACTION_BATTERY_AVAILABLE and completes the unlock record there.
                            case 0:
                                f.setState(unlocked);
                                mService.acknowledgeUnlock();
                                break;
                            // 1 records a lock for the row's MAC, marks the row locked and
                            // disconnects after WAIT_PERIOD. The null check covers the service
                            // going away during the wait.
                            case 1:
                                createlocked(li.getMacAddress());
                                f.setState("locked");
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mService != null) {
                                            mService.disconnect();
                                        }
                                    }
                                }, WAIT_PERIOD);
                                break;
                            case 2:
                                Log.e(TAG, "SmartArmor LockStatus code 02");
                                break;
                            // Error report: warns the user and drops the link.
                            case 254:
                                Log.e(TAG, "SmartArmor LockStatus Error code: " + report);
                                Toast.makeText(context, "Something went wrong. Disconnecting from device", Toast.LENGTH_LONG).show();
                                if (mService != null) {
                                    mService.disconnect();
                                }
                                break;
                            default:
                                Log.e(TAG, "SmartArmor LockStatus Error code: " + report);
                                break;
                        }
                        // Stored even for error codes, so the same error repeated in the next
                        // report is ignored.
                        lockStatus = report;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchadapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                else {
                   Log.e(TAG, "No data in lock status.");
                }
            }
            else if (action.equals("solnora.apps.astute.lockvue.NOKE_STATUS_DATA")) {
                boolean onestepunlock = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .getBoolean("onestepunlock", false);
                createlockedsent = false;
                AppSession.getInstance().setLockedSent(false);
                // One-step path: the broadcast alone picks the lock by MAC among the stored locks,
                // without any tap.
                if (onestepunlock && !sendingCommand) {
                    String mac = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                    int lock = findMAC(mac, allNokeLocks);
                    // A disconnect clears the scanned devices; with none there is no device to
                    // unlock.
                    if (lock != -1 && foundNokeDevices != null) {
                        // Picks the scanned device whose name equals the MAC; if several match,
                        // the last one wins, and if none matches, mDevice keeps its previous
                        // value.
                        for (NokeDevice d : foundNokeDevices) {
                            if (d.name.equals(mac)) {
                                mDevice = d;
                            }
                        }
                        connectingTo = NOKESTR;
                        mDevice.setPayload(intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA"));
                        Log.w(TAG, "Noke Session string: " + mDevice.getSession());
                        sendingCommand = true;
                        // The one-step path has no tap, so the search row of this MAC receives the
                        // status change in createNokeUnlock.
                        clickedLockPos = findMAC(mac, foundlocks);
                        oneClickUnlock(lock);
                    }
                }
                else if (!sendingCommand && mDevice != null){
                    mDevice.setPayload(intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA"));
                    Log.w(TAG, "Noke Session string: " + mDevice.getSession());
                    if (connectingTo.equals(NOKESTR)) {
                        int lock = findMAC(mDevice.name, allNokeLocks);
                        if (lock != -1) {
                            oneClickUnlock(lock);
                        }
                    }

                }

            }
            else if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                // GATT error: clears the flags and starts a new scan.
                scanning = false;
                isConnecting = false;
                connectBluetooth();
            }
            else if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {
                // Reply from a NOKESTR lock; byte 1 carries the result code that the log lines
                // below name. Any reply clears sendingCommand, so the next status may send again.
                String mac = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                byte[] packets = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                Log.w(TAG, "APP DATA RECEIVED: " + PacketFormatter.formatHex(packets));
                byte user = packets[1];
                sendingCommand = false;
                switch (user) {
                    case 96:
                        Log.w(TAG, "Command Success");
                        break;
                    case 98:
                        Log.w(TAG, "Invalid Command");
                        break;
                    case 100:
                        Log.w(TAG, "Shutdown");
                        // A shutdown records a lock only once: both createlockedsent and the
                        // session flag must still be clear.
                        if (!createlockedsent && !AppSession.getInstance().isLockedSent()) {
                            createlockedsent = true;
                            AppSession.getInstance().setLockedSent(true);
                            createlocked(mac);
                        }

                        break;
                    case 97:
                        showMessage("Invalid Key");
                        break;
                    case 99:
                        showMessage("Invalid Permission");
                        break;
                    case 101:
                        Log.w(TAG, "Invalid Data");
                        break;
                    case -1:
                        Log.w(TAG, "Invalid");
                        break;

                }
            }
        }
    };

    private final Object mLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the two tabs, wires the scan controls, checks Bluetooth and location permission,
        // binds the service and starts the location client. It then loads the stored locks and the
        // user fields that records carry.
        super.onCreate(savedInstanceState);
        // Set content view
        setContentView(R.layout.activity_list_view);
        TextView stv = new TextView(this);
        stv.setText("Find Locks");
        stv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Create tabs
        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Search");
        tab1.setContent(R.id.searchtab);
        tab1.setIndicator("Find & Unlock");
        tabHost.addTab(tab1);
        TabHost.TabSpec tab2= tabHost.newTabSpec("Devices");
        tab2.setContent(R.id.devicelisttab);
        tab2.setIndicator("My Access");
        tabHost.addTab(tab2);

        scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanning = false;
                connectBluetooth();
            }
        });

        scantv = (TextView) findViewById(R.id.scantextView);
        scanlayout = (LinearLayout) findViewById(R.id.scanlayout);
        scanlayout.bringToFront();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the screen closes before the service is bound or any
        // receiver is registered.
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //Request 6.0 permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOC);
        }

        lockListView = (ListView) findViewById(R.id.locklistview);
        searchListView = (ListView) findViewById(R.id.searchlistview);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> theAdapter, View theView, int position, long id) {

                // Ignores taps while an attempt is running; the row index is kept in
                // clickedLockPos for the broadcasts that follow.
                if (!isConnecting) {
                    isConnecting = true;
                    clickedLockPos = position;
                    searchAndConnect(clickedLockPos);
                }
            }
        });

        refreshcontrol = (SwipeRefreshLayout) findViewById(R.id.scanrefresh);
        // Pull to refresh hides its spinner at once and runs a scan, which shows its own progress
        // dialog.
        refreshcontrol.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshcontrol.setRefreshing(false);
                connectBluetooth();
            }
        });

        final IntentFilter intentFilte = new IntentFilter();
        intentFilte.addAction("com.package.ACTION_LOGOUT");
        // Registered on the app-wide context rather than LocalBroadcastManager, to match the
        // sendBroadcast call in logout.
        registerReceiver(logoutReceiver, intentFilte);
        new_service_init();
        // context is set only after the service bind and receivers are in place;
        // startLocationUpdates and both adapters use it.
        context = this;
        serverSdk = new NokeServerSdk(getApplicationContext());
        client = new NokeClient();
        // The location client is built once per activity instance, together with its request.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                    .addApi(LocationServices.API)
                    .build();
            createLocationRequest();
        }
        initializeDrawer(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        scantooltip = new SimpleTooltip.Builder(this)
                .anchorView(refreshcontrol)
                .text(getText(R.string.refreshtooltip))
                .gravity(Gravity.CENTER)
                .transparentOverlay(true).modal(true)
                .build();

        version = Build.MANUFACTURER + " " + com.jaredrummler.android.device.DeviceName.getDeviceName() + ", Android v" + Build.VERSION.RELEASE
                + ", LockVue App v2.2.3(18)";

        realm = LockStore.getInstance(this).getRealm();
        // Reads the stored locks and the offline key. This must run before any tap, since
        // decryptMessage needs offlineKey.
        getlocks();

        // Stored with every record; an absent username gives an empty string.
        user = sharedPreferences.getString(getString(R.string.username_key), "");
        codeLogin = sharedPreferences.getBoolean("CODELOGIN", false);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Refreshes the adapter of the tab being shown; the tag names match those given in
        // onCreate.
        if (tabId.equals("Devices")) {
            adapter.notifyDataSetChanged();
        }
        else if (searchadapter != null) {
            searchadapter.notifyDataSetChanged();
        }
    }

    private Realm realm;

    /**
     * Resolves the tapped row to the scanned device of its family by comparing MACs, ignoring
     * case, and starts the connection. NOKESTR connects straight away and unlocks later, when its
     * status arrives. The other families first decrypt the row's key packet in createUnlock. With
     * no match nothing happens, and isConnecting stays set until a scan or disconnect clears it.
     */
    private void searchAndConnect(int pos) {
        LockEntry l = foundlocks.get(pos);
        if (l.getLockInfo().getManufacturer().equals("Noke")) {
            String mac = l.getLockInfo().getMacAddress();
            for (NokeDevice n : foundNokeDevices) {
                if (n.name.equals(mac)) {
                    mDevice = n;
                    mService.connectNoke(n);
                    connectingTo = NOKESTR;
                    return;
                }
            }
        }
        else if (l.getLockInfo().getManufacturer().equals("AirBolt")) {
            String mac = l.getLockInfo().getMacAddress();
            for (BleDevice b : foundABDevices) {
                if (b.getAddress().toLowerCase().equals(mac.toLowerCase())) {
                    // A fresh device object is built from the scanned one with its address set to
                    // the MAC, and createUnlock connects to its device.
                    mAirBoltDevice = new BleDevice(b.getAddress(), b.getDevice());
                    mAirBoltDevice.setAddress(b.getAddress());
                    connectingTo = AIRBOLTSTR;

                    UnlockRequest offUnlock = new UnlockRequest();
                    offUnlock.setLockId(l.getLockInfo().getId());
                    offUnlock.setNote("something");
                    createUnlock(connectingTo, l.getLockInfo().getId(), l.getLockInfo().getPackets(), offUnlock);
                    return;
                }
            }
        }
        else if (l.getLockInfo().getManufacturer().equals("Smart Armor")) {
            String mac = l.getLockInfo().getMacAddress();
            for (SmartArmorCipher s : foundscdevices) {
                if (s.getAddress().toLowerCase().equals(mac.toLowerCase())) {
                    UnlockRequest offUnlock = new UnlockRequest();
                    offUnlock.setLockId(l.getLockInfo().getId());
                    offUnlock.setNote("something");
                    mSmartArmorDevice = new SmartArmorCipher(s.getAddress(), s.getDevice());
                    mSmartArmorDevice.setAddress(s.getAddress());
                    connectingTo = SCSTR;
                    createUnlock(connectingTo, l.getLockInfo().getId(), l.getLockInfo().getPackets(), offUnlock);
                    return;
                }
            }
        }
        else if (l.getLockInfo().getManufacturer().equals("Astute Access")) {
         String mac = l.getLockInfo().getMacAddress();
         for (AccessDevice a : foundAAdevices) {
             if (a.getAddress().toLowerCase().equals(mac.toLowerCase())) {
                 UnlockRequest offUnlock = new UnlockRequest();
                 offUnlock.setLockId(l.getLockInfo().getId());
                 offUnlock.setNote("something");
                 mAstuteAccessDevice = new AccessDevice(a.getAddress(), a.getDevice(), a.getBatteryLevel());
                 mAstuteAccessDevice.setAddress(a.getAddress());
                 connectingTo = AASTR;
                 createUnlock(connectingTo, l.getLockInfo().getId(), l.getLockInfo().getPackets(), offUnlock);
                 return;
             }
         }
        }
    }

    /**
     * Sets up the toolbar and builds the side drawer from the session account; item identifiers
     * decide the action in the click listener.
     */
    private void initializeDrawer(Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarlocks);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_battery);
        AppSession.getInstance().loadAccount();

        AccountInfo acc = AppSession.getInstance().getAccount();
        // Create the AccountHeader
        final IProfile<ProfileDrawerItem> profileDrawerItem = new ProfileDrawerItem().withName(
                acc.getName())
                .withTextColor(Color.BLACK)
                .withEmail(acc.getEmail())
                .withIcon("https://avatars.example/u/1?v=3&s=460")
                .withIdentifier(100L);

        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(false)
                .withTextColor(Color.BLACK)
                .addProfiles(profileDrawerItem)
                .withSavedInstance(savedInstanceState)
                .build();

        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withAccountHeader(headerResult)
                .addDrawerItems(new PrimaryDrawerItem().withName(R.string.title_activity_locks).withDescription("").withIcon(R.drawable.unlocked).withIdentifier(1L).withSelectable(false),
                        new PrimaryDrawerItem().withName("Logout").withDescription("").withIcon(R.drawable.logout).withIdentifier(3L).withSelectable(false)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        if (iDrawerItem != null) {
                            Intent intent = null;
                            // Identifier 1 opens LockActivity and identifier 3 asks to log out.
                            if (iDrawerItem.getIdentifier() == 1) {
                                intent = new Intent(OfflineLockActivity.this, LockActivity.class);
                            } else if (iDrawerItem.getIdentifier() == 3) {
                                logout();
                            } else if (iDrawerItem.getIdentifier() == 4) {
                                intent = new Intent(OfflineLockActivity.this, PreferencesActivity.class);
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(true)
                .build();

        //only set the active selection or active profile if we do not recreate the activity
        if (savedInstanceState == null) {
            // Only on a fresh start; on recreation the drawer restores its saved selection.
            result.setSelection(1L, false);
        }
    }

    /**
     * Asks for confirmation first. It then logs the session out, broadcasts the logout action,
     * which logoutReceiver catches to finish this screen, and opens the landing page.
     */
    private void logout() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AppSession.getInstance().clearSession();
                Intent intent = new Intent(OfflineLockActivity.this, Landing_Page.class);
                Intent intent2 = new Intent();
                intent2.setAction("com.package.ACTION_LOGOUT");
                sendBroadcast(intent2);
                startActivity(intent);
            }
        });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.setTitle("Confirm Logout");
        alert.setMessage("Are you sure you want to logout?");
        alert.create().show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only reported to the user. Location updates stay off and records fall back to 0,0
        // coordinates.
        Log.w(TAG, "onConnectionFailed:" + connectionResult);
        String errorString = "An error has occurred.";
        Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Explains and asks for location again on OK when it was denied and the system says a
        // rationale should be shown.
        switch (requestCode) {
            case REQUEST_LOC: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && grantResults[0] == PackageManager.PERMISSION_DENIED
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    // Setting Dialog Title
                    alertDialog.setMessage("This permission is important to Connect to the locks via Bluetooth.").setTitle("Important permission required");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(OfflineLockActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_LOC);
                        }
                    });
                    alertDialog.show();
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FINISH_INTRO) {
            connectBluetooth();
        }
        if (requestCode == REQUEST_ENABLE_BT) {
            btEnableDeclined = resultCode != RESULT_OK;
        }
    }

    private void new_service_init() {
        // Starts the service bind, which completes later in mServiceConnection. The lock receiver
        // is registered on the local broadcast manager, so only in-process broadcasts reach it.
        Log.d(TAG, "INITIALIZING SERVICE");
        Intent bindIntent = new Intent(this, LockVueBLESDK.class);
        serviceBound = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (mServiceConnection == null)
            Log.d(TAG, " mSERVICE is still null");
        final IntentFilter intentFilter = locksUpdateIntentFilter();

        LocalBroadcastManager.getInstance(this).registerReceiver(lockBroadcastReceiver, intentFilter);
    }

    private void oneClickUnlock(int lockPos) {
        // Sends the NOKESTR unlock for the stored lock at lockPos when its MAC equals the
        // connected device's name exactly; unlike findMAC, case matters here. Without a connected
        // device it does nothing.
        if (mDevice != null) {
            LockInfo li = allNokeLocks.get(lockPos).getLockInfo();
            Log.d(TAG, mDevice.name + ", " + li.getMacAddress());
            currPos = lockPos;

            if (mDevice.name.contentEquals(li.getMacAddress())) {
                createNokeUnlock(mDevice.name, mDevice.getSession(), li.getPackets(), li.getId());
            } else {
                Log.d(TAG, "Mac dont match");
            }
        }

    }

    private static IntentFilter locksUpdateIntentFilter() {
        // Every action the lock receiver may see. Actions without a branch in
        // lockBroadcastReceiver reach it but change nothing.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("solnora.apps.astute.lockvue.FOUND_DEVICES");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_GATT_CONNECTED");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("nokeLockSDKService.BLUETOOTH_GATT_ERROR");
        intentFilter.addAction("nokeLockSDKService.RECEIVED_SERVER_DATA");

        intentFilter.addAction("nokeLockSDKService.RECEIVED_APP_DATA");
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTED");
        intentFilter.addAction("solnora.apps.astute.lockvue.NOKE_STATUS_DATA");

        //AirBolt
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_RESPONSE_CODE_WRITE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_RSSI_DATA_AVAILABLE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_BATTERY_LEVEL_DATA_AVAILABLE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_LOCK_DATA_AVAILABLE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_LOCK_WRITE");
        intentFilter.addAction("au.com.lock.airbolt.airbolt.bluetooth.ACTION_ALARM_WRITE");

        //cipher locks
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_BATT_DATA_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_SC_LOCK_DATA_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_LOCK_STATUS_AVAILABLE");
        intentFilter.addAction("solnora.apps.astute.lockvue.ACTION_BATTERY_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Both receivers are unregistered inside one try, so a failure on the first skips the
        // second. The service is unbound, and stopped when it is connected.
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        mHandler.removeCallbacksAndMessages(null);

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lockBroadcastReceiver);
            unregisterReceiver(logoutReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        if (serviceBound) {
            unbindService(mServiceConnection);
        }
        if (mService != null) {
            mService.stopSelf();
        }
        mService = null;
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Location updates stop before the client is released.
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        stopLocationUpdates();
        super.onPause();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The location client is ready, so updates start, subject to permission.
        startLocationUpdates();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(4000L);
        mLocationRequest.setFastestInterval(2000L);
        // High-accuracy priority for the fixes attached to records.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void startLocationUpdates() {
        // On API 23 and later, returns without requesting updates unless fine or coarse location
        // is granted.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION )
                        != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Kept for the next lock or unlock record.
        mCurrentLocation = location;
    }

    protected void stopLocationUpdates() {
        // Removes updates only while the client is connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onResume() {
        // Restarts location updates when the client is already connected, and asks to turn
        // Bluetooth on when it is off, unless the user refused that prompt.
        super.onResume();
        Log.d(TAG, "onResume");
        if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates ) {
            startLocationUpdates();
        }
        if (!mBtAdapter.isEnabled() && !btEnableDeclined) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first.
        if (result != null && result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            super.onBackPressed();
        }

    }

    private void finishedGetLocks(List<LockInfo> lockInfo) {
        // Sorts the stored locks into family lists, all marked locked, and sets one-step
        // eligibility. It publishes the combined list to AppSession and shows the locks in the My
        // Access tab. Locks of an unknown manufacturer appear in that tab but are never matched by
        // a scan.
        final List<LockInfo> lockl = lockInfo;
        Log.e(TAG, "Offline locks found: " + lockl.size());
        for (int i = 0; i < lockl.size(); i++) {
            LockInfo li = lockl.get(i);

            LockEntry fl = new LockEntry();
            fl.setState("locked");
            fl.setLockInfo(li);
            // Only NOKESTR locks outside the two product lines named here raise the counter. For
            // example, two stored locks, one NOKESTR lock of such a line and one AIRBOLTSTR, give
            // a count of 1 and so disable one-step unlock.
            if (li.getManufacturer().equals(NOKESTR)) {
                if (!li.getModel().equals("Padlock") && !li.getModel().equals("KeyLokr")) {
                    onestepeligibilitycount++;
                }
                allNokeLocks.add(fl);
            }
            else if (li.getManufacturer().equals(AIRBOLTSTR)) {
                onestepeligibilitycount++;
                allAirBoltLocks.add(fl);
            }
            else if (li.getManufacturer().equals(SCSTR)) {
                onestepeligibilitycount++;
                allSCLocks.add(fl);
            }
            else if (li.getManufacturer().equals(AASTR)) {
                onestepeligibilitycount++;
                onestepeligibilitycount++;
                allAALocks.add(fl);
            }
        }
        totalLocks.addAll(allNokeLocks);
        // Any count above zero turns one-step off in both the eligibility flag and the user
        // setting. Zero, including an empty list, only marks it eligible and leaves the user's
        // setting alone.
        if (onestepeligibilitycount > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("onestepunlockeligibility", false);
            editor.putBoolean("onestepunlock", false);
            editor.commit();
            onestepallowed = false;
        }
        else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("onestepunlockeligibility", true);
            editor.commit();
            onestepallowed = true;
        }

        // Combined list in family order: NOKESTR, AIRBOLTSTR, SCSTR, AASTR.
        totalLocks.clear();
        totalLocks.addAll(allNokeLocks);
        totalLocks.addAll(allAirBoltLocks);
        totalLocks.addAll(allSCLocks);
        totalLocks.addAll(allAALocks);
        AppSession.getInstance().setDevices((ArrayList<LockEntry>) totalLocks);
        // The adapter is built once over the list passed in; later calls only notify it.
        if (adapter == null) {
            adapter = new OfflineLockActivity.LockDetailAdapter(context, (ArrayList<LockInfo>) lockl);
            lockListView.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }
        scanning = false;
    }

    protected void getlocks() {
        // Resets the eligibility count, clears the service scan cache if the service is bound, and
        // parses the offline JSON bundle into the key and the lock list. Any failure, such as
        // malformed JSON, is printed and leaves the lists as they were.
        try {
            onestepeligibilitycount = 0;
            if (mService != null) {
                mService.foundDevices.clear();
            }
            String offlinedata = sharedPreferences.getString(getString(R.string.offlineLocksData), "");
            if (offlinedata != null && !offlinedata.isEmpty()) {
                OfflineData od = new Gson().fromJson(offlinedata, OfflineData.class);
                offlineKey = od.getKey();
                finishedGetLocks(od.getLocks());
            }
            else {
                Log.e(TAG, "No Offline data found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first lock for each distinct detail string, in original order, so two locks with
     * the same detail collapse to one row even when their MACs differ. A null input gives a null
     * result.
     */
    private ArrayList noDuplicates(ArrayList<LockEntry> ml) {
        ArrayList titles = new ArrayList();
        ArrayList<LockEntry> newml = new ArrayList<>();
        if (ml != null) {
            for (int i = 0; i < ml.size(); i++) {
                String name = ml.get(i).getLockInfo().getDetails();
                if (!titles.contains(name)) {
                    newml.add(ml.get(i));
                    titles.add(name);
                }
            }
            return newml;
        }
        else {
           return null;
        }

    }
    /**
     * Encrypted AES key and IV for the offline packets; getlocks sets it and decryptMessage
     * unwraps it on every use.
     */
    private OfflineKey offlineKey;
    /**
     * Decrypts the row's packet and connects the family named by type. SCSTR and AASTR packets are
     * JSON holding an AES key and IV, which are kept in scaes and sciv. An AIRBOLTSTR packet
     * serves as the auth code itself. An empty packet string, or one that does not decrypt, sends
     * nothing and leaves sendingCommand unchanged, and NOKESTR has no case here.
     */
    private void createUnlock(String type, String lockId, String packets, UnlockRequest unlockReq) {
        if (!packets.isEmpty()) {
            final String pMessage = decryptMessage(packets);
            if (pMessage.isEmpty()) {
                Log.e(TAG, "Could not decrypt RSA properly.");
                return;
            }
            Gson gson = new Gson();
            sendingCommand = true;
            switch (type) {
                case SCSTR:
                    SmartArmorKey sca = gson.fromJson(pMessage, SmartArmorKey.class);
                    scaes = sca.getAesKey();
                    sciv = sca.getIv();
                    mService.connectSmartArmor(mSmartArmorDevice.getDevice(), sca.getAesKey(), sca.getIv());
                    break;
                case AIRBOLTSTR:
                    mAirBoltDevice.setCommand(pMessage);
                    mService.connectAirBolt(mAirBoltDevice.getDevice(), pMessage);
                    break;
                case AASTR:
                    AstuteAccessKey aak = gson.fromJson(pMessage, AstuteAccessKey.class);
                    scaes = aak.getAesKey();
                    sciv = aak.getIv();
                    mService.connectAccessLock(mAstuteAccessDevice.getDevice(), aak.getAesKey(), aak.getIv());
                    break;
            }
        }
    }

    private void createNokeUnlock(String mac, String session, String packets, String lockId) {
        // Decrypts the NOKESTR packet into a key and a command and builds the unlock command for
        // this session. It sends the command, records the unlock with the battery read from the
        // session, and marks the tapped row unlocked.
        if (!packets.isEmpty()) {
            final String pMessage = decryptMessage(packets);
            if (!pMessage.isEmpty()) {
                RsaPackets rp = new Gson().fromJson(pMessage, RsaPackets.class);
                sendingCommand = true;
                // The battery comes from the session text, not from a separate read.
                int batt = parseSession(session);
                String command = serverSdk.buildUnlockCommand(mac, session, 0, rp.getKey(), rp.getCommand());
                mService.sendNokeCommand(mDevice, command);
                postLockUnlocked(lockId, batt);
                if (clickedLockPos != -1) {
                    LockEntry f = foundlocks.get(clickedLockPos);
                    f.getLockInfo();
                    f.setState(unlocked);
                }
                // LocalBroadcastManager delivers on the main thread, so the adapter is notified
                // directly here.
                searchadapter.notifyDataSetChanged();
            }
            else {
                Log.e(TAG, "Could not decrypt RSA properly.");
            }
        }
        else {
            Log.e(TAG, "No encoded packets found");
        }
    }

    /**
     * Takes the hex pairs at positions 4-5 and 6-7 of the session text, swaps them into one
     * four-digit hex number, subtracts 2000 and divides by 10. For text starting "0000E80A",
     * "0A"+"E8" gives 0x0AE8 = 2792; minus 2000 is 792, and the result is 79. Text shorter than 8
     * characters throws.
     */
    private int parseSession(String status) {
        Log.d(TAG, "status for batt: " + status);
        String batteryValueQuery = (status).substring(6, 8) + status.substring(4, 6);
        Log.d(TAG, "hex from status: " + batteryValueQuery);

        int battery = Integer.parseInt(batteryValueQuery, 16) - 2000;
        if (battery > 1) {
            return battery/10;

        } else {

            return 0;
        }
    }

    private int copyArray(byte[] dest, int dest_offset, byte[] src, int src_offset, int length) {
        if (dest.length < length + dest_offset) {
            return -1;
        }
        if (src.length < length + src_offset) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            dest[i + dest_offset] = src[i + src_offset];
        }
        return 0;
    }

    /**
     * Unwraps the stored AES key and IV with the keystore RSA key, then AES-decrypts the Base64
     * packet and returns its text in the platform charset. Any failure, including a missing
     * offlineKey, yields an empty string, which createUnlock and createNokeUnlock check for and log
     * instead of sending.
     */
    private String decryptMessage(String cypher) {
        if (!cypher.isEmpty()) {
            try {
                KeystoreRsa krsa = new KeystoreRsa(getBaseContext());
                Log.e(TAG, "Decrypting offline packets");
                byte[] secretKey = krsa.decrypt(offlineKey.getKey());
                byte[] ivBytes = krsa.decrypt(offlineKey.getIv());
                // encrypted data into byte format
                byte[] encrypted_bytes = Base64.decode(cypher, Base64.DEFAULT);
                // cipher is not thread safe
                Cipher c = getCipher(Cipher.DECRYPT_MODE, secretKey, ivBytes);
                byte[] decrypedValueBytes = (c.doFinal(encrypted_bytes));
                String plaintext = new String(decrypedValueBytes);
                Log.e(TAG, " Plaintext decrypted");
                return plaintext;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
        else {
            return "";
        }
    }

    // parameters are: 1. cipher mode, 2. secret key, 3. Init Vector Bytes
    // return value : cipher which gets initialized to a specific mode
    private Cipher getCipher(int ciphermode, byte[] secretbytes, byte[] ivbytes) throws Exception {
        // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
        SecretKeySpec sKeySpec = new SecretKeySpec(secretbytes, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivbytes);
        // making cypher instance
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // initialising the cipher to a specific mode (decrypt) with a specific
        // key
        c.init(ciphermode, sKeySpec, ivParameterSpec);
        return c;
    }

    /**
     * Stores an unlock record in LockStore with the current coordinates, or with 0,0 when no fix
     * has arrived yet.
     */
    private void postLockUnlocked(String lockId, int batt) {
        UnlockRecord unlockRecord = new UnlockRecord();
        try {
            if (mCurrentLocation != null) {
                LockStore.getInstance().saveLock(lockId, batt, "UNLOCK", mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude(), user, codeLogin);
            }
            else {
                LockStore.getInstance().saveLock(lockId, batt, "UNLOCK", 0, 0, user, codeLogin);
            }
            Log.e(TAG, "Total Records: " + LockStore.getInstance().getLocks().size());
        } catch (Exception e) {
            e.printStackTrace();
            dialog.dismiss();
        }
    }
    /**
     * Finds the lock in totalLocks by MAC, ignoring case, and stores a lock record with battery 0;
     * an unknown MAC records nothing.
     */
    private void createlocked(String mac) {
        try {
            Log.d(TAG, "Sending locked to server, mac: " + mac);
            int lockpos = findMAC(mac, totalLocks);
            if (lockpos != -1) {
                LockEntry lock = (LockEntry) totalLocks.get(lockpos);
                if (mCurrentLocation != null) {
                    LockStore.getInstance().saveLock(lock.getLockInfo().getId(), 0, "LOCK",
                            mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), user, codeLogin);
                }
                else {
                    LockStore.getInstance().saveLock(lock.getLockInfo().getId(), 0, "LOCK", 0, 0, user, codeLogin);
                }
                Log.e(TAG, "Total Records: " + LockStore.getInstance().getLocks().size());
            }
        } catch (Exception e) {
            e.printStackTrace();
          dialog.dismiss();
        }
    }

    /**
     * Asks to enable Bluetooth when it is off. Otherwise it clears the rows, shows the progress
     * dialog and starts a scan. If a scan is already running, it stops it, closes the dialog and
     * calls itself once, and that call starts a fresh scan.
     */
    private void connectBluetooth() {
        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        else {
            if (!scanning) {
                foundlocks.clear();
                updateSearchTableDisplay();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog = ProgressDialog.show(OfflineLockActivity.this, "",
                                "Scanning for nearby known locks. Please wait...", true);
                    }
                });

                // The result arrives later as a FOUND_DEVICES broadcast, which resets scanning.
                mService.startScan();
                scanning = true;
            }
            else {
                dialog.dismiss();
                mService.stopScan();
                scanning = false;
                connectBluetooth();
            }
        }
    }

    /**
     * Returns the first index whose stored MAC equals mac, ignoring case, or -1 if none does; the
     * list must hold FoundLock entries.
     */
    private int findMAC(String mac, ArrayList locks) {

        for (int i = 0; i < locks.size(); i++) {
            LockEntry l = (LockEntry) locks.get(i);
            if (l.getLockInfo().getMacAddress().toLowerCase().equals(mac.toLowerCase())) {
                return i;
            }

        }
        return -1;
    }

    private void showMessage(String msg)
    {
        Toast.makeText(OfflineLockActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the refresh hint only while the enable_tooltip preference is on, which defaults to
     * true.
     */
    private void showTooltip() {

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        Boolean tooltipPrefs = sharedPrefs.getBoolean("enable_tooltip", true);

        if (tooltipPrefs) {
            scantooltip.dismiss();
            scantooltip = new SimpleTooltip.Builder(this)
                    .anchorView(refreshcontrol)
                    .text(getText(R.string.refreshtooltip))
                    .gravity(Gravity.START)
                    .transparentOverlay(true).modal(true)
                    .build();
            scantooltip.show();

        }
    }

    protected void waitFor(int duration) {
        synchronized (mLock) {
            try {
                Log.d(TAG, "wait(" + duration + ")");
                mLock.wait(duration);

            } catch (InterruptedException e) {
                Log.d(TAG, "Sleeping interrupted", e);
            }
        }
    }

    /**
     * Appends each stored lock whose MAC matches a scanned device to foundlocks, marking it
     * locked. It then de-duplicates, toggles the scan prompt and sets a new adapter on the UI
     * thread. It does not clear foundlocks, so callers clear it first.
     */
    private void updateSearchTableDisplay() {
        if (foundNokeDevices != null && foundNokeDevices.size() > 0) {
            for (NokeDevice n : foundNokeDevices) {
                int lock = findMAC(n.name, allNokeLocks);
                if (lock != -1) {
                    LockEntry fl = allNokeLocks.get(lock);
                    fl.setState("locked");
                    foundlocks.add(fl);
                }
            }
        }
        if (foundABDevices != null && foundABDevices.size() > 0) {
            for (BleDevice n : foundABDevices) {
                int lock = findMAC(n.getAddress(), allAirBoltLocks);
                if (lock != -1) {
                    LockEntry fl = allAirBoltLocks.get(lock);
                    fl.setState("locked");
                    foundlocks.add(fl);
                }
            }
        }
        if (foundscdevices != null && foundscdevices.size() > 0) {
            for (SmartArmorCipher n : foundscdevices) {
                int lock = findMAC(n.getAddress(), allSCLocks);
                if (lock != -1) {
                    LockEntry fl = allSCLocks.get(lock);
                    fl.setState("locked");
                    foundlocks.add(fl);
                }
            }
        }
        if (foundAAdevices != null && foundAAdevices.size() > 0) {
            for (AccessDevice a : foundAAdevices) {
                int lock = findMAC(a.getAddress(), allAALocks);
                if (lock != -1) {
                    LockEntry fl = allAALocks.get(lock);
                    fl.setState("locked");
                    foundlocks.add(fl);
                }
            }
        }

        // With matches the scan prompt hides; with none it shows again, together with the hint.
        if (foundlocks.size() > 0) {
            foundlocks = noDuplicates(foundlocks);
            scanVisible(false);
        } else {
            scanVisible(true);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchadapter = new OfflineLockActivity.SearchResultAdapter(context, foundlocks);
                searchListView.setAdapter(searchadapter);
            }
        });
    }

    /**
     * Posts the change to the UI thread, since callers may run elsewhere.
     */
    private void scanVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    scanButton.setVisibility(View.VISIBLE);
                    scanlayout.setVisibility(View.VISIBLE);
                    scanlayout.bringToFront();
                    showTooltip();
                } else {
                    scanButton.setVisibility(View.INVISIBLE);
                    scanlayout.setVisibility(View.INVISIBLE);
                    if (scantooltip.isShowing()) {
                        scantooltip.dismiss();
                    }
                }

            }
        });
    }

    /**
     * Renders the rows of foundlocks: icon, manufacturer and product line, label and detail, plus
     * the stored battery figure (N/A when unknown), or a fresh one once the row is connected or
     * unlocked. Each call inflates a new row.
     */
    private class SearchResultAdapter extends ArrayAdapter<LockEntry> {
        private final Context context;
        private final ArrayList<LockEntry> foundLocks;

        public SearchResultAdapter(Context context, ArrayList<LockEntry> colors) {
            super(context, R.layout.lock_detail, colors);
            this.context = context;
            this.foundLocks = colors;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.lock_detail, parent, false);
            TextView labeltv = (TextView) rowView.findViewById(R.id.label);
            TextView detailedlabeltv = (TextView) rowView
                    .findViewById(R.id.detailedlabel);
            TextView manufacturertv = (TextView) rowView
                    .findViewById(R.id.manufacview);

            ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
            TextView battery = (TextView) rowView.findViewById(R.id.batt_tv);
            ImageView battery_image = (ImageView) rowView.findViewById(R.id.batt_image);
            ImageView cal_image = (ImageView) rowView.findViewById(R.id.calendar_image) ;
            cal_image.setVisibility(View.INVISIBLE);

            LockEntry f = foundLocks.get(position);
            LockInfo l = f.getLockInfo();
            String connectivityState = f.getState();
            String manufacturer = l.getManufacturer();
            String productline = l.getModel() == null ? "" : l.getModel();

            Context appContext = iconView.getContext();
            // The drawable name is built from the lower-cased manufacturer and product line, with
            // spaces as underscores, plus a colour suffix: "Ab Cd" and "Ef Gh" give
            // ab_cd_ef_gh_black. getIdentifier returns 0 when no such drawable exists.
            int blackResource = appContext.getResources().getIdentifier(manufacturer.replace(" ", "_").toLowerCase() +
                    "_" + productline.replace(" ", "_").toLowerCase() +
                    "_black", "drawable", appContext.getPackageName());
            int greenResource = appContext.getResources().getIdentifier(manufacturer.replace(" ", "_").toLowerCase() +
                    "_" + productline.replace(" ", "_").toLowerCase() +
                    "_green", "drawable", appContext.getPackageName());

            if (productline == null || productline.equals("")) {
                manufacturertv.setText(manufacturer);
            } else {
                manufacturertv.setText(manufacturer + " (" + productline + ")");
            }
            // Open rows get the green icon and a battery value; other rows keep the black icon.
            if (connectivityState.contains(connected) || connectivityState.contains(unlocked)) {

                iconView.setImageResource(blackResource);
                int batt = 100;
                // NOKESTR locks of the two listed product lines read the battery from the live
                // session. Other locks use the stored battery text, and when there is none (or it
                // is "Unknown") the figure stays at 100.
                if (manufacturer.equals("Noke") &&
                        (productline.equals("Padlock") || productline.equals("KeyLokr")) && mDevice != null) {
                    batt = getBattery(mDevice.getSession());
                }
                else if (l.getBattery() != null && !"Unknown".equals(l.getBattery())) {
                    String battStr = l.getBattery();
                    // Text such as "85.5%" keeps the part before the dot, giving 85; "85%" gives 85.
                    if (battStr.contains("%")) {
                        String[] bs = battStr.split("\\.");
                        batt = Integer.valueOf(bs[0].replace("%", ""));
                    }
                    else {
                        batt = Integer.valueOf(l.getBattery());
                    }
                }
                // newBattery is capped at 100, so 120 becomes 100; a value below 25 tints the icon
                // red.
                newBattery = batt > 100 ? 100 : batt;
                if (batt < 25) {
                    battery_image.setColorFilter(Color.RED);
                }
                else {
                    battery_image.setColorFilter(Color.GREEN);
                }
                battery.setText(batt + "%");
                iconView.setImageResource(greenResource);
            }
            else {
                iconView.setImageResource(blackResource);

                if ("Unknown".equals(l.getBattery())) {
                    battery.setText("N/A");
                } else {
                    String[] batts = l.getBattery().split("\\.");
                    int battval = Integer.valueOf(batts[0].replace("%", ""));
                    newBattery = battval;
                    if (battval < 25) {
                        battery_image.setColorFilter(Color.RED);
                    }
                    else {
                        battery_image.setColorFilter(Color.GREEN);
                    }
                    battery.setText(battval + "%");
                }
            }

            labeltv.setText(l.getName());
            detailedlabeltv.setText(l.getDetails());

            return rowView;
        }
    }

    /**
     * Same arithmetic as parseSession, used for display: text starting "0000E80A" gives 79.
     */
    private int getBattery(String status) {
        Log.d(TAG, "status for batt: " + status);

        String batteryValueQuery = (status).substring(6, 8) + status.substring(4, 6);
        Log.d(TAG, "hex from status: " + batteryValueQuery);

        int battery = Integer.parseInt(batteryValueQuery, 16) - 2000;
        if (battery > 1) {
            return battery/10;

        } else {

            return 0;
        }
    }

    /**
     * Renders the stored-lock rows in the My Access tab, each with a calendar icon that shows the
     * permission type and active period.
     */
    private class LockDetailAdapter extends ArrayAdapter<LockInfo> {
        private final Context context;
        private final ArrayList<LockInfo> lockList;

        public LockDetailAdapter(Context context, ArrayList<LockInfo> colors) {
            super(context, R.layout.lock_detail, colors);
            this.context = context;
            this.lockList = colors;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.lock_detail, parent, false);
            TextView labeltv = (TextView) rowView.findViewById(R.id.label);
            TextView detailedlabeltv = (TextView) rowView.findViewById(R.id.detailedlabel);
            TextView manufacturertv = (TextView) rowView.findViewById(R.id.manufacview);

            ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
            TextView battery = (TextView) rowView.findViewById(R.id.batt_tv);
            ImageView battery_image = (ImageView) rowView.findViewById(R.id.batt_image);

            final ImageView cal_image = (ImageView) rowView.findViewById(R.id.calendar_image);
            cal_image.setClickable(true);
            final LockInfo l = lockList.get(position);
            String manufacturer = l.getManufacturer();
            String productline = l.getModel() == null ? "" : l.getModel();
            org.joda.time.format.DateTimeFormat.forPattern("dd-MM-yy HH:mm z").withZoneUTC();
            String fromdisplaytime = "Indefinite";
            // The from time is skipped when it contains "indefinite" in any case, the to time only
            // when it equals it. Either time is formatted in the device's default zone and locale.
            if (l.getActiveFrom() != null && !l.getActiveFrom().toLowerCase().contains("indefinite")) {
                org.joda.time.DateTime fromdate = new org.joda.time.DateTime(l.getActiveFrom(), DateTimeZone.UTC);
                fromdate.withZone(DateTimeZone.getDefault());

                Date fd = fromdate.toDate();
                SimpleDateFormat toDate = new SimpleDateFormat("dd-MMM-yy HH:mm, z", Locale.getDefault());
                toDate.setTimeZone(TimeZone.getDefault());
                fromdisplaytime = toDate.format(fd);
            }

            String todisplaytime = "Indefinite";
            if (l.getActiveTo() != null && !l.getActiveTo().toLowerCase().equals("indefinite")) {
                org.joda.time.DateTime todate = new org.joda.time.DateTime(l.getActiveTo(), DateTimeZone.UTC);
                todate.withZone(DateTimeZone.getDefault());

                Date td = todate.toDate();
                SimpleDateFormat toDate = new SimpleDateFormat("dd-MMM-yy HH:mm, z", Locale.getDefault());
                toDate.setTimeZone(TimeZone.getDefault());
                todisplaytime = toDate.format(td);

            }

            // Text of the calendar hint, built once per row when the row is drawn.
            final String details = "Permission Type: " + l.getPermissionType() + "\n" +
                    "Active From: " + fromdisplaytime +
                    "\n" + "Active To: " + todisplaytime + "\n" + "*Times based on your current location";

            // Consumes every touch on the icon and shows the hint on release.
            cal_image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();

                    if (action == MotionEvent.ACTION_UP) {
                        new SimpleTooltip.Builder(context)
                                .anchorView(cal_image)
                                .backgroundColor(getResources().getColor(R.color.primary))
                                .text(details)
                                .dismissOnInsideTouch(true).dismissOnOutsideTouch(true)
                                .gravity(Gravity.START).animated(true)
                                .build()
                                .show();
                    }

                    return true;
                }

            });
            Context appContext = iconView.getContext();
            int blackResource = appContext.getResources().getIdentifier(manufacturer.replace(" ", "_").toLowerCase() + "_" +
                    productline.replace(" ", "_").toLowerCase() + "_black", "drawable", appContext.getPackageName());
            int greenResource = appContext.getResources().getIdentifier(manufacturer.replace(" ", "_").toLowerCase() + "_" +
                    productline.replace(" ", "_").toLowerCase() + "_green", "drawable", appContext.getPackageName());

            if (productline == null || productline.equals("")) {
                manufacturertv.setText(manufacturer);
            } else {
                manufacturertv.setText(manufacturer + " (" + productline + ")");
            }
            iconView.setImageResource(blackResource);
            if ("Unknown".equals(l.getBattery())) {
                battery.setText("N/A");
            } else {
                String[] batts = l.getBattery().split("\\.");
                int battval = Integer.valueOf(batts[0].replace("%", ""));
                newBattery = battval;
                if (battval < 25) {
                    battery_image.setColorFilter(Color.RED);
                }
                else {
                    battery_image.setColorFilter(Color.GREEN);
                }
                battery.setText(battval + "%");
            }

            labeltv.setText(l.getName());
            detailedlabeltv.setText(l.getDetails());

            return rowView;
        }

    }
}
