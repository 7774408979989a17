/*
 * Tracks the download of one section as a persisted record. preDownloadSection saves the record,
 * marks the section's installed version, queues every part that is neither installed nor already
 * downloading, and notes whether a high-priority part is pending. notifyOthersPartDone then
 * dispatches the priority-done signal once no active or next-queued part is high priority.
 * reprioritizeArticle suspends other active downloads and rebuilds the queue around one article.
 * postConstruct must run before any dispatch, because it creates the signal.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.OtherFolioPart;
import com.belrerel.android.momentum.model.vo.DownloadPriority;
import com.belrerel.android.momentum.persistence.ModelObjectCache;
import com.belrerel.android.momentum.persistence.Persistable;
import com.belrerel.android.momentum.persistence.PostConstruct;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{
	/**
	 * Shared by every instance; getDao creates it on the first call and returns the same object
	 * afterwards.
	 */
	private static Dao<SectionDownload, String> _dao = null;

	public static Dao<SectionDownload, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}

		return _dao;
	}
	
	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
	/**
	 * Set only by preDownloadSection and cleared just before dispatch, so the signal fires at most
	 * once per preDownloadSection call.
	 */
	private boolean _shouldNotifyHighPriorityDone = false;

	@Override
	protected void notifyOthersPartDone()
	{
		// Tests the flag first, so hasHighPriorityPart and its locking run only while a
		// notification is still owed.
		if (_shouldNotifyHighPriorityDone && !hasHighPriorityPart())
		{
			_shouldNotifyHighPriorityDone = false;
			_highPriorityDoneSignal.dispatch(null); //this is to notify listeners that high priority parts in this section are done downloading and insalling.
		}
	}

	/**
	 * Default constructor for use with persistence libraries
	 */
	SectionDownload()
	{
	}

	boolean reprioritizeArticle(Article article)
	{
		boolean reprioritized = true;
		// Returns false only for a non-viewable folio. If the article is installed or already at
		// the head of the queue, it returns true without changing anything.
		if(_getSection().getFolio().isViewable())
		{
			if (!article.isInstalled() && _downloadQueue.peek() != article)
			{
				_prioritizedArticle = article;

				boolean keepArticle = false;
				// keepArticle ends up true only if the article is active and its operation is
				// neither cancelled nor suspended. Every other active part is suspended, and the
				// list is then reduced to that article alone.
				synchronized(_activeDownloads)
				{
					// Suspend every active download except a still running download of the article
					for(FolioPart fp : _activeDownloads)
					{
						Operation state = fp.getCurrentStateChangingOperation();
	
						if(!fp.equals(article) || state.isCancelled() || state.isSuspended())
						{
							if(state != null)
							{
								state.suspend();
							}
						}
						else
						{
							keepArticle = true;
						}
					}
	
					_activeDownloads.clear();
	
					if(keepArticle)
					{
						if (!article.getCurrentStateChangingOperation().isActive())
						{
							article.getCurrentStateChangingOperation().resume();
						}
	
						_activeDownloads.add(article);
					}
				}
	
				// Takes _activeDownloads before _downloadQueue, the same order preDownloadSection
				// uses. The queue is cleared and refilled with uninstalled parts that are not kept
				// active.
				synchronized(_activeDownloads)
				{
					synchronized(_downloadQueue)
					{
						setState(OperationState.PAUSED);
						_downloadQueue.clear();
	
						for(FolioPart<?> fp : getSection().getPartsMap().values())
						{
							if(!fp.isInstalled() && !_activeDownloads.contains(fp))
							{
								_downloadQueue.add(fp);
							}
						}
					}
				}
				
				// Assigned before resume() so the resumed run sees a limit of one concurrent part.
				NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
				resume();
			}
		}
		else
		{
			reprioritized = false;
		}
		
		return reprioritized;
	}

	@Override
	public void postConstruct()
	{
		// Only instances with an id are placed in the DAO's object cache under that id. A
		// SQLException is logged and setup continues.
		if(getId() != null)
		{
			try
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionDownload.class, getId(), this);
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
			}
		}
		
		super.postConstruct();
		// Created after super.postConstruct(); until then getPriorityDownloadDoneSignal returns
		// null.
		_highPriorityDoneSignal = _signalFactory.createSignal();
	}
	
	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
	{
		return _highPriorityDoneSignal;
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException
	{
		return getDao();
	}
	
	@Override
	protected void preDownloadSection()
	{
		try
		{
			// If persist throws, the installed version, the queue and the flag are all left
			// unchanged and the error is only logged.
			persist(); 
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
	
			// Queue every part that is neither installed nor already downloading
			synchronized(_activeDownloads)
			{
				synchronized(_downloadQueue)
				{
					_downloadQueue.clear();
					
					for (FolioPart<?> fp : getSection().getPartsMap().values())
					{
						if (!fp.isInstalled() && !_activeDownloads.contains(fp))
						{
							_downloadQueue.add(fp);
						}
					}
					
					_shouldNotifyHighPriorityDone = hasHighPriorityPart();
				}
			}
		}
		catch(SQLException err)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", err.toString());
		}
	}
	
	/**
	 * Checks every active download but only the head of the queue, so a high-priority part further
	 * back does not count.
	 */
	private boolean hasHighPriorityPart()
	{
		synchronized(_activeDownloads)
		{
			for (FolioPart<?> fp : _activeDownloads)
			{
				if(isHighPriorityPart(fp))
				{
					return true;
				}
			}
		}
		
		FolioPart<?> first = null;
		synchronized(_downloadQueue)
		{
			first = _getDownloadQueue().peek();
		}

		return first != null && isHighPriorityPart(first);
	}

	/**
	 * For example, a normal-priority Article at index 0 is high priority, and so is any
	 * OtherFolioPart; an Article at index 3 counts only if its priority is HIGH.
	 */
	private boolean isHighPriorityPart(FolioPart<?> part)
	{
		return part.getDownloadPriority().equals(DownloadPriority.HIGH)
				|| part instanceof OtherFolioPart
				|| (part instanceof Article && ((Article) part).getIndex() == 0);
	}
}
