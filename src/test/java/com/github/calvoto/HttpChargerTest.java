package com.github.calvoto;

import com.github.calvoto.exception.BadRequest;
import com.github.calvoto.exception.BadResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job against the JDK's HttpServer on 127.0.0.1, which records the request it receives.
 */
class HttpChargerTest {
    private static HttpServer server;
    private static String url;
    // what the server received last, and how it answers
    private static volatile String method;
    private static volatile Headers requestHeaders;
    private static volatile byte[] requestBody;
    private static volatile int status;
    private static volatile String reply;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            requestHeaders = exchange.getRequestHeaders();
            requestBody = IOUtils.toByteArray(exchange.getRequestBody());
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Reply", "yes");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/path";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void answerOk() {
        status = 200;
        reply = "";
    }

    @Test
    void getSendsMethodAndHeaderAndReadsResponseWhole() {
        reply = "first line\r\nsecond: é\n\nlast";
        Response response = new HttpCharger().setUrl(url).openConnection().setMethod(RequestMethod.GET)
                .setHeader("X-Token", "abc").execute();
        assertEquals("GET", method);
        assertEquals("abc", requestHeaders.getFirst("X-Token"));
        assertEquals(200, response.getCode());
        assertEquals("OK", response.getMessage());
        assertEquals(reply, response.getResponseText());
        assertEquals("yes", response.getHeaders().get("X-reply"));
    }

    @Test
    void jsonArrivesAsUtf8Bytes() {
        String json = "{\"name\":\"Grüße, 你好\"}";
        new HttpCharger().setUrl(url).openConnection().setMethod(RequestMethod.PUT)
                .setHeader("Content-Type", "application/json").sendJson(json).execute();
        assertEquals("PUT", method);
        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), requestBody);
    }

    @Test
    void formEncodesKeysAndValues() throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("k 1&=+é", "v 1&=+é");
        params.put("plain", "2");
        new HttpCharger().setUrl(url).openConnection().setMethod(RequestMethod.POST).sendForm(params).execute();
        assertEquals("application/x-www-form-urlencoded", requestHeaders.getFirst("Content-Type"));
        Map<String, Object> received = new LinkedHashMap<>();
        for (String pair : new String(requestBody, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=");
            received.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(params, received);
    }

    @Test
    void multipartPartsAreReadBackByAParser() throws Exception {
        byte[] file = "file body\r\nü\u0000".getBytes(StandardCharsets.UTF_8);
        new HttpCharger().setUrl(url).openConnection().setMethod(RequestMethod.POST)
                .setHeader("Content-Type", "multipart/form-data; boundary=" + HttpCharger.BOUNDARY)
                .sendMultipartText("t", "hello")
                .sendMultipartFile("f", "a.txt", new ByteArrayInputStream(file))
                .sendMultipartText("u", "wörld")
                .endMultipart().execute();
        FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return requestHeaders.getFirst("Content-Type"); }
            public int getContentLength() { return requestBody.length; }
            public InputStream getInputStream() { return new ByteArrayInputStream(requestBody); }
        });
        FileItemStream item = items.next();
        assertEquals("t", item.getFieldName());
        assertEquals("hello", IOUtils.toString(item.openStream(), StandardCharsets.UTF_8));
        item = items.next();
        assertEquals("f", item.getFieldName());
        assertEquals("a.txt", item.getName());
        assertArrayEquals(file, IOUtils.toByteArray(item.openStream()));
        item = items.next();
        assertEquals("u", item.getFieldName());
        assertEquals("wörld", IOUtils.toString(item.openStream(), StandardCharsets.UTF_8));
        assertFalse(items.hasNext());
    }

    @Test
    void errorsReachBadRequestOrTheHandler() {
        assertThrows(BadRequest.class, () -> new HttpCharger().setUrl("no scheme"));

        HttpCharger read = new HttpCharger().setUrl(url).openConnection();
        read.execute();
        assertThrows(BadRequest.class, () -> read.sendJson("{}"));   // output after input fails

        status = 404;
        BadResponse byDefault = assertThrows(BadResponse.class,
                () -> new HttpCharger().setUrl(url).openConnection().execute());
        assertInstanceOf(IOException.class, byDefault.getCause());

        Exception[] handled = new Exception[1];
        BadResponse unknown = assertThrows(BadResponse.class, () -> new HttpCharger().setUrl(url).openConnection()
                .setExceptionHandle(e -> handled[0] = e).execute());
        assertEquals("Unknown exception", unknown.getMessage());
        assertInstanceOf(IOException.class, handled[0]);
    }
}
