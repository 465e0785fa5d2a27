package csip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * STAND-IN for the CSIP client library, which no package registry serves: a small working
 * replacement, on Apache HttpClient 4, of the members that this project calls.
 */
public class Client {

    protected final Logger log;
    private final CloseableHttpClient http = HttpClients.createDefault();

    public Client(Logger log) {
        this.log = log;
    }

    /** The body of a GET on url. */
    public String doGET(String url) throws IOException {
        try (CloseableHttpResponse response = execute(new HttpGet(url))) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    /** Writes the body of a GET on url into out, making its folder as needed. */
    public void doGET(String url, File out) throws IOException {
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (CloseableHttpResponse response = execute(new HttpGet(url));
                InputStream in = response.getEntity().getContent()) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Posts the request as the multipart part "param", with one part per file, and parses the
     * reply as JSON.
     */
    public JSONObject doPOST(String url, JSONObject request, File[] files) throws IOException, JSONException {
        MultipartEntityBuilder body = MultipartEntityBuilder.create()
                .addTextBody("param", request.toString(), ContentType.APPLICATION_JSON);
        for (File file : files) {
            body.addBinaryBody(file.getName(), file);
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(body.build());
        try (CloseableHttpResponse response = execute(post)) {
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        }
    }

    private CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        log.fine(request.getMethod() + " " + request.getURI());
        CloseableHttpResponse response = http.execute(request);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        if (status >= 300 || entity == null) {
            response.close();
            throw new IOException(request.getMethod() + " " + request.getURI() + " answered " + status);
        }
        return response;
    }
}
