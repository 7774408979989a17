/*
 * Base for view models that wrap a content model, which must not be null, and the article that
 * holds it. It gives subclasses a shared read/write lock and an injected signal factory, and
 * injection runs as the constructor's last step.
 */
package com.belrerel.android.momentum.folioview.model;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T>
{
	public enum DispatchChange
	{
		YES,
		NO
	}
	
	/**
	 * Set by the injection in the constructor, which completes before subclass field initializers
	 * run, so subclasses can use it from those initializers.
	 */
	@Inject
	SignalFactory _signalFactory;
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();
	
	public final T model;
	public final Article article;//The article that this overlay is contained within
	
	public ContentViewModel(final T model, final Article article)
	{
		if (model == null)
			throw new IllegalArgumentException("Overlay must not be null");
		
		this.model = model;
		this.article = article;
		
		//perform injections
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
}
