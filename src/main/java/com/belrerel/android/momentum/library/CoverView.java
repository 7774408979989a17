package com.belrerel.android.momentum.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.library.operation.BaseFolioDownload;
import com.belrerel.android.momentum.library.operation.FolioDownload;
import com.belrerel.android.momentum.library.operation.FolioDownloadProgress;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.library.operation.OperationState;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.library.preview.PreviewDescriptor;
import com.belrerel.android.momentum.library.preview.PreviewLoadPriority;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.purchasing.PurchasingActivity;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

/**
 * One folio in the library grid: its cover, title, price or download state, progress, and the
 * buttons that read, download, buy, update, archive it or cancel its download. The cell follows
 * the folio and its state-changing operation while it is attached to a window. Pressing the cover
 * reads a viewable folio; the selector attribute is drawn over the cell while it is pressed.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CoverView extends FrameLayout
{
	@Inject FolioPreviewProvider _previewProvider;
	@Inject OperationFactory _operationFactory;
	@Inject FolioOpenController _folioOpenController;
	@Inject BackgroundExecutor _executor;
	@Inject AlertUtils _alertUtils;
	@Inject ThreadUtils _threadUtils;

	private Folio _folio = null;
	private int _coverWidth = 0;
	private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator = null;

	/** The preview asked for or shown, and the request still running for it. UI thread only. */
	private PreviewDescriptor _previewDescriptor = null;
	private FolioPreviewProvider.RequestFuture _previewFuture = null;
	private RefCountedBitmap _previewBitmap = null;

	/** The folio's state-changing operation this view listens to. UI thread only. */
	private Operation _watchedOperation = null;
	private boolean _attached = false;

	private ImageView _coverImage;
	private ProgressBar _progressBar;
	private TextView _titleView;
	private TextView _stateView;
	private Button _readButton;
	private Button _downloadButton;
	private Button _buyButton;
	private Button _cancelButton;
	private Button _updateButton;
	private Button _archiveButton;
	/** The buy button's own label, shown when the store gave no price. */
	private CharSequence _buyLabel;

	private final Runnable _updateRunnable = new Runnable() {
		@Override
		public void run()
		{
			updateView();
		}
	};

	/**
	 * Any change of the folio may change what the cell shows, so the whole cell is refreshed. A
	 * cover that could not be had before is asked for again.
	 */
	private final Runnable _folioChangedRunnable = new Runnable() {
		@Override
		public void run()
		{
			updateView();
			if (_previewBitmap == null && _previewFuture == null)
			{
				_previewDescriptor = null;
				requestPreview();
			}
		}
	};

	private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Folio>> changes)
		{
			post(_folioChangedRunnable);
		}
	};

	/** Progress and state changes of the watched operation. */
	private final Signal.Handler _operationChangedHandler = new Signal.Handler() {
		@Override
		public void onDispatch(Object operation)
		{
			post(_updateRunnable);
		}
	};

	/**
	 * Runs on whichever thread finished the request. The fulfiller releases its reference after
	 * the dispatch, so the bitmap is retained here before the UI thread takes it. A cover that
	 * arrives after the cell moved on is released.
	 */
	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(final FolioPreviewProvider.RequestFuture future)
		{
			future.getDoneSignal().remove(this);
			if (future.isCancelled())
			{
				return;
			}

			RefCountedBitmap bitmap = null;
			try
			{
				bitmap = future.get();
			}
			catch (Exception e)
			{
				DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Preview [%s] could not be loaded", future.getDescriptor());
			}
			final RefCountedBitmap retained = bitmap;
			if (retained != null)
			{
				retained.retain();
			}
			post(new Runnable() {
				@Override
				public void run()
				{
					if (future == _previewFuture)
					{
						// Without a bitmap the request is over, and a later folio change asks again.
						_previewFuture = null;
						if (retained != null)
						{
							_previewBitmap = retained;
							_coverImage.setImageBitmap(retained.getBitmap());
						}
					}
					else if (retained != null)
					{
						retained.release();
					}
				}
			});
		}
	};

	public CoverView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
		setForeground(a.getDrawable(R.styleable.CoverView_selector));
		a.recycle();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		_coverImage = (ImageView) findViewById(R.id.cover_image);
		_progressBar = (ProgressBar) findViewById(R.id.cover_progress);
		_titleView = (TextView) findViewById(R.id.cover_title);
		_stateView = (TextView) findViewById(R.id.cover_state);
		_readButton = (Button) findViewById(R.id.cover_read);
		_downloadButton = (Button) findViewById(R.id.cover_download);
		_buyButton = (Button) findViewById(R.id.cover_buy);
		_cancelButton = (Button) findViewById(R.id.cover_cancel);
		_updateButton = (Button) findViewById(R.id.cover_update);
		_archiveButton = (Button) findViewById(R.id.cover_archive);
		_buyLabel = _buyButton.getText();

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				read();
			}
		});
		_readButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				read();
			}
		});
		_downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				download();
			}
		});
		_buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				buy();
			}
		});
		_cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});
		_updateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				update();
			}
		});
		_archiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				archive();
			}
		});
	}

	/**
	 * Shows folio in this cell; null leaves the cell empty and hidden.
	 */
	public void setFolio(Folio folio)
	{
		setVisibility(folio == null ? INVISIBLE : VISIBLE);
		if (folio == _folio)
		{
			return;
		}

		if (_attached)
		{
			stopWatching();
		}
		clearPreview();

		_folio = folio;

		if (_attached)
		{
			startWatching();
		}
	}

	/**
	 * The width the cover is drawn at. The cover's height follows from the folio's proportions.
	 */
	public void setCoverWidth(int coverWidth)
	{
		if (coverWidth != _coverWidth)
		{
			_coverWidth = coverWidth;
			requestPreview();
		}
	}

	public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator)
	{
		_loadPriorityGenerator = loadPriorityGenerator;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		_attached = true;
		startWatching();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		_attached = false;
		stopWatching();
		clearPreview();
		super.onDetachedFromWindow();
	}

	private void startWatching()
	{
		if (_folio != null)
		{
			_folio.getChangedSignal().add(_folioChangedHandler);
			updateView();
			requestPreview();
		}
	}

	private void stopWatching()
	{
		if (_folio != null)
		{
			_folio.getChangedSignal().remove(_folioChangedHandler);
		}
		watchOperation(null);
	}

	private void watchOperation(Operation operation)
	{
		if (operation == _watchedOperation)
		{
			return;
		}
		if (_watchedOperation != null)
		{
			_watchedOperation.getProgressSignal().remove(_operationChangedHandler);
			_watchedOperation.getStateChangeSignal().remove(_operationChangedHandler);
		}
		_watchedOperation = operation;
		if (operation != null)
		{
			operation.getProgressSignal().add(_operationChangedHandler);
			operation.getStateChangeSignal().add(_operationChangedHandler);
		}
	}

	/**
	 * Shows the folio's present state. UI thread only.
	 */
	private void updateView()
	{
		if (_folio == null || !_attached)
		{
			return;
		}

		Operation operation = _folio.getCurrentStateChangingOperation();
		watchOperation(operation);

		boolean downloading = operation instanceof BaseFolioDownload;
		boolean stalled = downloading && (operation.getState() == OperationState.PAUSED || operation.getState() == OperationState.FAILED);
		// Purchases, archiving and any other operation leave only the progress showing.
		boolean busy = operation != null && !downloading;
		boolean viewable = _folio.isViewable() && !busy;

		_titleView.setText(_folio.getMagazineTitle());

		String state = null;
		if (downloading)
		{
			FolioDownloadProgress progress = ((BaseFolioDownload) operation).getProgress();
			if (operation.getState() == OperationState.FAILED && operation.getThrowable() instanceof ViewerException)
			{
				state = ((ViewerException) operation.getThrowable()).getUserFacingErrorMessage();
			}
			else if (progress != null && progress.getTotalBytes() > 0)
			{
				// The long multiply keeps bytes * 100 from overflowing.
				int percent = (int) (progress.getBytesDownloaded() * 100L / progress.getTotalBytes());
				_progressBar.setIndeterminate(false);
				_progressBar.setProgress(percent);
				state = percent + "%";
			}
			else
			{
				_progressBar.setIndeterminate(true);
			}
		}
		else if (busy)
		{
			_progressBar.setIndeterminate(true);
		}
		else if (_folio.canPurchase())
		{
			state = _folio.getPrice();
		}
		else if (_folio.isFree() && _folio.canDownload())
		{
			state = getResources().getString(R.string.no_charge);
		}

		_stateView.setText(state);
		_stateView.setVisibility(Strings.isNullOrEmpty(state) ? GONE : VISIBLE);
		_progressBar.setVisibility(downloading || busy ? VISIBLE : GONE);

		setClickable(viewable);
		show(_readButton, viewable);
		show(_downloadButton, stalled || (operation == null && _folio.canDownload()));
		show(_buyButton, operation == null && _folio.canPurchase());
		_buyButton.setText(Strings.isNullOrEmpty(_folio.getPrice()) ? _buyLabel : _folio.getPrice());
		show(_cancelButton, downloading);
		show(_updateButton, operation == null && _folio.canUpdate());
		show(_archiveButton, operation == null && _folio.canArchive());
	}

	private static void show(View view, boolean shown)
	{
		view.setVisibility(shown ? VISIBLE : GONE);
	}

	private void read()
	{
		if (_folio.isViewable())
		{
			_folioOpenController.openFolio(_folio);
		}
	}

	/**
	 * Resumes a paused or failed download, or starts one. Over a metered network the user is asked
	 * first.
	 */
	private void download()
	{
		final Folio folio = _folio;
		final Operation operation = folio.getCurrentStateChangingOperation();
		if (operation instanceof BaseFolioDownload)
		{
			_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
				@Override
				public void run()
				{
					operation.resume();
				}
			}, null);
		}
		else if (operation == null && folio.canDownload())
		{
			_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
				@Override
				public void run()
				{
					if (folio.isNewStateChangingOperationAllowed())
					{
						FolioDownload download = _operationFactory.createFolioDownload(folio);
						download.getWorkDoneSignal().addOnce(createAutoOpenHandler(folio));
						start(download);
					}
				}
			}, null);
		}
	}

	/**
	 * Opens the folio once its download completes, when the settings ask for that.
	 */
	private Signal.Handler createAutoOpenHandler(final Folio folio)
	{
		return new Signal.Handler() {
			@Override
			public void onDispatch(Object operation)
			{
				if (((Operation) operation).getState() == OperationState.COMPLETED && _folioOpenController.canAutoOpenFolio(folio))
				{
					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							_folioOpenController.openFolio(folio);
						}
					});
				}
			}
		};
	}

	/**
	 * The store shows its screens over the library activity, which is the context of the grid.
	 */
	private void buy()
	{
		if (_folio.isNewStateChangingOperationAllowed() && getContext() instanceof PurchasingActivity)
		{
			start(_operationFactory.createFolioPurchase(_folio, (PurchasingActivity) getContext()));
		}
	}

	private void cancel()
	{
		Operation operation = _folio.getCurrentStateChangingOperation();
		if (operation instanceof BaseFolioDownload)
		{
			operation.cancel();
		}
	}

	private void update()
	{
		final Folio folio = _folio;
		_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
			@Override
			public void run()
			{
				if (folio.isNewStateChangingOperationAllowed() && folio.canUpdate())
				{
					start(_operationFactory.createFolioUpdate(folio));
				}
			}
		}, null);
	}

	private void archive()
	{
		if (_folio.isNewStateChangingOperationAllowed() && _folio.canArchive())
		{
			start(_operationFactory.createFolioArchive(_folio));
		}
	}

	private void start(Operation operation)
	{
		try
		{
			operation.start(_executor);
		}
		catch (Operation.DoubleStartException e)
		{
			DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
		}
	}

	/**
	 * Asks for the cover at the current width, unless that one is already shown or on its way.
	 */
	private void requestPreview()
	{
		if (_folio == null || _coverWidth <= 0 || !_attached)
		{
			return;
		}

		PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
		if (descriptor.equals(_previewDescriptor))
		{
			return;
		}

		clearPreview();
		_previewDescriptor = descriptor;

		ViewGroup.LayoutParams params = _coverImage.getLayoutParams();
		if (params.height != descriptor.dimensions.height)
		{
			params.height = descriptor.dimensions.height;
			_coverImage.setLayoutParams(params);
		}

		FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
		_previewFuture = future;
		future.getDoneSignal().add(_previewDoneHandler);
		_previewProvider.submit(future);
	}

	/**
	 * Cancels the running request and lets go of the shown cover. The image is cleared before the
	 * bitmap is released, so a released bitmap is never drawn.
	 */
	private void clearPreview()
	{
		if (_previewFuture != null)
		{
			_previewFuture.cancel(false);
			_previewFuture = null;
		}
		_previewDescriptor = null;
		_coverImage.setImageDrawable(null);
		if (_previewBitmap != null)
		{
			_previewBitmap.release();
			_previewBitmap = null;
		}
	}
}
