/*
 * Shows an article's kicker, title, author and description, and tracks the download of that
 * article's content. When the view becomes the focused one, a delayed task either attaches
 * handlers to the article's running part download or waits for one through the article's change
 * signal. It also asks the folio download to put this article first, and it updates a status text
 * and progress bar as state, progress and removal signals arrive. The delayed task runs on the
 * injected executor, so its view changes go through post. setArticle must come first, since the
 * other public methods read _article, and removeContent and the done handler detach what was
 * attached.
 */
package com.belrerel.android.momentum.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.operation.BaseFolioDownload;
import com.belrerel.android.momentum.library.operation.FolioDownload;
import com.belrerel.android.momentum.library.operation.FolioDownloadProgress;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationState;
import com.belrerel.android.momentum.library.operation.PartDownload;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import dagger.ObjectGraph;

@SuppressWarnings("unchecked")
public class ArticleInfoView  extends LinearLayout
{
	/**
	 * Set from the application's object graph in bootstrapInjection, and null until a constructor
	 * has called it.
	 */
	@Inject ScheduledExecutorService 	_executor;
	@Inject AlertUtils                  _alertUtils;

	/**
	 * Field initialisers run after the LinearLayout constructor, so getResources is already usable
	 * here; each string is looked up once per instance.
	 */
	final String WAITING_TO_DOWNLOAD = getResources().getString( R.string.waiting_to_download_article );
	final String INITIALIZE_DOWNLOAD = getResources().getString( R.string.initializing_article_download );

	/**
	 * Pending dwell task, cancelled in removeContent with cancel(false), so a run already under
	 * way is not interrupted.
	 */
	ScheduledFuture<?> 	_future;
	private TextView   	_downloadState;
	private ProgressBar _progressBar;

	private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;
	/**
	 * Last whole percent shown, 0 until the first progress change; the progress handler updates
	 * the bar only when this value changes.
	 */
	private       int            _downloadPercent;
	private Article _article;

	public ArticleInfoView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		// Injection happens in both constructors, so _executor and _alertUtils are set before any
		// article is bound.
		bootstrapInjection( context );
		_downloadPercent = 0;
	}


	public ArticleInfoView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		bootstrapInjection( context );
		_downloadPercent = 0;
	}

	/**
	 * Casts the application context to MainApplication, so this view works only inside that
	 * application class.
	 */
	private void bootstrapInjection( Context context )
	{
		MainApplication application = (MainApplication) context.getApplicationContext();

		ObjectGraph applicationGraph = application.getApplicationGraph();
		applicationGraph.inject( this );
	}

	/**
	 * The child views must already be inflated, because initContentView looks them up by id.
	 */
	public void setArticle(Article article)
	{
		_article = article;
		this.initContentView();
	}

	private void initContentView() {

		// Cached because the signal handlers update these two widgets later.
		_downloadState = (TextView) this.findViewById(R.id.download_state);
		_progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

		TextView kicker = (TextView) this.findViewById(R.id.article_kicker);
		kicker.setText(_article.getKicker());

		TextView title = (TextView) this.findViewById(R.id.article_title);
		title.setText(_article.getTitle());

		TextView author = (TextView) this.findViewById(R.id.article_author);
		author.setText(_article.getAuthor());

		TextView desc = (TextView) this.findViewById(R.id.article_description);
		desc.setText(_article.getDescription());

		// If a download is already running when the article is bound, the handlers are hooked up
		// and the state and progress handlers are replayed once. The view then shows the current
		// failure message and percent without waiting for the next signal.
		final Operation currentStateChangingOperation = _article.getCurrentStateChangingOperation();
		if( currentStateChangingOperation instanceof PartDownload ) {
			addSignalHandlers( (PartDownload) currentStateChangingOperation );

			this._articleDownloadStateChangeHandler.onDispatch( (PartDownload) currentStateChangingOperation );
			this._articleDownloadProgressHandler.onDispatch( (PartDownload) currentStateChangingOperation );
		}

		DpsLog.d(LOG_CAT, "==============================================");
		DpsLog.d(LOG_CAT, "| article: %s", _article);
		DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
		DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
		DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
		DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
		DpsLog.d(LOG_CAT, "==============================================");
	}

	/**
	 * Called when the view leaves focus: cancels the pending dwell task and detaches the article
	 * change, folio done and part download handlers this view may have added.
	 */
	public void removeContent()
	{
		if (_future != null)
			_future.cancel(false);

		_article.getChangedSignal().remove( this._articleChangeHandler );

		Folio folio = _article.getFolio();
		if( folio != null ) {
			Operation folioOp = folio.getCurrentStateChangingOperation();
			if( folioOp instanceof BaseFolioDownload ) {
				((BaseFolioDownload) folioOp).getWorkDoneSignal().remove( this._folioDownloadDoneHandler );
			}
		}

		final Operation currentStateChangingOperation = _article.getCurrentStateChangingOperation();
		if( currentStateChangingOperation instanceof PartDownload ) {
			removeSignalHandlers( (PartDownload) currentStateChangingOperation );
		}
	}

	/**
	 * Distance 0 marks the focused article, which starts the 300 ms dwell task; any other distance
	 * tears everything down through removeContent.
	 */
	public void setDistanceFromFocusArticle( int distance )
	{
		if( distance == 0 ) {
			_future = _executor.schedule( this._dwellingRunnable, 300, TimeUnit.MILLISECONDS );

			final Operation currentStateChangingOperation = _article.getCurrentStateChangingOperation();
			if( currentStateChangingOperation instanceof PartDownload ) {
				addSignalHandlers( (PartDownload) currentStateChangingOperation );
			}
		}
		else {
			removeContent();
		}
	}

	/**
	 * Runs on the executor thread after the dwell. It subscribes to article changes first, so a
	 * download that starts later is still seen. If an active part download (not suspended, not
	 * cancelled) already exists, it drops that subscription and uses direct download handlers.
	 */
	Runnable _dwellingRunnable = new Runnable() {
		@Override
		public void run() {

			_article.getChangedSignal().add( ArticleInfoView.this._articleChangeHandler );

			final Operation currentStateChangingOperation = _article.getCurrentStateChangingOperation();
			if( currentStateChangingOperation instanceof PartDownload && !currentStateChangingOperation.isSuspended() && !currentStateChangingOperation.isCancelled() ) {
				_article.getChangedSignal().remove( ArticleInfoView.this._articleChangeHandler );

				final PartDownload articleDownload = (PartDownload) currentStateChangingOperation;
				addSignalHandlers( articleDownload );

				ArticleInfoView.this._articleDownloadStateChangeHandler.onDispatch( articleDownload );
			}
			else {
				// Posted to the UI thread because this task runs on the executor thread.
				post( new Runnable () {
					@Override
					public void run() {
						ArticleInfoView.this._downloadState.setText( ArticleInfoView.this.WAITING_TO_DOWNLOAD );
						ArticleInfoView.this._downloadState.setVisibility( View.VISIBLE );
					}
				} );
			}

			final Operation	folioOp = _article.getFolio().getCurrentStateChangingOperation();
			// Only a FolioDownload is prioritised. A paused or failed one is resumed only after
			// the metered-connection prompt is accepted, and declining hides the waiting text.
			if( folioOp instanceof FolioDownload ) {
				((FolioDownload) folioOp).getWorkDoneSignal().add( ArticleInfoView.this._folioDownloadDoneHandler);
				((FolioDownload) folioOp).prioritizeArticle( _article );

				if( folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED ) {
					ArticleInfoView.this._alertUtils.warnUserIfMeteredConnectionBeforeDownload(
							new Runnable () { @Override public void run() { // When the user agrees to download over a metered connection...
								folioOp.resume();
							} },
							new Runnable () { @Override public void run() { // If the user denies, leave the download alone but stop showing the waiting message
								ArticleInfoView.this._downloadState.setVisibility( View.INVISIBLE );
							} } );
				}

			}
			else {
				DpsLog.e( LOG_CAT, "Folio download cannot be null unless ArticleInfoView is alive. %s, %s", _article.getId(), folioOp );
			}
		}
	};


	// Signal Handlers
	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>(){
		// Only a failed folio download whose throwable is a ViewerException with a non-null user
		// message changes the text; any other outcome leaves the view as it is.
		@Override
		public void onDispatch( Operation<FolioDownloadProgress> value ) {
			if( value.getState() == OperationState.FAILED ) {
				final Throwable failedThrowable = value.getThrowable();
				if ( failedThrowable instanceof ViewerException) {
					final String failedMessage = ((ViewerException) failedThrowable).getUserFacingErrorMessage();
					if (failedMessage != null) {
						post( new Runnable() { @Override public void run() {
							ArticleInfoView.this._downloadState.setText( failedMessage );
							ArticleInfoView.this._downloadState.setVisibility( View.VISIBLE );
						} } );
					}
				}
			}
		}
	};


	private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch( final Operation<PartDownload.Progress> partDownload ) {
			PartDownload.Progress progress = partDownload.getProgress();
			// The long multiply keeps bytes * 100 from overflowing int. For example, 512 of 2048
			// bytes gives 25. A total not yet known gives 0.
			final int newPercent = progress.getTotalBytes() > 0 ? (int) ( progress.getBytesDownloaded() * 100L / progress.getTotalBytes() ) : 0;
			// Acts only when the whole percent moves, so repeated signals within the same percent
			// do nothing.
			if( newPercent != _downloadPercent ) {
				// The first change away from 0, or a status text that is still showing, swaps that
				// text for the progress bar.
				if( _downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE ) {
					post( new Runnable() {
						@Override
						public void run() {
							_downloadState.setVisibility( View.INVISIBLE );
							_progressBar.setVisibility( View.VISIBLE );
						}
					} );
				}
				_downloadPercent = newPercent;
				// Below 100 the bar shows the exact value; at 100 or more it switches to
				// indeterminate.
				if (_downloadPercent < 100)
				{
					_progressBar.setIndeterminate(false);
					_progressBar.setProgress( newPercent );
				}
				else
					_progressBar.setIndeterminate( true );
			}
		}
	};


	/**
	 * Logs every state change. On failure with a ViewerException, it posts that exception's user
	 * message into the status text.
	 */
	private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch( final Operation<PartDownload.Progress> value ) {
			DpsLog.d( LOG_CAT, "article (%s) download state is %s", _article, value.getState().toString() );

			if( value.getState() == OperationState.FAILED ) {
				final Throwable failedThrowable = value.getThrowable();
				if( failedThrowable instanceof ViewerException ) {
					final String failedMessage = ((ViewerException) failedThrowable).getUserFacingErrorMessage();

					post( new Runnable() { @Override public void run() {
						ArticleInfoView.this._downloadState.setText( failedMessage );
						ArticleInfoView.this._downloadState.setVisibility( View.VISIBLE );
					} } );
				}
			}
		}
	};

	/**
	 * Fired by the part download's removed signal. It detaches this view's three download handlers
	 * and the folio done handler; the article change handler is left as it is.
	 */
	private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch( Operation<PartDownload.Progress> value ) {
			removeSignalHandlers( (PartDownload) value );

			DpsLog.d( LOG_CAT, "article (%s) download is done", _article );

			Folio folio = _article.getFolio();
			if( folio != null ) {
				Operation folioOp = folio.getCurrentStateChangingOperation();
				if( folioOp instanceof BaseFolioDownload ) {
					((BaseFolioDownload) folioOp).getWorkDoneSignal().remove( ArticleInfoView.this._folioDownloadDoneHandler );
				}
			}
		}
	};


	/**
	 * Waits for the article's currentStateChangingOperation property to become a PartDownload, and
	 * ignores other properties and other operation types. It then attaches the download handlers,
	 * shows the initialising message and unsubscribes itself, so it reacts once per subscription.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>> () {
		@Override
		public void onDispatch( List<PropertyChange<Article>> changeList )
		{
			for( PropertyChange<Article> change : changeList ) {
				if( change.getPropertyName().equals( "currentStateChangingOperation" ) ) {

					final Operation newOperation = (Operation) change.getNewValue();
					if( newOperation instanceof PartDownload ) {
						final PartDownload articleDownload = (PartDownload)newOperation;
						addSignalHandlers (articleDownload );

						post( new Runnable () {
							@Override
							public void run()
							{
								ArticleInfoView.this._downloadState.setText( ArticleInfoView.this.INITIALIZE_DOWNLOAD );
								ArticleInfoView.this._downloadState.setVisibility( View.VISIBLE );
							}
						} );

						_article.getChangedSignal().remove( ArticleInfoView.this._articleChangeHandler );
						DpsLog.d( LOG_CAT, "article (%s) download operation is initiated.", _article );
					}
				}
			}
		}
	};

	/**
	 * Paired with removeSignalHandlers: both use the same three handler fields, so a removal
	 * matches exactly what was added.
	 */
	private void addSignalHandlers (PartDownload articleDownload) {
		articleDownload.getStateChangeSignal().add( this._articleDownloadStateChangeHandler );
		articleDownload.getProgressSignal().add( this._articleDownloadProgressHandler );
		articleDownload.getRemovedSignal().add( this._articleDownloadDoneHandler );
	}

	private void removeSignalHandlers (PartDownload articleDownload) {
		articleDownload.getStateChangeSignal().remove( this._articleDownloadStateChangeHandler );
		articleDownload.getProgressSignal().remove( this._articleDownloadProgressHandler );
		articleDownload.getRemovedSignal().remove( this._articleDownloadDoneHandler );
	}
}
