package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds new model objects the same way: construct, inject, postConstruct, then fill in from the
 * descriptor. Injection must come before postConstruct so that hook sees injected fields.
 */
@Singleton
public class FolioFactory {
	@Inject ObjectGraph _applicationGraph;

	@Inject
	public FolioFactory() {
	}

	/**
	 * A new folio, not stored yet, with the descriptor's data, sections and parts.
	 */
	public Folio createFolio(FolioDescriptor descriptor) {
		Folio folio = new Folio(ContentImpl.NEW_INSTANCE);
		_applicationGraph.inject(folio);
		folio.postConstruct();
		folio.updateWith(folio.modificationKey, descriptor);

		return folio;
	}

	/**
	 * A new article of the folio with the descriptor's data. It is not yet one of the folio's
	 * parts: associateSection and associateFolio make it so.
	 */
	public Article createArticle(ArticleDescriptor descriptor, Folio folio) {
		return initPart(new Article(ContentImpl.NEW_INSTANCE), descriptor, folio);
	}

	/**
	 * A new part of the folio, not an article, with the descriptor's data. It is not yet one of
	 * the folio's parts: associateSection and associateFolio make it so.
	 */
	public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
		return initPart(new OtherFolioPart(ContentImpl.NEW_INSTANCE), descriptor, folio);
	}

	private <P extends FolioPart<?>> P initPart(P part, ArticleDescriptor descriptor, Folio folio) {
		_applicationGraph.inject(part);
		part.postConstruct();
		part._folio = folio;
		part.mergeWith(descriptor);

		return part;
	}

	/**
	 * A new section of the folio, already one of its sections.
	 */
	Section createSection(String name, Folio folio) {
		Section section = new Section(ContentImpl.NEW_INSTANCE);
		_applicationGraph.inject(section);
		section.postConstruct();
		section._name = name;
		section.associateFolio(folio);

		return section;
	}

	public Subscription createSubscription(Receipt receipt) {
		Subscription subscription = new Subscription(receipt.productId, receipt.subscriptionStartDate, receipt.subscriptionEndDate);
		_applicationGraph.inject(subscription);
		subscription.postConstruct();

		return subscription;
	}
}
