package csip.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * STAND-IN for the CSIP client library's JSON helper: only the member that this project calls.
 */
public class JSONUtils {

    /** Each element of the array, by its "name". */
    public static Map<String, JSONObject> preprocess(JSONArray array) throws JSONException {
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject element = array.getJSONObject(i);
            byName.put(element.getString("name"), element);
        }
        return byName;
    }
}
