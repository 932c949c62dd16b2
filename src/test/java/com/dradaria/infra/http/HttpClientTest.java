package com.dradaria.infra.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String url;
    private volatile String receivedMethod, receivedType, receivedLength, receivedBody;
    private final HttpClient client = new HttpClient();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedMethod = exchange.getRequestMethod();
            receivedType = exchange.getRequestHeaders().getFirst("Content-Type");
            receivedLength = exchange.getRequestHeaders().getFirst("Content-Length");
            receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] answer = "hello\nworld".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAnswered200ReachesOnResponseWithTheBody() {
        Recorder recorder = new Recorder();
        client.sendRequest(new HttpRequest(url + "/items").setCallback(recorder));
        assertTrue(recorder.succeeded);
        assertEquals("helloworld", recorder.request.getResponse());
        assertEquals("GET", receivedMethod);
    }

    @Test
    public void postSendsBodyWithContentTypeAndUtf8Length() {
        Recorder recorder = new Recorder();
        client.sendRequest(new HttpRequest(url).setMethod("PUT").setContentType("application/json")
                .setBody("{\"a\":\"é\"}").setCallback(recorder));
        assertTrue(recorder.succeeded);
        assertEquals("PUT", receivedMethod);
        assertEquals("application/json", receivedType);
        assertEquals("10", receivedLength);
    }

    @Test
    public void non200AndFailuresReachOnError() {
        Recorder notFound = new Recorder();
        client.sendRequest(new HttpRequest(url + "/missing").setCallback(notFound));
        assertTrue(notFound.failed);
        assertNull(notFound.error);

        server.stop(0);
        Recorder noServer = new Recorder();
        client.sendRequest(new HttpRequest(url).setCallback(noServer));
        assertTrue(noServer.failed);
        assertNotNull(noServer.error);
    }

    @Test
    public void executeReturnsAtOnceAndCallsBackLaterOnAPoolThread() throws Exception {
        Recorder recorder = new Recorder();
        client.execute(new HttpRequest(url).setCallback(recorder));
        for (int i = 0; i < 500 && recorder.thread == null; i++) {
            Thread.sleep(10);
        }
        assertTrue(recorder.thread.startsWith("http_"));
    }

    @Test
    public void multipartPostSendsFieldAndFile() throws Exception {
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, (byte) 0xFF});
        MultipartHttpRequest request = new MultipartHttpRequest().addFormField("name", "kid é").addFile("upload", file);
        request.url = url;
        request.setMethod("POST").setCallback(new Recorder());

        client.sendRequest(request);

        assertTrue(receivedType.startsWith("multipart/form-data;boundary="));
        String boundary = "--" + receivedType.substring(receivedType.indexOf('=') + 1);
        assertTrue(receivedBody.startsWith(boundary + "\r\n"));
        assertTrue(receivedBody.contains("name=\"name\"\r\nContent-Type: text/plain; charset=\"UTF-8\"\r\n\r\nkid \u00C3\u00A9\r\n"));
        assertTrue(receivedBody.contains("name=\"upload\";filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n\u0001\u0002\u00FF\r\n" + boundary + "--\r\n"));
    }

    private static class Recorder implements HttpCallback {
        volatile boolean succeeded, failed;
        volatile HttpRequest request;
        volatile Exception error;
        volatile String thread;

        @Override
        public void onResponse(HttpRequest request) {
            this.request = request;
            thread = Thread.currentThread().getName();
            succeeded = true;
        }

        @Override
        public void onError(HttpRequest request, Exception e) {
            error = e;
            failed = true;
        }
    }
}
