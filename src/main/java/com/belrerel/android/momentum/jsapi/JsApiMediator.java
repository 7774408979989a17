package com.belrerel.android.momentum.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.Version;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Listens for JavaScript API events and facilitates a shared bridge between the native and JavaScript applications. One
 * mediator handles events, actions and updates for one library in multiple DPS applications utilizing the
 * JavaScript bridge framework.
 */
public class JsApiMediator {

    /**
     * Size threshold in characters (1024 × 1024 = 1048576). sendToBridge compares it against the
     * length of the serialized message.
     */
    public static int MESSAGE_CHUNK_SIZE = 1048576;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Services which manage the state of their associated domains and provide event updates to this mediator.
     */
    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

    /**
     * Latest reported location of the JavaScript bridge object in the global context.
     */
    private String _bridgeLocation = null;

    /**
     * Version of this JavaScript API service.
     */
    private Version _apiVersion = null;

    /**
     * API ID of this JavaScript API service.
     */
    private String _apiId = null;

    /**
     * Flag used to indicate whether or not to send large messages in chunks. Only versions > 1.0 should use partial
     * messages and it is unlikely that these services will report an invalid version so its ok to cache this.
     */
    private Boolean _canSendPartialInput = null;

    /**
     * WebView in which this bridge is running.
     */
    private WebView _webView = null;

    /**
     * Constructor.
     */
    public JsApiMediator(WebView webView) {
        _webView = webView;
        // Injection uses the runtime class. A subclass's @Inject fields are therefore already set
        // when its constructor continues after super().
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Callback from the JavaScript library. This will parse out the message type and call the appropriate callback to
     * take action.
     * <p/>
     * NOTE: This method might be called from a thread other than the main thread!
     */
    @JavascriptInterface
    public void out(String json) {
        try {

            // Only a top-level array or object is handled. Any other JSON value, such as a bare
            // string or number, is ignored without a log entry.
            Object tokened = new JSONTokener(json).nextValue();
            if (tokened instanceof JSONArray) {
                JSONArray messageArray = (JSONArray)tokened;
                int length = messageArray.length();
                for (int i = 0; i < length; i++) {
                    // A non-object element throws here and stops the rest of the batch. Elements
                    // before it have already been processed.
                    JSONObject message = messageArray.getJSONObject(i);
                    processJson(message);
                }
            }
            else if (tokened instanceof JSONObject) {
                JSONObject message = (JSONObject)tokened;
                processJson(message);
            }
        }
        catch (JSONException e) {
            // Only JSON errors are caught. Other exceptions from the services reach the JavaScript
            // interface call.
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", json);
        }
    }

    /**
     * Triggered automatically from a service when its data updates.
     * @param message Update payload; its "path" field is set to the given path.
     * @param path Scope of the update.
     */
    public void sendJsonUpdate(JSONObject message, String path) {

        try {
            // This changes the caller's object. JsApiService passes one object to every mediator,
            // and each one writes the same scoped path.
            message.put("path", path);

            JSONArray messages = new JSONArray();
            messages.put(message);

            sendToBridge(messages, "_update");
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * @return Type field value to represent that a JS API is ready to handle messages.
     */
    protected String getJsApiReadyEventType() {
        // processJson compares this value with the event type. Subclasses return the name of their
        // ready event.
        return "";
    }

    /**
     * @return Type field value to represent a batch of actions from JS.
     */
    protected String getJsApiActionsEventType() {
        return "";
    }

    /**
     * Activates or creates each service.  If a service has already been activated, we will only get the information
     * required to send the update to the bridge, but the actual update will have to be triggered by said service.
     */
    private void initializeServices() {

        // Some services do not have initial data.
        JSONArray services = new JSONArray();

        // Services are activated in map insertion order. A null update is left out, and
        // "_initialize" is still sent if the array ends up empty.
        for (JsApiService service : _services.values()) {

            // Ask for the data associated with the service or trigger its creation.
            JSONObject update = service.activate(this);
            if (update != null) {
                services.put(update);
            }
        }

        // Send the updates to the bridge (think of this as a bulk initialization call).
        sendToBridge(services, "_initialize");
    }

    /**
     * Processes all the incoming JSON and takes appropriate actions.  It handles version information and generally
     * processes updates.
     *
     * @param message Top level object containing the incoming transaction.
     * @throws org.json.JSONException If there's a problem with parsing the resulting JSON objects.
     */
    private void processJson(JSONObject message) throws JSONException {

        // Get the event associated with the complex message.
        JSONObject event = message.getJSONObject("event");

        // The message type is listed for routing.
        String type = event.getString("type");

        // Save off the bridge location so we can call out into the bridge if we need to.
        if (type.equals("BridgeInitialized")) {
            // The bridge must report its location before any send. Until then, String.format
            // renders the location as "null".
            _bridgeLocation = event.getString("bridgeLocation");
        }

        // This message contains the version information of the API.
        else if (type.equals(getJsApiReadyEventType())) {

            // Save off the version and ID for this instance of the API.
            _apiVersion = Version.fromString(event.getString("version"));
            // A missing "version" or "id" throws before initializeServices, so no services are
            // activated for that event.
            _apiId = event.getString("id");

            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);

            // Activate the services and send their initial data to the bridge.
            initializeServices();

        }

        // This is an action request from a service client.
        else if (type.equals(getJsApiActionsEventType())) {

            // Actions are sent as an array and may be batched.
            JSONArray actions = event.getJSONArray("actions");
            // An action whose destination is not a registered service name is dropped silently.
            int length = actions.length();

            // Process each of the actions separately.
            for (int i = 0; i < length; i++) {
                JSONObject actionJson = actions.getJSONObject(i);
                JsApiAction action = new JsApiAction(actionJson);

                // Route the action to its destination service, if known.
                if (_services.containsKey(action.getDestination())) {
                    _services.get(action.getDestination()).processAction(action);
                }
            }
        }
    }

    /**
     * @return true if the JS bridge version supports partial data transfer.
     */
    private boolean canSendPartialInput() {
        if (_canSendPartialInput == null) {
            // This needs _apiVersion to be set, so the ready event must come before the first
            // send. The result is cached once and is not recomputed if a later ready event reports
            // another version. The comparison is strict: 1.0 gives false and 1.1 gives true.
            _canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
        }
        return _canSendPartialInput;
    }

    /**
     * Handles sending our response or update notification to the client.
     *
     * @param messages Payload of the message to send to the client.
     */
    private void sendToBridge(JSONArray messages, final String action) {

        // The array is serialized on the calling thread. Changes made to it after this call do not
        // affect what is sent.
        final String messageString = messages.toString();

        // Large messages are not split into chunks; the whole message is always sent at once.
        if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
        }

        // WebView calls must run on the UI thread, and out() and the service updates may arrive on
        // other threads.
        _threadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The JSON is inserted unquoted as a JavaScript literal, and the action is in
                // single quotes. For example, with location "window.api":
                // javascript:window.api.input([{...}],'_update').
                _webView.loadUrl(String.format(Locale.US, JS_INDIRECTION, _bridgeLocation, messageString.replace("%", "%25"), action));
            }
        });
    }

    /**
     * Returns the API ID of this object or null
     */
    public String getId() {
        // This is null until the ready event has been processed.
        return _apiId;
    }

    // Private Constants
    private static final String JS_INDIRECTION = "javascript:%s.input(%s,'%s')";

}
