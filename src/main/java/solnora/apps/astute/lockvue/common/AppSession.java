package solnora.apps.astute.lockvue.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.client.api.model.AccountInfo;
import com.client.api.model.LockEntry;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Process-wide session: the servers chosen on the landing page, the signed-in account and its
 * token, the user's locks and the lock event flags of the current connection.
 * The account and token are also kept in preferences, so an offline start can load them again.
 */
public class AppSession {

    /**
     * When set (e.g. http://127.0.0.1:8765/api/), this system property replaces the API and auth
     * URLs chosen on the landing page.
     */
    public static final String SERVER_PROPERTY = "lockvue.server";

    private static final String PREFS = "AppSession";

    private static AppSession instance;

    private SharedPreferences prefs;
    // The landing page's Production entry, until its spinner reports the choice.
    private String apiUrl = "https://api.service.example/api/";
    private String authUrl = "https://auth.service.example/api/";
    private String tenantId = "lockvue";
    private String token;
    private AccountInfo account;
    private ArrayList<LockEntry> devices;
    private boolean lockedSent;
    private boolean unlockedSent;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getApiUrl() {
        return System.getProperty(SERVER_PROPERTY, apiUrl);
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getAuthUrl() {
        return System.getProperty(SERVER_PROPERTY, authUrl);
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getToken() {
        return token;
    }

    public AccountInfo getAccount() {
        return account;
    }

    /**
     * Signs in: keeps the token and account, also in preferences.
     */
    public void setAccount(String token, AccountInfo account) {
        this.token = token;
        this.account = account;
        prefs.edit().putString("token", token).putString("account", new Gson().toJson(account)).apply();
    }

    /**
     * Loads the token and account of the last sign-in from preferences.
     */
    public void loadAccount() {
        token = prefs.getString("token", null);
        account = new Gson().fromJson(prefs.getString("account", null), AccountInfo.class);
    }

    public ArrayList<LockEntry> getLocks() {
        return devices;
    }

    public void setDevices(ArrayList<LockEntry> devices) {
        this.devices = devices;
    }

    public boolean isLockedSent() {
        return lockedSent;
    }

    public void setLockedSent(boolean lockedSent) {
        this.lockedSent = lockedSent;
    }

    public boolean isUnlockedSent() {
        return unlockedSent;
    }

    public void setUnlockedSent(boolean unlockedSent) {
        this.unlockedSent = unlockedSent;
    }

    /**
     * Logout: forgets the token, account and locks of this process. The stored copy stays for
     * offline mode.
     */
    public void clearSession() {
        token = null;
        account = null;
        devices = null;
        lockedSent = false;
        unlockedSent = false;
    }
}
