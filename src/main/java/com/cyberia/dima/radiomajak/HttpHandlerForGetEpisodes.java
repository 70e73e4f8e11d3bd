/*
 * Runs the same blocking GET-and-read as HttpHandler, but the connection is a local, so no caller
 * can cancel it and the method never calls disconnect. It returns the body text, or null after any
 * logged exception.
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

public class HttpHandlerForGetEpisodes {

    private static final String TAG = "HttpHandler";

    public HttpHandlerForGetEpisodes() {
    }

    /**
     * A null result covers every failure, including error status codes, for which
     * HttpURLConnection.getInputStream throws IOException before anything is read.
     */
    public String makeServiceCall(String reqUrl) {
        String response = null;
        Log.i("ебаный баг", "HttpHandler makeServiceCall ");
        try {
            URL url = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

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
        }
        return response;
    }
    /**
     * Line terminators become '\n', with one added after the last line too. Partial text is
     * returned if reading fails midway, and the stream is closed in either case.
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
