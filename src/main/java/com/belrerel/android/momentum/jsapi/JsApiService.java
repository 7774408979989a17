package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Intended as a base class for services used by the JS bridge to store information/state.
 */
public abstract class JsApiService {

    /**
     * Flag to indicate whether or not this service has been activated.
     */
    protected boolean _active = false;

    /**
     * All of the mediators using this service singleton.  This keeps us from sending out updates if no one is using
     * the service.
     */
    protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<>();

    /**
     * Returns the JSON object required to serve the JS API components associated with this service.
     * @return current JSON model for this service.
     */
    public JSONObject onActivate() {
        return getInitJson();
    }

    /**
     * Trigger a update for the JS API components provided by this service.
     * @param mediator Adds the requesting mediator to the list of interested parties.
     */
    public JSONObject activate(JsApiMediator mediator) {
        // Because this is a set, a mediator that activates twice is registered only once. The
        // copy-on-write set lets sendUpdate iterate while other mediators are being added.
        _mediators.add(mediator);
        JSONObject json = null;
        // Only the first activation calls onActivate, so subclass handlers are registered once.
        // Later mediators only receive the current state.
        if (!_active) {
            _active = true;
            // The result may be null. The mediator then leaves this service out of "_initialize".
            json = onActivate();
        } else {
            json = getInitJson();
        }
        return json;
    }

    /**
     * Perform an operation on the data provided by this service.
     * @param action Action to perform.
     */
    public void processAction(JsApiAction action) {
        // Action names are matched case-sensitively.
        if (action.action.equals("add")) {
            add(action);
        } else if (action.action.equals("call")) {
            call(action);
        } else {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    /**
     * Unique name for this service.
     */
    public abstract String getName();

    /**
     * Returns the JSON object required to serve the JS API components associated with this service.  This should
     * reflect the current state of the data associated with this service.  The JSON should contain the update
     * node at the root, adhering to the "path" and "update" protocol.
     * <p/>
     * It should have the "path" attribute set, but the "update" attribute may be empty (if there is no data yet).
     */
    protected abstract JSONObject getInitJson();

    /**
     * Adds this action to the service.
     * @param action Action to perform.
     */
    protected void add(JsApiAction action) {};

    /**
     * Make a call [method] using this action.
     * @param action Action to perform.
     */
    protected void call(JsApiAction action) {};

    /**
     * Sends a JSON update to embedded webviews.  This just makes the assumption that the entire set of services
     * being provided by this service need to be updated.  If this is a multi-dimensional model, it could be
     * a bit wasteful in terms of the data transmitted.
     * <p/>
     * The JSON object passed in should adhere to the following format:
     * {
     *   "update": {
     *     // All the data for this service.  It's just a big bag that the JS can pick from.
     *   }
     * }
     *
     * @param json DPS Etc. JSon object containing the payload to send to Java Script.
     */
    protected void sendUpdate(JSONObject json) {
        sendUpdate(json, null);
    }

    /**
     * Sends a JSON update to embedded webviews. This is just a helper utility to easily assign a scope to the update.
     * See sendUpdate(JSONObject) for details.
     *
     * @param json DPS Etc. JSon object containing the payload to send to Java Script.
     * @param scope Scope of the update or null.
     */
    protected void sendUpdate(JSONObject json, String scope) {

        // No updates are sent before the first activation.
        if (!_active) {
            return;
        }
        // For example, "libraryService" with scope "folioMap" gives "libraryService.folioMap". A
        // null or empty scope leaves the name alone.
        String fullScope = getName();
        if (!Strings.isNullOrEmpty(scope)) {
            fullScope += "." + scope;
        }
        for (JsApiMediator mediator : _mediators) {
            // The same JSON object goes to every mediator.
            mediator.sendJsonUpdate(json, fullScope);
        }
    }

}
