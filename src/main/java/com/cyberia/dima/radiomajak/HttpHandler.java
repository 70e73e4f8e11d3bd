/*
 * Fetches a URL with a blocking HTTP GET and returns the whole body as text, or null when any step
 * throws. The connection is kept in a field so disconnect() can close it from outside, and
 * makeServiceCall also closes it in its own finally block. Calls block, so they must not run on
 * the Android main thread, which throws NetworkOnMainThreadException.
 */
package com.cyberia.dima.radiomajak;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpHandler {

    private static final String TAG = "HttpHandler";
    private HttpURLConnection conn;
    public HttpHandler() {
    }

    public void disconnect() {
        conn.disconnect();
        Log.i("ебаный баг", "HttpHandler disconnecttttttttttttt ");
    }
    /**
     * The response stays null unless the body was read, and each exception is only logged. Callers
     * therefore get null for bad URLs, network failures and error status codes alike, since
     * getInputStream throws IOException on error replies.
     */
    public String makeServiceCall(String reqUrl) {
        String response = null;
        Log.i("ебаный баг", "HttpHandler makeServiceCall ");

        try {
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            // read the response
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = convertStreamToString(in);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        } finally {
            // conn is null here only if URL parsing or openConnection failed before it was
            // assigned.
            if (conn != null) {
                conn.disconnect();
            }

        }
        return response;
    }
    /**
     * Reads line by line with the platform default charset and appends '\n' after each line, so
     * "a\r\nb" yields "a\nb\n" and an empty body gives "". A read error returns whatever was
     * collected so far.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
