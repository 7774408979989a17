/*
 * Runs the update of an already installed section as a persisted record. While the operation is
 * ACTIVE, createQueuesAndProgress compares each part with the server. Parts gone from the server
 * are orphaned, outdated installed parts are orphaned and replaced by fresh parts from
 * FolioFactory, and uninstalled parts are queued. The orphaned and new lists are serialized into a
 * database column by persist and restored lazily, once, by loadSerializedData before any access.
 * SectionBackupInfo exposes both lists.
 */
package com.belrerel.android.momentum.library.operation;

import android.util.Base64;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioFactory;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.OtherFolioPart;
import com.belrerel.android.momentum.model.vo.ArticleInstallationDescriptor;
import com.belrerel.android.momentum.persistence.ModelObjectCache;
import com.belrerel.android.momentum.signal.collection.SignalingMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>
{
	/**
	 * One DAO shared by all instances, created on the first getDao call.
	 */
	private static Dao<SectionUpdate, String> _dao = null;

	@Inject
	FolioFactory _folioFactory;
	
	@DatabaseField(columnName="serializedUpdatedParts")
	protected String _serializedUpdatedParts;
	/**
	 * Flipped on the first load attempt, so deserialization is tried at most once per instance.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

	public static Dao<SectionUpdate, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		
		return _dao; 
	}

	/**
	 * Default constructor for use with persistence libraries
	 */
	SectionUpdate()
	{
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// BaseSectionDownload overrides
	//
	// ///////////////////////////////////////////////////////////////////////
	
	@Override
	public void postConstruct()
	{
		if(getId() != null)
		{
			try
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionUpdate.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}

		super.postConstruct();
	}
	
	@Override
	public void persist() throws SQLException
	{
		// Serializes only when at least one list has entries; otherwise the column keeps its
		// previous value. Orphaned parts go at index 0 and new parts at index 1, the order
		// loadSerializedData reads them back. A serialization error is logged and super.persist()
		// still runs.
		if(_getOrphanedParts().size() > 0 || _getNewParts().size() > 0)
		{
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());
			ArrayList<ArrayList<FolioPart<?>>> collections = new ArrayList<ArrayList<FolioPart<?>>>(2); 
			collections.add(0, _getOrphanedParts());
			collections.add(1, _getNewParts());
			try
			{
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}
		
		super.persist();
	}
	
	/**
	 * returns backup info of this section download. 
	 * @return SectionBackupInfo
	 */
	public SectionBackupInfo getSectionBackupInfo()
	{
		// The constructor stores these same list objects, so parts added later also appear in the
		// returned info.
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}

	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException
	{
		return getDao();
	}
	
	/**
	 * If the state is not ACTIVE, the base implementation creates the queues
	 * and progress. If the state is ACTIVE, the queues and progress are rebuilt
	 * from the section's current parts: parts no longer on the server and parts
	 * being replaced are orphaned, while replacement and not yet installed parts
	 * are queued for download.
	 */
	@Override
	protected void createQueuesAndProgress()
	{
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());
		if(getState() != OperationState.ACTIVE)
		{
			super.createQueuesAndProgress();
		}
		else
		{
			// Worked example: A is installed and current (100 bytes), B is installed version 2
			// with an update (50), C was never installed (30), D has server version -1. Total is
			// 180 and downloaded, validated and extracted are each 100. B is orphaned and a
			// replacement is queued, C is queued, and D is orphaned without adding to the total.
			long bytesTotal = 0;
			long bytesDownloaded = 0;
			long bytesValidated = 0;
			long bytesExtracted = 0;
			
			SignalingMap<String,? extends FolioPart<?>> partsMap = getSection().getPartsMap();
			
			synchronized(_downloadQueue)
			{	
				ArrayList<FolioPart<?>> orphanedParts = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> newParts = new ArrayList<FolioPart<?>>();
				
				for (FolioPart<?> part : partsMap.values())
				{
					// A part without a server version is no longer part of the section
					if(part.getCurrentServerVersion() != -1)
					{
						bytesTotal += part.getDownloadSize();
						
						if(!part.isInstalled() || part.canUpdate())
						{
							// An installed version above -1 means an older copy exists. A
							// replacement is built from that copy's installation descriptor, and
							// the old part is orphaned.
							if(part.getInstalledVersion() > -1)
							{
								// Drops the part's entry from the shared per-part progress map
								// before it is replaced.
								Progress._partProgressMap.remove(part);
								
								FolioPart<?> newPart = null;
								ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);
								if(part instanceof Article)
								{
									newPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
								}
								else if(part instanceof OtherFolioPart)
								{
									// Backup the existing download directory for OtherFolioPart. 
									backupOtherFolioPartDir(part);
									newPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
								}
								DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s", 
										part.getLocalStorageId(), newPart.getLocalStorageId());
								orphanedParts.add(part);
								newParts.add(newPart);
							}
							else
							{
								//the part has not installed previouslly on the device				
								newParts.add(part);						
							}
						}
						else
						{
							bytesDownloaded += part.getDownloadSize();
							bytesValidated += part.getDownloadSize();
							bytesExtracted += part.getDownloadSize();
						}
					}
					else
					{
						orphanedParts.add(part);
					}
				}
				
				// Each orphaned part is persisted on its own; a SQLException is logged and the
				// loop continues with the next part.
				for(FolioPart<?> orphanedPart : orphanedParts)
				{
					orphanedPart.orphan();
					try
					{
						orphanedPart.persist();
					}
					catch(SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(orphanedPart);
				}
				
				// addAll appends, so repeated ACTIVE rebuilds accumulate entries in the persisted
				// lists.
				_getOrphanedParts().addAll(orphanedParts);
				
				for(FolioPart<?> newPart : newParts)
				{
					newPart.associateSection(_getSection(), true);
					newPart.associateFolio(_getSection().getFolio());
					
					// Checks both the queue and the active downloads, so a part is never queued
					// twice or queued while already downloading.
					if(!_getDownloadQueue().contains(newPart) && !_activeDownloads.contains(newPart))
					{
						_getDownloadQueue().add(newPart);
					}
					try
					{
						newPart.persist();
					}
					catch(SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(newPart);
				}
				
				_getNewParts().addAll(newParts);
				
				//Resort the folio's articles by index
				Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
			}
			
			// The override puts every installed, current part's bytes into the downloaded,
			// extracted and validated counters, so progress starts at the already finished share.
			Progress progress = new Progress(_getSection(), bytesTotal);
			progress.override(progress, null, bytesDownloaded, bytesExtracted, bytesValidated);
			
			updateProgress(progress);
		}
	}
	
	@Override
	protected void preDownloadSection()
	{
		try
		{
			// Unlike the plain section download, this does not refill the queue;
			// createQueuesAndProgress builds it. A failed persist skips setting the installed
			// version.
			persist(); 
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
		}
		catch(SQLException err)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", err.toString());
		}
	}
	
	
	// ////////////////////////////////////////////////////////////////////////////////////////
	//
	// Private methods
	//
	// ////////////////////////////////////////////////////////////////////////////////////////
	
	private ArrayList<FolioPart<?>> _getOrphanedParts()
	{
		loadSerializedData();
		return _orphanedParts;
	}
	
	private ArrayList<FolioPart<?>> _getNewParts()
	{
		loadSerializedData();
		return _newParts;
	}
	
	/**
	 * Restores the orphaned and new part lists from their serialized form, once.
	 */
	private void loadSerializedData()
	{
		synchronized(_haveLoadedSerializedData)
		{
			// getAndSet runs before the read, so a failed read is not retried and the lists stay
			// as they are.
			if(!_haveLoadedSerializedData.getAndSet(true))
			{
				try
				{
					synchronized(_orphanedParts)
					{
						synchronized(_newParts)
						{				
							// A null or empty column means nothing was persisted. The lists are
							// filled only if both are still empty, so entries already in memory
							// are not overwritten.
							if(_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0)
							{
								if(_orphanedParts.size() == 0 && _newParts.size() == 0)
								{								
									// The column holds Base64 text. The queryable lets the reader
									// resolve parts by id through FolioPart.queryForId, and the
									// two collections are read in persist's order: orphaned first,
									// then new.
									byte[] encodedOrphans = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
									ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(encodedOrphans));
									Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
									{
										public FolioPart<?> queryForId(String id) throws SQLException
										{
											return FolioPart.queryForId(id);
										}
									};
									
									_persistenceUtils.readPersistedObjectCollection(objectInputStream, _orphanedParts, queryable);
									_persistenceUtils.readPersistedObjectCollection(objectInputStream, _newParts, queryable);
									
									objectInputStream.close();
								}
							}
						}
					}
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}
				catch (IOException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}
	
	/**
	 * Does nothing unless the part's root is an existing directory. A failed rename,
	 * SecurityException or NullPointerException is logged, and the root is left unchanged.
	 */
	private void backupOtherFolioPartDir(FolioPart<?> otherFolioPart)
	{
		if(otherFolioPart instanceof OtherFolioPart)
		{
			File partRoot = otherFolioPart.getRoot();
			if(partRoot != null)
			{
				try
				{
					if(partRoot.isDirectory())
					{
						// The suffix is appended without a separator, so a root of /data/part
						// becomes the sibling /data/partTEMP_BACKUP.
						File dir = new File(partRoot.getAbsolutePath() + "TEMP_BACKUP");
						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", otherFolioPart.getRoot().getAbsolutePath(), dir.getAbsolutePath());
						// The part's root is pointed at the renamed directory only if the rename
						// succeeds.
						if(partRoot.renameTo(dir))
						{
							((OtherFolioPart)otherFolioPart).setRoot(_key, dir);
						}
						else
						{
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", dir.getAbsolutePath());
						}
					}
				}
				catch(SecurityException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", partRoot.getAbsolutePath());
				}
				catch(NullPointerException e)
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", partRoot.getAbsolutePath());
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	//
	// public classes
	//
	// /////////////////////////////////////////////////////////////////////////////////////////////
	
	public static class SectionBackupInfo
	{
		/**
		 * Holds the same list objects passed in, not copies.
		 */
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;
		
		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts)
		{
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}
		
		/**
		 * returns old FolioParts of this section. 
		 * @return the orphaned FolioParts
		 */
		public ArrayList<FolioPart<?>> getOrphanedParts()
		{
			return _orphanedParts;
		}
		
		/**
		 * returns new FolioParts assigned/associated to this section. 
		 * @return the new FolioParts
		 */
		public ArrayList<FolioPart<?>> getNewParts()
		{
			return _newParts;
		}
	}
}
