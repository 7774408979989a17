/*
 * ORMLite table row describing a cached preview image: which folio, orientation, size and version
 * it is for, and the file holding it.
 */
package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.model.Orientation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {
	
	@DatabaseField(generatedId = true)
	protected int _id;
	
	/**
	 * uniqueCombo across width, height, folioId and orientation allows at most one row per folio,
	 * orientation and size.
	 */
	@DatabaseField(columnName = "width", uniqueCombo = true)
	protected int width = 0;
	
	@DatabaseField(columnName = "height", uniqueCombo = true)
	protected int height = 0;
	
	@DatabaseField(columnName = "folioId", uniqueCombo = true)
	protected String folioId = null;
	
	@DatabaseField(columnName = "orientation", uniqueCombo = true)
	protected Orientation orientation = null;
	
	@DatabaseField(columnName = "version")
	protected int version = 0;
	
	/**
	 * The File is stored as a serialized Java object rather than as a path column.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	protected File cachedImageFile = null;

	/**
	 * ORMLite builds rows through this no-argument constructor and fills the fields afterwards.
	 */
	FolioPreviewRecord(){
		//Required for ormlite
	}
}
