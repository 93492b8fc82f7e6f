/*
 * Sends HTTP GET requests. CallServer returns the buffered response stream, StreamToString reads a
 * stream into a UTF-8 string, and makeServiceCall chains the two. Setting the system property
 * ev.server sends every request to another origin with the same path and query.
 */
package ru.garbetia.ruslan_dev.evviewer;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHandler {
    private static final String TAG = HttpHandler.class.getSimpleName();

    public HttpHandler() {
    }

    // GET-запрос: тело ответа или null при ошибке
    public String makeServiceCall(String reqUrl) {
        InputStream in = CallServer(reqUrl);
        // A failed call stays null here instead of becoming an empty string.
        return in == null ? null : StreamToString(in);
    }

    // GET-запрос: поток ответа или null при ошибке
    public InputStream CallServer(String reqUrl) {
        try {
            URL url = new URL(reqUrl);
            // свойство ev.server (например http://127.0.0.1:8089) направляет запросы на этот адрес, путь и запрос те же
            String server = System.getProperty("ev.server");
            if (server != null && !server.isEmpty()) {
                // getFile is the path plus query, so only the scheme, host and port of reqUrl are
                // replaced by the server value.
                url = new URL(server + url.getFile());
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // For status codes of 400 and up, getInputStream throws, so a rejected login ends in
            // the catch and returns null, as a network error does.
            return new BufferedInputStream(conn.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return null;
    }

    // чтение потока в строку (UTF-8)
    public String StreamToString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the reader and the stream under it when reading ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so each line gets '\n'. The result always ends with a
                // newline, and CRLF input comes out as LF.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // Reading stops at the error, and whatever was read so far is returned.
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        return sb.toString();
    }
}
