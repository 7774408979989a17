package com.belrerel.android.momentum.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.collection.SignalingList;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter {
	/**
	 * List of properties of Article that cause complete data set changes.  If one of these properties
	 * changes, we need to redraw the ToC.
	 */
	private final static String[] DATA_SET_CHANGE_PROPERTIES = new String[] {"title", "kicker", "tocThumbnail", "hideFromToc" };
	/**
	 * Inflates a layout view for each cell that is created.
	 */
	private final LayoutInflater _layoutInflater;
	/**
	 * Real list of articles. Can be changed.
	 */
	private final SignalingList<Article> _articles;
	/**
	 * Flag indicating whether this ToC is for a right binding folio. If so, the data needs to be reversed.
	 */
	private final boolean _isRightBinding;
	/**
	 * Dagger injected objects.
	 */
	@Inject ThreadUtils _threadUtils;
	/**
	 * Internal list of only those articles that will be shown in the ToC. It may be a transformation
	 * of _articles (eg: data will be reversed, hidden articles removed).
	 */
	private final List<Article> _filteredArticles = new ArrayList<Article>();
	/**
	 * Articles that currently have _articleChangeHandler attached.
	 */
	private final List<Article> _subscribedArticles = new ArrayList<Article>();
	/**
	 * When a change to the list occurs, this is used to apply those changes to the internal list of
	 * articles. It filters out the hidden articles, reverses for right bindings, etc.
	 */
	final private Runnable _updateArticlesRunnable = new Runnable() {
		// Rebuilds the filtered list before notifying, since getCount and getView read
		// _filteredArticles as soon as the ListView refreshes.
		@Override
		public void run() {
			updateFilteredArticles();

			notifyDataSetChanged();
		}
	};
	/**
	 * Signal handler that is dispatched when a modification to the _articles list occurs.
	 */
	private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
		// Add, remove and reorder all land here. The rebuild is posted to the UI thread rather
		// than run inline, so the ListView only sees the list change there.
		@Override
		public void onDispatch(List<Article> changedList) {
			// Make sure to update the list on the UI thread.
			_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
		}
	};
	/**
	 * Signal handler that is dispatched when any property of an Article changes.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes)
		{
			// Only modify our ToC if an article's title, kicker, thumbnail or ToC visibility changes
			for (PropertyChange<Article> change : changes) {
				// One matching property anywhere in the batch posts a single rebuild and stops
				// scanning. Changes to any other property are ignored here.
				String propertyName = change.getPropertyName();
				for(String propName : DATA_SET_CHANGE_PROPERTIES) {
					if(propName.equals(propertyName)) {
						_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
						return;
					}
				}
			}
		}
	};
	/**
	 * Constructor.
	 * @param context Application context
	 * @param articles List of articles. It will be saved as a reference.
	 * @param isRightBinding Flag indicating whether the articles should be reversed.
	 * @throws IllegalArgumentException if required parameters are null.
	 */
	public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding) {
		if (context == null) {
			throw new IllegalArgumentException("Expected a non-null context.");
		}
		if (articles == null) {
			throw new IllegalArgumentException("Expected a non-null list of articles.");
		}

		// Injection must come before anything below, because both signal handlers post through
		// _threadUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_articles = articles;
		_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_isRightBinding = isRightBinding;

		// Only list-level signals are subscribed here. Per-article signals are added in
		// updateFilteredArticles.
		_articles.getAddSignal().add(_articleListChangeHandler);
		_articles.getRemoveSignal().add(_articleListChangeHandler);
		_articles.getReorderSignal().add(_articleListChangeHandler);

		// Fills the list once so the adapter has rows before any signal fires.
		updateFilteredArticles();
	}

	/**
	 * Detaches from the list signals and from every article currently in the list.
	 */
	public void onDestroy() {
		_articles.getAddSignal().remove(_articleListChangeHandler);
		_articles.getRemoveSignal().remove(_articleListChangeHandler);
		_articles.getReorderSignal().remove(_articleListChangeHandler);

		Article[] articles = new Article[_articles.size()];
		_articles.toArray(articles);

		for(Article article : articles) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}

		for (Article article : _subscribedArticles) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}
		_subscribedArticles.clear();
	}

	/**
	 * Returns the number of articles that will be shown in the ToC.
	 */
	@Override
	public int getCount() {
		return _filteredArticles.size();
	}
	/**
	 * Returns the Article at the given position in the _filteredArticles list.
	 * @param position Position to get.
	 * @throws IllegalArgumentException if the position requested does not exist
	 */
	@Override
	public Object getItem(int position) {
		// Valid positions run from 0 to getCount() - 1, so on an empty ToC every position throws.
		if (position < 0 || position > _filteredArticles.size() - 1) {
			throw new IllegalArgumentException("Requested item that doesn't exist!");
		}

		return _filteredArticles.get(position);
	}
	/**
	 * Returns the ID of the given page.
	 * @param position Position to get.
	 * @throws IllegalArgumentException if the position requested does not exist
	 */
	@Override
	public long getItemId(int position) {
		if (position < 0 || position > _filteredArticles.size() - 1) {
			throw new IllegalArgumentException("Requested id for item that doesn't exist!");
		}

		// The ID is the position, so IDs shift whenever articles are hidden, shown or reordered.
		return position;
	}
	/**
	 * Returns the view to be shown at the given position in the ToC.
	 * If convertView is non-null, it's used. Otherwise a new one is
	 * inflated from TocListItemView.
	 * @param position Position to use.
	 * @param convertView View to use if possible. Null is acceptable.
	 * @param parent Parent used for the layout parameters of an inflated view. It's a reference to the ListView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TocListItemView view;

		// Recycled rows are cast to TocListItemView, which holds only while this list inflates
		// nothing else.
		if (convertView != null) {
			view = (TocListItemView)convertView;
		} else {
			view = (TocListItemView)_layoutInflater.inflate(R.layout.toc_list_item_layout, parent, false);
		}

		// setArticle moves the row's change subscription from its previous article to this one.
		view.setArticle(_filteredArticles.get(position));

		return view;
	}
	/**
	 * Updates the list of articles to be shown in the TocListView.
	 * The following transformations take place:
	 * 1. Articles marked as hidden in the ToC are removed
	 * 2. The list is reversed for a right-bound folio.
	 */
	private void updateFilteredArticles() {
		for (Article article : _subscribedArticles) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}
		_subscribedArticles.clear();

		_filteredArticles.clear();

		Article[] articles = new Article[_articles.size()];
		_articles.toArray(articles);

		for (Article article : articles) {
			// Hidden articles are subscribed too, so a later hideFromToc change can bring them
			// back into the ToC.
			article.getChangedSignal().add(_articleChangeHandler);
			_subscribedArticles.add(article);

			if (!article.hideFromToc()) {
				_filteredArticles.add(article);
			}
		}

		if (_isRightBinding) {
			// Reversal comes after filtering, so positions index the visible list. For articles A,
			// B (hidden), C, a right binding shows C, A.
			Collections.reverse(_filteredArticles);
		}
	}
}
