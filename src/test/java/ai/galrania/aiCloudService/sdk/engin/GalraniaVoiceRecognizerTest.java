/*
 * Tests the voice recognizer end to end: microphone recognition, the stop, cancel and destroy
 * lifecycle, the error codes for missing localization, missing server and no final result, text
 * queries with location and a server switch, and the version number. newRecognizer destroys any
 * earlier recognizer and makes a fresh Events, so each phase of a test sees only its own
 * callbacks. A test starts the stub only when it needs one; tearDown stops whatever exists,
 * destroys the recognizer, clears the audio source and waits out microphone threads.
 */
package ai.galrania.aiCloudService.sdk.engin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.galrania.Events;
import ai.galrania.core.voice.aec.SpeechProcess;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Collections;

import stub.CloudServiceStub;

@RunWith(RobolectricTestRunner.class)
public class GalraniaVoiceRecognizerTest {
    /**
     * Replaced by newRecognizer; the await lambdas read the field each time, so they follow the
     * current instance.
     */
    private Events events;
    private CloudServiceStub server;
    private GalraniaVoiceRecognizer recognizer;

    /** A recognizer set up as an app does, with the listener set before init; start() may follow at once. */
    private void newRecognizer(int localization) {
        if (recognizer != null) {
            // Destroying first stops the old recognizer before its field and listener are
            // replaced.
            recognizer.destroy();
        }
        events = new Events();
        recognizer = new GalraniaVoiceRecognizer(RuntimeEnvironment.getApplication());
        recognizer.setListener(events);
        recognizer.init("cus");
        recognizer.setAuthorization("key", "asr", "secret", "1");
        recognizer.setLocalization(localization);
    }

    private void startServer(boolean sayFinal) throws Exception {
        server = new CloudServiceStub(sayFinal);
        server.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (server != null) {
            // Null in tests that never start a server.
            server.stop();
        }
        if (recognizer != null) {
            recognizer.destroy();
        }
        ShadowAudioRecord.clearSource();
        Events.awaitRecordersDone();
    }

    @Test
    public void speechIsRecognized() throws Exception {
        startServer(true);
        newRecognizer(GalraniaVoiceRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        // One second of tone and 4 s of silence at speed 8: 160000 bytes / 32 / 8 is about 625 ms
        // of real time.
        ShadowAudioRecord.setSource(Events.microphone(Events.speech(1000, 4000), false, 8));
        recognizer.start();
        Events.await(() -> events.has("result 1"), "the result");
        assertEquals("begin", events.find("begin"));
        // The reported volume must lie above 6 and at most 12.
        assertTrue(events.maxVolume() > 6 && events.maxVolume() <= 12);
        assertEquals(1, Collections.frequency(events.events, "end"));
        // The single end of speech must come before the result.
        assertTrue(events.events.indexOf("end") < events.events.indexOf(events.find("result 1")));
        // substring(9) drops the 9 characters of "result 1 ".
        assertTrue(new JSONObject(events.find("result 1").substring(9)).getBoolean("final"));
    }

    @Test
    public void stopGivesResultCancelReportsCancelDestroyEndsWorker() throws Exception {
        startServer(true);
        newRecognizer(GalraniaVoiceRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        // Endless and 600 s long, so the tone never runs out and recording goes on until stop;
        // speed 4.
        ShadowAudioRecord.setSource(Events.microphone(Events.speech(600000, 0), true, 4));
        recognizer.start();
        // A volume above 6 shows the tone is being captured before stop is called.
        Events.await(() -> events.maxVolume() > 6, "speech");
        recognizer.stop();
        Events.await(() -> events.has("result 1"), "the result");

        // The first microphone thread must be gone before the restart.
        Events.awaitRecordersDone();
        recognizer.start();
        // A begin later than the first result proves the second session started.
        Events.await(() -> events.events.lastIndexOf("begin") > events.events.indexOf(events.find("result 1")), "speech");
        recognizer.cancel();
        Events.await(() -> events.has("cancel"), "the cancel");

        recognizer.destroy();
        // Set to null so tearDown and the next newRecognizer do not destroy it again.
        recognizer = null;
        // also right after init, before the worker has begun
        newRecognizer(GalraniaVoiceRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        recognizer.destroy();
        recognizer = null;
        // Checked at once, with no waiting, so destroy must have ended any such thread before
        // returning.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread instanceof SpeechProcess.ProcessThread && thread.isAlive());
        }
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        // No server exists yet; localization -1 must give error 10005.
        newRecognizer(-1);
        ShadowAudioRecord.setSource(Events.microphone(Events.speech(1000, 4000), false, 8));
        recognizer.start();
        Events.await(() -> events.has("error 10005"), "no localization");

        newRecognizer(GalraniaVoiceRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        // the user data that init sends fails first
        Events.await(() -> events.has("error 10004"), "the user data to fail");
        // Cleared so the next 10004 can only come from start.
        events.events.clear();
        ShadowAudioRecord.setSource(Events.microphone(Events.speech(1000, 4000), false, 8));
        recognizer.start();
        Events.await(() -> events.has("error 10004"), "no server");

        // This stub answers "final":false to every poll.
        startServer(false);
        newRecognizer(GalraniaVoiceRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        ShadowAudioRecord.setSource(Events.microphone(Events.speech(1000, 4000), false, 8));
        recognizer.start();
        Events.await(() -> events.has("end"), "the end of speech");
        Events.await(() -> {
            // Each round moves the main looper's clock 1 s on, so delays posted there elapse
            // without real waiting until 10002 arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return events.has("error 10002");
        }, "no final result");
    }

    @Test
    public void textQueryCarriesLocationAndFollowsSetServer() throws Exception {
        startServer(true);
        newRecognizer(GalraniaVoiceRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        // Results then come on the main thread, which the lastResultThread check below confirms.
        recognizer.setHandler(new Handler(Looper.getMainLooper()));
        recognizer.setLatitudeAndLongitude(31.2304, 121.4737);
        recognizer.sendText("hello");
        // The stub answers an stt message with data_type "Just Talk Dialog Outputs" and "You said:
        // " plus the text; the listener sees code 0.
        Events.await(() -> events.has("result 0 {\"data_type\":\"Just Talk Dialog Outputs\""), "the answer");
        assertTrue(events.find("result 0 {\"data_type\":\"Just"), events.find("result 0 {\"data_type\":\"Just").contains("You said: hello"));
        assertEquals(Looper.getMainLooper().getThread(), events.lastResultThread);
        // The sendText message is the last one the stub received.
        JSONObject location = server.messages.get(server.messages.size() - 1).getJSONObject("location");
        // Coordinates are sent as millionths of a degree: 31.2304 × 1e6 = 31230400 and 121.4737 ×
        // 1e6 = 121473700.
        assertEquals(31230400, location.getInt("latitude"));
        assertEquals(121473700, location.getInt("longitude"));

        // The stub listens on port 443, so a request to port 8443 cannot reach it and fails with
        // 10004.
        recognizer.setServer("cn.galrania.ai/cloudservice/api/", 8443);
        recognizer.sendText("again");
        Events.await(() -> events.has("error 10004"), "the error");
    }

    @Test
    public void versionNumberIsTheAppsVersionName() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the version name through Robolectric's package manager shadow.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1.4";
        assertEquals("3.1.4", new GalraniaVoiceRecognizer(app).getVersionNumber());
    }
}
