/*
 * Declares the account endpoints for Retrofit: password reset, sign-up, login and partner-code
 * login. Each method returns a Call that does nothing until it is executed or enqueued, and paths
 * resolve against the base URL of the Retrofit instance that builds it; clientId travels as a
 * query parameter.
 */
package solnora.apps.astute.lockvue.network;

import com.client.api.model.ForgotPasswordRequest;
import com.client.api.model.LoginRequest;
import com.client.api.model.LoginResponse;
import com.client.api.model.PartnerLoginRequest;
import com.client.api.model.SignupRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AccountApi {

    @POST("Account/forgot-password")
    Call<String> forgotPassword(@Body ForgotPasswordRequest forgotPasswordRequest);

    @POST("Account/register")
    Call<String> register(@Query("clientId") String clientId, @Body SignupRequest signupRequest);

    @Headers({"Accept: application/json"})
    @POST("Account/login")
    Call<LoginResponse> login(@Query("clientId") String clientId, @Body LoginRequest loginRequest);

    @POST("partners/codes/login")
    Call<LoginResponse> loginPartner(@Query("clientId") String clientId, @Body PartnerLoginRequest partnerLoginRequest);
}
