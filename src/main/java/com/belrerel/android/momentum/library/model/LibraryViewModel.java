/*
 * Keeps a filtered, sorted snapshot of the library's folios and signals listeners when that
 * snapshot changes. A refresh is triggered when a library update or sign-out finishes without
 * error, and when a folio archive operation is removed. Each refresh runs on the background
 * executor and goes through updateDisplayableFolios. That method copies the model's folios,
 * filters them by visibility rules and the text constraint, sorts them with _folioComparator, and
 * replaces the snapshot only if it differs. Readers call getDisplayableFolios after the changed
 * signal fires; before the first refresh it returns null.
 */
package com.belrerel.android.momentum.library.model;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.operation.FolioArchive;
import com.belrerel.android.momentum.library.operation.FolioDownload;
import com.belrerel.android.momentum.library.operation.FolioDownloadProgress;
import com.belrerel.android.momentum.library.operation.LibraryUpdate;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationManager;
import com.belrerel.android.momentum.library.operation.SignOut;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.signal.collection.SignalingMap;
import com.belrerel.android.momentum.utils.RenditionUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {
	/**
	 * Volatile because getDisplayableFolios reads it without the lock that updateDisplayableFolios
	 * holds while replacing it; the list is swapped whole and never edited in place.
	 */
	private volatile List<Folio> _displayableFolios = null;
	/**
	 * Guarded by this object's monitor through the synchronized setter and getter; null or empty
	 * means no text filter.
	 */
	private String _filterConstraint = null;
	
	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	RenditionUtils _renditionUtils;
	
	@Inject
	SettingsService _settingsService;
	@Inject
	OperationManager _operationManager;
	
	/**
	 * Dispatched with null whenever the displayable list is replaced.
	 */
	private final SignalFactory.SignalImpl<Void> _changedSignal;
	
	public SignalFactory.SignalImpl<Void> getChangedSignal() {
		return _changedSignal;
	}

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> obj) {
			// Only changes to the currentStateChangingOperation property matter here; every other
			// property change is ignored.
			for (PropertyChange<LibraryModel> change : obj) {
					if(change.getPropertyName().equals("currentStateChangingOperation")) {
						Operation<?> currentOperation = _libraryModel.getCurrentStateChangingOperation();
						// A library update or sign-out gets _updateDoneHandler attached once to
						// its work-done signal, so each such operation triggers at most one
						// refresh.
						if(currentOperation instanceof LibraryUpdate
								|| currentOperation instanceof SignOut){
							((Operation<Void>) currentOperation).getWorkDoneSignal().addOnce(_updateDoneHandler);
						}
					}			
			}
		}
		
	};
	
	private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>(){

		@Override
		public void onDispatch(Operation<Void> obj) {
			// An operation that ended with a throwable leaves the current snapshot as it was.
			if(obj.getThrowable() == null) {
				updateDisplayableFoliosAsync();
			}
			
		}
		
	};
	
	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {

		@Override
		public void onDispatch(Operation<FolioDownloadProgress> obj) {
		}
		
	};
	
	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {

		@Override
		public void onDispatch(Operation<Void> obj) {
			// An archive operation, once removed, takes the same path as a finished update: it
			// refreshes only if it ended without a throwable.
			_updateDoneHandler.onDispatch(obj);
		}
		
	};
	
	private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {

		@Override
		public void onDispatch(List<Operation<?>> obj) {
			// Only the first operation in the added list is inspected.
			Operation<?> operation = obj.get(0);
			
			if(operation != null) {
				if (operation instanceof FolioDownload) {
					((FolioDownload)operation).getRemovedSignal().add(_folioDownloadDoneHandler);
				} else if(operation instanceof FolioArchive) {
					((FolioArchive)operation).getRemovedSignal().add(_folioArchiveDoneHandler);
				}
				
			}
			
		}
		
	};
	
	@Inject
	public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {
		// Fills the injected fields here because the adapter's member injection runs only after
		// this constructor returns, and the next line already needs _operationManager.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
		_changedSignal = signalFactory.createSignal();
		// Subscribes through the libraryModel argument; the handler itself later reads
		// _libraryModel to fetch the current operation.
		libraryModel.getChangedSignal().add(_changeHandler);
	}
	
	public void updateDisplayableFoliosAsync() {
		_executor.execute(new Runnable() {
			
			@Override
			public void run() {
				updateDisplayableFolios();
			}
		});
	}
	
	/**
	 * Synchronized so that overlapping background runs build and publish one snapshot at a time.
	 */
	public synchronized void updateDisplayableFolios() {
		// Read once, so the whole pass filters by the same constraint even if it is changed
		// mid-run.
		String currentConstraint = getFilterConstraint();
		// Copied under the model's lock, which its adds and removes hold.
		SignalingMap<String, Folio> modelFolios = _libraryModel.getFolios();
		List<Folio> folios;
		synchronized (_libraryModel) {
			folios = new ArrayList<Folio>(modelFolios.values());
		}
		
		// Outside the viewer mode checked below, a folio also stays if it has a state-changing
		// operation running or a non-empty entitlement type or price; every kept folio must match
		// the constraint.
		Iterator<Folio> iterator = folios.iterator();
		while(iterator.hasNext()) {
			Folio folio = iterator.next();
			// In the viewer mode the settings service reports, only free or viewable folios that
			// match the constraint stay.
			if(_settingsService.isAdobeContentViewer()) {
				if((folio.isFree() || folio.isViewable()) && folioMatchesConstraint(folio, currentConstraint)){
					
				} else {
					iterator.remove();
				}
			} else if((folio.isViewable()|| folio.getCurrentStateChangingOperation() != null || folio.isFree() || !Strings.isNullOrEmpty(folio.getEntitlementType()) || !Strings.isNullOrEmpty(folio.getPrice())) && folioMatchesConstraint(folio,currentConstraint)){
				
			} else {
				iterator.remove();
			}
		}
		Collections.sort(folios, _folioComparator);
		
		// List.equals compares element by element, so an unchanged result fires no signal; the
		// first run always differs from the initial null and dispatches.
		if(!folios.equals(_displayableFolios)) {
			_displayableFolios = folios;
			_changedSignal.dispatch(null);
		}
	}
	
	public List<Folio> getDisplayableFolios() {
		return _displayableFolios;
	}
	
	/**
	 * Case-insensitive substring test over magazine title, folio number and product id, in that
	 * order, skipping any null field. Example: constraint "jan" becomes "JAN" and matches the
	 * title "January Issue". A null or empty constraint matches every folio.
	 */
	private boolean folioMatchesConstraint(Folio f, CharSequence constraint) {
		if(constraint == null || constraint.length() == 0) {
			return true;
		}
		
		boolean foundMatch = false;
		String upperCaseConstraint = constraint.toString().toUpperCase();
		if(f.getMagazineTitle() != null &&
				f.getMagazineTitle().toUpperCase().contains(upperCaseConstraint))  
		{
			foundMatch = true;
		} else if (f.getFolioNumber() != null && 
				f.getFolioNumber().toUpperCase().contains(upperCaseConstraint)) 
		{
			foundMatch = true;
		} else if (f.getProductId() != null && 
				f.getProductId().toUpperCase().contains(upperCaseConstraint)) 
		{
			foundMatch = true;
		}
		
		return foundMatch;
	}
	
	public synchronized void setFilterConstraint(String constraint) {
		_filterConstraint = constraint;
	}
	
	public synchronized String getFilterConstraint() {
		return _filterConstraint;
	}
	
	/**
	 * Orders folios newest date first, then by magazine title, then by folio number, both ignoring
	 * case, then staged folios before others; at each of the first three steps a null value sorts
	 * before a non-null one. Example: for a later date a and an earlier date b, compareTo gives a
	 * positive value, which is negated, so a comes first.
	 */
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {

		@Override
		public int compare(Folio a, Folio b) {
			int result = -1;
			Date aDate = a.getDate();
			Date bDate = b.getDate();
			
			if(aDate == null && bDate == null) {
				result = 0;
			} else if (aDate == null) {
				result = -1;
			} else if (bDate == null) {
				result = 1;
			} else {
				result = -1 * aDate.compareTo(bDate);
			}

			if(result == 0) {
				String aFolioName = a.getMagazineTitle();
				String bFolioName = b.getMagazineTitle();
				
				if(aFolioName == null && bFolioName == null) {
					result = 0;
				} else if (aFolioName == null) {
					result = -1;
				} else if (bFolioName == null) {
					result = 1;
				} else {
					result = aFolioName.compareToIgnoreCase(bFolioName);
				}
			}
			
			if(result == 0) {
				String aFolioNumber = a.getFolioNumber();
				String bFolioNumber = b.getFolioNumber();
				
				if(aFolioNumber == null && bFolioNumber == null) {
					result = 0;
				} else if (aFolioNumber == null) {
					result = -1;
				} else if (bFolioNumber == null) {
					result = 1;
				} else {
					result = aFolioNumber.compareToIgnoreCase(bFolioNumber);
				}
			}
			
			if(result == 0) {
				Boolean aIsStage = a.isStage();
				Boolean bIsStage = b.isStage();
				
				// Arguments are swapped so true sorts before false: for a staged and b not,
				// false.compareTo(true) is negative and a comes first.
				result = bIsStage.compareTo(aIsStage); 
			}
			
			return result;
		}
		
	};

}
