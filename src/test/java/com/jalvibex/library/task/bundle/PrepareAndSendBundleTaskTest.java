package com.jalvibex.library.task.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.jalvibex.library.JalvibexContext;
import com.jalvibex.library.SdkContext;
import com.jalvibex.library.SessionConfig;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.GenerationInfo.State;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.events.filter.EventsFilter;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleListener;
import com.jalvibex.library.send.SendManager;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.viewtrack.ViewTracker;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import solnora.apps.astute.lockvue.host.ReportRoutes;

@RunWith(RobolectricTestRunner.class)
public class PrepareAndSendBundleTaskTest {

    private static final String APP_TOKEN = "app-token";
    private static final long T0 = 1_700_000_000_000L;

    private static HttpServer server;
    private static String url;

    private ResourceStore store;
    private final List<State> states = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private boolean changeBundleBeforeUpload;

    @BeforeClass
    public static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ReportRoutes.register(server, List.of(APP_TOKEN));
        // Answers a create-issue request with the error code of its path, /error/CODE/issues.
        server.createContext("/error/", exchange -> {
            byte[] body = ("{\"ok\":false,\"error\":{\"code\":" + exchange.getRequestURI().getPath().split("/")[2] + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty(SendManager.SERVER_PROPERTY);
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty(SendManager.SERVER_PROPERTY, url + ReportRoutes.PATH);
        ReportRoutes.sessions.clear();
        ReportRoutes.issues.clear();
        ReportRoutes.bundles.clear();
        // Movies of at most 3 s, from two 2 s fragments (5 frames a second, each a key frame).
        store = SdkContext.init(RuntimeEnvironment.getApplication(), new SessionConfig("session1", 3, new Stream.VideoAttrs(16, 16, 5))).getResourceStore();
        SendManager.getInstance().createSession(APP_TOKEN).get();
    }

    @Test
    public void formsAndSendsTheBundleOfTwoFragmentsAndTheirEvents() throws Exception {
        new ViewTracker(JalvibexContext.getInstance().appState).reportAjaxEvent("{\"url\":\"https://example.test/a\",\"start\":" + (T0 + 1500) + "}");
        assertTrue(send(Collections.singletonList(recordGeneration(null))).getResult());

        assertEquals(Arrays.asList(State.CreateIssue, State.UploadBundle, State.Cleanup, State.Complete), states);
        assertFalse(new File(store.getBundleFilePath(1, StorageType.Internal)).getParentFile().exists());
        JSONObject issue = new JSONObject(ReportRoutes.issues.values().iterator().next().toString());
        assertEquals("2023-11-14T22:13:24.000Z", issue.getString("created_on"));
        assertEquals(1, ReportRoutes.bundles.size());
        Map<String, byte[]> zip = unzip(ReportRoutes.bundles.values().iterator().next());

        JSONObject manifest = new JSONObject(new String(zip.get("manifest.json"), StandardCharsets.UTF_8));
        assertEquals("bundle-1", manifest.getString("id"));
        assertEquals(3000, manifest.getLong("time"));
        JSONArray files = manifest.getJSONArray("files");
        assertEquals(9, files.length());
        for (int i = 0; i < files.length(); i++) {
            assertTrue(zip.containsKey(files.getJSONObject(i).getString("filename")));
        }
        assertEquals(10, zip.size());
        // The first second was cut: the event in it is left out, the others are timed from 1 s.
        assertEquals("[{\"type\":\"touch\",\"timestamp\":500},{\"type\":\"touch\",\"timestamp\":2000}]",
            new String(zip.get("events.json"), StandardCharsets.UTF_8));
        assertEquals("[{\"url\":\"https://example.test/a\",\"start\":1700000001500,\"timestamp\":500}]",
            new String(zip.get("networkEvents.json"), StandardCharsets.UTF_8));
        File movie = File.createTempFile("movie", ".mp4");
        FileUtils.writeByteArrayToFile(movie, zip.get("session1.mp4"));
        Track track = MovieCreator.build(movie.getPath()).getTracks().get(0);
        assertEquals(3000, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
    }

    @Test
    public void withoutNetworkTheGenerationStaysInCreateIssue() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GenerationInfo generation = recordGeneration(null);

        assertTrue(send(Collections.singletonList(generation)).getResult());

        assertEquals(State.CreateIssue, generation.BundleState);
        assertEquals("Network is unavailable", errors.get(0).getMessage());
        assertTrue(ReportRoutes.issues.isEmpty());
    }

    @Test
    public void sessionNotFoundKeepsTheGenerationForANewSession() throws Exception {
        ReportRoutes.sessions.clear();
        GenerationInfo generation = recordGeneration(null);

        send(Collections.singletonList(generation));

        assertEquals(State.CreateIssue, generation.BundleState);
        assertEquals("Session not found.", errors.get(0).getMessage());
        assertNull(SdkContext.getInstance().getSessionManager().getCreateSessionResponse());

        // With a new session the generation goes on from its state.
        SendManager.getInstance().createSession(APP_TOKEN).get();
        assertTrue(send(Collections.singletonList(generation)).getResult());
        assertEquals(State.Complete, generation.BundleState);
        assertEquals(1, ReportRoutes.bundles.size());
    }

    @Test
    public void aRejectedUploadStaysInUploadBundle() throws Exception {
        changeBundleBeforeUpload = true;
        GenerationInfo generation = recordGeneration(null);

        send(Collections.singletonList(generation));

        assertEquals(State.UploadBundle, generation.BundleState);
        assertEquals("Bundle upload answered HTTP 400", errors.get(0).getMessage());
        assertTrue(ReportRoutes.bundles.isEmpty());
    }

    @Test
    public void aKilledSdkRecordsAndSendsNothingMore() throws Exception {
        System.setProperty(SendManager.SERVER_PROPERTY, url + "/error/99099/");
        send(Collections.singletonList(recordGeneration(null)));
        System.setProperty(SendManager.SERVER_PROPERTY, url + ReportRoutes.PATH);

        GenerationInfo generation = recordGeneration(null);
        assertFalse(send(Collections.singletonList(generation)).getResult());
        assertEquals(State.FormBundle, generation.BundleState);
        assertTrue(ReportRoutes.issues.isEmpty());
        JalvibexContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        assertFalse(JalvibexContext.getInstance().getSessionState().isEnabled());
    }

    @Test
    public void aCrashTheServerDroppedIsNotReportedAgain() throws Exception {
        System.setProperty(SendManager.SERVER_PROPERTY, url + "/error/12004/");
        send(Collections.singletonList(recordGeneration("crash-1")));
        System.setProperty(SendManager.SERVER_PROPERTY, url + ReportRoutes.PATH);

        GenerationInfo generation = recordGeneration("crash-1");
        assertTrue(send(Collections.singletonList(generation)).getResult());
        assertEquals(State.Complete, generation.BundleState);
        assertTrue(ReportRoutes.issues.isEmpty());
    }

    /**
     * Generation 1: a bug report, or a crash report with the signature, with two fragments, from
     * T0 and T0 + 2 s, and three touches.
     */
    private GenerationInfo recordGeneration(String crashSignature) throws Exception {
        VideoInfo videoInfo = new VideoInfo("bundle-1");
        for (long start : new long[] {T0, T0 + 2000}) {
            String path = new File(store.getBundleFilePath(1, StorageType.Internal)).getParent() + "/fragments/session1_" + start + ".mp4";
            FileUtils.copyURLToFile(getClass().getResource("/jalvibex/fragment.mp4"), new File(path));
            videoInfo.put(path, new VideoInfoItem(start, 2000L));
        }
        SendBundleInfo info = new SendBundleInfo();
        info.Type = crashSignature == null ? Report.Type.Bug : Report.Type.Crash;
        if (crashSignature != null) {
            info.CrashInfo = new CrashInfo();
            info.CrashInfo.signature = crashSignature;
        }
        info.Severity = Report.Severity.High;
        info.VideoInfo = videoInfo;
        store.saveSendBundleInfo(1, StorageType.Internal, info);
        for (long time : new long[] {T0 + 500, T0 + 1500, T0 + 3000}) {
            SdkContext.getInstance().getEventsFilter().addEvent(EventsFilter.Kind.Events, time, Collections.<String, Object>singletonMap("type", "touch"));
        }
        return new GenerationInfo(1, StorageType.Internal, State.FormBundle);
    }

    private AsyncTaskResult<Boolean> send(List<GenerationInfo> generations) throws Exception {
        PrepareAndSendBundleTask task = new PrepareAndSendBundleTask(APP_TOKEN, generations);
        task.setListener(new SendBundleListener() {
            @Override
            public void onStateChanged(GenerationInfo generationInfo) {
                states.add(generationInfo.BundleState);
                try {
                    store.saveGenerationInfo(generationInfo);
                    if (changeBundleBeforeUpload && generationInfo.BundleState == State.UploadBundle) {
                        FileUtils.writeStringToFile(new File(store.getBundleFilePath(1, StorageType.Internal)), "x", StandardCharsets.UTF_8, true);
                    }
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }

            @Override
            public void onError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable error) {
                errors.add(error);
            }
        });
        return task.execute().get();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
