package com.belrerel.android.momentum.jsapi;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is a single instance shared by every mediator. Its folio handlers are attached only on the
 * first activation.
 */
@Singleton
public class LibraryApi extends FolioApiService {

    /**
     * Handler for removing folios from the library.
     */
    private Signal.Handler<List<Folio>> _folioRemovedHandler = null;

    /**
     * Handler for adding folios to the library.
     */
    private Signal.Handler<List<Folio>> _folioAddedHandler = null;

    /**
     * Provides methods for interacting with the current library.
     */
    private LibraryModel _libraryModel = null;

    @Inject
    LibraryApi(LibraryModel libraryModel) {
        _libraryModel = libraryModel;
    }

    @Override
    public String getName() {
        return "libraryService";
    }

    @Override
    protected void init() {
        super.init();

        _folioAddedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> result) {
                onFolioAdded(result);
            }
        };

        _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
            @Override
            public void onDispatch(List<Folio> result) {
                onFolioRemoved(result);
            }
        };
    }

    @Override
    public JSONObject onActivate() {

        // The handlers must exist before they are added to the signals below.
        init();

        // Get notified when folios get added or removed from the library.
        SignalingMap<String, Folio> folios = _libraryModel.getFolios();
        // If there is no folio map at activation time, no handlers are attached. onActivate runs
        // only once, so this is not retried.
        if (folios != null) {
            folios.getAddSignal().add(_folioAddedHandler);
            folios.getRemoveSignal().add(_folioRemovedHandler);

            // Add handlers to the existing folios.
            for (Folio folio : folios.values()) {
                // Folios already present get their signals here. Folios added later get them in
                // onFolioAdded.
                addFolioSignals(folio);
            }
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {

        JSONObject json = null;
        try {

            json = new JSONObject();
            json.put("path", getName());

            JSONObject update = new JSONObject();

            JSONArray list = new JSONArray();

            SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
            Map<String, Folio> folios = libraryFolios != null ? libraryFolios.clone() : null;
            if (folios != null) {

                // Add all the folios individually to the list.
                for (Folio folio : folios.values()) {

                    // Add it to the list so we can send all the JSON in a single go.
                    list.put(getFolioJson(folio));
                }
            }

            // Add the library folio map to the update.
            update.put("folioMap", list);

            // Add the update to the root JSON object.
            json.put("update", update);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // A null result makes activate return null, so this service is left out of
            // "_initialize".
            json = null;
        }

        return json;
    }

    @Override
    protected void sendFolioUpdate(JSONObject json, Folio folio) throws JSONException {

        JSONObject update = new JSONObject();
        update.put("update", json);
        // For example, folio id "abc" gives the path "libraryService.folioMap['abc']".
        sendUpdate(update, "folioMap['" + folio.getId() + "']");
    }

    /**
     * Sends the specified JS update to the JavaScript library scoped to library folio map update.
     */
    private void sendFolioMapUpdate(JSONObject update) throws JSONException {
        sendUpdate(update, "folioMap");
    }

    /**
     * Processes the list of folios that were added.
     */
    private void onFolioAdded(List<Folio> folios) {
        try {

            JSONObject update = new JSONObject();

            JSONArray list = new JSONArray();

            // Create an initialization model of the folio we added and also get register for its events.
            for (Folio folio : folios) {
                // Signals are attached before the addition is sent, so changes made after this
                // point are reported.
                addFolioSignals(folio);
                list.put(getFolioJson(folio));
            }

            // Add the library folio map addition to the update.
            update.put("add", list);

            // The sent payload is {"add":[...]} with the path "libraryService.folioMap".
            sendFolioMapUpdate(update);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Processes the list of folios that were removed.
     */
    private void onFolioRemoved(List<Folio> folios) {
        try {

            JSONObject update = new JSONObject();

            JSONArray list = new JSONArray();

            // Unregister from the events of each removed folio and collect its ID.
            for (Folio folio : folios) {
                removeFolioSignals(folio);
                // Removals send only the folio ids, not the full folio JSON.
                list.put(folio.getId());
            }

            // Add the library folio map removal to the update.
            update.put("remove", list);

            sendFolioMapUpdate(update);
        }
        catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
}
