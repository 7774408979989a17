/*
 * Exposes library operations to JavaScript under the name "transactionManager", so script can
 * create, control and watch downloads, updates, archives, purchases, previews, views, sign-in,
 * sign-out and folio-info lookups. add() turns a JSON request into an Operation from the
 * OperationFactory. call() applies start, pause, resume, cancel or suspend to an operation it
 * looks up by id in _allOperations. Signal handlers built in init() push state, progress and error
 * updates back as JSON under _allTransactions. An operation stays in _allOperations from
 * registration until its removed signal, when operationComplete() reports any error code and sends
 * a remove for its id.
 */
package com.belrerel.android.momentum.jsapi;

import android.app.Activity;

import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.exceptions.EntitlementException;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.BaseFolioDownload;
import com.belrerel.android.momentum.library.operation.FolioArchive;
import com.belrerel.android.momentum.library.operation.FolioDownload;
import com.belrerel.android.momentum.library.operation.FolioDownloadProgress;
import com.belrerel.android.momentum.library.operation.FolioPurchase;
import com.belrerel.android.momentum.library.operation.FolioUpdate;
import com.belrerel.android.momentum.library.operation.GetFolioInfo;
import com.belrerel.android.momentum.library.operation.LibraryUpdate;
import com.belrerel.android.momentum.library.operation.LoadPreview;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.library.operation.OperationManager;
import com.belrerel.android.momentum.library.operation.OperationOwner;
import com.belrerel.android.momentum.library.operation.OperationState;
import com.belrerel.android.momentum.library.operation.ViewFolio;
import com.belrerel.android.momentum.library.operation.exceptions.DistributionException;
import com.belrerel.android.momentum.library.operation.exceptions.FolioDownloadException;
import com.belrerel.android.momentum.library.operation.exceptions.ManifestRetrievalFailedException;
import com.belrerel.android.momentum.library.operation.exceptions.MetadataRetrievalFailedException;
import com.belrerel.android.momentum.library.operation.exceptions.NetworkUnavailableException;
import com.belrerel.android.momentum.library.operation.exceptions.OperationException;
import com.belrerel.android.momentum.library.operation.exceptions.PartDownloadException;
import com.belrerel.android.momentum.library.operation.exceptions.PurchasingException;
import com.belrerel.android.momentum.library.operation.exceptions.SectionDownloadException;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a singleton, one instance holds the handler fields and the _allOperations map for every
 * transaction the script creates.
 */
@Singleton
public class TransactionApi extends JsApiService
{
    @Inject
    OperationFactory _libraryOperationFactory;
    
    @Inject
    AuthenticationProvider _authenticationProvider;
    
    @Inject
    LibraryModel _libraryModel;
    
    @Inject
    OperationManager _operationManager;
    
    @Inject
    BackgroundExecutor _executor;
    
    /**
     * Each of the five handler fields is created in init() and attached to every operation of the
     * matching kind, so one instance listens to many operations and onOperationRemove detaches it
     * from each operation separately.
     */
    private Signal.Handler<Operation<Void>> _operationRemovedHandler;
    
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler  = null;
    
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler  = null;

    /**
     * Maps the transaction id chosen by the script to its operation. registerSignalHandler fills
     * it, call() reads it, and operationComplete clears an id; registering the same id again
     * replaces the earlier entry.
     */
    protected Map<String, Operation<?>> _allOperations = new HashMap<String,Operation<?>>(); 

    
    @Inject
    public TransactionApi()
    {
        // Required by injection
    }

    @Override
    public String getName() 
    {
        // This name is also the prefix that call() skips when it cuts the id out of an action
        // path, and the root of the path that sendTransactionAdd() writes to.
        return "transactionManager";
    }
    
    @Override
    public JSONObject onActivate()
    {
        // Handlers are built before the base activation runs, because every handler field is null
        // until init() and registerSignalHandler would otherwise attach null to the signals. Each
        // activation builds new handler instances.
        init();
        
        return super.onActivate();
    }
    
    private void init()
    {
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>() 
        {
            @Override
            public void onDispatch(Operation<Void> operation) 
            {
                onOperationRemove(operation);
            }
        };
        
        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>() 
        {
            @Override
            public void onDispatch(Operation<Void> operation) 
            {
                onOperationStateChange(operation);
            }
        };
        
        _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() 
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) 
            {
                onOperationRemove(operation);
            }
        };
        
        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() 
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> download) 
            {
                onOperationStateChange(download);
            }
        };
        
        // A single instance of this handler, and so a single _lastProgress, serves every download
        // it is attached to.
        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() 
        {
            private int _lastProgress = -1;
            
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> download) 
            {
                try
                {
                    // Progress is read fresh on each dispatch; only the step and the percentage
                    // from normalizeProgress are sent, never the integer used for the change test.
                    FolioDownloadProgress progress = download.getProgress();
                    //only send an update when the progress changes by at least a tenth of a percent
                    int normalizedProgress = (int)((progress.getBytesDownloaded()*1000.0)/progress.getTotalBytes());
                    // normalizedProgress is in tenths of a percent, truncated: 1,234 of 1,000,000
                    // bytes gives 1, 1,999 still gives 1 and sends nothing, and 2,000 gives 2 and
                    // sends an update.
                    if(normalizedProgress != _lastProgress)
                    {
                        _lastProgress = normalizedProgress;
                        JSONObject allUpdates = new JSONObject();
                        allUpdates.put("step", getDownloadStep(download));
                        allUpdates.put("progress", normalizeProgress(progress));
                        sendTransactionUpdate(allUpdates, download);
                    }
                }
                catch(JSONException ex)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
                }
            }
        };
    }
    
    @Override
    protected JSONObject getInitJson() 
    {
        JSONObject initJo = null;  
        
        try
        {
            initJo = new JSONObject();
            
            initJo.put("path", getName());
            
            JSONObject updateJo = new JSONObject();
            
            JSONArray allTransArr = new JSONArray();
            // Iterates over a copy of the manager's current operations, not over the map's live
            // values.
            ArrayList<Operation<?>> allOperations = 
                new ArrayList<Operation<?>>( _operationManager.getCurrentOperations().values());
            
            for (Operation<?> loopOp : allOperations) 
            {
                OperationOwner owner = loopOp.getOwner();
                // Only folio-owned operations are listed; any other operation is left out of the
                // snapshot and gets no handlers.
                if( null != owner && owner instanceof Folio)
                {
                    Folio folio = (Folio)owner;
                    
                    JSONObject opPropJo = getOperationPropsJSON(loopOp);
                    opPropJo.put("id", loopOp.getId());
                    opPropJo.put("folio", folio.getId());
                    opPropJo.put("type", getOperationType(loopOp));
                    
                    // Each entry carries the same keys as a properties update, plus id, folio id
                    // and type. Registering here puts the operation in _allOperations, so call()
                    // can control operations that existed before this snapshot; no add message is
                    // broadcast on this path.
                    allTransArr.put(opPropJo);
                    
                    //to register signal handlers
                    this.registerSignalHandler(loopOp.getId(), loopOp);
                }
            }
            
            updateJo.put("_allTransactions", allTransArr);

            initJo.put("update", updateJo);
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // A JSON failure yields null rather than a partial snapshot.
            initJo = null;
        }
        
        return initJo;
    }
    
    @Override
    protected void add(JsApiAction action)
    {      
        try
        {
            Operation<?> operation = null;
            
            // type and id are required. A missing one throws JSONException, which is logged below,
            // and nothing is sent back, not even a removal.
            String type = action.data.getString("type");
            String opId = action.data.getString("id");
            // optString gives an empty string when folio is absent, so folio stays null. An id not
            // found in the library model also leaves it null, which makes every folio-based branch
            // below end in a removal.
            String folioId = action.data.optString("folio");
            
            // The whole request is kept so registerOperation can echo it to the other mediators as
            // the add.
            JSONObject message = action.data;
            
            Folio folio = null;
            if( !Strings.isNullOrEmpty(folioId))
            {
                folio = _libraryModel.getFolios().get(folioId);
            }
            
            if( type.equals("LibraryUpdateTransaction"))
            {
                // The library update, sign-in, sign-out and folio-info branches refuse to create
                // an operation while the library model reports a current state-changing operation.
                if( null == _libraryModel.getCurrentStateChangingOperation())
                {
                    //only create library update if there is no other one already
                    operation = _libraryOperationFactory.createUpdate(opId,
                                                                      _libraryModel);
                }
            }
            else if( type.equals("PreviewImageTransaction"))
            {
                if( folio != null )
                {
                    // Absent fields take the opt defaults: isPortrait false picks landscape, and
                    // width and height become 0.
                    boolean isPortrait = action.data.optBoolean("isPortrait");
                    int width = action.data.optInt("width");
                    int height = action.data.optInt("height");
                    operation = _libraryOperationFactory.createLoadPreview(opId,
                                                                           folio,
                                                                           isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE,
                                                                           width,
                                                                           height);
                }
            }
            else if( type.equals("DownloadTransaction"))
            {
                // Download, update, archive and purchase also need the folio to allow a new
                // state-changing operation; preview and view only need the folio to exist.
                if( folio!= null && folio.isNewStateChangingOperationAllowed())
                {
                    operation = _libraryOperationFactory.createFolioDownload(opId,folio);
                }
            }
            else if( type.equals("ViewTransaction"))
            {
                if( folio != null )
                {
                    operation = _libraryOperationFactory.createViewFolio(opId, folio);
                }
            }
            else if( type.equals("UpdateTransaction"))
            {
                if( folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    operation = _libraryOperationFactory.createFolioUpdate(opId, folio);
                }
            }
            else if( type.equals("ArchiveTransaction"))
            {
                if( folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    operation = _libraryOperationFactory.createFolioArchive(opId, folio);
                }
            }
            else if( type.equals("PurchaseTransaction"))
            {
                if (null != folio && folio.isNewStateChangingOperationAllowed())
                {
                    // purchasing requires having LibraryActivity
                    Activity activity = MainApplication.getCurrentActivity();
                    // If the current activity is not a LibraryActivity, or is null, operation
                    // stays null and the request ends in a removal.
                    if (activity instanceof LibraryActivity)
                    {
                        LibraryActivity libraryActivity = (LibraryActivity) activity;
                        operation = _libraryOperationFactory.createFolioPurchase(opId, folio, libraryActivity);
                    }
                }
            }
            else if( type.equals("UserSigninTransaction"))
            {
                if( null == _libraryModel.getCurrentStateChangingOperation())
                {
                    // Missing credentials become empty strings instead of failing the request.
                    String username = action.data.optString("username");
                    String password = action.data.optString("password");
                    String token = action.data.optString("token");
                    
                    operation = _libraryOperationFactory.createSignIn(opId, username, password, token);
                }
            }
            else if( type.equals("UserSignoutTransaction"))
            {
                if( null == _libraryModel.getCurrentStateChangingOperation())
                {
                    operation = _libraryOperationFactory.createSignOut( opId );
                }
            }
            else if( type.equals("FolioInfoTransaction"))
            {
                if( null == _libraryModel.getCurrentStateChangingOperation())
                {
                    String productId = action.data.optString("productId");
                    
                    operation = _libraryOperationFactory.createGetFolioInfo(opId, productId, _libraryModel);
                }
            } else
            {
                // An unknown type also leaves operation null, so it ends in a removal as well.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
            }

            // The operation is only created and registered here, not started; the script starts it
            // through call() with method "start".
            if( null != operation)
            {
                // Handlers are attached and the original message is echoed as an add to the other
                // mediators before the first properties update is sent for the new id.
                registerOperation(opId, operation, message);
                sendOperationProperties(operation);
            }
            else
            {
                // Any refused or unrecognized request is answered with a remove update for its id
                // under _allTransactions.
                sendRemoveSignal(opId);
            }
        }
        catch (JSONException e) 
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
        }
    }
    
    @Override
    protected void call(JsApiAction action) 
    {
        try 
        {
            // The id is cut out by position: the 37 characters of the expected prefix are skipped
            // and the closing "']" is dropped. So "transactionManager._allTransactions['abc']" (42
            // characters) gives substring(37, 40) = "abc". The prefix itself is never compared.
            String searchStr = "transactionManager._allTransactions['";
            int startIndex = searchStr.length();
            int endIndex = action.path.length() - "']".length();
            
            String opId = action.path.substring(startIndex, endIndex);
            
            Operation<?> opToControl = _allOperations.get(opId);
            
            String method = action.data.getString("method");
            // An id that was never registered, or was already removed by operationComplete, lands
            // in the warning branch below. A method name other than the five handled here is
            // ignored without a log.
            if( null != opToControl &&
                null != method)
            {
                if( method.equals("start"))
                {
                    try 
                    {
                        // A second start is logged and not rethrown, so a repeated start from the
                        // script only produces a warning.
                        opToControl.start(_executor);
                    }
                    catch (Operation.DoubleStartException e) 
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
                    }
                }
                else if( method.equals("pause"))
                {
                    // pause, resume, cancel and suspend report failure by returning false. That
                    // result is only logged, and the script gets no reply here.
                    if(!opToControl.pause())
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s",opId);
                }
                else if( method.equals("resume"))
                {
                    if(!opToControl.resume())
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s",opId);
                }
                else if( method.equals("cancel"))
                {
                    if(!opToControl.cancel())
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s",opId);
                }
                else if( method.equals("suspend"))
                {
                    if(!opToControl.suspend())
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s",opId);
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
            }
        }
        catch (JSONException e) 
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    
    protected void registerSignalHandler(String opId,
                                         Operation<?> operation)
    {
        // The branch below decides which handler set onOperationRemove will later detach:
        // downloads get the removed, state and progress handlers, and every other operation gets
        // the removed and state handlers.
        _allOperations.put(opId, operation);
        
        if( operation instanceof BaseFolioDownload)
        {
            BaseFolioDownload download = (BaseFolioDownload)operation;
            download.getRemovedSignal().add(_downloadCompleteHandler);
            download.getStateChangeSignal().add(_downloadStateChangeHandler);
            download.getProgressSignal().add(_downloadProgressHandler);            
        }
        else
        {
            // The raw Signal.Handler cast lets the Operation<Void> handlers be added to an
            // operation of any progress type.
            operation.getRemovedSignal().add((Signal.Handler)_operationRemovedHandler);
            operation.getStateChangeSignal().add((Signal.Handler)_operationStateChangeHandler);    
        }        
    }
    
    protected void registerOperation(String opId,
                                     Operation<?> operation,
                                     JSONObject message) throws JSONException
    {
        registerSignalHandler(opId, operation);

        // A null message registers the operation without announcing it to the mediators.
        if( message != null)
        {
            sendTransactionAdd(message);
        }
    }
    
    private void sendOperationProperties(Operation<?> operation)
    {
        try
        {
            // Sent right after registration, so the script learns cancelability, pausability,
            // determinacy and state before any signal arrives.
            sendTransactionUpdate(getOperationPropsJSON(operation), operation);
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
    
    private JSONObject getOperationPropsJSON(Operation<?> operation)
    {
        JSONObject props = new JSONObject();
        
        // A null operation yields an empty object; a JSON failure part way through returns the
        // keys written so far.
        if( null != operation )
        {
            try
            {
                props.put("isCancelable", operation.isCancelable());
                props.put("isPausable", operation.isPausable());
                props.put("isDeterminate", operation.isDeterminate());
                props.put("state", getOperationState(operation));
                if( operation instanceof BaseFolioDownload)
                {
                    props.put("step", getDownloadStep((BaseFolioDownload)operation));   
                    // The cast matches the progress type that BaseFolioDownload has as an
                    // Operation<FolioDownloadProgress>, which is also what lets it be passed to
                    // getDownloadStep.
                    props.put("progress", normalizeProgress((FolioDownloadProgress)operation.getProgress()));
                }
            }
            catch(JSONException e)
            {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
        
        return props;
    }
    
    private void operationComplete(Operation<?> operation)
    {
        // The id is dropped from the map first, so call() no longer finds it from here on. This
        // runs on every removed signal, including a non-terminal download failure whose handlers
        // onOperationRemove kept.
        _allOperations.remove(operation.getId());
        
        try
        {
            Throwable throwable = operation.getThrowable();
            // When the operation holds a throwable, the error update goes to the transaction's own
            // path before the remove update is sent.
            if( throwable != null)
            {
                JSONObject errJo = new JSONObject();
                
                // ViewerException subtypes get a specific code from getErrorCode. Any other
                // throwable goes to getGenericErrorCode, which only separates UnknownHostException
                // (-100) from everything else (-900).
                if (throwable instanceof ViewerException)
                {
                    ViewerException ex = (ViewerException) throwable;
                    errJo.put("code", getErrorCode(ex));
                }
                else
                {
                    errJo.put("code", getGenericErrorCode(throwable));
                }
                
                JSONObject allError = new JSONObject();
                allError.put("error", errJo);
                sendTransactionUpdate(allError, operation);
            }
            
            sendRemoveSignal(operation.getId());
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
    
    private void sendRemoveSignal(String opId)
    {
        try
        {
            JSONObject removeOp = new JSONObject();
            // The remove is sent at the collection path, not the per-transaction path: {"remove":
            // id} under "_allTransactions".
            removeOp.put("remove", opId);
            
            sendUpdate(removeOp, "_allTransactions");
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
    
    private void onOperationStateChange(Operation<?> operation)
    {
        // Every state change sends the numeric state. The extra key depends on the operation's
        // type, and the first matching branch decides it.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
        try
        {
            JSONObject allUpdates = new JSONObject();
            allUpdates.put("state", getOperationState(operation));
            
            if( operation instanceof LoadPreview)
            {
                // Sent on each state change of a preview, so before completion it carries whatever
                // path LoadPreview reports at that moment.
                allUpdates.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
            }
            else if( operation instanceof BaseFolioDownload)
            {
                allUpdates.put("step", getDownloadStep((BaseFolioDownload)operation)); 
            }
            else if (operation instanceof GetFolioInfo &&
                     operation.getState().equals(OperationState.COMPLETED) &&
                     ((GetFolioInfo)operation).getFolio() != null )
            {
                // Folio info is only attached once the lookup has completed with a folio, as a
                // one-element array holding that folio's id.
                JSONArray folioArr = new JSONArray();
                folioArr.put(((GetFolioInfo) operation).getFolio().getId());
                
                allUpdates.put("folios", folioArr);
            }
            
            sendTransactionUpdate(allUpdates, operation);
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }
    
    private void onOperationRemove(Operation<?> operation)
    {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());
        
        // Handlers are detached unless the operation failed and the failure is not terminal. A
        // FAILED download whose isFailureTerminal() is false keeps its handlers, so later state
        // and progress signals from it still reach the script.
        if( operation instanceof BaseFolioDownload)
        {
            //keep the handlers after a failure that is not terminal
            if( operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
            {
                operation.getRemovedSignal().remove((Signal.Handler)_downloadCompleteHandler);
                operation.getProgressSignal().remove((Signal.Handler)_downloadProgressHandler);
                operation.getStateChangeSignal().remove((Signal.Handler)_downloadStateChangeHandler);                
            }
        }
        else
        {
            //keep the handlers after a failure that is not terminal
            if( operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
            {
                operation.getRemovedSignal().remove((Signal.Handler)_operationRemovedHandler);
                operation.getStateChangeSignal().remove((Signal.Handler)_operationStateChangeHandler);    
            }
        }

        // operationComplete runs whether or not the handlers were detached.
        operationComplete(operation);
    }
    
    private void sendTransactionUpdate(JSONObject updateMessage, 
                                       Operation<?> op)
    throws JSONException
    {
        // The message is wrapped as {"update": message} and sent to the path
        // "_allTransactions['id']"; for id "abc" that path is "_allTransactions['abc']".
        JSONObject transactionJsonObject = new JSONObject();
        transactionJsonObject.put("update", updateMessage);

        sendUpdate(transactionJsonObject, "_allTransactions['" + op.getId()+ "']");
    }
    
    private void sendTransactionAdd(JSONObject message) throws JSONException
    {
        // _active and _mediators are inherited from JsApiService; while the service is inactive,
        // nothing is broadcast.
        if( _active)
        {
            //Get the message specific mediator id
            String originId = message.getString("id");
            String specificMediatorId = null;
    
            // The mediator id is the text before the first "-" of the transaction id, so "web1-42"
            // gives "web1" and that mediator is skipped. Ids starting "Native-" name no sender, so
            // every mediator receives them; an id with no "-", such as "abc", names the mediator
            // "abc".
            if (!originId.startsWith("Native-"))
            {
                String[] contentIdTokens = originId.split("-");
                if (null != contentIdTokens && contentIdTokens.length > 0)
                {
                    specificMediatorId = contentIdTokens[0];
                }
            }
    
            //The mediator id prefix of the message id names the mediator that sent the event,
            //so the event is not sent back to it.
            
            for(JsApiMediator mediator: _mediators)
            {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s",
                         specificMediatorId!=null?specificMediatorId:"null", mediator.getId());
                if( specificMediatorId != null &&
                    specificMediatorId.equals(mediator.getId()))
                {
                    continue;
                }
      
                // Each remaining mediator gets {"add": [message]} at
                // "transactionManager._allTransactions", the full path built from getName().
                JSONArray transactionJsonArray = new JSONArray();
                transactionJsonArray.put(message);
        
                JSONObject updateJsonObject = new JSONObject();
                updateJsonObject.put("add", transactionJsonArray);
                
                mediator.sendJsonUpdate(updateJsonObject, this.getName() + "._allTransactions");
            }        
        }
    }
    
    private float normalizeProgress(FolioDownloadProgress progress)
    {
        double totalBytes = (double)progress.getTotalBytes();
        double bytesDownloaded = (double)progress.getBytesDownloaded();
        
        // Returns a percentage: 250 of 1,000 bytes gives 25.0. A total of 0 or less gives 0
        // instead of dividing.
        float value =  totalBytes > 0 ? (float)(bytesDownloaded/totalBytes * 100) : 0f;

        return value;
    }
    
    private int getOperationState(Operation<?> operation)
    {
        // Maps the operation state to numeric codes: INITIALIZED 0, PAUSED 100, ACTIVE 200,
        // COMPLETED 400, and CANCELLED and SUSPENDED both -1. A state not listed, or a null state,
        // leaves 0.
        int state = 0;
        
        OperationState opState = operation.getState();
        
        if ( opState == OperationState.INITIALIZED )
        {
            state =  0;
        }
        else if ( opState == OperationState.PAUSED )
        {
            state =  100;
        }
        else if ( opState == OperationState.ACTIVE )
        {
            state =  200;
        }
        else if ( opState == OperationState.COMPLETED )
        {
            state =  400;
        }
        else if ( opState == OperationState.FAILED )
        {
            // A failed download reports 100, the same as PAUSED, while any other failed operation
            // reports -100.
            state =  (operation instanceof BaseFolioDownload)? 100 : -100;
        }
        else if ( opState == OperationState.CANCELLED )
        {
            state = -1 ;
        }
        else if ( opState == OperationState.SUSPENDED )
        {
            state =  -1;
        }
        
        return ( state );
    }
    
    private int getDownloadStep(Operation<FolioDownloadProgress> operation)
    {
        // Compares the progress state's position in the FolioDownloadProgress.State enum with
        // DOWNLOADING: earlier constants give 0, DOWNLOADING gives 1 and later ones give 2.
        // Reordering the enum's constants therefore changes the steps reported.
        int downloadStep = 2;
        
        FolioDownloadProgress download = operation.getProgress();
        
        FolioDownloadProgress.State downloadState = download.getState();
        
        if(downloadState.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) 
        {
            downloadStep = 0;
        }
        else if(downloadState.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal())
        {
            downloadStep = 2;
        }
        else
        {
            downloadStep = 1;
        }
        
        return downloadStep;
    }
    
    private String getOperationType(Operation<?> operation)
    {
        String type = "";
        
        // The first matching instanceof decides; an operation that matches none of these types
        // gets an empty string.
        if (operation instanceof FolioDownload )
        {
            type = "DownloadTransaction";
        }
        else if (operation instanceof FolioUpdate )
        {
            type = "UpdateTransaction";
        }
        else if (operation instanceof LoadPreview )
        {
            type = "PreviewImageTransaction";
        }
        else if (operation instanceof LibraryUpdate )
        {
            type = "LibraryUpdateTransaction";
        }
        else if (operation instanceof ViewFolio )
        {
            type = "ViewTransaction";
        }
        else if (operation instanceof FolioArchive )
        {
            type = "ArchiveTransaction";
        }
        else if (operation instanceof FolioPurchase)
        {
            type = "PurchaseTransaction";
        }
        else if (operation instanceof GetFolioInfo)
        {
            type = "FolioInfoTransaction";
        }
        
        return type;
    }
        
    private int getGenericErrorCode(Throwable exception)
    {
        int errCode = -900;
        
        if (exception instanceof UnknownHostException)
        {
            errCode =  -100;
        }
        
        return errCode;
    }
    
    private int getErrorCode (ViewerException exception)
    {
        // Checks run in order, the first matching exception type decides, and every branch assigns
        // a code. Distribution errors are split by their own code: INVALID_TICKET gives -150,
        // BAD_RESPONSE or UNEXPECTED_CONTENT_TYPE gives -510, and any other gives -110.
        int errCode = -150;
        
        if (exception instanceof DistributionException )
        {
            if(((DistributionException )exception).getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
            {
                errCode = -150;
            }
            else if (((DistributionException )exception).getErrorCode() == ViewerExceptionCode.BAD_RESPONSE || 
                     ((DistributionException )exception).getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE)
            {
                errCode = -510;
            }
            else
            {
                errCode = -110;
            }
        }
        else if(exception instanceof FolioDownloadException)
        {
            // Download errors are mapped per error code; any code not listed here falls to -900.
            switch (((FolioDownloadException )exception).getErrorCode())
            {
                case ENTITLEMENT_VERIFICATION_FAILED:
                    errCode = -150;
                    break;
                case DOWNLOAD_VERIFICATION_FAILED:
                    errCode = -300;
                    break;
                case APP_VERSION_NOT_SUPPORTED:
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                    errCode = -400;
                    break;
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                case SD_FILESYSTEM_ERROR:
                case EXTERNAL_STORAGE_ERROR:
                    errCode = -500;
                    break;
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    errCode = -100;
                    break;
                default://all other errors are the generic case
                    errCode = -900;
                    break;
            }
        }
        else if(exception instanceof EntitlementException)
        {
            // Only INVALID_CREDENTIALS is singled out (-150); every other entitlement error gives
            // -900.
            switch (((EntitlementException)exception).getErrorCode())
            {
                case INVALID_CREDENTIALS:
                    errCode = -150;
                    break;
                default://all other errors are the generic case
                    errCode = -900;
                    break;
            }
        }
        else if (exception instanceof ManifestRetrievalFailedException )
        {
            // Manifest, metadata, section and part failures all share -510; network unavailability
            // gives -100, purchasing gives -210, and a plain OperationException gives -900.
            errCode = -510;
        }
        else if (exception instanceof MetadataRetrievalFailedException )
        {
            errCode = -510;
        }
        else if(exception instanceof NetworkUnavailableException)
        {
            errCode = -100;
        }
        else if (exception instanceof OperationException)
        {
            errCode = -900;
        }
        else if (exception instanceof PurchasingException)
        {
            errCode = -210;
        }
        else if (exception instanceof SectionDownloadException)
        {
            errCode = -510;
        }
        else if (exception instanceof PartDownloadException)
        {
            errCode = -510;
        }
        else //all other errors
        {
            // Any other ViewerException subtype falls to -900.
            errCode = -900;
        }
        
        return errCode;
    }
}
