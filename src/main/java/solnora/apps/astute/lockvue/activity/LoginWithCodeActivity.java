/*
 * Sends the typed partner code to AccountApi.loginPartner for the session's tenant, and hands the
 * reply to LoginActivity.SignInCallback with codeLogin true. A code sign-in therefore ends the way
 * an e-mail one does, but CODELOGIN is stored as true.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.common.AppSession;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.client.api.model.PartnerLoginRequest;

/**
 * "Login With Unique Code": signs in with a partner code.
 */
public class LoginWithCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_code);
        final EditText code = (EditText) findViewById(R.id.code);

        findViewById(R.id.codeloginbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnerLoginRequest request = new PartnerLoginRequest();
                request.setCode(code.getText().toString());
                LoginActivity.getAccountService().loginPartner(AppSession.getInstance().getTenantId(), request)
                        .enqueue(new LoginActivity.SignInCallback(LoginWithCodeActivity.this, true));
            }
        });
    }
}
