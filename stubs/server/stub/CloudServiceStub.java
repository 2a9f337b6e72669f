package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud service at https://cn.galrania.ai/cloudservice/api: speech recognition
 * and text understanding, which can't be had here. It listens on this machine's loopback address,
 * port 443, with the certificate in the key store that the system properties stub.keystore and
 * stub.password name; a hosts file given as -Djdk.net.hosts.file points the name here.
 *
 * Speech: each POST with a "seqnum" header is one batch of an utterance; the first one opens a
 * session (cookie "session"). A GET polls that session: "final":false until the batch marked
 * "islast" has come (and always, when made not to say final), then "final":true with the batches
 * and bytes it got. Text: any other POST is a JSON message; an "stt" message is answered with its
 * text, any other with the keys it held.
 */
public class CloudServiceStub {
    private static final String PATH = "/cloudservice/api";

    /** Every text message received, in order. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    private final boolean mSayFinal;
    private final Map<String, int[]> mUtterances = new ConcurrentHashMap<>();
    private HttpsServer mServer;

    /**
     * @param sayFinal false makes every poll answer "final":false
     */
    public CloudServiceStub(boolean sayFinal) {
        mSayFinal = sayFinal;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(PATH, this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? null : cookie.replaceFirst(".*session=([^;]*).*", "$1");
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                int[] utterance = session == null ? null : mUtterances.get(session);
                if (utterance == null) {
                    reply(exchange, 404, "{\"error\":\"no such session\"}");
                    return;
                }
                JSONObject answer = new JSONObject();
                answer.put("final", mSayFinal && utterance[2] == 1);
                answer.put("batches", utterance[0]);
                answer.put("bytes", utterance[1]);
                reply(exchange, 200, answer.toString());
            } else if (exchange.getRequestHeaders().containsKey("seqnum")) {
                if (session == null || !mUtterances.containsKey(session)) {
                    session = UUID.randomUUID().toString();
                    mUtterances.put(session, new int[3]);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session);
                }
                int[] utterance = mUtterances.get(session);
                utterance[0]++;
                utterance[1] += body.length;
                if ("1".equals(exchange.getRequestHeaders().getFirst("islast"))) {
                    utterance[2] = 1;
                }
                reply(exchange, 200, "{\"status\":\"ok\"}");
            } else {
                JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
                messages.add(message);
                reply(exchange, 200, answer(message).toString());
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad json\"}");
        }
    }

    private static JSONObject answer(JSONObject message) throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject answer = new JSONObject();
        if ("stt".equals(message.optString("data_type"))) {
            String text = message.getJSONObject("data").getString("text");
            data.put("text", "You said: " + text);
            answer.put("data_type", "Just Talk Dialog Outputs");
        } else {
            JSONArray keys = new JSONArray();
            for (Iterator<String> it = message.keys(); it.hasNext(); ) {
                keys.put(it.next());
            }
            data.put("received", keys);
            answer.put("data_type", "SilentInfo");
        }
        answer.put("data", data);
        return answer;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
