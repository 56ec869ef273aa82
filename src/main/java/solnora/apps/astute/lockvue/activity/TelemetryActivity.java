/*
 * Shows a list of recent account activity fetched from a REST API, inside a navigation drawer with
 * a logout option. onCreate sets up the toolbar, the logout receiver and the drawer, then calls
 * getTelemetry. getTelemetry builds a Retrofit service, requests the entries between an offset
 * time and now, and on HTTP 200 binds them to TelemetryAdapter. The adapter builds each row,
 * looking up lock details by MAC address in the session's lock list and choosing icons by drawable
 * name. A confirmed logout clears the session and sends a broadcast, and this activity finishes
 * when it receives that broadcast.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.network.LockApi;
import solnora.apps.astute.lockvue.lock.ble.NokeServerSdk;
import solnora.apps.astute.lockvue.common.AppSession;
import solnora.apps.astute.lockvue.util.DateUtils;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.client.api.model.AccountInfo;
import com.client.api.model.ErrorResponse;
import com.client.api.model.LockEntry;
import com.client.api.model.TelemetryData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.DrawerBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TelemetryActivity extends AppCompatActivity {

    public static final String TAG = "telemetryactivity";
    public NokeServerSdk serverSdk = null;
    private TelemetryData[] telemetry;
    private int taskCounter = 0;
    private int currPos = -1;
    protected Context context;

    private ListView telListView;
    private static final String unlocked = "unlocked";
    private static final String connected = "connected";
    /**
     * Created on the first HTTP 200 response; later successful responses reuse it.
     */
    protected TelemetryAdapter adapter;
    private static final int PROFILE_SETTING = 100000;
    private static final int REQUEST_LOC = 200;
    private com.mikepenz.materialdrawer.AccountHeader headerResult = null;
    /**
     * Kept so onCreate can preselect the activity entry once the drawer is built.
     */
    private Drawer result = null;
    private String NOKESTR = "Noke";
    private String AIRBOLTSTR = "AirBolt";
    private String SCSTR = "Smart Armor";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telemetry);
        // Stored so the Retrofit callbacks and the adapter can use the activity as their context.
        context = this;
        telListView = (ListView) findViewById(R.id.tellistview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbartelemetry);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_battery);
        Log.d("Test", AppSession.getInstance().getToken());

        // Any sender of this action, including logout() here, makes this activity finish, so every
        // screen that registers the same action closes on logout.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.package.ACTION_LOGOUT");
        registerReceiver(logoutReceiver, filter);

        // The session must already hold an account; a null account makes the getName call throw
        // during onCreate.
        AccountInfo accountInfo = AppSession.getInstance().getAccount();
        com.mikepenz.materialdrawer.model.interfaces.IProfile profileItem = new ProfileDrawerItem().withName(accountInfo.getName()).withTextColor(-16777216)
                .withEmail(accountInfo.getEmail()).withIcon("https://avatars.example/profile.png").withIdentifier(100L);

        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(false)
                .withTextColor(-16777216)
                .addProfiles(
                        profileItem
                ).withSavedInstance(savedInstanceState)
                .build();

        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                new PrimaryDrawerItem().withName(R.string.title_activity_locks).withDescription("").withIcon(R.drawable.unlocked).withIdentifier(1L).withSelectable(false),
                new PrimaryDrawerItem().withName(R.string.title_activity_activity).withDescription("").withIcon(R.drawable.clock).withIdentifier(2L).withSelectable(false),
                new PrimaryDrawerItem().withName("Settings").withDescription("").withIcon(R.drawable.setting).withIdentifier(4L).withSelectable(false),
                new PrimaryDrawerItem().withName("Logout").withDescription("").withIcon(R.drawable.logout).withIdentifier(3L).withSelectable(false)
        ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener () {
            @Override
            public boolean onItemClick(View view, int i, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem iDrawerItem) {
                Intent intent = null;
                // Drawer item identifiers: 1 locks, 2 activity, 3 logout, 4 settings
                if (iDrawerItem != null) {
                    if(iDrawerItem.getIdentifier() == 1)
                        intent = new Intent(TelemetryActivity.this, LockActivity.class);
                    else if(iDrawerItem.getIdentifier() == 2) {
                        Log.d("Drawer activity", "Intent Telemetry");
                        // Starts a new TelemetryActivity on top of this one, so the list is
                        // fetched again in a fresh instance.
                        intent = new Intent(TelemetryActivity.this, TelemetryActivity.class);
                    }
                    else if(iDrawerItem.getIdentifier() == 3){

                        // Only opens the confirmation dialog; intent stays null, so nothing is
                        // started from the drawer here.
                        logout();
                    }
                    else if(iDrawerItem.getIdentifier() == 4){
                        intent = new Intent(TelemetryActivity.this, PreferencesActivity.class);
                    }
                }
                if(intent != null)
                    startActivity(intent);
                // Returning false leaves the click unconsumed, so the drawer still runs its
                // default handling after the intent starts.
                return false;
            }
        }).withSavedInstance(savedInstanceState).withShowDrawerOnFirstLaunch(true).build();


        // Only on a first launch; after recreation the drawer restores its selection from
        // savedInstanceState. The false argument marks entry 2 without firing the click listener,
        // which would otherwise start another TelemetryActivity.
        if(savedInstanceState == null){
            result.setSelection(2L,false);
        }

        // Runs on every creation, including after a configuration change, so the list is fetched
        // again each time.
        getTelemetry();
    }



    /**
     * Asks for confirmation first; Cancel only closes the dialog and leaves the session intact.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The session is cleared before the broadcast and the landing page start, so no
                // screen that reacts to the broadcast still sees the old token.
                AppSession.getInstance().clearSession();
                Intent intent = new Intent(TelemetryActivity.this, Landing_Page.class);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.package.ACTION_LOGOUT");
                sendBroadcast(broadcastIntent);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setTitle("Confirm Logout");
        builder.setMessage("Are you sure you want to logout?");
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Finishes the activity when the logout broadcast arrives, whether it came from this screen or
     * another one.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive","Logout in progress");
            // The receiver removes itself before finishing, so the unregister in onDestroy then
            // throws; that exception is caught and only logged there.
            unregisterReceiver(this);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy telemetry");
        // Covers the normal path, where the activity is destroyed without a logout and the
        // receiver is still registered.
        try {
            unregisterReceiver(logoutReceiver);
        }
        catch(Exception e){
            Log.e(TAG, e.toString() );
        }
        super.onDestroy();
    }
    /**
     * Sends "Bearer " plus the session token as the authorization value. Exceptions thrown while
     * building or enqueueing the call are caught and only printed. In that case the progress
     * dialog is never dismissed, because only the callbacks close it.
     */
    protected void getTelemetry(){
        try {
            Log.d(TAG, "Starting telemetry");
            // Indeterminate and modal; both onResponse and onFailure dismiss it, so exactly one of
            // them ends the wait.
            final ProgressDialog progressDialog = ProgressDialog.show(TelemetryActivity.this, "", "Loading. Please wait...", true);
            String end = DateUtils.getCurrentTime();
            // The window runs from DateUtils.getTimeWithOffset(-60) to the current time, both as
            // strings from DateUtils.
            String start = DateUtils.getTimeWithOffset(-60);
            Log.d(TAG, start+", "+end);
            // A new service is built for every request; see getInterfaceService.
            Call<List<TelemetryData>> call = getInterfaceService().getTelemetry("Bearer "+AppSession.getInstance().getToken(), start, end);
            Log.d(TAG, "call enqueue");
            call.enqueue(new Callback<List<TelemetryData>>() {
                @Override
                public void onResponse(Call<List<TelemetryData>> call, Response<List<TelemetryData>> response) {
                    progressDialog.dismiss();
                    Log.d(TAG, "On response called");
                    // Only 200 counts as success. A 204, for example, goes to the error branch;
                    // since Retrofit gives no error body for a successful code, the catch runs and
                    // the toast reads "Error 204".
                    if (response.code() == 200) {
                        ArrayList<TelemetryData> resp = (ArrayList<TelemetryData>)response.body();
                        // The first success creates the adapter and attaches it to the list view;
                        // later successes only call notifyDataSetChanged on it.
                        if(adapter == null){
                            adapter = new TelemetryAdapter(context, resp);
                            telListView.setAdapter(adapter);
                        }
                        else{
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        try {
                            Gson gson = new GsonBuilder().create();
                            // A missing body, a body that isn't JSON or a null parse result all
                            // land in the catch, which toasts the code alone.
                            ErrorResponse mError = gson.fromJson(response.errorBody().string(), ErrorResponse.class);
                            Toast toasty = Toast.makeText(context, "Error " + response.code() + ": " + mError.getMessage(), Toast.LENGTH_LONG);
                            toasty.show();
                        } catch (Exception e) {
                            System.out.println(e.getLocalizedMessage());
                            Toast.makeText(context, "Error " + response.code(), Toast.LENGTH_LONG).show();
                        }
                    }

                }

                @Override
                public void onFailure(Call<List<TelemetryData>> call, Throwable error) {
                    // A network or parse failure dismisses the dialog and only logs the message;
                    // the user sees no toast.
                    progressDialog.dismiss();
                    Log.d(TAG, "Error getting locks. Please try again" + error.getLocalizedMessage());
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds a fresh OkHttp client and Retrofit instance on each call. The base URL is read from
     * the session at that moment, and JSON is converted with Gson.
     */
    private LockApi getInterfaceService() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Headers and bodies are not logged, so the bearer token stays out of the log
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor).build();
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(AppSession.getInstance().getApiUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        LockApi mInterfaceService = restAdapter.create(LockApi.class);
        return mInterfaceService;
    }
    /**
     * Builds one row per telemetry entry. Rows inflate R.layout.telemetry_detail, although the
     * superclass is given R.layout.lock_detail.
     */
    private class TelemetryAdapter extends ArrayAdapter<TelemetryData> {
        private final Context context;
        /**
         * getView reads entries from this list directly by position instead of through the
         * superclass.
         */
        private final ArrayList<TelemetryData> items;

        public TelemetryAdapter(Context context, ArrayList<TelemetryData> items) {
            super(context, R.layout.lock_detail, items);
            this.context = context;
            this.items = items;
        }
        /**
         * Linear scan that returns the first entry whose MAC string equals mac_id exactly. For
         * example, "AA:BB" does not match "aa:bb". It returns null when the list is null or
         * nothing matches, and mac_id must be non-null.
         */
        private LockEntry findLock(String mac_id, ArrayList<LockEntry> lockItems){
            if(lockItems != null){
                for(int i = 0; i < lockItems.size(); i++){
                    String mac = lockItems.get(i).getLockInfo().getMacAddress();
                    Log.d("Test", "Finding lock: "+mac_id+" with "+mac);
                    if(mac_id.equals(mac)) {
                        Log.d("Test", "found lock");
                        return lockItems.get(i);
                    }
                }
            }
            return null;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored, so listeners and
            // images set below never carry over from a recycled row.
            final View rowView = inflater.inflate(R.layout.telemetry_detail, parent, false);
            final TextView label = (TextView) rowView.findViewById(R.id.tellabel);
            final TextView detailedLabel = (TextView) rowView.findViewById(R.id.teldetailedlabel);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.telimageView);

            String details;

            String dateStr;
            // Defaults used when a branch below doesn't fill them. When a Locks entry has no lock
            // id, lockName stays "", so a battery label reads " Battery: 80".
            String activity = "";
            String lockName = "", manu = "", model = "";
            String user= "";

            if(items != null) {
                final TelemetryData item = items.get(position);
                final String category = item.getCategory();
                activity = item.getActivity();
                dateStr = item.getDate();
                details = DateUtils.formatDate(dateStr);
                // Replaced by the findLock result whenever the entry has a lock id.
                LockEntry curr = new LockEntry();

                // Only the "Locks" category gets lock lookup and lock icons. Other categories show
                // "category: activity" with the details icon.
                if(category.contentEquals("Locks")) {
                    String id = item.getLockId();
                    if(id != null) {
                        ArrayList<LockEntry> allLocks = AppSession.getInstance().getLocks();
                        curr = findLock(id, allLocks);
                        if(curr != null) {
                            lockName = curr.getLockInfo().getName();
                            manu = curr.getLockInfo().getManufacturer();
                            model = curr.getLockInfo().getModel();
                        }
                        else {
                            lockName = "Unknown";
                            manu = "Unknown";
                            model = "Unknown";
                        }
                    }
                    // Battery rows show, for example, "Front Door Battery: 80", or "N/A" when the
                    // entry has no value.
                    if (activity.contentEquals("Battery")) {
                        imageView.setImageResource(R.drawable.batticon2);
                        String batt = item.getValue();
                        label.setText(lockName+" "+activity+": "+((batt != null)?batt:"N/A"));
                    } else if (activity.contentEquals("Unlocked") || activity.contentEquals("Locked")) {
                        if (lockName != null) {
                            user = item.getUser();
                                if (user != null) {
                                    AccountInfo account = AppSession.getInstance().getAccount();
                                    String email = account.getEmail();
                                    label.setText(lockName + " " + activity + " by " + ((user.contains(email) || user.equals(email)) ? "You" : user));
                                    // Drawables are looked up by "<manufacturer>_<model>_<variant>"
                                    Context mcontext = imageView.getContext();
                                    // For example, manufacturer "Smart Armor" and model "SA 1"
                                    // give "smart_armor_sa_1_black". getIdentifier returns 0 when
                                    // no drawable has that name.
                                    int id_black = mcontext.getResources()
                                            .getIdentifier(manu.replace(" ", "_").toLowerCase() + "_"
                                                            + model.replace(" ", "_").toLowerCase() + "_black",
                                                    "drawable", mcontext.getPackageName());
                                    int id_green = mcontext.getResources()
                                            .getIdentifier(manu.replace(" ", "_").toLowerCase() + "_"
                                                            + model.replace(" ", "_").toLowerCase() + "_green",
                                                    "drawable", mcontext.getPackageName());
                                    int id_marker = mcontext.getResources()
                                            .getIdentifier(manu.replace(" ", "_").toLowerCase() + "_"
                                                            + model.replace(" ", "_").toLowerCase() + "_marker",
                                                    "drawable", mcontext.getPackageName());

                                    // A non-empty value is treated as a location. The marker icon
                                    // and the whole row both open LocationDialog with the value
                                    // and the label text followed by the formatted date.
                                    if (item.getValue() != null && !item.getValue().equals("")) {
                                        imageView.setImageResource(id_marker);
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent myIntent = new Intent(TelemetryActivity.this, LocationDialog.class);
                                                myIntent.putExtra("LocationStr", item.getValue());
                                                myIntent.putExtra("DetailsStr", label.getText()+"\n" + details);
                                                TelemetryActivity.this.startActivity(myIntent);
                                            }

                                        });
                                        rowView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent myIntent = new Intent(TelemetryActivity.this, LocationDialog.class);
                                                myIntent.putExtra("LocationStr", item.getValue());
                                                myIntent.putExtra("DetailsStr", label.getText()+"\n" + details);
                                                TelemetryActivity.this.startActivity(myIntent);
                                            }
                                        });
                                    } else {
                                        // With no location, Locked rows get the black icon and
                                        // Unlocked rows the green one, and a row click shows the
                                        // same label and date text in an alert.
                                        if (activity.contentEquals("Locked"))
                                            imageView.setImageResource(id_black);
                                        else
                                            imageView.setImageResource(id_green);
                                        rowView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String total = label.getText() + "\n" + details;
                                                showDetailsDialog(total);
                                            }
                                        });
                                    }
                                } else {
                                    // Without a user the label omits the "by" part, and the image
                                    // and click handling stay as the layout defines them.
                                    label.setText(lockName+" "+activity);
                                }
                        } else {
                            label.setText(category + ": " + activity);
                        }
                    }
                    else {
                        label.setText(category + ": " + activity);
                    }
                }
                else {
                    label.setText(category + ": " + activity);
                    imageView.setImageResource(R.drawable.details);
                }
                // Every row gets the formatted date, whatever its category or activity.
                detailedLabel.setText(details);
            }
            return rowView;
        }

        /**
         * Uses the Material alert theme on Lollipop and later and the default theme below it. The
         * positive button has no action beyond closing the dialog.
         */
        private void showDetailsDialog(String total) {
            AlertDialog.Builder alertDialogBuilder =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                    new AlertDialog.Builder(context,android.R.style.Theme_Material_Dialog_Alert) :
                    new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Activity Detail")
                    .setMessage(total)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();

        }
    }

}
