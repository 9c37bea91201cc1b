/*
 * Walks org.json trees by slash-separated paths, each segment a JSONObject key or a JSONArray
 * index. get does the walk; the other methods call it and cast or catch its JSONException. Empty
 * segments are skipped, so "/a//b" reads like "a/b".
 */
package tm.kono.assistant.util;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static Object get(Object node, String name)
                throws JSONException {
        StringTokenizer tkn =
            new StringTokenizer(name, "/");
        Object target = node;
        // Example: for "items/0/name" the walk takes key items, then index 0, then key name; a
        // missing key or index throws JSONException.
        while (tkn.hasMoreTokens()) {
            String nm = tkn.nextToken();

            if (target instanceof JSONObject) {
                target = ((JSONObject)target).get(nm);
            }
            else if (target instanceof JSONArray) {
                try {
                    int idx = Integer.valueOf(nm);
                    target = ((JSONArray)target).get(idx);
                } catch (NumberFormatException e) {
                    // A non-numeric segment on an array is rethrown as JSONException, so hasKey
                    // and the default overload treat it as missing.
                    throw new JSONException("TODO:dana");
                }
            }
            else if (target instanceof String) {
                // Reaching a string ends the walk early and returns it, even when path segments
                // remain.
                break;
            }
            else {
                throw new JSONException("TODO:dana");
            }
        }
        return target;
    }

    public static boolean hasKey(Object node, String name) {
        try {
            get(node, name);
        }
        catch (JSONException e) {
            return false;
        }
        return true;
    }

    public static String getAsString(Object node, String name)
            throws JSONException {
        return (String)get(node, name);
    }
    public static String getAsString(Object node, String name, String defVal) {
        // Only a JSONException falls back to defVal; a value that is not a String still makes the
        // cast throw.
        String s;
        try {
            s = (String)get(node, name);
        }
        catch (JSONException e) {
            s = defVal;
        }
        return s;
    }

    public static JSONArray getAsArray(Object node, String name)
            throws JSONException {
        return (JSONArray)get(node, name);
    }
    public static JSONObject getAsObject(Object node, String name)
            throws JSONException {
        return (JSONObject)get(node, name);
    }
}
