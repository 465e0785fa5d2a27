/*
 * Posts JSON requests over HTTP and parses the replies, extending csip.Client. Every instance
 * shares one static pooled connection manager. Each constructor reapplies the pool limits, builds
 * a request config with timeouts of DEF_TIMEOUT seconds, and creates its own HttpClient over the
 * shared pool. doPOSTJson sends a JSON object as a UTF-8 body, reads the whole reply into a string
 * and parses it as a JSON object.
 */
package usda.weru.bootstrap.boot;

import csip.Client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WepsCsipClient extends Client {
    
    /**
     * Set inside init rather than directly in the constructor; doPOSTJson depends on init having
     * run.
     */
    private Logger log;
    /**
     * Static, so pool limits and leased connections are shared by every client instance.
     */
    private static final PoolingHttpClientConnectionManager cm;
    static {
        cm = new PoolingHttpClientConnectionManager();
    }
    private final CloseableHttpClient httpClient;
    
    // Default connection timeout in seconds
    static final int DEF_TIMEOUT = 86400;
    
    public WepsCsipClient(){
        this(Logger.getAnonymousLogger());
    }
    
    public WepsCsipClient(final Logger log){
        super(log);
        // With parent handlers off, an anonymous logger has no handlers, so its INFO records are
        // not printed anywhere unless a handler is added.
        log.setUseParentHandlers(false);
        // DEF_TIMEOUT is 86400 seconds, so every timeout becomes 24 hours.
        RequestConfig reqConfig = init(DEF_TIMEOUT, log);
        
        this.httpClient = HttpClientBuilder.create().setDefaultRequestConfig(reqConfig).setConnectionManager(cm).build();
        
    }
    
    public JSONObject doPOSTJson(String uri, JSONObject req) throws IOException, JSONException {
        JSONObject jresp;
        HttpPost  hp =  new HttpPost(uri);
		
        hp.addHeader("Content-Type", "application/json");
		
        // Encodes the body explicitly as UTF-8, whatever the platform default.
        StringEntity params = new StringEntity(req.toString(), "UTF-8");
		
        params.setContentType("application/json");
        
        // The level checks avoid building and logging the full request and response strings when
        // INFO is disabled.
        if(log.isLoggable(Level.INFO)){
            log.info("attaching : "+ req.toString());
        }
		
        hp.setEntity(params);
        
        if(log.isLoggable(Level.INFO)){
            log.info("POSTJson : "+ uri);
        }
		
        try {
            try(CloseableHttpResponse httpResponse = httpClient.execute(hp)){
                InputStream it = httpResponse.getEntity().getContent();
                // Reads the whole body into memory; this IOUtils overload decodes with the
                // platform default charset.
                String s = IOUtils.toString(it);
                if(log.isLoggable(Level.INFO)){
                    log.info("response: "+ s);
                    PoolStats ps = cm.getTotalStats();
                    log.info("http-client-connections pool [avail="+ps.getAvailable()+
                                                             " leased="+ps.getLeased() +
                                                           " pending="+ ps.getPending() +"] " );
                }
                // A body that is not a JSON object throws JSONException to the caller.
                jresp = new JSONObject(s);
            }
        } finally    {
            // Runs even when parsing fails, so the connection goes back to the shared pool.
            hp.releaseConnection();
        }
        return jresp;
    }
    
    private RequestConfig init(int timeout, Logger log) {
        this.log = log;
        cm.setMaxTotal(250);// Increase max total connection to 250
        cm.setDefaultMaxPerRoute(100);// Increase default max connection per route to 100
        HttpHost localhost = new HttpHost("localhost", 80);// Increase max connections for localhost to 150
        cm.setMaxPerRoute(new HttpRoute(localhost), 150);
        // Seconds are converted to milliseconds: 86400 × 1000 = 86,400,000, which still fits in an
        // int.
        RequestConfig reqConfig = RequestConfig.custom()
            .setConnectTimeout(timeout * 1000)
            .setConnectionRequestTimeout(timeout * 1000)
            .setSocketTimeout(timeout * 1000)
            .setCookieSpec(CookieSpecs.BEST_MATCH)
            .setExpectContinueEnabled(true)
            .setStaleConnectionCheckEnabled(true)
            .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST))
            .setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
            .build();
        return reqConfig;
    }	
}
