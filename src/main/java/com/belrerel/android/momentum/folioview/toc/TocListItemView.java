package com.belrerel.android.momentum.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

/**
 * Special implementation of a row layout for the ToC list.
 * Presents Article data, such as the title, kicker and thumbnail.
 * If any of those change, this view updates itself with the new data.
 *
 */
public class TocListItemView  extends LinearLayout implements Checkable {
	/**
	 * Color to use for the background when the view is checked.
	 */
	private final static int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(R.color.toc_list_bg_selected);

	/**
	 * Dagger-injected objects.
	 */
	@Inject	BitmapFactory _bitmapFactory;

	/**
	 * Article data is stored here.
	 */
	private Article _article = null;

	/**
	 * Checked state of the item.
	 */
	private boolean _isChecked = false;

	/**
	 * Signal handler that is dispatched when some property of the article changes.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			// The refresh is posted to the view's queue rather than run inline. UpdateRunnable
			// holds the view weakly, so a pending post does not keep a dropped row alive.
			TocListItemView.this.post(new UpdateRunnable(TocListItemView.this));
		}
	};

	public TocListItemView(Context context, AttributeSet attrs) {
		// Injection must finish before setArticle, since syncWithArticle decodes through
		// _bitmapFactory.
		super(context, attrs);

		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
	}

	/**
	 * Sets the Article object to show in this list item.
	 * @param article Article to use.
	 * @throws IllegalArgumentException if article is null.
	 */
	public void setArticle(Article article) {
		if (article == null) {
			throw new IllegalArgumentException("Expected non-null article!");
		}

		// Unsubscribes from the old article first, so a recycled row stops refreshing for an
		// article it no longer shows.
		if (_article != null) {
			_article.getChangedSignal().remove(_propertyChangedHandler);
		}
		_article = article;
		_article.getChangedSignal().add(_propertyChangedHandler);
		syncWithArticle();
	}

	/**
	 * Returns the Article being shown.
	 */
	public Article getArticle() {
		return _article;
	}

	/**
	 * Reloads the article data (kicker, title) and thumbnail.
	 */
	private void syncWithArticle() {
		// These defaults blank out the row when there is no article or no thumbnail, so a reused
		// row never keeps the previous image.
		Bitmap thumbnail = null;
		String kicker = "";
		String title = "";

		if (_article != null) {
			Uri thumbnailUri = _article.getTocThumbnail();
			if (thumbnailUri != null) {
				// A failed decode leaves thumbnail null and the image view empty.
				RefCountedBitmap bitmap = _bitmapFactory.decodeFile(thumbnailUri.getPath());
				if (bitmap != null) {
					thumbnail = bitmap.getBitmap();
				}
			}

			kicker = _article.getKicker();
			title = _article.getTitle();
		}

		ImageView thumbnailView = (ImageView)findViewById(R.id.toc_list_item_thumbnail);
		thumbnailView.setImageBitmap(thumbnail);
		TextView kickerView = (TextView)findViewById(R.id.toc_list_item_kicker);
		kickerView.setText(kicker);
		// Content descriptions mirror the visible text for accessibility services.
		kickerView.setContentDescription(kicker);
		TextView titleView = (TextView)findViewById(R.id.toc_list_item_title);
		titleView.setText(title);
		titleView.setContentDescription(title);
	}
	/**
	 * Sets the checked state of the item. Changes the background of this view.
	 */
	@Override
	public void setChecked(boolean isChecked) {
		// The checked colour is read once, when the class loads, from the application resources.
		setBackgroundColor(isChecked ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);

		_isChecked = isChecked;
	}
	/**
	 * Returns whether the item is checked.
	 */
	@Override
	public boolean isChecked() {
		return _isChecked;
	}
	/**
	 * Toggles the checked state of the item.
	 */
	@Override
	public void toggle() {
		setChecked(!_isChecked);
	}
	/**
	 * This class is static so that it keeps no implicit reference to the view.
	 */
	static class UpdateRunnable implements Runnable {
		final WeakReference<TocListItemView> _view;

		public UpdateRunnable(TocListItemView tocListItemView) {
			_view = new WeakReference<TocListItemView>(tocListItemView);
		}

		@Override
		public void run() {
			TocListItemView view = _view.get();
			// The reference is null once the view has been collected, and the update is then
			// skipped.
			if (view != null) {
				view.syncWithArticle();
			}
		}
	}
}
