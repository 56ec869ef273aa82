/*
 * Maps a generation number and StorageType to the files and directories of that generation, and
 * reads and writes its JSON files with Gson. The SendBundleInfo save is handed to a single
 * background thread, and its future is kept so other code can wait for the recorded data to reach
 * disk. The other saves and loads run on the caller's thread and throw IOException on failure.
 * deleteGeneration clears both storage roots. saveGenerationInfo writes only into a directory that
 * still exists, so a state save that comes after a delete does not bring the generation back.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.SdkContext;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.DebugLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The files of each report generation, in jalvibex/GENERATION/ under the app's files or cache
 * directory (its StorageType): the report's metadata and state, the bundle's files and the zip.
 * The recorded fragments, fragments/SESSIONTOKEN_STARTMS.mp4, are always under the files directory.
 * The bundle's files have the names its manifest lists; the touches and the system events share
 * one file.
 */
public class ResourceStore {

    private static final String LOG_TAG = ResourceStore.class.getSimpleName();

    private static final String MANIFEST = "manifest.json";
    private static final String EVENTS = "events.json";
    private static final String USER_EVENTS = "userEvents.json";
    private static final String SYSTEM_TRACES = "systemTraces.json";
    private static final String USER_TRACES = "userTraces.json";
    private static final String LOGS = "logs.json";
    private static final String INTERNAL_LOGS = "internalLogs.json";
    private static final String NETWORK_EVENTS = "networkEvents.json";
    private static final String SDK_ERRORS = "sdkErrors.json";
    private static final String CRASH = "crash.json";
    private static final String SCREENSHOT = "screenshot.png";
    private static final String BUNDLE = "bundle.zip";
    private static final String ATTACHMENTS = "attachments";
    private static final String FRAGMENTS = "fragments";
    private static final String SEND_BUNDLE_INFO = "sendBundleInfo.json";
    private static final String CREATE_ISSUE_REQUEST = "createIssueRequest.json";
    private static final String GENERATION_INFO = "generation.json";
    private static final String SESSION_TOKEN = "sessionToken.txt";

    private final Context context;

    /**
     * A single thread, so background saves run one at a time, in the order they were scheduled.
     */
    private final ScheduledExecutorService saveExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds only the most recently scheduled save. Each new call to saveSendBundleInfo replaces
     * it.
     */
    private volatile ScheduledFuture<?> saveDataFuture;

    public ResourceStore(Context context) {
        this.context = context;
    }

    /** The last save of recorded data, or null. */
    public ScheduledFuture<?> getSaveDataFuture() {
        return saveDataFuture;
    }

    /** Saves a recorded report's metadata in the background. */
    public ScheduledFuture<?> saveSendBundleInfo(final int generation, final StorageType storageType, final SendBundleInfo sendBundleInfo) {
        // The zero delay runs the task as soon as the thread is free. An IOException from save is
        // not thrown here; it comes out of the future's get as an ExecutionException.
        saveDataFuture = saveExecutor.schedule(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                // The object is turned into JSON when the task runs, not when it is scheduled. Any
                // changes the caller makes to it in between end up in the file.
                save(file(generation, storageType, SEND_BUNDLE_INFO), sendBundleInfo);
                return null;
            }
        }, 0, TimeUnit.MILLISECONDS);
        return saveDataFuture;
    }

    public SendBundleInfo loadSendBundleInfo(int generation, StorageType storageType) throws IOException {
        // This throws when the file is missing or unreadable. Gson returns null when the file is
        // empty.
        return load(file(generation, storageType, SEND_BUNDLE_INFO), SendBundleInfo.class);
    }

    public void saveCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest request) throws IOException {
        save(file(generation, storageType, CREATE_ISSUE_REQUEST), request);
    }

    public CreateIssueRequest loadCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        return load(file(generation, storageType, CREATE_ISSUE_REQUEST), CreateIssueRequest.class);
    }

    public void saveSessionToken(int generation, String sessionToken) throws IOException {
        // The session token is always stored in Internal storage, whatever storage type the
        // generation uses.
        FileUtils.write(file(generation, StorageType.Internal, SESSION_TOKEN), sessionToken, StandardCharsets.UTF_8);
    }

    /** Keeps the generation's state, except once the generation is deleted. */
    public void saveGenerationInfo(GenerationInfo generationInfo) throws IOException {
        File dir = generationDir(generationInfo.Generation, generationInfo.StorageType);
        // FileUtils.write creates missing parent directories. Without this check, a late state
        // save would recreate a generation that deleteGeneration had already removed.
        if (dir.isDirectory()) {
            save(new File(dir, GENERATION_INFO), generationInfo);
        }
    }

    /** Deletes every file of the generation; true when none is left. */
    public boolean deleteGeneration(int generation) {
        boolean deleted = true;
        // Both roots are cleared because the caller passes only the number. deleteQuietly swallows
        // errors, so success is checked afterwards. A directory that never existed counts as
        // deleted.
        for (StorageType storageType : StorageType.values()) {
            File dir = generationDir(generation, storageType);
            FileUtils.deleteQuietly(dir);
            deleted &= !dir.exists();
        }
        return deleted;
    }

    public void onBundleUploaded(StorageType storageType) {
        DebugLog.debug(LOG_TAG, "Bundle uploaded from " + storageType + " storage", true);
    }

    /** The merged movie, named for the current session as the manifest lists it. */
    public String getVideoFilePath(int generation, StorageType storageType) {
        // The file name comes from the current session's token, not from a token saved with the
        // generation.
        return path(generation, storageType, getVideoFileName(SdkContext.getInstance().getSessionConfig().getSessionToken()));
    }

    /** The session's recorded fragments of the generation. */
    public String[] getVideoFragmentFiles(int generation, final String sessionToken) {
        // listFiles returns null when the fragments directory is missing or unreadable. The next
        // step turns that into an empty array.
        File[] files = new File(generationDir(generation, StorageType.Internal), FRAGMENTS).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The "_" is part of the prefix, so token "ab" does not pick up fragments of a
                // session named "abc".
                return name.startsWith(sessionToken + "_");
            }
        });
        String[] paths = new String[files == null ? 0 : files.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files[i].getPath();
        }
        // The sort is by string. Names share the token prefix, so start times with the same number
        // of digits sort oldest first. For example, ab_1700000000000.mp4 comes before
        // ab_1700000005000.mp4.
        Arrays.sort(paths);
        return paths;
    }

    public String getBundleFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, BUNDLE);
    }

    public String getAttachmentsPath(int generation, StorageType storageType) {
        return path(generation, storageType, ATTACHMENTS);
    }

    public boolean hasScreenshot(int generation, StorageType storageType) {
        return file(generation, storageType, SCREENSHOT).isFile();
    }

    public String getScreenshotFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, SCREENSHOT);
    }

    public String getManifestFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, MANIFEST);
    }

    public String getEventsFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, EVENTS);
    }

    public String getUserEventsFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, USER_EVENTS);
    }

    public String getSystemTracesFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, SYSTEM_TRACES);
    }

    public String getUserTracesFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, USER_TRACES);
    }

    public String getSystemLogsFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, LOGS);
    }

    public String getUserLogsFilePath(int generation, StorageType storageType) {
        // The user logs stream is stored in the file that getInternalLogsFileName names.
        return path(generation, storageType, INTERNAL_LOGS);
    }

    public String getNetworkEventsFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, NETWORK_EVENTS);
    }

    public String getSdkErrorsFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, SDK_ERRORS);
    }

    public String getCrashFilePath(int generation, StorageType storageType) {
        return path(generation, storageType, CRASH);
    }

    /** The start time in a fragment's name. */
    public static long getFragmentTimestamp(String fragmentKey) {
        String name = new File(fragmentKey).getName();
        // The time is taken between the last "_" and the last ".", so a token that itself contains
        // underscores still works. For example, "fragments/a_b_1700000000000.mp4" gives
        // 1700000000000. A name with no "." or with a non-numeric time throws.
        return Long.parseLong(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')));
    }

    public static String getVideoFileName(String sessionToken) {
        return sessionToken + ".mp4";
    }

    public static String getScreenshotFileName() {
        return SCREENSHOT;
    }

    public static String getTouchesFileName() {
        return EVENTS;
    }

    public static String getSystemTracesFileName() {
        return SYSTEM_TRACES;
    }

    public static String getUserTracesFileName() {
        return USER_TRACES;
    }

    public static String getSystemEventsFileName() {
        return EVENTS;
    }

    public static String getUserEventsFileName() {
        return USER_EVENTS;
    }

    public static String getLogsFileName() {
        return LOGS;
    }

    public static String getInternalLogsFileName() {
        return INTERNAL_LOGS;
    }

    public static String getNetworkEventsFileName() {
        return NETWORK_EVENTS;
    }

    public static String getCrashFileName() {
        return CRASH;
    }

    private File root(StorageType storageType) {
        // Any value other than Cache, including null, resolves to the files directory.
        return new File(storageType == StorageType.Cache ? context.getCacheDir() : context.getFilesDir(), "jalvibex");
    }

    private File generationDir(int generation, StorageType storageType) {
        return new File(root(storageType), String.valueOf(generation));
    }

    private File file(int generation, StorageType storageType, String name) {
        return new File(generationDir(generation, storageType), name);
    }

    private String path(int generation, StorageType storageType, String name) {
        return file(generation, storageType, name).getPath();
    }

    private static void save(File file, Object object) throws IOException {
        // FileUtils.write replaces an existing file and creates the generation directory if it is
        // missing.
        FileUtils.write(file, JsonUtils.GSON.toJson(object), StandardCharsets.UTF_8);
    }

    private static <T> T load(File file, Class<T> type) throws IOException {
        // Gson returns null when the file is empty.
        return JsonUtils.GSON.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), type);
    }
}
