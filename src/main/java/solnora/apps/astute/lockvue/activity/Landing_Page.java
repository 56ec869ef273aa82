/*
 * Landing screen that sends the user to login, registration or offline lock use, and registers the
 * app for offline access in the background. While online and not yet registered, it posts the
 * Firebase messaging token, and the server answers with an app GUID. A local broadcast brings an
 * app verification token on its own schedule. Whichever of the two arrives second triggers upload
 * of the keystore RSA public key with both values. Success is saved in RegistrationPrefs, so later
 * starts skip this. A hidden spinner picks the server set kept in AppSession, which every request
 * built here reads.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.crypto.KeystoreRsa;
import solnora.apps.astute.lockvue.network.LockApi;
import solnora.apps.astute.lockvue.network.NetworkUtils;
import solnora.apps.astute.lockvue.network.RegistrationPrefs;
import solnora.apps.astute.lockvue.common.AppSession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.client.api.model.FcmTokenRequest;
import com.client.api.model.OfflineKeyRequest;
import com.baoyz.actionsheet.ActionSheet;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The activity is its own spinner listener and action-sheet listener, so onItemSelected and
 * onOtherButtonClick below receive those events.
 */
public class Landing_Page extends AppCompatActivity implements AdapterView.OnItemSelectedListener, ActionSheet.ActionSheetListener {

    private SharedPreferences sharedPreferences;
    /**
     * Counts taps on the logo. Reaching 10 reveals the server spinner, passing 20 hides it and
     * restarts the count, and opening another screen resets it to 0.
     */
    private int  counttap = 0;
    private String TAG = "Landing_Page";
    /**
     * appGUID and appVerifyToken start empty and are filled by two separate asynchronous events:
     * the server reply and the local broadcast. The public key is sent only once both are
     * non-empty.
     */
    private String appGUID = "";
    private String appVerifyToken = "";
    private RegistrationPrefs registrationPrefs;

    /**
     * Stores the verification token from the broadcast extras and tries to continue. If the GUID
     * is not there yet, the FCM response handler continues later instead.
     */
    private final BroadcastReceiver appVerificationReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            appVerifyToken = extras.getString(getString(R.string.AppVerificationToken));

            Log.e(TAG, "OfflineKey received");

            appVerificationTokenReceived();
        }
    };

    /**
     * Lets registration go ahead when the messaging token was not ready during onCreate and is
     * broadcast afterwards.
     */
    private final BroadcastReceiver fcmtTokenReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            sendFCMToken();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing__page);
        Button login = (Button) findViewById(R.id.loginbutton);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);


        IntentFilter verificationIntentFilter = new IntentFilter();
        verificationIntentFilter.addAction(getString(R.string.AppVerificationToken));

        // Registered before any request is sent, so a verification token broadcast that comes back
        // early is not missed. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(appVerificationReceiver, verificationIntentFilter);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.server_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);



        ImageView imageView = (ImageView) findViewById(R.id.logo_img);

        // Trace: taps 1 to 9 show nothing, tap 10 shows the spinner and a toast, taps 11 to 20
        // change nothing, and tap 21 hides the spinner and sets the count back to 0.
        imageView.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                counttap = counttap + 1;
                if (counttap == 10) {
                    spinner.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "Congratulations! You found the easter egg!", Toast.LENGTH_SHORT).show();

                } else if (counttap > 20) {
                    spinner.setVisibility(View.INVISIBLE);
                    counttap = 0;

                }


            }

            }


        );

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Online, the user picks a login method from an action sheet handled by
                // onOtherButtonClick. Offline, saved lock data decides between offering offline
                // mode and showing the no-internet alert.
                if (NetworkUtils.isNetworkAvailable(getBaseContext())) {
                    ActionSheet.createBuilder(Landing_Page.this, getSupportFragmentManager()).setCancelButtonTitle("Cancel").setOtherButtonTitles("Login with Email", "Login With Unique Code").setCancelableOnTouchOutside(true).setListener(Landing_Page.this).show();
                } else {
                    //Check whether offline data exists
                    if (checkOffline()) showOfflineAlert();
                    else {
                        Toast.makeText(getBaseContext(), "NO Offline Data found", Toast.LENGTH_LONG).show();
                        showNoInternetAlert();
                    }
                            //Offline mode not enabled
                }
            }
                                 }
        );

        Button register = (Button) findViewById(R.id.registerbutton);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Registration needs a connection, so offline the user only sees the alert.
                if(NetworkUtils.isNetworkAvailable(getBaseContext())){
                    Intent intent = new Intent(Landing_Page.this, RegisterActivity.class);
                    counttap = 0;
                    startActivity(intent);
                } else {
                    showNoInternetAlert();
                }

            }
        });

        registrationPrefs = new RegistrationPrefs(getBaseContext());

        // Offline registration is attempted only with a connection, and only until
        // RegistrationPrefs records success.
        if(NetworkUtils.isNetworkAvailable(getBaseContext())) {
             if(!registrationPrefs.isOfflineRegistered()) {
                Log.e(TAG, "App not registered yet, waiting for FCM token");
                //We waiting for FCM token from Firebase in order to proceed

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(getString(R.string.FCMToken));
                LocalBroadcastManager.getInstance(this).registerReceiver(fcmtTokenReceiver, intentFilter);

                // If Firebase already holds a token, the send starts at once instead of waiting
                // for the broadcast. sendFCMToken itself reads the token stored in shared
                // preferences, not this local value.
                final String token = FirebaseInstanceId.getInstance().getToken();
                if(token != null && !token.isEmpty()) {
                    sendFCMToken();
                }
            } else {
                Log.e(TAG, "Offline registered!");
            }
        } else {
            checkOffline();
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are removed here so the local broadcast manager keeps no reference to a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appVerificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmtTokenReceiver);
        super.onDestroy();
    }

    private  void showNoInternetAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setTitle("No internet detected");
        builder.setMessage("It appears you are not connected to the internet. Please check your network connection.");
        builder.create().show();
    }

    /**
     * OK opens the offline lock screen and resets the tap count. Cancel only dismisses the dialog.
     */
    private  void showOfflineAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Landing_Page.this, OfflineLockActivity.class);
                counttap = 0;
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setTitle("Offline Mode");
        builder.setMessage("No internet connection found. Do you wish to continue in Offline Mode?");
        builder.create().show();
    }

    /**
     * Returns true only when the offline lock data key exists and holds a non-empty string. A
     * missing key and an empty string both count as no offline data.
     */
    private boolean checkOffline() {

        if (sharedPreferences.contains(getString(R.string.offlineLocksData))) {
            // check whether it is actually empty
            String offlinedata = sharedPreferences.getString(getString(R.string.offlineLocksData), "");

            if(offlinedata.isEmpty()) {
                return false;
            } else {

                Log.d(TAG, "Offline Data exists!");
                return true;
            }
        }

        else return false;
    }

    /**
     * Posts the messaging token stored under the FCMToken preference key, or "" when none is
     * stored, with the session bearer token and fixed platform and version headers. The body of a
     * successful reply becomes the app GUID.
     */
    private void sendFCMToken() {
        final String token = sharedPreferences.getString(getString(R.string.FCMToken), "");

        Map<String, String> headers= new HashMap<>();
        headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
        headers.put("Accept","application/json");
        headers.put("X-Astute-ClientPlatform", "Android");
        headers.put("X-Astute-App-Version", "2.2.3(18)");

        FcmTokenRequest request = new FcmTokenRequest();
        request.setAppVersion("2.2.3(18)");
        request.setClientPlatform("Android");
        request.setFcmToken(token);

        Call<String> call = getInterfaceService().registerApp(headers, request);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Call<String> call, final Response<String> response) {

                int code = response.code();
                // Both 200 and 204 count as success. For a 204 Retrofit gives a null body, so
                // appGUID is null and the key upload is not triggered from here.
                if (code == 200 || code == 204) {
                    Log.d(TAG, "FCM token sent successfully");
                    appGUID = response.body();
                    // A verification token that is already present means this reply is the second
                    // of the two events, so the flow continues here.
                    if(!TextUtils.isEmpty(appVerifyToken))
                        appVerificationTokenReceived();
                } else {
                    Log.e(TAG, "FCM token sending unsuccessful: " + code);
                }
            }

            @Override
            public void onFailure(final Call<String> call, final Throwable t) {
                System.out.println("Error sending FCM token to server. " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Called from both asynchronous paths. The GUID check here, together with the token check in
     * the FCM callback, holds the upload back until both values exist.
     */
    private void appVerificationTokenReceived() {
        if(!TextUtils.isEmpty(appGUID))
            sendPublicKey();

    }

    /**
     * Creating KeystoreRsa generates the RSA key pair on first use. The public key goes out as an
     * RSAKeyValue XML string, which is null if a keystore step failed.
     */
    private void sendPublicKey(){
        KeystoreRsa keystoreRsa = new KeystoreRsa(getBaseContext());
        String xmlKey = keystoreRsa.getPublicKeyXml();

        sendOfflineKey(appGUID, appVerifyToken, xmlKey);
    }

    private void sendOfflineKey(final String appGuid, final String verificationToken, final String xmlKey) {
        Map<String, String> headers= new HashMap<>();
        headers.put("Authorization", "Bearer " + AppSession.getInstance().getToken());
        headers.put("Accept","application/json");
        headers.put("X-Astute-ClientPlatform", "Android");
        headers.put("X-Astute-App-Version", "2.2.3(18)");

        // Combines manufacturer, device name, Android release and the app version into one
        // readable description string sent with the key.
        String deviceInfo = Build.MANUFACTURER + " " + com.jaredrummler.android.device.DeviceName.getDeviceName() + ", Android v" + Build.VERSION.RELEASE + ", KeyHub App v2.2.3(18)";

        OfflineKeyRequest request = new OfflineKeyRequest();
        request.setAppGuid(appGuid);
        request.setPublicKey(xmlKey);
        request.setVerificationToken(verificationToken);
        request.setDeviceInfo(deviceInfo);

        // The API URL is passed to verifyApp as an argument, and it is also the Retrofit base URL.
        Call<String> call = getInterfaceService().verifyApp(headers, AppSession.getInstance().getApiUrl(), request);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Call<String> call, final Response<String> response) {

                int code = response.code();
                if (code == 200 || code == 204) {
                    //Save to SharePrefs that we successfully sent offline key to API and set the appGUID
                    if("true".equalsIgnoreCase(response.body())) {
                        Log.d(TAG, "Offline Key  sent successfully");
                        registrationPrefs.setOfflineRegistered(true);
                        registrationPrefs.setAppGuid(appGuid);
                    } else
                        Log.e(TAG, "Offline Key sending unsuccessful: " + response.body());
                } else {
                    Log.e(TAG, "Offline Key sending unsuccessful: " + code);
                }
            }

            @Override
            public void onFailure(final Call<String> call, final Throwable t) {
                System.out.println("Error sending offline Key to server. " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Builds a new client on every call from the current AppSession API URL, so a spinner change
     * applies to the next request. It uses a 15 s connect timeout and a 30 s read timeout, and the
     * logging interceptor is set to log nothing.
     */
    private LockApi getInterfaceService() {

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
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

    @Override
    public void onOtherButtonClick(ActionSheet dialog, int which) {
        Intent intent = new Intent(this, LoginActivity.class);

        // Index 0 and 1 follow the order given to setOtherButtonTitles. Any other index keeps the
        // default email login intent set above.
        switch (which) {
            case 0:
                intent = new Intent(this, LoginActivity.class);
                counttap = 0;

                break;
            case 1:
                intent = new Intent(this, LoginWithCodeActivity.class);
                counttap = 0;

                break;
        }

        startActivity(intent);
    }

    @Override
    public void onDismiss(ActionSheet dialog, boolean cancelled) {

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The selected label text chooses the servers. "QA" and "Dev" switch the auth server, API
        // server and tenant, and any other label keeps the defaults set here.
        String endPoint = parent.getItemAtPosition(pos).toString();
        String authServer = "https://auth.service.example/api/";
        String appServer = "https://api.service.example/api/";
        String tenantId = "lockvue";
        switch(endPoint){

            case "QA":{
                authServer = "https://auth-qa.service.example/api/";
                appServer = "https://api-qa.service.example/api/";
                tenantId = "astute_smartaccess";
                break;
            }

            case "Dev": {
                authServer = "https://auth-dev.service.example/api/";
                appServer = "https://api-dev.service.example/api/";
                tenantId = "astute_smartaccess";
                break;
            }
        }

        // Stored in the AppSession singleton, which getInterfaceService and the request headers
        // read when each call is built.
        AppSession.getInstance().setApiUrl(appServer);
        AppSession.getInstance().setAuthUrl(authServer);
        AppSession.getInstance().setTenantId(tenantId);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


}
