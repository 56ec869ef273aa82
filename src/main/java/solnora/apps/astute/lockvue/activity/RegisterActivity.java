/*
 * Collects a name, e-mail and password and sends them as a SignupRequest to AccountApi.register
 * for the session's tenant. On a 200 reply it toasts the server's text and finishes, which returns
 * to the screen below it. Other replies go through LoginActivity.showError, and failures toast
 * their message; in both cases the form stays open for another try.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.common.AppSession;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.client.api.model.SignupRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates an account, then returns to the landing page.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Final so the click listener can read their text at tap time rather than at creation.
        final EditText name = (EditText) findViewById(R.id.name);
        final EditText email = (EditText) findViewById(R.id.email);
        final EditText password = (EditText) findViewById(R.id.password);

        findViewById(R.id.signupbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignupRequest request = new SignupRequest();
                request.setName(name.getText().toString());
                request.setEmail(email.getText().toString());
                request.setPassword(password.getText().toString());
                // Shown before the call is enqueued; whichever callback comes dismisses it first.
                final ProgressDialog dialog = ProgressDialog.show(RegisterActivity.this, "", "Registering. Please wait...", true);
                LoginActivity.getAccountService().register(AppSession.getInstance().getTenantId(), request).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        dialog.dismiss();
                        // Only exactly 200 finishes the screen; any other code goes to showError,
                        // and the typed values stay in place.
                        if (response.code() == 200) {
                            Toast.makeText(RegisterActivity.this, response.body(), Toast.LENGTH_LONG).show();
                            // The toast outlives the activity that showed it, so finishing right
                            // after showing it still lets it display.
                            finish();
                        } else {
                            LoginActivity.showError(RegisterActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        dialog.dismiss();
                        Toast.makeText(RegisterActivity.this, "Registration failed. " + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
