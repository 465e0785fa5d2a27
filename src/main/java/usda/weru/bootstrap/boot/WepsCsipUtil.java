/*
 * Waits for an HTTP service to answer and then configures it. clientCheckConnect polls ping in 500
 * ms slices until a reply comes or the time budget runs out. configureService trims an endpoint to
 * its base, waits up to 60 seconds for it, then posts working directories under the user's home as
 * JSON to base + "/c/conf" through WepsCsipClient. The protocol helpers split a URL at "://".
 */
package usda.weru.bootstrap.boot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import usda.weru.util.About;

public class WepsCsipUtil {
    /**
     * Each ping gets this as its connect and read timeout, and each poll pass is padded to this
     * length.
     */
    private static final int timeOutChunck = 500; // ms
    
    /**
     * Returns true on the first ping that answers 200–399. A timeout of zero or less returns false
     * without pinging, and so does an interrupt. With 60000 and fast failures, this makes about
     * 120 attempts.
     */
    public static boolean clientCheckConnect(String endPoint, long timeout) {
        boolean ret = false;
        while(timeout > 0) {
            long start = System.currentTimeMillis();
            long ping = ping(endPoint, timeOutChunck);
            if(ping > -1) {
                ret = true;
                break;
            }
            long end = System.currentTimeMillis();
            // Remaining part of the slice. A ping that failed after 120 ms sleeps 380 ms and
            // charges the full 500 ms.
            long time = timeOutChunck - (end - start);
            try {
                Thread.sleep(time > 0 ? time : 0);
                // When a ping overran its slice (time negative), it sleeps 0 and charges the real
                // elapsed time, so the budget still shrinks by wall-clock time.
                timeout -= time >= 0 ? timeOutChunck : end - start;
            } catch (InterruptedException ex) {
                System.err.println("Interrupt found in clientCheckConnect, exiting ...");
                Logger.getLogger(WepsCsipUtil.class.getName()).log(Level.INFO, null, ex);
                break;
            }
        }
        
        return ret;
    }

    public static boolean configureService(String endPoint) {
        boolean ret = false;
        WepsCsipClient wepsClient = new WepsCsipClient();
        
        int index = endPoint.indexOf("/d/");
        if(index == -1) {
            index = endPoint.indexOf("/m/");
        }
        if(index > 0) {
            endPoint = endPoint.substring(0, index);
        }
        
        if(clientCheckConnect(endPoint, 60000)) {// Check the connection to the service
            try {
                String dirName = About.getUserHome() + "/.weps/.csipTmp";
                JSONObject serviceConfigParms = new JSONObject();
                serviceConfigParms.put("csip.dir", dirName);
                serviceConfigParms.put("csip.bin.dir",     dirName + "/bin");
                serviceConfigParms.put("csip.work.dir",    dirName + "/work");
                serviceConfigParms.put("csip.results.dir", dirName + "/results");
                serviceConfigParms.put("csip.cache.dir",   dirName + "/cache");
                serviceConfigParms.put("csip.data.dir",    dirName + "/data");
                                
                // The reply is discarded. true is returned only if the POST completed and its body
                // parsed; otherwise the error is logged and false is returned.
                wepsClient.doPOSTJson(endPoint + "/c/conf", serviceConfigParms);
                ret = true;
            } catch (IOException | JSONException ex) {
                Logger.getLogger(WepsCsipUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        return ret;
    }
    
    public static String getUrlProtocol(String url) {
        return url.substring(0, url.indexOf("://"));
    }
    
    public static String stripUrlProtocol(String url) {
        return url.substring(url.indexOf("://"));
    }
    
    /**
     * Sends a HEAD request and returns the milliseconds spent in getResponseCode, which includes
     * connecting, for status 200–399. Any other status, or any exception such as a malformed URL,
     * a timeout or a non-HTTP URL failing the cast, returns -1.
     */
    public static long ping(String url, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            long start = System.currentTimeMillis();
            int responseCode = connection.getResponseCode();
            long end = System.currentTimeMillis();
            return (200 <= responseCode) && (responseCode <= 399) ? end - start : -1;
        } catch (Exception ex) {
            return -1;
        }
    }
}
