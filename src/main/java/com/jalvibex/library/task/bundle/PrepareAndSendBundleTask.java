/*
 * Turns saved report generations into uploaded bundles on a background thread, moving each
 * generation through the states FormBundle, CreateIssue, UploadBundle, Cleanup and Complete. In
 * FormBundle it merges the video, writes the event, log and manifest files, zips them, takes the
 * zip's MD5 and saves the issue request. It then posts that request to the API, uploads the zip to
 * the endpoint that comes back, and deletes the generation. Each state change and error goes to
 * the listener. The session response is fetched once per run and reused by every later generation.
 * The run returns false when the SDK is killed or the session is invalid, the last caught error if
 * one occurred, and true otherwise.
 */
package com.jalvibex.library.task.bundle;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SdkContext;
import com.jalvibex.library.SdkException;
import com.jalvibex.library.SessionConfig;
import com.jalvibex.library.attachment.AttachmentWriter;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.events.filter.EventsFilter;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.network.ajax.AjaxEventReporter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleListener;
import com.jalvibex.library.send.SendManager;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DateUtils;
import com.jalvibex.library.util.DebugLog;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ZipUtils;
import com.jalvibex.library.video.VideoEditor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The task result wraps either a Boolean or a Throwable. Network and session failures that are
 * only reported to the listener do not change the final value.
 */
public class PrepareAndSendBundleTask extends AsyncTask<Void, Void, com.jalvibex.library.task.AsyncTaskResult<Boolean>> {

    private static final String LOG_TAG = PrepareAndSendBundleTask.class.getSimpleName();

    /*
    We declare here listener as volatile to ensure JMM guarantees hold.
     */
    private volatile SendBundleListener listener;

    /*
    We declare here attachmentsProvider as volatile to ensure JMM guarantees hold.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;

    /**
     * This token is written into each issue request twice: once when the request is built, and
     * again by setAuthTokens just before sending.
     */
    private final String appToken;

    /**
     * Generations are handled in list order and changed in place: BundleState and
     * CreateIssueResponse move forward on the same instances the listener receives.
     */
    private final List<GenerationInfo> generations;

    /**
     * One editor per task, used by both the trim-from-start merge and the fallback merge.
     */
    private final VideoEditor videoEditor;


    /**
     * The constructor only stores its arguments. Because the listener and attachments provider are
     * volatile, values set through the setters are visible to the worker thread.
     */
    public PrepareAndSendBundleTask(
        String appToken,
        List<GenerationInfo> generations) {

        videoEditor = new VideoEditor();

        this.appToken = appToken;
        this.generations = generations;
    }

    /**
     * With no provider, writeBundleFiles writes no custom attachments and the manifest lists none.
     */
    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    /**
     * Every listener call is guarded by a null check. With no listener, bundles are still formed,
     * sent and deleted, but the Complete state is only assigned inside that guard.
     */
    public void setListener(SendBundleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The whole run happens on the worker thread through sendBundles.
     */
    @Override
    protected com.jalvibex.library.task.AsyncTaskResult<Boolean> doInBackground(Void... params) {
        return sendBundles(params);
    }

    /**
     * Each generation goes through two guarded phases. The first forms the bundle, and a failure
     * there skips the generation. The second creates the issue, uploads the zip and cleans up.
     * Generations in any state other than SaveData and FormBundle skip the first phase and resume
     * in the second.
     */
    protected com.jalvibex.library.task.AsyncTaskResult<Boolean> sendBundles(Void... params) {

        // Stays null while nothing has been thrown. Each later failure overwrites it, so the last
        // error wins.
        com.jalvibex.library.task.AsyncTaskResult<Boolean> returnResult = null;
        // Shared across the loop, so the session is waited for at most once per run once it
        // succeeds.
        CreateSessionResponse createSessionResponse = null;

        // Process each of ready to send generation
        for (GenerationInfo generationInfo : generations) {

            // Generations still in SaveData are left for a later run.
            if (generationInfo.BundleState == GenerationInfo.State.SaveData) {
                continue;
            }

            // A killed SDK sends nothing more: the run stops and returns false.
            if (SdkContext.isKilled(SdkContext.getInstance().getContext())) {
                return new com.jalvibex.library.task.AsyncTaskResult<Boolean>(false);
            }

            SendBundleInfo sendBundleInfo = null;
            CreateIssueRequest createIssueRequest = null;
            SdkContext sdkContext;
            ResourceStore bundleSerializer;

            try {

                // Taken inside the try so that a failure here is reported like any other error for
                // this generation.
                sdkContext = SdkContext.getInstance();
                bundleSerializer = sdkContext.getResourceStore();

                if (generationInfo.BundleState == GenerationInfo.State.FormBundle) {

                    // Blocks until a pending save-data job finishes, so loadSendBundleInfo reads
                    // complete data. A failure of that job is rethrown by get() and lands in the
                    // catch below.
                    ScheduledFuture<?> saveDataScheduleResult = SdkContext.getInstance().getResourceStore().getSaveDataFuture();
                    if (saveDataScheduleResult != null) {
                        saveDataScheduleResult.get();
                    }

                    sendBundleInfo = bundleSerializer.loadSendBundleInfo(generationInfo.Generation, generationInfo.StorageType);

                    // The last fragment of an NDK crash can lack a duration, and the merge needs
                    // it.
                    if (sendBundleInfo.CrashInfo != null && sendBundleInfo.CrashInfo.isNdkCrash) {
                        restoreLastFragmentDuration(sendBundleInfo);
                    }

                    // A null result means the report is dropped, and the generation goes straight
                    // to Cleanup.
                    VideoEditor.MovieInfo movieInfo = prepareVideoMerge(sendBundleInfo, generationInfo);

                    if (movieInfo != null) {
                        DebugLog.debug(LOG_TAG, MessageFormat.format("MovieInfo with start timestamp {0}; end timestamp {1}", movieInfo.startTimestamp, movieInfo.endTimestamp), true);

                        // The order matters: writeBundleFiles sets has_jalvibex_error on the
                        // request and writes the zip, and the MD5 can only be taken once the zip
                        // exists.
                        createIssueRequest = buildCreateIssueRequest(movieInfo, sendBundleInfo);
                        writeBundleFiles(sendBundleInfo, movieInfo, generationInfo.Generation, generationInfo.StorageType, createIssueRequest);

                        createIssueRequest.bundle_md5 = computeBundleMd5(generationInfo);

                        // The saved request and session token let a later run resume from
                        // CreateIssue through loadCreateIssueRequest.
                        bundleSerializer.saveCreateIssueRequest(generationInfo.Generation, generationInfo.StorageType, createIssueRequest);

                        String sessionToken = sdkContext.getSessionConfig().getSessionToken();
                        bundleSerializer.saveSessionToken(generationInfo.Generation, sessionToken);

                        // The state only moves forward after every file and the request are saved,
                        // so a failure above leaves the generation in FormBundle to be formed
                        // again.
                        generationInfo.BundleState = GenerationInfo.State.CreateIssue;

                        if (listener != null) {
                            listener.onStateChanged(generationInfo);
                        }
                    }
                    else {
                        // Cleanup makes the second phase delete the dropped generation's files
                        // without sending anything.
                        generationInfo.BundleState = GenerationInfo.State.Cleanup;
                        if (listener != null) {
                            listener.onStateChanged(generationInfo);
                        }
                    }
                }
            }
            catch (Throwable throwable) {
                // If the listener itself throws inside reportError, the original throwable is
                // still returned. The continue skips the second phase for this generation.
                try {
                    returnResult = reportError(throwable, generationInfo, sendBundleInfo);
                } catch (Exception ex) {
                    DebugLog.error(LOG_TAG, "Failed to process error", ex);
                    returnResult = new com.jalvibex.library.task.AsyncTaskResult<Boolean>(throwable);
                }
                continue;
            }

            try {
                // The sending steps run only for states that isSendingFinished rejects. The
                // cleanup check further down runs either way.
                if (GenerationInfo.State.isSendingFinished(generationInfo.BundleState) == false) {

                    // Without a network the generation keeps its state, so a later run retries it,
                    // and returnResult is left unchanged.
                    if (sdkContext.getDeviceInfoProvider().getReachability(sdkContext.getContext()) == DeviceInfoProvider.Reachability.NotReachable) {

                        if (listener != null) {
                            listener.onError(
                                generationInfo,
                                null,
                                new SdkException("Network is unavailable").withReason(SdkException.Reason.NetworkUnavailable));
                        }

                        continue;
                    }

                    // The session is fetched lazily on the first generation that needs sending,
                    // after the session-init future completes.
                    if (createSessionResponse == null || createSessionResponse.result == null) {
                        SendManager.getInstance().getSessionInitFuture().get();
                        createSessionResponse = sdkContext.getSessionManager().getCreateSessionResponse();
                        // Because the cached response stays null, each following generation waits
                        // on the future and checks again.
                        if (createSessionResponse == null || createSessionResponse.result == null) {
                            if (listener != null) {
                                listener.onError(
                                    generationInfo,
                                    null,
                                    new SdkException("Failed to initialize session.")
                                        .withReason(SdkException.Reason.SessionNotInitialized));
                            }

                            continue;
                        }

                        // An invalid session ends the whole run with false, leaving the remaining
                        // generations untouched.
                        if (createSessionResponse.result.isInvalid) {
                            return new com.jalvibex.library.task.AsyncTaskResult<Boolean>(false);
                        }
                    }

                    // The request is null when the first phase did not build it in this run, such
                    // as when a generation resumes in CreateIssue or UploadBundle.
                    if (createIssueRequest == null) {
                        createIssueRequest = bundleSerializer.loadCreateIssueRequest(
                            generationInfo.Generation, generationInfo.StorageType);
                    }

                    // A request loaded from storage was saved under an earlier session, so the
                    // current access token replaces its token before every send.
                    setAuthTokens(createIssueRequest, createSessionResponse.result.access_token, appToken);

                    // This call can advance through CreateIssue, UploadBundle and Cleanup in one
                    // pass, so the check below may delete the generation in the same iteration.
                    createIssueAndUpload(createIssueRequest, generationInfo);
                }

                // If deleteGeneration returns false, the generation stays in Cleanup and a later
                // run retries the delete.
                if (generationInfo.BundleState == GenerationInfo.State.Cleanup &&
                    bundleSerializer.deleteGeneration(generationInfo.Generation)) {
                    if (listener != null) {
                        generationInfo.BundleState = GenerationInfo.State.Complete;
                        listener.onStateChanged(generationInfo);
                    }
                }
            }
            catch (Throwable throwable) {
                try {
                    returnResult = reportError(throwable, generationInfo, sendBundleInfo);
                } catch (Exception ex) {
                    DebugLog.error(LOG_TAG, "Failed to process error", ex);
                    returnResult = new com.jalvibex.library.task.AsyncTaskResult<Boolean>(throwable);
                }
            }
        }

        return returnResult == null ? new com.jalvibex.library.task.AsyncTaskResult<Boolean>(true) : returnResult;
    }

    // Restores duration that wasn't set for the last fragment in case of a crash.
    private static void restoreLastFragmentDuration(SendBundleInfo sendBundleInfo) throws IOException {

        // A generation with no fragments has nothing to restore.
        ArrayList<String> videoFragments = sendBundleInfo.VideoInfo.getKeys();
        if (videoFragments.size() == 0) {
            return;
        }

        // The newest fragment is the one whose timestamp is highest, not the one that comes last
        // in key order.
        String latestFragment = latestFragmentKey(videoFragments);
        VideoInfoItem latestFragmentInfo = sendBundleInfo.VideoInfo.get(latestFragment);
        if (latestFragmentInfo == null) {
            DebugLog.warn(LOG_TAG, "Failed to restore duration because of null VideoInfoItem for fragment with path: " + latestFragment );
            return;
        }

        if (latestFragmentInfo.DurationMs != null) {
            DebugLog.debug(LOG_TAG, "Last fragment duration is already set for crash, no need to restore it", true);
            return;
        }

        List<String> stabilizedFragments = Collections.singletonList(latestFragment);
        // The end comes from the events filter for this single fragment.
        long lastFragmentEndTs = SdkContext.getInstance().getEventsFilter().getFragmentsEndTimestamp(stabilizedFragments);
        // For example, a fragment starting at 5000 ms with a recorded end of 4800 ms is left
        // without a duration rather than given a negative one.
        if (lastFragmentEndTs < latestFragmentInfo.TimestampMs) {
            DebugLog.warn(LOG_TAG, MessageFormat.format("Restored end timestamp {0} that is smaller than start timestamp {1}", lastFragmentEndTs, latestFragmentInfo.TimestampMs));
            return;
        }
        // Sets the end timestamp on the item held in VideoInfo, so the merge that follows sees it.
        latestFragmentInfo.setEndTimestamp(lastFragmentEndTs);
    }

    /**
     * A linear scan over fragment timestamps: keys with timestamps 100, 300 and 200 return the one
     * with 300. On a tie the earlier key is kept. The list must not be empty because of get(0),
     * which the caller ensures.
     */
    private static String latestFragmentKey(List<String> fragments) {
        String latest = fragments.get(0);
        for (int i = 1; i < fragments.size(); i++) {
            String current = fragments.get(i);
            if (ResourceStore.getFragmentTimestamp(current) > ResourceStore.getFragmentTimestamp(latest)) {
               latest = current;
            }
        }

        return latest;
    }


    /**
     * Merges the recorded fragments into one movie of at most getMaxRecordingSeconds, for example
     * 60 s gives 60000 ms. If the trim-from-start merge throws, it falls back to mergeFragments.
     * It returns null when a bug report is dropped for critical disk memory, or a crash the
     * server said not to send again.
     */
    private VideoEditor.MovieInfo prepareVideoMerge(SendBundleInfo sendBundleInfo, GenerationInfo generationInfo) {

        // Updated before any early return, so a dropped or video-less report still carries a
        // current no-video reason.
        sendBundleInfo.updateNoVideoReason();

        SessionConfig sdkConfig = SdkContext.getInstance().getSessionConfig();

        // The long literal makes the product long, so a limit of 60 seconds gives 60000 ms with no
        // int overflow.
        long movieDuration = sdkConfig.getMaxRecordingSeconds() * 1000L;
        ResourceStore serializer = SdkContext.getInstance().getResourceStore();
        String videoFile = serializer.getVideoFilePath(generationInfo.Generation, generationInfo.StorageType);
        // The fragment list is looked up with the current session token, while the output path
        // uses the generation's own storage type.
        String[] fragmentFiles = serializer.getVideoFragmentFiles(generationInfo.Generation, sdkConfig.getSessionToken());

        boolean isCrashOrError = sendBundleInfo.Type == Report.Type.Crash || sendBundleInfo.Type == Report.Type.Error;

        // Crash and error reports are kept even when disk memory is critical
        if (!isCrashOrError && VideoEditor.isDiskMemoryCritical(fragmentFiles, sendBundleInfo.VideoInfo)) {
            Log.w(Jalvibex.LOG_TAG, "Drop report because the level of disk memory is critical.");
            DebugLog.warn(LOG_TAG, "Drop report because the level of disk memory is critical.");
            return null;
        }

        if (SdkContext.getInstance().getCrashFilter().isIgnored(sendBundleInfo.CrashInfo)) {
            return null;
        }

        try {
            // Passed through so the merge can use the restored duration of the last NDK crash
            // fragment.
            boolean isNdkCrash = sendBundleInfo.CrashInfo != null && sendBundleInfo.CrashInfo.isNdkCrash;
            return videoEditor.mergeAndTrimFromStart(fragmentFiles, videoFile, movieDuration, sendBundleInfo.VideoInfo, isNdkCrash);
        }
        catch (Exception ex) {
            DebugLog.error(LOG_TAG, "Failed to perform VideoEditor.mergeAndTrimFromStart() method", ex);
            // Fallback to standard video processing algorithm
            return videoEditor.mergeFragments(fragmentFiles, videoFile, movieDuration, sendBundleInfo.VideoInfo);
        }
    }

    /**
     * Notifies the listener with whatever bundle info was loaded, which may be null, and wraps the
     * throwable as the task result. Any exception from the listener propagates to the caller's
     * fallback.
     */
    private com.jalvibex.library.task.AsyncTaskResult<Boolean> reportError(
        Throwable throwable,
        GenerationInfo generationInfo,
        SendBundleInfo sendBundleInfo) {

        if (listener != null) {
            listener.onError(generationInfo, sendBundleInfo, throwable);
        }
        return new com.jalvibex.library.task.AsyncTaskResult<Boolean>(throwable);
    }

    /**
     * Streams the zip through a DigestInputStream and Base64-encodes the 16-byte MD5 without line
     * breaks, which gives 24 characters. It returns null when MD5 is missing or reading fails, so
     * bundle_md5 can be null.
     */
    private static String computeBundleMd5(GenerationInfo generationInfo) {

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            DebugLog.error(LOG_TAG, "No MD5 algorithm", ex);
            return null;
        }

        String bundleFile = SdkContext.getInstance().getResourceStore().getBundleFilePath(
            generationInfo.Generation, generationInfo.StorageType);

        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        DigestInputStream digestInputStream = null;

        try {
            fileInputStream = new FileInputStream(bundleFile);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            digestInputStream = new DigestInputStream(bufferedInputStream, messageDigest);

            byte[] buffer = new byte[8192];
            while (digestInputStream.read(buffer) != -1);

            byte[] digest = messageDigest.digest();
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (IOException ex) {
            DebugLog.error(LOG_TAG, "Message digest calculation failed", ex);
        }
        finally {
            if (digestInputStream != null) {
                try { digestInputStream.close(); } catch (IOException ignored) {}
            }

            if (bufferedInputStream != null) {
                try { bufferedInputStream.close(); } catch (IOException ignored) {}
            }

            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (IOException ignored) {}
            }
        }
        return null;
    }

    /**
     * The two steps are gated on BundleState. A generation that saved its CreateIssueResponse and
     * reached UploadBundle in an earlier run skips straight to the upload.
     */
    private void createIssueAndUpload(CreateIssueRequest createIssueRequest, GenerationInfo generationInfo)
        throws IOException, SdkException {

        JalvibexService apiService = SendManager.getInstance().getRetrofit().create(JalvibexService.class);
        File bundleFile = new File(SdkContext.getInstance().getResourceStore().getBundleFilePath(generationInfo.Generation, generationInfo.StorageType));

        if (generationInfo.BundleState == GenerationInfo.State.CreateIssue) {
            // The size is taken from the zip on disk just before posting. File.length gives 0 for
            // a missing file.
            createIssueRequest.bundle_size = bundleFile.length();
            Response<CreateIssueResponse> response = apiService.createIssueStep1(createIssueRequest).execute();
            // The short-circuit matters: an unsuccessful response has no body, so body() is only
            // read after isSuccessful passes.
            if (!response.isSuccessful() || !response.body().ok || response.body().error != null) {
                handleCreateIssueError(generationInfo, createIssueRequest, response);
                return;
            } else {
                generationInfo.CreateIssueResponse = response.body();
            }

            // An empty endpoint returns with the state still CreateIssue, so a later run posts the
            // request again.
            if (StringUtils.isNullOrEmpty(generationInfo.CreateIssueResponse.result.endpoint)) {
                DebugLog.warn(LOG_TAG, "Endpoint is null or empty in response " + generationInfo.CreateIssueResponse);
                return;
            } else {
                DebugLog.debug(LOG_TAG, "Endpoint for generation " + generationInfo.Generation + " is " + generationInfo.CreateIssueResponse.result.endpoint, true);
            }

            generationInfo.BundleState = GenerationInfo.State.UploadBundle;

            if (listener != null) {
                listener.onStateChanged(generationInfo);
            }
        }

        if (generationInfo.BundleState == GenerationInfo.State.UploadBundle) {
            // A separate client is built for each upload, allowing modern TLS or cleartext, with
            // 60-second connect, read and write timeouts.
            OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(
                        okhttp3.ConnectionSpec.MODERN_TLS,
                        okhttp3.ConnectionSpec.CLEARTEXT)
                )
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

            LoadStatus loadStatus;
            AmazonService amazonService = new AmazonService();
            Exception exception = null;

            try {
                okhttp3.Response uploadResponse = amazonService.uploadBundle(
                    httpClient,
                    generationInfo.CreateIssueResponse.result.endpoint,
                    bundleFile,
                    "",
                    createIssueRequest.bundle_md5);
                // A non-2xx upload becomes a failure carrying an IOException with the HTTP code,
                // just like a transport exception.
                loadStatus = uploadResponse.isSuccessful() ? LoadStatus.Completed : LoadStatus.Failed;
                if (loadStatus == LoadStatus.Failed) {
                    exception = new IOException("Bundle upload answered HTTP " + uploadResponse.code());
                }
            }
            catch (IOException amazonEx) {
                loadStatus = LoadStatus.Failed;

                exception = amazonEx;
            }

            // When the generation does not ask to notify the server, the failure is reported and
            // the state stays UploadBundle for a retry. Otherwise it is only logged and the bundle
            // is treated as uploaded.
            if (loadStatus == LoadStatus.Failed) {

                if (!generationInfo.NotifyServerOnBundleUploadError) {

                    if (listener != null) {
                        listener.onError(generationInfo, null, exception);
                    }

                    return;
                }
                else {
                    DebugLog.error(LOG_TAG, "Loading to Amazon failed", exception);
                }
            }

            DebugLog.debug(LOG_TAG,
                MessageFormat.format("Loaded bundleFile ( {0} B) for generation {1} to {2}",
                    bundleFile.length(),
                    generationInfo.Generation,
                    generationInfo.CreateIssueResponse.result.endpoint), true);


            // Reached on success, and also after a logged failure when
            // NotifyServerOnBundleUploadError is set.
            SdkContext.getInstance().getResourceStore().onBundleUploaded(generationInfo.StorageType);

            generationInfo.BundleState = GenerationInfo.State.Cleanup;

            if (listener != null) {
                listener.onStateChanged(generationInfo);
            }
        }
    }

    /**
     * Handles the error codes found in a parsed error body. Codes 12003, 12004 and 99099 move the
     * generation to Cleanup. Code 14002 only resets the session. Anything else, including a
     * response with no body, throws, which leaves the state CreateIssue for the caller's error
     * path.
     */
    private void handleCreateIssueError(
        GenerationInfo generationInfo,
        CreateIssueRequest createIssueRequest,
        Response<CreateIssueResponse> response) throws SdkException {

        // A non-2xx response has no body; it is reported with its error body below.
        com.jalvibex.library.serverapi.data.Error error = response.body() != null ? response.body().error : null;

        // Set to false only for code 14002, so that generation keeps its state and is sent again
        // once a session exists.
        boolean updateBundle = true;

        // With code 12003 the issue is only logged, then dropped through Cleanup below.
        if (error != null && error.code == 12003) {
            DebugLog.debug(LOG_TAG, "Server asked not upload and drop the issue", true);
        } else if (error != null && error.code == 12004) {
            DebugLog.debug(LOG_TAG, "Server asked not upload and drop the crash", true);

            // Registers the request's signatures with the crash filter that prepareVideoMerge
            // consults before merging.
            SdkContext.getInstance().getCrashFilter().ignoreSignatures(createIssueRequest.signatures);
        } else if (error != null && error.code == 14002) {

            // Clears the stored session in the session manager. The response cached inside
            // sendBundles for this run is not touched.
            SdkContext.getInstance().getSessionManager().setCreateSessionResponse((CreateSessionResponse) null);
            updateBundle = false;

            if (listener != null) {
                listener.onError(
                    generationInfo,
                    null,
                    new SdkException("Session not found.").withReason(SdkException.Reason.SessionNotInitialized));
            }
        } else if (error != null && error.code == 99099) {
            DebugLog.info(LOG_TAG, "Server asked to kill SDK");
            // After the kill, the next loop iteration's isKilled check ends the run with false.
            SdkContext.getInstance().kill();
        } else {
            // The thrown SdkException is caught by the second-phase catch in sendBundles and
            // reported through reportError.
            throw new SdkException(buildErrorMessage(response, error));
        }

        if (updateBundle) {
            // Reaching this line requires a parsed error, so the body is non-null here.
            generationInfo.CreateIssueResponse = response.body();
            generationInfo.BundleState = GenerationInfo.State.Cleanup;

            if (listener != null) {
                listener.onStateChanged(generationInfo);
            }
        }
    }

    /**
     * For example, an error plus an error body give a message of the form
     * "PrepareAndSendBundleTask failed with error: [<error><line separator>error body: <text>]".
     * Reading the error body consumes it, and a read failure just leaves that part out.
     */
    private String buildErrorMessage(Response<?> response, com.jalvibex.library.serverapi.data.Error error) {
        StringBuilder errorBuilder = new StringBuilder();

        if (error != null) {
            errorBuilder.append(error).append(StringUtils.getLineSeparator());
        }

        try {
            if (response.errorBody() != null) {
                errorBuilder.append("error body: ").append(response.errorBody().string());
            }
        } catch (IOException ignored) { }

        return "PrepareAndSendBundleTask failed with error: [" + errorBuilder.toString() + "]";
    }


    private void setAuthTokens(CreateIssueRequest createIssueRequest, String sessionToken, String appToken) {
        createIssueRequest.access_token = sessionToken;
        createIssueRequest.app_token = appToken;
    }

    /**
     * Builds the request from the bundle info and picks created_on. A movie end of 0 for a crash
     * whose CrashInfo timestamp is 5000 uses 5000. A bug report whose movie end is 0 falls back to
     * the current time.
     */
    private CreateIssueRequest buildCreateIssueRequest(
        VideoEditor.MovieInfo movieInfo,
        SendBundleInfo sendBundleInfo) {

        CreateIssueRequest issueRequest = sendBundleInfo.toCreateIssueRequest();

        issueRequest.app_token = appToken;
        long eventTimestamp = movieInfo.endTimestamp;
        long timestamp;
        if (eventTimestamp == 0 && sendBundleInfo.Type == Report.Type.Crash && sendBundleInfo.CrashInfo != null) {
            // No end timestamp was recorded for the crash, so the crash timestamp is used instead.
            timestamp = sendBundleInfo.CrashInfo.timestamp;
        }
        else {
            timestamp = eventTimestamp;
        }

        // Also covers a crash whose own timestamp is 0.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }

        issueRequest.created_on = DateUtils.formatDate(timestamp);
        issueRequest.environment = sendBundleInfo.Environment;

        return issueRequest;
    }

    /**
     * Writes every bundle file for one generation, collects each file's zip item, and zips them
     * all into the bundle path that computeBundleMd5 and the upload read later. Custom attachments
     * come first in the zip list.
     */
    private void writeBundleFiles(
            SendBundleInfo sendBundleInfo,
            VideoEditor.MovieInfo movieInfo,
            int generation, StorageType storageType, CreateIssueRequest createIssueRequest) throws IOException {

        ResourceStore bundleSerializer = SdkContext.getInstance().getResourceStore();
        EventsFilter eventsFilter = SdkContext.getInstance().getEventsFilter();
        List<ZipUtils.ZipItem> filesToZip = new ArrayList<ZipUtils.ZipItem>();
        ArrayList<AttachmentWriter.AttachedFile> customAttachedFiles = null;

        if (attachmentsProvider != null) {
            Report report = new Report(sendBundleInfo.Type, sendBundleInfo.Severity);
            String rootPath = bundleSerializer.getAttachmentsPath(generation, storageType);
            // Attachments are stored under this root inside the archive, and buildManifest joins
            // the root with each file name.
            String bundleRootName = "attachments";
            customAttachedFiles = AttachmentWriter.writeAttachments(attachmentsProvider.getAttachments(report), rootPath, bundleRootName);
            for (AttachmentWriter.AttachedFile attachedFile : customAttachedFiles) {
                filesToZip.add(attachedFile.zipItem);
            }
        }

        // Checked once and shared by the manifest and the zip list, so the two cannot disagree
        // about the screenshot.
        boolean screenshotExists = bundleSerializer.hasScreenshot(generation, storageType);
        Manifest manifest = buildManifest(sendBundleInfo, movieInfo, customAttachedFiles, screenshotExists);

        String manifestJsonString = JsonUtils.toJsonString(manifest.toJsonObject());

        String manifestFilePath = bundleSerializer.getManifestFilePath(generation, storageType);

        // The false argument overwrites any manifest left from an earlier attempt.
        FileUtils.write(new File(manifestFilePath), manifestJsonString, Charset.defaultCharset(), false);

        String eventsJsonFilePath = bundleSerializer.getEventsFilePath(generation, storageType);
        // Each stream writer gets the same segments and movie start, so its times line up with the
        // merged video.
        eventsFilter.writeEvents(movieInfo.segments, movieInfo.startTimestamp, eventsJsonFilePath);

        String userEventsJsonFilePath = bundleSerializer.getUserEventsFilePath(generation, storageType);
        eventsFilter.writeUserEvents(movieInfo.segments, movieInfo.startTimestamp, userEventsJsonFilePath);

        String sysTracesJsonFilePath = bundleSerializer.getSystemTracesFilePath(generation, storageType);
        eventsFilter.writeSystemTraces(movieInfo.segments, movieInfo.startTimestamp, sysTracesJsonFilePath);

        String userTracesJsonFilePath = bundleSerializer.getUserTracesFilePath(generation, storageType);
        eventsFilter.writeUserTraces(movieInfo.segments, movieInfo.startTimestamp, userTracesJsonFilePath);

        String sysLogsJsonFilePath = bundleSerializer.getSystemLogsFilePath(generation, storageType);
        eventsFilter.writeSystemLogs(movieInfo.segments, movieInfo.startTimestamp, sysLogsJsonFilePath);

        String userLogsJsonFilePath = bundleSerializer.getUserLogsFilePath(generation, storageType);
        eventsFilter.writeUserLogs(movieInfo.segments, movieInfo.startTimestamp, userLogsJsonFilePath);

        // The web bridge's calls join the network events, timed by their start.
        for (JSONObject ajaxEvent : AjaxEventReporter.takeNetworkEvents()) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = ajaxEvent.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, ajaxEvent.opt(key));
            }
            // These events must be added before writeNetworkEvents below, or they would not appear
            // in this bundle.
            eventsFilter.addEvent(EventsFilter.Kind.NetworkEvents, ajaxEvent.optLong("start"), data);
        }

        String netEventsJsonFilePath = bundleSerializer.getNetworkEventsFilePath(generation, storageType);
        eventsFilter.writeNetworkEvents(movieInfo.segments, movieInfo.startTimestamp, netEventsJsonFilePath);

        String sdkErrorsJsonFilePath = bundleSerializer.getSdkErrorsFilePath(generation, storageType);

        // Sets has_jalvibex_error on the request before the caller saves it.
        createIssueRequest.has_jalvibex_error = eventsFilter.writeSdkErrors(sdkErrorsJsonFilePath);

        // These nine files are zipped for every bundle, matching the streams that the manifest
        // always lists.
        filesToZip.addAll(CollectionUtils.toList(new ZipUtils.ZipItem[]{
            new ZipUtils.ZipItem(bundleSerializer.getManifestFilePath(generation, storageType)),
            new ZipUtils.ZipItem(eventsJsonFilePath),
            new ZipUtils.ZipItem(userEventsJsonFilePath),
            new ZipUtils.ZipItem(sysTracesJsonFilePath),
            new ZipUtils.ZipItem(userTracesJsonFilePath),
            new ZipUtils.ZipItem(sysLogsJsonFilePath),
            new ZipUtils.ZipItem(userLogsJsonFilePath),
            new ZipUtils.ZipItem(sdkErrorsJsonFilePath),
            new ZipUtils.ZipItem(netEventsJsonFilePath)}));

        // The video is zipped under the same condition that buildManifest uses to list it.
        if (movieInfo.hasVideo) {
            filesToZip.add(new ZipUtils.ZipItem(bundleSerializer.getVideoFilePath(generation, storageType)));
        }

        // Crash and error reports get a crash file only when CrashInfo exists, and the manifest
        // lists it only then.
        if (sendBundleInfo.Type != Report.Type.Bug) {
            if (sendBundleInfo.CrashInfo != null) {
                String crashJsonString = JsonUtils.toJsonString(sendBundleInfo.CrashInfo.toJsonObject());
                FileUtils.write(new File(bundleSerializer.getCrashFilePath(generation, storageType)), crashJsonString, Charset.defaultCharset(), false);
                filesToZip.add(new ZipUtils.ZipItem(bundleSerializer.getCrashFilePath(generation, storageType)));
            }
            else {
                DebugLog.warn(LOG_TAG, MessageFormat.format("sendBundleInfo.Type = {0}, but crash info is null", sendBundleInfo.Type));
            }
        }

        if (screenshotExists) {
            filesToZip.add(new ZipUtils.ZipItem(bundleSerializer.getScreenshotFilePath(generation, storageType)));
        }

        // The zip is the last step, so every file above must already be on disk.
        ZipUtils.zip(filesToZip.toArray(new ZipUtils.ZipItem[filesToZip.size()]), bundleSerializer.getBundleFilePath(generation, storageType));
    }

    /**
     * Lists every stream in the bundle. Video appears only when the movie has video, and
     * no_video_reason is given otherwise. Screenshot and custom attachments are optional. The
     * touch, trace, event, log and network streams are always listed. A crash stream is listed for
     * every type except Bug that has CrashInfo.
     */
    private Manifest buildManifest(
            SendBundleInfo sendBundleInfo,
            VideoEditor.MovieInfo movieInfo,
            ArrayList<AttachmentWriter.AttachedFile> customAttachedFiles,
            boolean screenshotExists) {

        Manifest manifest = new Manifest();
        // The manifest id is the bundle id from the video info, and the list of files starts
        // empty.
        manifest.version = 1;
        manifest.id = sendBundleInfo.VideoInfo.getBundleId();
        manifest.files = new ArrayList<Stream>();

        // If the user attributes fail to serialize, attrs stays unset and the rest of the manifest
        // is still built.
        try {
            manifest.attrs = JsonUtils.toJsonObject(sendBundleInfo.UserAttributes);
        } catch (JSONException ex) {
            DebugLog.error(LOG_TAG, "Failed to serialize user attributes", ex);
        }

        SessionConfig sdkConfig = SdkContext.getInstance().getSessionConfig();

        if (movieInfo.hasVideo) {
            Stream video = new Stream();
            video.name = "Video";
            video.type = Stream.Type.Video.toString();
            video.video_attrs = sdkConfig.getVideoAttrs();
            // The file name comes from the current session token.
            video.filename = ResourceStore.getVideoFileName(SdkContext.getInstance().getSessionConfig().getSessionToken());
            manifest.files.add(video);
        } else {
            manifest.no_video_reason = sendBundleInfo.NoVideoReason.toString();
            DebugLog.info(LOG_TAG, "no_video_reason: " + manifest.no_video_reason);
        }

        if (screenshotExists) {
            Stream screenshot = new Stream();
            screenshot.name = "Screenshot";
            screenshot.type = Stream.Type.Screenshot.toString();
            screenshot.filename = ResourceStore.getScreenshotFileName();
            screenshot.attrs = sendBundleInfo.ScreenshotAttrs;

            manifest.files.add(screenshot);
        }

        if (!CollectionUtils.isNullOrEmpty(customAttachedFiles)) {
            // Each attachment gets attachment_{i} as its default name, for example attachment_2
            // for the third. That default goes to getFileName, and the result is joined with the
            // item's path in the archive.
            for (int i = 0; i < customAttachedFiles.size(); ++i) {
                AttachmentWriter.AttachedFile attachmentHolder = customAttachedFiles.get(i);
                Stream attachment = new Stream();
                attachment.name = attachmentHolder.attachment.getName();
                attachment.type = Stream.Type.CustomAttachment.toString();
                attachment.filename = FilenameUtils.concat(
                        attachmentHolder.zipItem.pathInArchive, attachmentHolder.attachment.getFileName(MessageFormat.format("attachment_{0}", i)));
                manifest.files.add(attachment);
            }
        }
        Stream touches = new Stream();
        touches.name = "Touches";
        touches.type = Stream.Type.Touch.toString();
        touches.filename = ResourceStore.getTouchesFileName();

        Stream systemTraces = new Stream();
        systemTraces.name = "System Traces";
        systemTraces.type = Stream.Type.Traces.toString();
        systemTraces.filename = ResourceStore.getSystemTracesFileName();

        Stream userTraces = new Stream();
        userTraces.name = "User Traces";
        userTraces.type = Stream.Type.Traces.toString();
        userTraces.filename = ResourceStore.getUserTracesFileName();

        Stream systemEvents = new Stream();
        systemEvents.name = "System Events";
        systemEvents.type = Stream.Type.Events.toString();
        systemEvents.filename = ResourceStore.getSystemEventsFileName();

        Stream userEvents = new Stream();
        userEvents.name = "User Events";
        userEvents.type = Stream.Type.Events.toString();
        userEvents.filename = ResourceStore.getUserEventsFileName();

        Stream systemLogs = new Stream();
        systemLogs.name = "Logs";
        systemLogs.type = Stream.Type.Log.toString();
        systemLogs.log_attrs = new LogAttrs().withFormat("logcat");
        systemLogs.filename = ResourceStore.getLogsFileName();

        Stream userLogs = new Stream();
        userLogs.name = "Internal Logs";
        userLogs.type = Stream.Type.InternalLog.toString();
        userLogs.filename = ResourceStore.getInternalLogsFileName();

        Stream networkEvents = new Stream();
        networkEvents.name = "Network Events";
        networkEvents.type = Stream.Type.Network.toString();
        networkEvents.filename = ResourceStore.getNetworkEventsFileName();

        // The order in the manifest is: video, screenshot, attachments, these eight streams, then
        // crash.
        manifest.files.add(touches);
        manifest.files.add(systemTraces);
        manifest.files.add(userTraces);
        manifest.files.add(systemEvents);
        manifest.files.add(userEvents);
        manifest.files.add(systemLogs);
        manifest.files.add(userLogs);
        manifest.files.add(networkEvents);

        if (sendBundleInfo.Type != Report.Type.Bug && sendBundleInfo.CrashInfo != null) {
            Stream crash = new Stream();
            crash.name = "Crash";
            crash.type = Stream.Type.Crash.toString();
            crash.filename = ResourceStore.getCrashFileName();
            manifest.files.add(crash);
        }

        // The manifest time comes from the merged movie info.
        manifest.time = movieInfo.getTime();

        return manifest;
    }
}
