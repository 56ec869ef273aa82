/*
 * Signs a user in by e-mail and password, or asks for a password reset, through AccountApi calls
 * made against the session's auth URL and tenant. Each call is enqueued, so Retrofit runs it off
 * the main thread and brings its callback back to the main thread, where the progress dialog is
 * dismissed and a toast or a screen change follows. The static getAccountService, showError and
 * SignInCallback are also used by the code-login and register screens, so a change to them changes
 * all three flows.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.common.AppSession;
import solnora.apps.astute.lockvue.network.AccountApi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.client.api.model.ErrorResponse;
import com.client.api.model.ForgotPasswordRequest;
import com.client.api.model.LoginRequest;
import com.client.api.model.LoginResponse;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * "Login with Email": signs in with e-mail and password, or asks the server to reset the password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Read only when a button is tapped, so both fields must be bound in onCreate before any click
     * can arrive.
     */
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        findViewById(R.id.signinbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginRequest request = new LoginRequest();
                // The typed text is sent as it is, empty strings included; nothing is checked on
                // this side.
                request.setEmail(email.getText().toString());
                request.setPassword(password.getText().toString());
                Call<LoginResponse> call = getAccountService().login(AppSession.getInstance().getTenantId(), request);
                // Constructing SignInCallback shows its progress dialog at once, and each tap
                // starts another call with its own dialog.
                call.enqueue(new SignInCallback(LoginActivity.this, false));
            }
        });

        findViewById(R.id.forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
    }

    private void forgotPassword() {
        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.setEmail(email.getText().toString());
        // Final so the anonymous callback can dismiss it; both callback paths dismiss it before
        // they do anything else.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Please wait...", true);
        getAccountService().forgotPassword(request).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                dialog.dismiss();
                // Only exactly 200 counts as success, and the server's body text is toasted as it
                // is; any other code, 201 included, goes to showError.
                if (response.code() == 200) {
                    Toast.makeText(LoginActivity.this, response.body(), Toast.LENGTH_LONG).show();
                } else {
                    showError(LoginActivity.this, response);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                dialog.dismiss();
                // Reached when no HTTP reply arrives at all, such as a network error, or when the
                // reply cannot be converted.
                Toast.makeText(LoginActivity.this, "Request failed. " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * AccountApi on the auth server the landing page chose.
     */
    static AccountApi getAccountService() {
        // A new OkHttp client and Retrofit instance are built on every call. BASIC logging writes
        // each request line and response status to the log.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppSession.getInstance().getAuthUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        return retrofit.create(AccountApi.class);
    }

    /**
     * Toasts the server's ErrorResponse message with the status code.
     */
    static void showError(Context context, Response<?> response) {
        try {
            // Every failure falls back to the code-only toast. For example, a 201 reply has no
            // error body, so calling string() on it throws and "Error 201" is shown. Unparsable
            // JSON goes the same way, as does an empty body, which Gson turns into null.
            ErrorResponse error = new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
            Toast.makeText(context, "Error " + response.code() + ": " + error.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Error " + response.code(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both logins end here: the session keeps the token and account, the preferences record who
     * signed in and whether by code, and the lock screen opens.
     */
    static class SignInCallback implements Callback<LoginResponse> {
        /**
         * Held until the call completes, so the activity stays referenced while the request is in
         * flight.
         */
        private final Activity activity;
        private final boolean codeLogin;
        private final ProgressDialog dialog;

        SignInCallback(Activity activity, boolean codeLogin) {
            this.activity = activity;
            this.codeLogin = codeLogin;
            // The dialog is shown in the constructor, so the callback must be built on the main
            // thread; both screens build it in a click handler.
            dialog = ProgressDialog.show(activity, "", "Signing in. Please wait...", true);
        }

        @Override
        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
            dialog.dismiss();
            // On any code other than 200 the session and preferences are left untouched.
            if (response.code() != 200) {
                showError(activity, response);
                return;
            }
            LoginResponse login = response.body();
            AppSession.getInstance().setAccount(login.getToken(), login.getAccount());
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the values, so LockActivity sees them when it starts.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString(activity.getString(R.string.username_key), login.getAccount().getEmail())
                    .putBoolean("CODELOGIN", codeLogin)
                    .apply();
            activity.startActivity(new Intent(activity, LockActivity.class));
            // Finishing the calling activity keeps it off the back stack, so Back from
            // LockActivity does not return to it.
            activity.finish();
        }

        @Override
        public void onFailure(Call<LoginResponse> call, Throwable t) {
            dialog.dismiss();
            Toast.makeText(activity, "Login failed. " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
