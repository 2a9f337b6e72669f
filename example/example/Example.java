/*
 * Runs one recognition session end to end. The shadow recorder source feeds the WAV and
 * recognition starts. The test thread then pumps the main looper until the listener marks the
 * speech phase done, sends the text, and pumps again until the text phase is done. The volatile
 * flags carry that progress from the listener callbacks to the two loops.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import ai.galrania.aiCloudService.sdk.engin.GalraniaVoiceRecognizer;
import ai.galrania.aiCloudService.sdk.interfaces.IGalraniaVoiceRecognizerListener;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stub.CloudServiceStub;

/**
 * The SDK used as an app uses it, with Robolectric as the Android host and the stand-in server:
 * the 16 kHz mono WAV named by -Dwav is the microphone (paced like real time, then silence), and
 * the text named by -Dtext is sent once the speech is recognized. Prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private volatile boolean textSent = false;
    private volatile boolean speechDone = false;
    private volatile boolean textDone = false;

    @Test
    public void run() throws Exception {
        CloudServiceStub server = new CloudServiceStub(true);
        server.start();
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("wav")));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Starts past the 44-byte header of a plain WAV file, so only samples reach the
            // recorder.
            int pos = 44;

            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, pos++) {
                    // Once the file runs out it returns zeros, the silence the recognizer needs to
                    // notice that speech has ended.
                    data[offset + i] = pos < wav.length ? wav[pos] : 0;
                }
                // At 16 kHz mono 16-bit audio one millisecond is 32 bytes, so a 3840-byte read
                // sleeps 120 ms and the data arrives at the pace of a live microphone.
                pause(size / 32);
                return size;
            }
        });

        GalraniaVoiceRecognizer recognizer = new GalraniaVoiceRecognizer(RuntimeEnvironment.getApplication());
        recognizer.init("example");
        recognizer.setAuthorization("appkey", "asr", "secret", "1");
        recognizer.setLocalization(GalraniaVoiceRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        recognizer.setHandler(new Handler(Looper.getMainLooper()));
        recognizer.setListener(new IGalraniaVoiceRecognizerListener() {
            public void onUpdateVolume(int volume) {
                System.out.println("onUpdateVolume " + volume);
            }

            public void onError(int error) {
                System.out.println("onError " + error);
                speechDone = true;
                // An error ends the text phase only if the text has already been sent; before that
                // it only ends the speech phase.
                textDone = textSent;
            }

            public void onResult(String result, int code) {
                System.out.println("onResult " + result + " " + code);
                // OR-ed so that a later result with another code cannot clear it; a result with
                // code 1 ends the speech phase.
                speechDone |= code == 1;
                textDone = textSent && code == 0;
            }

            public void onCancel() {
                System.out.println("onCancel");
                speechDone = true;
            }

            public void onBeginningOfSpeech() {
                System.out.println("onBeginningOfSpeech");
            }

            public void onEndOfSpeech() {
                System.out.println("onEndOfSpeech");
            }
        });

        recognizer.start();
        while (!speechDone) {
            runMainLooper();
        }
        // Raised before sendText so that any callback the text triggers already counts toward
        // textDone.
        textSent = true;
        recognizer.sendText(System.getProperty("text"));
        while (!textDone) {
            runMainLooper();
        }
        recognizer.destroy();
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Runs what the app's main thread has to do, its clock keeping up with real time. */
    private static void runMainLooper() {
        // idleFor moves the looper's clock 50 ms and runs what falls due; the real 50 ms sleep
        // keeps that clock in step with the audio source, which sleeps in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        pause(50);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
