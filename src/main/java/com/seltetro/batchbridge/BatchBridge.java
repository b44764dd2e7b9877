package com.seltetro.batchbridge;

import com.batch.android.Batch;
import com.batch.android.BatchUserDataEditor;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

public class BatchBridge extends ReactContextBaseJavaModule {

    public BatchBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    //module name for js file
    @Override
    public String getName() {
        return "BatchBridge";
    }

    //call to track event in batch dashboard
    @ReactMethod
    public void trackEvent(String name, String label) {
        // A null label falls back to the single-argument form, which tracks the event without a
        // label.
        if (label != null) {
            Batch.User.trackEvent(name, label);
        } else {
            Batch.User.trackEvent(name);
        }
    }

    //get batch installation id
    @ReactMethod
    public void getInstallationID(Callback associatedCallback) {
        // The callback is called synchronously with whatever id Batch currently holds.
        associatedCallback.invoke(Batch.User.getInstallationID());
    }

    //no-op on Android
    @ReactMethod
    public void registerForRemoteNotifications() {
    }

    //get user attributes and add it to batch dashboard
    //@param map of attribute names to values
    //@return void
    @ReactMethod
    public void addUserAttributes(ReadableMap userAttributes)
    {
        BatchUserDataEditor editor = Batch.User.editor();

        System.out.println(userAttributes);

        // Only String, Double, Boolean and Long values are stored. Other types, such as nested
        // maps or arrays, are printed and skipped.
        for (Map.Entry<String, Object> entry : userAttributes.toHashMap().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Exact class checks are used, so subclasses would fall through to the print branch. A
            // null value is printed and skipped as well.
            if (value == null) {
                System.out.println("NON null pas trouv\u00e9 son type  !!!! -> " + key);
            }
            else if (value.getClass() == String.class) {
                editor.setAttribute(key, value.toString());
            }
            else if(value.getClass() == java.lang.Double.class)
            {
                editor.setAttribute(key, new Double(value.toString()));
            }
            else if(value.getClass() == Boolean.class)
            {
                editor.setAttribute(key, (boolean) value);
            }
            else if (value.getClass() == Long.class) {
                editor.setAttribute(key, new Long (value.toString()));
            }
            else
            {
                System.out.println("NON "+value+" pas trouv\u00e9 son type  !!!! -> " + value.getClass());
            }
        }

        // Attributes set above are applied only when save is called.
        editor.save();
    }
}
