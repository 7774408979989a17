package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is a single instance shared by every mediator. The current-folio handler is attached only
 * on the first activation.
 */
@Singleton
public class ReadingApi extends FolioApiService {

    /**
     * Handler for when the current folio changes.
     */
    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

    /**
     * Provides methods for interacting with the current reading folio.
     */
    private FolioViewModel _folioViewModel;

    @Inject
    public ReadingApi(FolioViewModel folioViewModel) {
        _folioViewModel = folioViewModel;
    }

    @Override
    public String getName() {
        return "readingService";
    }

    @Override
    protected JSONObject getInitJson() {

        JSONObject json = null;
        try {
            Folio folio = getCurrentFolio();
            // Any JSON error returns null. The mediator then leaves this service out of
            // "_initialize".
            json = getFolioUpdateJson(folio);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return json;
    }

    @Override
    public JSONObject onActivate() {

        init();

        // Add the currently active folio.
        Folio currentFolio = getCurrentFolio();
        // The folio that is current at activation is tracked here. Later folios are picked up by
        // the change handler.
        addFolioSignals(currentFolio);

        // Get notified when the current reading folio changes.
        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate(JSONObject json, Folio folio) throws JSONException {

        JSONObject update = new JSONObject();
        update.put("update", json);
        // The path becomes "readingService.currentFolio".
        sendUpdate(update, "currentFolio");
    }

    @Override
    protected void init() {
        super.init();

        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<Folio> result) {
                onCurrentFolioChanged(result.getOldValue(), result.getNewValue());
            }
        };
    }


    /**
     * @return the current folio (or null) if there is not one
     */
    private Folio getCurrentFolio() {
        return _folioViewModel.getCurrentFolio();
    }

    /**
     * Callback for when the current folio changes.  Remove the event handlers for the old folio and add one for the
     * current folio.
     */
    private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio) {

        // The old folio's signals are always removed. When the new folio is null, no update is
        // sent, so JavaScript keeps the last folio it received.
        removeFolioSignals(oldFolio);

        if (newFolio != null) {
            addFolioSignals(newFolio);

            // If we get a new updated current folio, send it on.
            try {
                JSONObject update = getFolioUpdateJson(newFolio);
                // With no scope, the path is "readingService" and the payload carries the
                // "currentFolio" key.
                sendUpdate(update);
            }
            catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {

        JSONObject json = new JSONObject();
        // sendJsonUpdate overwrites this path with the scoped path. In "_initialize" the value
        // here is sent as it is.
        json.put("path", getName());

        // Include the path and update information in the bridge packet.
        JSONObject update = new JSONObject();
        JSONObject currentFolio = getFolioJson(folio);
        update.put("currentFolio", currentFolio);
        json.put("update", update);
        return json;
    }
}
