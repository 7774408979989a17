/*
 * Shows a dialog that lists the storage locations reported by StorageUtils as radio rows, and
 * stores the tapped one as the selected location. Locations are fetched on the background
 * executor, then swapped into _locations on the UI thread before the adapter is notified. That
 * refresh runs once the activity exists and again every time StorageUtils fires its
 * storage-changed signal. Each row's checked state is worked out on every getView by comparing the
 * row's volume id with the selected volume id held in StorageUtils, so the fragment keeps no
 * selection of its own.
 */
package com.belrerel.android.momentum.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.belrerel.android.momentum.utils.StorageLocation;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

/**
 * Shows modal dialog with app storage options (internal vs external).
 */
public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	@Inject
	BackgroundExecutor             _executor;
	@Inject
	StorageUtils                   _storageUtils;
	@Inject
	FileUtils                      _fileUtils;
	@Inject
	PreferencesService             _preferencesService;

	/**
	 * Null until the first refresh finishes, which getCount reports as zero rows; it is only
	 * assigned on the UI thread.
	 */
	private List<StorageLocation> _locations;

	/**
	 * Held in a field so the same handler instance is the one added to the storage-changed signal
	 * in onCreate.
	 */
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(final Void arg)
		{
			refreshUi();
		}
	};

	public StorageSelectorFragment()
	{
		// Fills the four @Inject fields from the application graph here, so they are set before
		// onCreate uses _storageUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The first load is started here rather than in onCreate because refreshUi needs
		// getActivity() to post its result back to the UI thread.
		refreshUi();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector_dialog, null);
		listView.setAdapter(_storageAdapter);
		listView.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.storage_selector_title);
		builder.setView(listView);
		final AlertDialog dialog = builder.create();
		// Tapping outside the dialog dismisses it without changing the selection.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// ListView does not deliver clicks for rows where isEnabled returns false, so location
		// here is always writable.
		final StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);

		// Internal storage is stored as a null volume id and null capacity; getView later compares
		// that null against each location's volume id.
		if (location.isInternal())
		{
			// Internal
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else
		{
			// External
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}

		// Dismisses after any accepted click; the new selection is read back from StorageUtils the
		// next time rows are drawn.
		dismiss();
	}

	//region UI

	private void refreshUi()
	{
		_executor.execute(new Runnable() {
			@Override
			public void run()
			{
				// The list is loaded off the UI thread and replaced as a whole on the UI thread,
				// right before notifyDataSetChanged.
				final List<StorageLocation> locations = _storageUtils.getLocations();

				// Refresh the UI on the UI thread.
				final Activity activity = getActivity();
				// The fragment may have been detached while getLocations ran; in that case the
				// loaded list is dropped and nothing is posted.
				if (isAdded() && activity != null)
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							// Assigning the list and notifying in the same UI-thread task means
							// the ListView never sees a count that disagrees with its items.
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}

		});
	}

	// Holds the views of a storage row
	static class ViewHolder
	{
		TextView    titleView;
		TextView    sizeView;
		RadioButton radioButton;
	}

	// Store adapter
	BaseAdapter _storageAdapter = new BaseAdapter() {

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Reuses a recycled row and its cached ViewHolder when one is given; only new rows are
			// inflated and looked up.
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.storage_selector_dialog_item, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.storage_title);
				holder.sizeView = (TextView) convertView.findViewById(R.id.storage_size);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.storage_radio_btn);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final StorageLocation location = (StorageLocation) getItem(position);

			if (location.isInternal())
			{
				// INTERNAL
				holder.titleView.setText(R.string.storage_internal_title);
			}
			else
			{
				// EXTERNAL_ACCESSIBLE
				holder.titleView.setText(String.format(getResources().getString(R.string.storage_external_title), _fileUtils.getReadableFileSize(location
						.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}

			// Writable locations show their free space at full opacity; others show "unavailable"
			// at 0.4 alpha, matching isEnabled, which blocks taps on them.
			if (location.canWrite())
			{
				holder.sizeView.setText(String.format(getResources().getString(R.string.storage_free), _fileUtils.getReadableFileSize(location.getFreeBytes())
						.first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
				convertView.setAlpha(1);
			}
			else
			{
				holder.sizeView.setText(getResources().getString(R.string.storage_unavailable));
				convertView.setAlpha((float) 0.4);
			}

			// Objects.equal treats two nulls as equal, so a location whose volume id is null is
			// checked while no external volume is selected.
			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				holder.radioButton.setChecked(true);
			}
			else
			{
				holder.radioButton.setChecked(false);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are simply positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return _locations.get(position);
		}

		@Override
		public int getCount()
		{
			return _locations == null ? 0 : _locations.size();
		}

		@Override
		public boolean isEnabled(int position)
		{
			// A row can be clicked only when its location is writable.
			StorageLocation location = (StorageLocation) getItem(position);
			return location.canWrite();
		}

	};

	//endregion
}
