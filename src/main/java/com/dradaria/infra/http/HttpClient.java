/*
 * Sends HttpRequest objects over HttpURLConnection, either on the calling thread through
 * sendRequest or on a pool of ten worker threads through execute. sendRequest opens and configures
 * the connection and writes a plain or multipart body for POST and PUT. It then reads the whole
 * response into the request and reports to the request's callback. The request object carries both
 * the input and the results (response code, response text, attempt count) back to the caller.
 */
package com.dradaria.infra.http;

import android.net.TrafficStats;
import android.text.TextUtils;

import com.dradaria.infra.log.LogLevel;
import com.dradaria.infra.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

    /**
     * Counts threads made by the pool's factory; it only feeds the thread names http_1, http_2 and
     * so on.
     */
    private int threadCounter = 0;
    private static final String logTag = "a";
    /**
     * Applied only to https URLs in sendRequest; when null the connection keeps its default socket
     * factory.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * At most ten requests run at once; further execute calls wait in the queue until a thread
     * frees up.
     */
    private Executor executor = Executors.newFixedThreadPool(10, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            threadCounter++;
            return new Thread(r, "http_" + threadCounter);
        }
    });


    /**
     * Writes the request body as UTF-8 and sets its content headers; called only for POST and PUT.
     */
    private void writeBody(HttpURLConnection conn, HttpRequest request) throws IOException {
        // Tags this thread's socket traffic for Android traffic statistics, even when no body
        // follows.
        TrafficStats.setThreadStatsTag(10000);

        // A null or empty body sends no payload and no content headers.
        if (TextUtils.isEmpty(request.getBody())) {
            return;
        }

        byte[] outputInBytes = request.getBody().getBytes(Charset.forName("UTF-8"));
        // Headers must be set before getOutputStream, because opening the stream connects and
        // later header changes are refused.
        conn.setRequestProperty("Content-Type", request.getContentType());
        // The length counts encoded bytes, not characters: "héllo" has 5 characters but 6 UTF-8
        // bytes, so Content-Length is 6.
        conn.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

        DataOutputStream wr = null;
        try {
            wr = new DataOutputStream(conn.getOutputStream());
            wr.write(outputInBytes);
            wr.flush();
        } finally {
            if (wr != null) wr.close();
        }
    }

    /**
     * Builds a multipart/form-data body: every text field, then every file, each part opened by
     * "--" plus the boundary, and the body closed by the boundary followed by "--".
     */
    private void writeMultipartBody(HttpURLConnection conn, MultipartHttpRequest request)
            throws IOException {
        // The boundary is the current time in milliseconds between === markers, and the same
        // string must open each part and close the body.
        String boundary = "===" + System.currentTimeMillis() + "===";
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        DataOutputStream wr = null;
        try {
            wr = new DataOutputStream(conn.getOutputStream());

            HashMap<String, String> formFields = request.getFormFields();
            for (String name : formFields.keySet()) {
                wr.writeBytes("--" + boundary + "\r\n");
                wr.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n");
                wr.writeBytes("Content-Type: text/plain; charset=\"UTF-8\"\r\n");
                wr.writeBytes("\r\n");
                // Values go out as UTF-8 bytes, while the header lines go through writeBytes,
                // which sends only the low byte of each char.
                wr.write(formFields.get(name).getBytes(Charset.forName("UTF-8")));
                wr.writeBytes("\r\n");
                wr.flush();
            }

            HashMap<String, File> files = request.getFiles();
            for (String name : files.keySet()) {
                File file = files.get(name);

                //write file header
                wr.writeBytes("--" + boundary + "\r\n");
                wr.writeBytes("Content-Disposition: form-data; name=\"" + name + "\";" +
                        "filename=\"" + file.getName() + "\"" + "\r\n");
                // The part's type is guessed from the file name's extension.
                wr.writeBytes("Content-Type: " + URLConnection
                        .guessContentTypeFromName(file.getName()) + "\r\n");
                wr.writeBytes("Content-Transfer-Encoding: binary\r\n");
                wr.writeBytes("\r\n");

                InputStream is = null;
                try {
                    is = new FileInputStream(files.get(name));
                    // At least one byte, so an empty file still reaches end of stream
                    int bufferSize = Math.max(1, Math.min(4096, is.available()));
                    // An available() of 10000 gives a 4096-byte buffer, one of 300 gives 300
                    // bytes.
                    byte[] buffer = new byte[bufferSize];
                    int byteRead;
                    // Copies the file in chunks, so the whole file is never held in memory.
                    while ((byteRead = is.read(buffer)) != -1) {
                        wr.write(buffer, 0, byteRead);
                    }
                } finally {
                    if (is != null) is.close();
                }

                wr.writeBytes("\r\n");
                wr.flush();
            }

            // The closing delimiter adds two dashes after the boundary.
            wr.writeBytes("--" + boundary + "--\r\n");
            wr.flush();
        } finally {
            if (wr != null) wr.close();
        }
    }

    /**
     * Queues the request and returns at once; the callback then runs on one of the http_ threads.
     */
    public void execute(final HttpRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendRequest(request);
            }
        });
    }

    /**
     * Runs the request on the calling thread and blocks until the response is read or an exception
     * ends it.
     */
    public void sendRequest(HttpRequest request) {
        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedReader reader = null;
        boolean hasCallback = request.getCallback() != null;

        long threadId = Thread.currentThread().getId();
        // Counted before connecting, so a request that fails early still counts as an attempt.
        request.incrementAttempts();
        long start = System.currentTimeMillis();
        // Stays -1 when no response code was received
        long transactionDuration = -1;

        try {
            URL url = new URL(request.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            // Twenty seconds to connect, thirty seconds of waiting between reads.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(request.getMethod());
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // The prefix check is case-sensitive, and the cast relies on an https URL giving an
            // HttpsURLConnection.
            if (sslSocketFactory != null && request.getUrl().startsWith("https")) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }


            // Caller headers go first, so for POST and PUT the Connection, Cache-Control and
            // content headers set below replace any caller value with the same name.
            for (String key : request.getHeaders().keySet()) {
                conn.setRequestProperty(key, request.getHeaders().get(key));
            }

            // Only POST and PUT send a body; for other methods a body set on the request is
            // ignored.
            if ("POST".equals(request.getMethod()) || "PUT".equals(request.getMethod())) {
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setDoOutput(true);
                if (request instanceof MultipartHttpRequest) {
                    writeMultipartBody(conn, (MultipartHttpRequest) request);
                } else {
                    writeBody(conn, request);
                }
            }

            // Sends the request if it has not gone yet and waits for the status line.
            int responseCode = conn.getResponseCode();
            request.setResponseCode(responseCode);

            // The duration covers connect, send and the wait for the status, not the body read;
            // codes of 400 and up are then read from the error stream, lower codes from the input
            // stream.
            transactionDuration = System.currentTimeMillis() - start;
            is = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                reader = new BufferedReader(new InputStreamReader(is));
                // readLine drops line breaks, so a body of "a\nb" is stored as "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            request.setResponse(sb.toString());

            // Only 200 counts as success; 201 or 204 go to onError with a null exception, the
            // response text already stored.
            boolean isSuccess = responseCode == HttpURLConnection.HTTP_OK;
            if (isSuccess) {
                Logger.isLoggable(LogLevel.DEBUG);
                if (hasCallback) request.getCallback().onResponse(request);
            } else {
                Logger.logError(logTag, "Http \"%s\" (%d) to %s failed with code %d (%dms)",
                        request.getName(), threadId, request.getUrl(), responseCode,
                        transactionDuration);
                if (hasCallback) request.getCallback().onError(request, null);
            }
        } catch (Exception e) {
            // Any exception, such as a bad URL, a timeout or one thrown by onResponse, ends here
            // and goes to onError; the logged duration stays -1 when no status came back.
            Logger.error(logTag, e, "Http \"%s\" (%d) to %s failed (%dms)", request.getName(),
                    threadId, request.getUrl(), transactionDuration);
            if (hasCallback) request.getCallback().onError(request, e);
        } finally {
            // Disconnect runs on every path, after the callback has returned.
            if (conn != null) conn.disconnect();
        }
    }
}
