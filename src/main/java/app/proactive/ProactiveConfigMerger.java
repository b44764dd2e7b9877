/*
 * Merges two JSON configs into before, which is changed in place and returned. For each key in
 * after, a key missing from before is copied over, two arrays are combined, and two objects are
 * merged with before's values winning on shared keys. Any other pairing keeps before's value.
 */
package app.proactive;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProactiveConfigMerger {
    /**
     * Combining through a HashSet drops duplicates by equals. The result follows HashSet order,
     * not either input, so [1,2] with [2,3] gives 1, 2 and 3 in no set order.
     */
    private static JSONArray mergeArrays(JSONArray a, JSONArray b) throws JSONException {
        Set<Object> set = new HashSet<>();

        for (int i = 0; i < b.length(); i++) {
            set.add(b.get(i));
        }
        for (int i = 0; i < a.length(); i++) {
            set.add(a.get(i));
        }

        return new JSONArray(set); // set automatically removes duplicates
    }
    /**
     * Shallow: only top-level keys missing from newObj are added, and nested objects are not
     * merged further.
     */
    private static JSONObject mergeObjects(JSONObject oldObj, JSONObject newObj) throws JSONException {
        Iterator<String> keys = oldObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!newObj.has(key)) {
                newObj.put(key, oldObj.get(key)); // copy missing key
            }
        }
        return newObj;
    }
    public static JSONObject merge(JSONObject after, JSONObject before) {
        try {

            Iterator<String> keys = after.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object afterVal = after.get(key);
                if (!before.has(key)) {
                    before.put(key, afterVal);
                    continue;
                }
                Object beforeVal = before.get(key);
                if (afterVal instanceof JSONArray && beforeVal instanceof JSONArray) {
                    before.put(key, mergeArrays((JSONArray) afterVal, (JSONArray) beforeVal));
                } else if (afterVal instanceof JSONObject && beforeVal instanceof JSONObject) {
                    before.put(key, mergeObjects((JSONObject) afterVal, (JSONObject) beforeVal));
                }
            }
            return before;
        }
        catch (Exception e){
            Logger.error("ProactivConfigMerge","Proactive Config merge failed",e);
            return before;
        }
    }

}
