/*
 * Sends five requests to the base URL given as the first argument and prints the status code,
 * message and body text of each response. Each request is built on a fresh HttpCharger by chaining
 * URL, connection, method, headers and body before execute. The last request, to a 404 path,
 * catches BadResponse and prints its cause.
 */
import com.github.calvoto.HttpCharger;
import com.github.calvoto.RequestMethod;
import com.github.calvoto.Response;
import com.github.calvoto.exception.BadResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs each job once against a server such as httpbin:
 * java -cp target/classes example/Example.java http://127.0.0.1:8080
 */
public class Example {
    public static void main(String[] args) {
        // With no argument this throws ArrayIndexOutOfBoundsException; paths such as /get are
        // appended directly to the base.
        String base = args[0];

        print("GET", new HttpCharger().setUrl(base + "/get").openConnection().setMethod(RequestMethod.GET)
                .setHeader("X-Token", "abc").execute());

        print("JSON", new HttpCharger().setUrl(base + "/post").openConnection().setMethod(RequestMethod.POST)
                .setHeader("Content-Type", "application/json").sendJson("{\"name\":\"Grüße\"}").execute());

        // The LinkedHashMap keeps the fields in insertion order; the key and value hold '+' and
        // '&', which form encoding must escape, and the value 2 is an Integer.
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("k+1", "a&b");
        form.put("plain", 2);
        print("form", new HttpCharger().setUrl(base + "/post").openConnection().setMethod(RequestMethod.POST)
                .sendForm(form).execute());

        // The caller sets the boundary in Content-Type from HttpCharger.BOUNDARY, and endMultipart
        // follows the last part, before execute.
        print("multipart", new HttpCharger().setUrl(base + "/post").openConnection().setMethod(RequestMethod.POST)
                .setHeader("Content-Type", "multipart/form-data; boundary=" + HttpCharger.BOUNDARY)
                .sendMultipartText("t", "hello")
                .sendMultipartFile("f", "a.txt", new ByteArrayInputStream("file body".getBytes(StandardCharsets.UTF_8)))
                .endMultipart().execute());

        try {
            new HttpCharger().setUrl(base + "/status/404").openConnection().execute();
        } catch (BadResponse e) {
            System.out.println("error: BadResponse caused by " + e.getCause());
        }
    }

    private static void print(String job, Response response) {
        System.out.println(job + ": " + response.getCode() + " " + response.getMessage());
        System.out.println(response.getResponseText());
    }
}
