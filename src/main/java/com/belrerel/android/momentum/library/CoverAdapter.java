package com.belrerel.android.momentum.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belrerel.android.momentum.library.model.LibraryViewModel;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.library.preview.PreviewLoadPriority;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.signal.Signal;

import java.util.List;

/**
 * Adapter whose rows each hold up to _numColumns folios, laid out side by side as a grid inside a
 * ListView.
 */
public class CoverAdapter extends BaseAdapter implements Filterable
{
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private List<Folio> _folioList = null;
    private final Activity _activity;
    private final Signal.Handler<Void> _changeHandler;
    private LibraryViewModel _libraryViewModel = null;

    private CoverFilter _coverFilter = null;

    /**
     * Starts at 1 and setNumColumns accepts only positive values, so the row and index maths never
     * divide or multiply by zero columns.
     */
    private int _numColumns = 1;
    private int _horizontalSpacing;
    private int _verticalSpacing;

    FolioPreviewProvider _previewProvider;

    /**
     * Constructor, keeps the folio list in sync with the displayable folios of the view model
     */
    public CoverAdapter(Activity activity, LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> coverList)
    {
        super();
        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = coverList;
        _libraryViewModel = libraryViewModel;

        _changeHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void v)
            {
                // Any change in the view model replaces the list with its current displayable
                // folios.
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        libraryViewModel.getChangedSignal().add(_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    /**
     * sets the number of columns to display
     */
    public void setNumColumns(int numColumns)
    {
        // Equal counts are ignored to avoid a redundant refresh; zero or negative counts are
        // rejected.
        if(numColumns > 0 && _numColumns != numColumns)
        {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    /**
     * Set the spacing between cols and rows displaying the covers
     */
    public void setSpacing(int horizontalSpacing, int verticalSpacing)
    {
        _verticalSpacing = verticalSpacing;
        _horizontalSpacing = horizontalSpacing;
    }

    /**
     * returns the number of rows in the adapter (total cover count / number of covers per row)
     */
    @Override
    public int getCount()
    {
        // Rounds up so a partial last row still counts: 7 folios in 3 columns gives ceil(7/3) = 3
        // rows, and the last row holds one folio.
        return (int) (_folioList == null ? 0 : Math.ceil((double) _folioList.size() / _numColumns));
    }

    /**
     * Returns the type of view to be created
     */
    @Override
    public int getViewTypeCount()
    {
        // there is only one type of object
        return 1;
    }

    /**
     * Returns the sublist of folios corresponding to a certain position
     */
    @Override
    public Object getItem(int position)
    {
        // Example: row 2 with 3 columns and 7 folios gives start 6 and end min(9, 7) = 7, so the
        // sublist holds one folio.
        int start = _numColumns * position;
        int end = Math.min(_numColumns + start, _folioList.size());
        return _folioList == null ? null : _folioList.subList(start, end);
    }

    /**
     * We use as id the position
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Returns the list of views corresponding to a certain position (or row)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CoverGroup folioGroup = null;

        // check we if view we are given matches what we are looking for.
        // if so, use it
        if (convertView instanceof CoverGroup && ((CoverGroup) convertView).getNumColumns() == _numColumns)
        {
            folioGroup = (CoverGroup) convertView;
        }
        // if not, create one.
        else
        {
            folioGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }

        for (int i = 0; i < _numColumns; i++)
        {
            int index = _numColumns * position + i;
            CoverView cv = folioGroup.getCoverView(i);
            // Slots past the end of the list on the last row are cleared with null, so no stale
            // folio stays from a recycled group.
            if (index < _folioList.size())
            {
                cv.setFolio(_folioList == null ? null : _folioList.get(index));
            }
            else
            {
                cv.setFolio(null);
            }
        }

        return folioGroup;
    }

    private void setFolioList(List<Folio> folios)
    {
        final List<Folio> newList = folios;
        // The list is swapped and the change notified on the UI thread, because the change signal
        // can fire from the filter's worker thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // A null list is ignored and the old one kept. An equal list with the same
                // elements in the same order causes no refresh.
                if (newList != null)
                {
                    if (!newList.equals(_folioList))
                    {
                        _folioList = newList;
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Filter getFilter()
    {
        // One filter is created lazily and reused.
        if (_coverFilter == null)
        {
            _coverFilter = new CoverFilter();
        }
        return _coverFilter;
    }

    /**
     * 
     * Filter that asks the view model to update its displayable folios
     */
    private class CoverFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // performFiltering runs on the Filter's worker thread and ignores the constraint. The
            // new folios arrive through the changed signal, not through publishResults, which does
            // nothing.
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {

        }
    }

}
