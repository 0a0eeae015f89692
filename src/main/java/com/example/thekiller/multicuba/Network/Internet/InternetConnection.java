/*
 * Sends one form-encoded HTTP POST and keeps the status code and body text for later reading.
 * sendPost signs the body with HMAC-SHA256 under a key derived from the stored one and URL-encodes
 * the four fields. It then writes them and reads the whole normal or error stream as UTF-8. The
 * getters return 0 and null until sendPost finishes, and a network failure or timeout reaches the
 * caller as an exception.
 */
package com.example.thekiller.multicuba.Network.Internet;

import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One form POST to the server: the user's mail, the subject, the body and an HMAC of the body made
 * with the key. Call sendPost, then read getResponseCode and getResponseData.
 */
public class InternetConnection {
    private String url;
    private String email;
    private String key;
    private String subject;
    private String body;
    private int responseCode;
    private String responseData;

    public InternetConnection(String url, String email, String key, String subject, String body) {
        this.url = url;
        this.email = email;
        this.key = key;
        this.subject = subject;
        this.body = body;
    }

    public void sendPost() throws Exception {
        // An empty path posts to the base url as given.
        sendPost("");
    }

    /**
     * path is appended to the server url, e.g. "/mhsgwujhu89ggjh/money".
     */
    public void sendPost(String path) throws Exception {
        // The hash covers only the body, not the mail or the subject.
        String hash = StringUtil.hmacSHA256(StringUtil.getKeyForInternet(key), body);
        // Each value is URL-encoded, so an & or = inside the body cannot split the form.
        String form = "mail=" + URLEncoder.encode(email, "UTF-8")
                + "&subject=" + URLEncoder.encode(subject, "UTF-8")
                + "&body=" + URLEncoder.encode(body, "UTF-8")
                + "&hash=" + URLEncoder.encode(hash, "UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setConnectTimeout(DefaultConfiguration.CONNECTTIMEOUT);
        // Both timeouts are in milliseconds, as HttpURLConnection takes them.
        connection.setReadTimeout(DefaultConfiguration.READINFOTIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();

        responseCode = connection.getResponseCode();
        // For status 400 and above, getInputStream throws, so those replies are read from the
        // error stream, which can be null when there is no body.
        InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                data.write(buffer, 0, read);
            in.close();
        }
        // An empty or missing body gives the empty string, not null.
        responseData = data.toString("UTF-8");
        connection.disconnect();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }
}
