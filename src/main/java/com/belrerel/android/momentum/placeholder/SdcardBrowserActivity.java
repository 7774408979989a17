package com.belrerel.android.momentum.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.FolioOpenController;
import com.belrerel.android.momentum.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity {

	@Inject TrackerService _trackerService;
	@Inject FolioOpenController _folioOpenController;
	
	/**
	 * The base directory to use when searching for folios on the SDCARD
	 */
	private static String _baseDirectory = "/"; //$NON-NLS-1$
	
    /**
     * The list of directories in the base directory, determined to be folio caches
     */
    private List<File> _folioDirectories = null;
	
	/**
	 * Object to use for synchronization
	 */
	private Object _dataHandle = new Object();
	
	/**
	 * The ListView of folios
	 */
	private FolioListView _listView = null;
	
	/**
	 * The List adapter of folios
	 */
	private FolioListAdapter _adapter = null;
	
	/**
	 * The Layout that the ListView should be put on
	 */
	private FolioListLayout _view = null;
	
	/**
	 * The edit field to use to change base dir
	 */
	private EditText _edit = null;
	
	/**
	 * the back button which removes the last directory to the location
	 */
	private Button _backButton = null;
	
	/**
	 * Android creates activities by reflection, so injection happens here to have the fields ready
	 * before onCreate.
	 */
	public SdcardBrowserActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// needed so keyboard does not automatically open
		this.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The adapter must exist before setBaseDirectory, which notifies it.
		_adapter = new FolioListAdapter();
		
		// get the base directory
		this.setBaseDirectory(_baseDirectory);
		
		_listView = new FolioListView(this);
		ViewGroup.LayoutParams myParams = new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT, 
										ViewGroup.LayoutParams.MATCH_PARENT);
		_listView.setLayoutParams(myParams);
			
		// Building this layout creates _edit and the back button, so _edit cannot be touched
		// before this line.
		_view = new FolioListLayout(this);
		_listView.setAdapter(_adapter);
		_view.addView(_listView);
		this.setContentView(_view);
		
		// place the cursor at the end of the text edit
		_edit.setSelection(_edit.getText().length());
	}
	
	/**
	 * Also runs on every edit of the text box through its TextWatcher. Each keystroke rescans the
	 * directory.
	 */
	public void setBaseDirectory(String path) {
		_baseDirectory = path;
		
		this.buildDirectoryList(); // re build the list
		_adapter.notifyDataSetChanged();	
	}
	
	private void buildDirectoryList() {
		// Guards the list rebuild; the adapter reads _folioDirectories without taking this lock.
		synchronized(_dataHandle) {
			// Get the directory
			final File folioDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory); //$NON-NLS-1$

    		if(folioDir.exists()){
    			if(folioDir.isDirectory()) {
            		// get the list of items in the directory
					File[] folioDirContents = folioDir.listFiles();
					
					// create lists to store the results
					if(folioDirContents != null) {
						// A fresh list replaces the old one only when the listing succeeds. Plain
						// files are dropped and only subdirectories are kept.
						_folioDirectories = new ArrayList<File>();
						
						for (final File folioDirContent : folioDirContents) {
							if(folioDirContent != null){
								if(folioDirContent.isDirectory()) {
									_folioDirectories.add(folioDirContent);
								}
							}
						}
						
						// sort the list
						Collections.sort(_folioDirectories);
					}
    			}
    			else {
    				DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", folioDir); //$NON-NLS-1$  
    			}
    		}
    		else
    		{
                DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", folioDir); //$NON-NLS-1$
    		}
		}
	}
	
	public void onFileSelected(File chosenFile) {
		// determine if the the file is folio-cache directory (this is if it has a folio.xml file
		boolean isFolioCache = false;
		// A directory counts as a folio cache when it directly contains a file named Folio.xml in
		// any letter case. listFiles returns null for a plain file, which therefore never opens.
		File[] folioDirContents = chosenFile.listFiles();
		if (folioDirContents != null) {
			for (final File folioDirContent : folioDirContents) {
				if(folioDirContent != null){
					if (("Folio.xml").compareToIgnoreCase(folioDirContent.getName()) == 0) { //$NON-NLS-1$
						isFolioCache = true;
					}
				}
			}
		}
		
		if(isFolioCache){
			// open the folio
			_folioOpenController.openFolio(chosenFile);
		}
		else {
			// remove the system path from the folio path
			String pathName = chosenFile.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
			
			// if it is not a folio cache set the text box to the selected item
			_edit.setText(pathName);
		}
	}
	
	public class FolioListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if(_folioDirectories == null) {
				return 0;
			}
			
			// Return the number of folio caches found in the directory
			return _folioDirectories.size();
		}

		@Override
		public File getItem(int position) {
			if(_folioDirectories != null) {
				if(position >= 0){
					if(position < _folioDirectories.size()){
						// Return the specified folio cache
						return _folioDirectories.get(position);
					}
				}
			}
			
			// Invalid or no list
			return null;
		}

		@Override
		public long getItemId(int position) {
			// just return 0 if your list items do not have an Id variable
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = null;
			
			if(_folioDirectories != null) {
				// Bounds checking
				if(position >= 0){
					if(position < _folioDirectories.size()){						
						view = new TextView(parent.getContext());
						view.setLayoutParams(new ListView.LayoutParams(
						        ListView.LayoutParams.MATCH_PARENT,
						        ListView.LayoutParams.WRAP_CONTENT));
						
						final File t = this.getItem(position);
						if(t != null) {
							view.setText(t.getName());
							final File folioXML = new File(t.getAbsoluteFile() + "/Folio.xml"); //$NON-NLS-1$
							// Only an entry named exactly Folio.xml turns the row green.
							if(folioXML != null)
							{
								if(folioXML.isFile())
								{
									view.setBackgroundColor(Color.GREEN);
								}
							}
						}
						view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						view.setPadding(0, 20, 0, 20);						
					}
				}
			}
			return view;
		}
	}
	
	public class FolioListLayout extends LinearLayout {
		public FolioListLayout(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			this.setOrientation(LinearLayout.VERTICAL);
			AbsListView.LayoutParams myParams = new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT, 
											AbsListView.LayoutParams.MATCH_PARENT);
			this.setLayoutParams(myParams);
			
			
			LinearLayout headerLayout = new LinearLayout(this.getContext());
			headerLayout.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT, 
											AbsListView.LayoutParams.WRAP_CONTENT);			
			headerLayout.setLayoutParams(headerParams);	
			headerLayout.setPadding(0, 20, 0, 20);
			
			_edit = new EditText(this.getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {			
				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				// Text changes are the only path to a new directory. Both the back button and
				// folder selection just set this text.
				@Override
				public void afterTextChanged(Editable s) {
					if(s != null) {
						SdcardBrowserActivity.this.setBaseDirectory(s.toString());
						
						// place the cursor at the end of the text edit
						_edit.setSelection(_edit.getText().length());
					}
				}
			});
			
			_backButton = new Button(this.getContext());
			_backButton.setText("BACK"); //$NON-NLS-1$
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					String newBaseDirectory = null;
					
					if(_baseDirectory != null) {
						int len = _baseDirectory.length();
						// Drops the last path segment. "/a/b" becomes "/a", and "/a/b/" also
						// becomes "/a". A path whose only '/' is at index 0, such as "/a", falls
						// back to "/".
						int pos = _baseDirectory.lastIndexOf('/');	
						if(pos > 0) {
							if(pos >= len - 1) { // assume that '/' is the end
								// get the index of the second to last '/'
								String newStr = _baseDirectory.substring(0, pos);							
								int newPos = newStr.lastIndexOf('/');	
								newBaseDirectory = newPos >= 0 ? newStr.substring(0, newPos) : "/"; //$NON-NLS-1$
							}
							else {
								newBaseDirectory = _baseDirectory.substring(0, pos);
								
							}

							_edit.setText(newBaseDirectory);
						}
						else {
							_edit.setText("/"); //$NON-NLS-1$
						}
					}			
				}
			});
			
			headerLayout.addView(_backButton);
			headerLayout.addView(_edit);
			
			this.addView(headerLayout);
		}
	}
	
	public class FolioListView extends ListView {

		public FolioListView(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			this.setOnItemClickListener(new OnItemClickListener() {
				// Clicks go straight to the list, so bounds are checked here rather than through
				// getItem.
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					if(_folioDirectories != null) {
						// Bounds checking
						if(position >= 0){
							if(position < _folioDirectories.size()){		
								SdcardBrowserActivity.this.onFileSelected(_folioDirectories.get(position));
							}
						}
					}
				}
			});
		}
	}
}
