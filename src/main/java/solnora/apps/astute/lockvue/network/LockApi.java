/*
 * Declares the lock endpoints for Retrofit: listing owned, shared, offline and upcoming locks,
 * reading telemetry, unlocking each lock family, reporting lock and unlock events, and registering
 * or verifying the app. Read calls take the Authorization header as a single argument, while write
 * calls take a header map so the caller builds every header per request. Calls typed Void discard
 * any response body.
 */
package solnora.apps.astute.lockvue.network;

import com.client.api.model.FcmTokenRequest;
import com.client.api.model.LockInfo;
import com.client.api.model.NokeUnlockRequest;
import com.client.api.model.OfflineData;
import com.client.api.model.OfflineKeyRequest;
import com.client.api.model.SharedLock;
import com.client.api.model.TelemetryData;
import com.client.api.model.TelemetryRequest;
import com.client.api.model.UnlockRequest;
import com.client.api.model.UpcomingLock;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LockApi {

    /**
     * These fixed headers apply only to getOwnedLocks; other methods send them only if the
     * caller's header map adds them.
     */
    @Headers({
            "Accept: application/json",
            "X-Corvan-ClientPlatform: Android"
    })
    @GET("Locks/Own")
    Call<List<LockInfo>> getOwnedLocks(@Header("Authorization") String authorization);

    @GET("Offline/Locks")
    Call<OfflineData> getOfflineLocks(@Header("Authorization") String authorization, @Query("appId") String appGuid);

    /**
     * Both bounds go out as plain strings, so the caller must format them as the server expects
     * for UTC times.
     */
    @GET("Telemetry/All")
    Call<List<TelemetryData>> getTelemetry(@Header("Authorization") String authorization, @Query("startTimeUTC") String startTimeUtc, @Query("endTimeUTC") String endTimeUtc);

    @POST("AirBoltLocks/Unlock")
    Call<String> unlockAirBolt(@HeaderMap Map<String, String> headers, @Body UnlockRequest unlockRequest);

    @POST("NokeLocks/Unlock")
    Call<String> unlockNoke(@HeaderMap Map<String, String> headers, @Body NokeUnlockRequest nokeUnlockRequest);

    @POST("Offline/Telemetry")
    Call<Void> uploadTelemetry(@HeaderMap Map<String, String> headers, @Body TelemetryRequest telemetryRequest);

    @POST("Apps/Register")
    Call<String> registerApp(@HeaderMap Map<String, String> headers, @Body FcmTokenRequest request);

    /**
     * The lock serial is sent under the query name id, while the unlocked reports use lockId.
     */
    @POST("Locks/Locked")
    Call<Void> markLocked(@HeaderMap Map<String, String> headers, @Query("id") String serial);

    /**
     * Battery level goes out as a whole-number percentage query parameter; the SmartArmor and
     * access-lock variants below take the same pair.
     */
    @POST("AirBoltLocks/Unlocked")
    Call<Void> markAirBoltUnlocked(@HeaderMap Map<String, String> headers, @Query("lockId") String lockSerial, @Query("batteryLevelPercentage") int batteryLevel);

    /**
     * Sends clientId as a query parameter and the offline key as the request body.
     */
    @POST("Apps/Verify")
    Call<String> verifyApp(@HeaderMap Map<String, String> headers, @Query("clientId") String clientId, @Body OfflineKeyRequest key);

    @GET("Locks/SharedWithMe")
    Call<List<SharedLock>> getSharedLocks(@Header("Authorization") String authorization);

    @POST("SmartArmorLocks/Unlock")
    Call<String> unlockSmartArmor(@HeaderMap Map<String, String> headers, @Body UnlockRequest unlockRequest);

    @POST("SmartArmorLocks/Unlocked")
    Call<Void> markSmartArmorUnlocked(@HeaderMap Map<String, String> headers, @Query("lockId") String lockSerial, @Query("batteryLevelPercentage") int batteryLevel);

    @GET("LockPermissions/MyUpcoming")
    Call<List<UpcomingLock>> getUpcomingPermissions(@Header("Authorization") String authorization);

    @POST("CorvanAccessLocks/Unlock")
    Call<String> unlockAccessLock(@HeaderMap Map<String, String> headers, @Body UnlockRequest unlockRequest);

    @POST("CorvanAccessLocks/Unlocked")
    Call<Void> markAccessLockUnlocked(@HeaderMap Map<String, String> headers, @Query("lockId") String lockSerial, @Query("batteryLevelPercentage") int batteryLevel);
}
