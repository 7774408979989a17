/*
 * Builds each kind of library operation in one pattern. It constructs the operation with its
 * arguments and may assign the caller's identifier. The application ObjectGraph then injects the
 * operation's fields, postConstruct runs, and folio and section operations get their target
 * attached last. Overloads without an identifier pass null, which
 * OperationManager.registerOperation replaces with a generated id if the operation is registered
 * with an empty id. Nothing here runs an operation; each method only returns it.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.purchasing.PurchasingActivity;
import com.belrerel.android.momentum.purchasing.PurchasingService;
import com.belrerel.android.momentum.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory {
	/**
	 * Null until Dagger injects the factory, so the create methods need an injected instance, such
	 * as the one the singleton binding provides.
	 */
	@Inject ObjectGraph _applicationGraph;

	@Inject public OperationFactory() {
	}

	/**
	 * The identifier may be null; setId comes before injection and postConstruct, so those steps
	 * already see the caller's id.
	 */
	public LibraryUpdate createUpdate(String identifier, LibraryModel libraryModel) {
		LibraryUpdate update = new LibraryUpdate(libraryModel);
		update.setId(identifier);
		_applicationGraph.inject(update);
		// Every create method calls postConstruct only after inject, so postConstruct can use the
		// injected fields.
		update.postConstruct();

		return update;
	}

	public GetFolioInfo createGetFolioInfo(String identifier, String folioId, LibraryModel libraryModel) {
		GetFolioInfo op = new GetFolioInfo(libraryModel, folioId);
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	/**
	 * Same as the identifier overload with a null id.
	 */
	public LibraryUpdate createUpdate(LibraryModel libraryModel) {
		return createUpdate(null, libraryModel);
	}

	public SignIn createSignIn(String identifier, String username, String password, String authToken) {
		SignIn op = new SignIn(username, password, authToken);
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public SignIn createSignIn(String username, String password, String authToken) {
		return createSignIn(null, username, password, authToken);
	}

	public SignOut createSignOut(String identifier) {
		SignOut op = new SignOut();
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public SignOut createSignOut() {
		return createSignOut(null);
	}

	/**
	 * No setId call here, unlike the identifier overloads, so the id is whatever the operation
	 * itself holds.
	 */
	public Subscribe createSubscribe(LibraryModel libraryModel, String sku, PurchasingService.PurchaseResponse response) {
		Subscribe op = new Subscribe(libraryModel, sku, response);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public FolioDownload createFolioDownload(String identifier, Folio folio) {
		FolioDownload op = new FolioDownload();
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();
		// The folio is attached only after postConstruct, unlike ViewFolio and FolioPurchase,
		// which receive it through their constructors.
		op.setFolio(folio);

		return op;
	}

	public FolioDownload createFolioDownload(Folio folio) {
		return createFolioDownload(null, folio);
	}

	public FolioUpdate createFolioUpdate(Folio folio) {
		return createFolioUpdate(null, folio);
	}
	
	public FolioUpdate createFolioUpdate(String identifier, Folio folio) {
		FolioUpdate op = new FolioUpdate();
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setFolio(folio);
		
		return op;
	}

	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity) {
		return createFolioPurchase(null, folio, activity);
	}
	
	public FolioPurchase createFolioPurchase(String identifier, Folio folio, PurchasingActivity activity) {
		FolioPurchase op = new FolioPurchase(folio, activity);
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt) {
		RegisterReceipt op = new RegisterReceipt(folio, receipt);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public FolioArchive createFolioArchive(Folio folio) {
		return createFolioArchive(null, folio);
	}
	
	public FolioArchive createFolioArchive(String identifier, Folio folio) {
		FolioArchive op = new FolioArchive();
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setFolio(folio);

		return op;
	}

	/**
	 * Width and height are passed through unchanged; no range check happens here.
	 */
	public LoadPreview createLoadPreview(String identifier, Folio folio, Orientation orientation, int width, int height) {
		LoadPreview op = new LoadPreview(folio, orientation, width, height);
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public ViewFolio createViewFolio(String identifier, Folio folio) {
		ViewFolio op = new ViewFolio(folio);
		op.setId(identifier);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public SectionDownload createSectionDownload(Section section) {
		SectionDownload op = new SectionDownload();
		_applicationGraph.inject(op);
		op.postConstruct();
		// Same order as the folio operations: the section is set after postConstruct.
		op.setSection(section);

		return op;
	}

	public SectionUpdate createSectionUpdate(Section section) {
		SectionUpdate op = new SectionUpdate();
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setSection(section);

		return op;
	}

	/**
	 * The wildcard accepts a part of any content type; PartDownload receives it through its
	 * constructor.
	 */
	public PartDownload createPartDownload(FolioPart<?> part) {
		PartDownload op = new PartDownload(part);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	/**
	 * The version is forwarded unchanged to FolioParse.
	 */
	public FolioParse createFolioParse(Folio folio, int version) {
		FolioParse op = new FolioParse(folio, version);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

	public ArticleParse createArticleParse(Article article, boolean isInline) {
		ArticleParse op = new ArticleParse(article, isInline);
		_applicationGraph.inject(op);
		op.postConstruct();

		return op;
	}

}
