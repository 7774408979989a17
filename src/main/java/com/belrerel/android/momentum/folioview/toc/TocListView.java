package com.belrerel.android.momentum.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.view.FolioDrawerLayout;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;

import javax.inject.Inject;

/**
 * List of articles in the side ToC panel. Only that which is necessary
 * to jump to a particular article is part of this object (tap on row triggers a jump).
 * There is another class (TocListAdapter) that holds the real data and provides the
 * one-row representation of a single article.
 *
 */
public class TocListView extends ListView {
	/**
	 * Dagger-injected objects.
	 */
	@Inject	FolioViewModel _viewModel;
	@Inject	NavigationController _navController;
	@Inject	FolioViewUtils _folioViewUtils;
	/**
	 * ListAdapter used with the ListView
	 */
	private final TocListAdapter _adapter;
	/**
	 * Current folio object loaded from the viewModel.
	 */
	private Folio _folio = null;
	/**
	 * Reference to the drawer layout.
	 */
	private FolioDrawerLayout _drawerLayout = null;

	public TocListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must come first, because the folio below is read from the injected view model.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_folio = _viewModel.getCurrentFolio();
		// The adapter is built from the folio's articles, so the ToC cannot exist without a
		// current folio.
		if (_folio == null) {
			throw new IllegalStateException("Folio must be set before creating the ToC");
		}

		_adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
		setAdapter(_adapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The article is taken from the row view, so it is right regardless of filtering
				// or right-binding reversal.
				Article article = ((TocListItemView)view).getArticle();
				_navController.setFolioPosition(article, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
				
				if(_drawerLayout != null) {
					_drawerLayout.closeDrawers();
				}
			}
		});

		setContentDescription(getResources().getString(R.string.toc_list_view_description));

		// Single choice mode lets setItemChecked mark exactly one row, which the row shows through
		// its checked background.
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
	}

	public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
		_drawerLayout = drawerLayout;
		
		_drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				switch(newState) {
				case DrawerLayout.STATE_DRAGGING:
					// The selection is refreshed only when a drag starts on a closed drawer, so
					// dragging an open drawer does not jump the list.
					if(!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
						updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
					}
					break;
				}
			}

			@Override
			public void onDrawerOpening(int drawerGravity) {
				updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
			}
		});
	}
	private void updateSelectedArticle(int pageIndex)
	{
		Article[] articles = new Article[_folio.getArticles().size()];
		_folio.getArticles().toArray(articles);

		// Clamps the focus index into the article range. With 5 articles, -1 becomes 0 and 7
		// becomes 4.
		pageIndex = Math.max(0, Math.min(articles.length - 1, pageIndex));
		int itemIndex = 0; //default

		int count = _adapter.getCount();

		// Step back to the nearest article that is shown in the ToC
		Article focusArticle = articles[pageIndex];
		// Walks back past ads and hidden articles. It stops at index 0 even if that article is
		// hidden too.
		while((focusArticle.isAdvertisement() || focusArticle.hideFromToc()) && pageIndex > 0) {
			focusArticle = articles[--pageIndex];
		}

		final String focusArticleId = focusArticle.getId();

		// The match is searched in adapter order, which is filtered and may be reversed, so the
		// page index cannot be reused directly.
		for(int i=0; i < count; ++i) {
			Article article = (Article)_adapter.getItem(i);
			if(article.getId() == focusArticleId) {
				itemIndex = i;
				break;
			}
		}

		// If no row matched, itemIndex stays 0 and the first row is checked.
		setItemChecked(itemIndex, true);
		setSelection(itemIndex);
	}

	public void onDestroy() {
		// Detaches the adapter's handlers from the folio's articles.
		_adapter.onDestroy();
	}
}
