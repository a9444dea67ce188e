/*
 * Builds and sends one HTTP request through a fluent chain on a single instance using the JDK's
 * HttpURLConnection, then reads the reply into a Response. The calls must run in order: setUrl,
 * then openConnection, then setMethod and the headers, then one body (sendJson, sendForm, or
 * multipart parts ended by endMultipart), then execute. Method and headers must be set before any
 * body is written, because getOutputStream starts the request. Failures while building or sending
 * become BadRequest, and IO failures while reading go to the pluggable exception handler.
 */
package com.github.calvoto;

import com.github.calvoto.exception.BadRequest;
import com.github.calvoto.exception.BadResponse;
import com.github.calvoto.exception.handle.HttpExceptionHandle;
import com.github.calvoto.exception.handle.SimpleExceptionHandle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

// 直接使用JDK自带的HttpURLConnection来实现HttpClient
public class HttpCharger {

    private final static String LINE_FEED = "\r\n";
    /**
     * The caller puts it into the Content-Type header: "multipart/form-data; boundary=" + BOUNDARY.
     */
    public final static String BOUNDARY = "----HttpChargerBoundary7d93b1c4e2f5a608";
    /**
     * Set by openConnection and used by every later call, so those calls need openConnection to
     * have run first.
     */
    private HttpURLConnection connection;
    /**
     * Set by setUrl and read only by openConnection.
     */
    private URL url;
    /**
     * Scratch space shared by every sendMultipartFile call's copy loop, so each read moves at most
     * 4096 bytes.
     */
    private byte[] buffer = new byte[4096];     // 写流专用缓冲区
    /**
     * Receives the IOException from execute; the default rethrows it as BadResponse.
     */
    private HttpExceptionHandle exceptionHandle = new SimpleExceptionHandle();

    public HttpCharger setExceptionHandle(HttpExceptionHandle handle){
        this.exceptionHandle = handle;
        return this;
    }

    /**
     * A malformed string fails here as BadRequest, before any connection exists.
     */
    public HttpCharger setUrl(String url){
        try {
            this.url = new URL(url);
            return this;
        } catch (MalformedURLException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }

    /**
     * Only creates the connection object, and nothing goes over the network until a body is
     * written or execute reads the reply. Output is enabled up front so that any of the send
     * methods can be used.
     */
    public HttpCharger openConnection(){
        try {
            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setDoInput(true);   // 默认为true
            this.connection.setDoOutput(true);
            return this;
        } catch (IOException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }

    /**
     * Must run before any send call: once the body has started, the connection rejects a new
     * method with ProtocolException, which is rethrown here as BadRequest.
     */
    public HttpCharger setMethod(RequestMethod method){
        try {
            connection.setRequestMethod(method.name());
            return this;
        } catch (ProtocolException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }

    /**
     * Setting the same key again replaces the earlier value, and like setMethod this must run
     * before the body is written.
     */
    public HttpCharger setHeader(String key, String value){
        connection.setRequestProperty(key, value);
        return this;
    }

    /**
     * Each entry goes through setRequestProperty, so a key that is already set is overwritten.
     */
    public HttpCharger setHeaders(Map<String, String> header){
        for (String key:header.keySet()) {
            connection.setRequestProperty(key, header.get(key));
        }
        return this;
    }

    /**
     * Writes the string as UTF-8 and then closes the output stream, which ends the body; the
     * caller must set the Content-Type header.
     */
    public HttpCharger sendJson(String json){
        try (OutputStream outputStream = connection.getOutputStream();
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")))){
            writer.write(json);
            return this;
        } catch (IOException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }

    /**
     * send form method is use charset UTF-8
     * @param params kv map
     * @return self
     */
    public HttpCharger sendForm(Map<String, Object> params){
        try (OutputStream outputStream = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")))){
            // Each pair is prefixed with '&', so {a=1, b="x y"} builds "&a=1&b=x+y" and then
            // becomes "a=1&b=x+y"; pair order follows the map's iteration order.
            StringBuilder formdata = new StringBuilder();
            // A null value throws NullPointerException from toString.
            for (String key:params.keySet()){
                formdata.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
            }
            // On an empty map the builder is empty and delete does nothing, so an empty body is
            // sent.
            formdata.delete(0, 1);  // 删除首位多余的&
            writer.write(formdata.toString());
            return this;
        } catch (IOException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }

    /**
     * Writes one text part: the boundary line, the headers, a blank line, then the value followed
     * by CRLF so that the next boundary starts on its own line.
     */
    public HttpCharger sendMultipartText(String field, String value){
        // The output stream stays open for the next part; endMultipart closes it.
        try {
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
            writer.append("--").append(HttpCharger.BOUNDARY).append(HttpCharger.LINE_FEED);
            writer.append("Content-Disposition: form-data;").append(" name=\"").append(field).append("\"").append(HttpCharger.LINE_FEED);
            writer.append("Content-Type: text/plain; charset=UTF-8").append(HttpCharger.LINE_FEED);
            writer.append(HttpCharger.LINE_FEED);
            writer.append(value).append(HttpCharger.LINE_FEED);
            // Flushing moves the buffered part into the connection's stream; the writer is dropped
            // without being closed, so without this flush the text would never be sent.
            writer.flush();
            return this;
        } catch (IOException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }
    
    /**
     * Writes one file part by copying the input stream to its end; the stream is not closed here,
     * so the caller still owns it.
     */
    public HttpCharger sendMultipartFile(String field, String fileName, InputStream fileupload){
        try {
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
            writer.append("--").append(HttpCharger.BOUNDARY).append(HttpCharger.LINE_FEED);
            writer.append("Content-Disposition: form-data;").append(" name=\"").append(field).append("\";").append(" filename=\"").append(fileName).append("\"").append(HttpCharger.LINE_FEED);
            String contentType = HttpURLConnection.guessContentTypeFromName(fileName);  // null for an unknown extension
            writer.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append(HttpCharger.LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(HttpCharger.LINE_FEED);
            writer.append(HttpCharger.LINE_FEED);
            writer.flush();     // the part's headers go out before the file's bytes
            int bytesRead ;
            // The bytes go straight to the raw stream, bypassing the writer, so binary content is
            // not re-encoded as text.
            while ((bytesRead = fileupload.read(buffer)) != -1){
                outputStream.write(buffer, 0, bytesRead);
            }
            // The CRLF after the data ends the part, so the next boundary starts on its own line.
            writer.append(HttpCharger.LINE_FEED);
            writer.flush();
            return this;
        } catch (IOException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }

    /**
     * Writes the closing delimiter, which is the boundary followed by "--". Closing the writer
     * also closes the output stream and ends the body.
     */
    public HttpCharger endMultipart(){
        try(OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")))){
            writer.append("--").append(HttpCharger.BOUNDARY).append("--").append(HttpCharger.LINE_FEED);
            return this;
        } catch (IOException e) {
            throw new BadRequest(e.getMessage(), e);
        }
    }

    /**
     * Reads the whole body as UTF-8, then builds a Response from the status code, the reason
     * phrase, the body and the headers.
     */
    public Response execute(){
        // For statuses of 400 and above, getInputStream throws IOException, so those replies reach
        // the exception handler instead of becoming a Response.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")))){
            StringBuilder builder = new StringBuilder();
            char[] chars = new char[4096];
            int charsRead;
            // read keeps line terminators, so the text is the body as sent.
            while ((charsRead = reader.read(chars)) != -1){
                builder.append(chars, 0, charsRead);
            }
            Response response = new Response(connection.getResponseCode(), connection.getResponseMessage());
            response.setResponseText(builder.toString());
            // The status line is listed under a null key, which is skipped; for a repeated header,
            // getHeaderField keeps only the last value.
            connection.getHeaderFields().keySet().forEach(name -> {
                if (name != null) {
                    response.addHeader(name, connection.getHeaderField(name));
                }
            });
            return response;
        } catch (IOException e) {
            // A handler that returns instead of throwing falls through to the BadResponse below,
            // so execute never returns null.
            exceptionHandle.handle(e);
        }
        throw new BadResponse("Unknown exception");
    }
}
