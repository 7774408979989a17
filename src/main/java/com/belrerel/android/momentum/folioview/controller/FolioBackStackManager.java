package com.belrerel.android.momentum.folioview.controller;

import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.model.ScrollPosition;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

//Keeps track of the position the viewer has been at for the back button
public class FolioBackStackManager {
	/**
	 * Compared by reference in goBackToLastSavedLocation to mean "no article position saved". An
	 * equal but separate instance would not count as this marker.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

	private Folio _folio 						= null;
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();

	//SIGNALS
	private final SignalFactory.SignalImpl<Void>	_newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void>	_navigatedBackSignal;

	FolioViewUtils _folioViewUtils;

	//HELPER CLASS
	private class ReadingPosition {
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}

	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils utils) {
		if (folio == null) {
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		}

		_folioViewUtils 		= utils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal 	= signalFactory.createSignal();

//		add signals
		_folio = folio;
		// Articles that are already parsed are handled here the same way as in parsedArticle,
		// because their manifest-loaded change has already passed.
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		for (Article article : _folio.getArticles()) {
			article.getChangedSignal().add(_changeHandler);
			if (article.isArticleManifestLoaded()) {
				if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
					article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
				}
				if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
					saveCurrentReadingPosition();
				}
			}
		}
	}

	private void parsedArticle(Article article) {
		if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
			article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
		}
		if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
			saveCurrentReadingPosition();
		}
	}

//	Saves a reading position for future use
	private void saveReadingPosition(ReadingPosition position) {
		_readingPositions.push(position);
//		Limit the size of the stack so we don't do a hard wind all the way back.
		if (_readingPositions.size() > 26) {
			_readingPositions.remove(0);
		}

		// Listeners hear of a save only once there are two entries, i.e. once going back is
		// possible.
		if (canGoToPreviousReadingPosition()) {
			_newPositionSavedSignal.dispatch(null);
		}
	}

//	Saves the current reading posiiton
	private void saveCurrentReadingPosition() {
 		ReadingPosition lastReadingPosition = null;
 		boolean needsToBePushed = false;
 		// An empty stack starts with needsToBePushed true, but the right-binding and layout checks
 		// below can still clear it.
 		if (_readingPositions.isEmpty()) {
			lastReadingPosition = new ReadingPosition();
			lastReadingPosition.folioPosition = _folio.getScrollPosition();
			needsToBePushed = true;
		} else {
			lastReadingPosition = _readingPositions.peek();
 		}

		ScrollPosition lastFolioPosition = lastReadingPosition.folioPosition;

//		Check the folio position
		int lastFocusIndex = lastFolioPosition.getFocusIndex();
		int focusIndex = _folio.getScrollPosition().getFocusIndex();

//		Build a new reading position based on the last one
		ReadingPosition newReadingPosition = new ReadingPosition();
		newReadingPosition.folioPosition = lastFolioPosition;

		Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

 		if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(lastFolioPosition)) {
 			needsToBePushed = false;
 		} else if (focusIndex != lastFocusIndex) {
 			needsToBePushed = true;
 			// For example, focus index 3 with a width of 768 gives x = 2304, and all three indices
 			// become 3.
 			int x = focusIndex * folioDimensions.width;
 			newReadingPosition.folioPosition = new ScrollPosition(x, focusIndex, focusIndex, focusIndex);
 		}

//		Now check the article.
		Article focusArticle = _folio.getArticles().get(focusIndex);
		// The current layout policy is consulted here, as in the constructor and parsedArticle.
		LayoutType articleLayout = _folioViewUtils.getCurrentArticleLayoutPolicy(focusArticle);

 		if (articleLayout != null) {
 			if (articleLayout == LayoutType.HORIZONTAL) {
 				int lastIndex = lastReadingPosition.articlePosition.getFirstIndex();
 				ScrollPosition articlePosition = focusArticle.getScrollPosition();
 				int index1 = articlePosition.getFirstIndex(), index2 = articlePosition.getLastIndex();

//				ignore if we're on a right bound article that hasnt moved
 				if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
					// you can't fall off the beginning
					needsToBePushed = false;
 				} else if ((index1 < lastIndex) && (index2 < lastIndex)) {
 					needsToBePushed = true;
					// The folio width is used to derive the x offset of article pages as well.
					int x = index2 * folioDimensions.width;
 					newReadingPosition.articlePosition = new ScrollPosition(x, index2, index2, index2);
 				} else if ((index1 > lastIndex) && (index2 > lastIndex)) {
 					needsToBePushed = true;
					int x = index1 * folioDimensions.width;
 					newReadingPosition.articlePosition = new ScrollPosition(x, index1, index1, index1);
 				} else {
 					newReadingPosition.articlePosition = articlePosition;
 				}
 			}
 		} else {
 			// no layout policy known for the focused article yet, nothing is saved
 			needsToBePushed = false;
 		}

// 		Push the new position on the stack if it contains anything
 		if (needsToBePushed) {
			saveReadingPosition(newReadingPosition);
 		}
	}

//	Sets the reader view back to whatever was saved most recently
	public void goBackToLastSavedLocation() {
		// At least two entries are needed. The current position is popped, and the one below it
		// becomes the target and stays on the stack.
		if (canGoToPreviousReadingPosition()) {
			_readingPositions.pop();
			ReadingPosition prevPosition = _readingPositions.peek();

			if (prevPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
				Article prevArticle = _folio.getArticles().get(prevPosition.folioPosition.getFocusIndex());
				// Passing this as sender lets the handlers ignore the echoed change, so going back
				// does not push a new entry.
				prevArticle.setScrollPosition(prevPosition.articlePosition, this, true);
			}

			_folio.setScrollPosition(prevPosition.folioPosition, this, true);
			_navigatedBackSignal.dispatch(null);
		}
	}

	public boolean canGoToPreviousReadingPosition() {
		return _readingPositions.size() >= 2;
	}

//	Returns a Signal to register against so you know when a new position is saved on the back stack
	public Signal<Void> getNewPositionSavedSignal() {
		return _newPositionSavedSignal;
	}

	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
		return _navigatedBackSignal;
	}

//	Handlers
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> parameters) {
			// Changes sent by this manager itself are ignored for the same reason.
			if (parameters.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> parameters) {
//			Sometimes calling setScrollPosition will echo the change back to the sender.
			if (parameters.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> parameters) {
//			Check to see which articles have finished parsing
			for (PropertyChange<Article>articleChange : parameters) {
				if (articleChange.getPropertyName().equals("isArticleManifestLoaded")) {
					parsedArticle(articleChange.getChangedObject());
					// Only one manifest-loaded change per dispatch is acted on.
					break; // no need to keep looking
				}
			}
		}
	};

}
