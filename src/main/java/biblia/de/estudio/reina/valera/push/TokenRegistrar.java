/*
 * Posts a messaging token to the token_url address and reports back through a TokenCallback. The
 * address and a main-looper Handler are taken on the calling thread. A new thread then sends the
 * form, treats any status but 200 as failure, reads the whole reply and posts either outcome to
 * the main thread. The enum's one instance keeps the last connection for finish.
 */
package biblia.de.estudio.reina.valera.push;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;
import support.TokenCallback;

/**
 * Sends the messaging token to the app's server (string token_url) as a form POST, off the main
 * thread; the answer comes back on the main thread.
 */
enum TokenRegistrar {
    INSTANCE;

    /**
     * Each worker thread writes this field and finish clears it. A later register replaces it, so
     * finish only reaches the newest connection.
     */
    private HttpURLConnection connection;

    void register(String token, TokenCallback callback) {
        String address = PrevalAltare.getAppContext().getString(R.string.token_url);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                }
                // Any status other than 200 becomes an IOException, so it reaches onFailure as,
                // for example, "java.io.IOException: HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) > 0; ) answer.write(buffer, 0, count);
                }
                main.post(() -> callback.onSuccess(answer.toString()));
            } catch (IOException e) {
                main.post(() -> callback.onFailure(e.toString()));
            }
        }).start();
    }

    /** Releases the connection of the last registration. */
    void finish() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
