package com.belrerel.android.momentum.persistence;

/**
 * For cached model objects that need setup after loading. ModelObjectCache injects them first,
 * then calls postConstruct.
 */
public interface PostConstruct {
    
    /**
     * This method should perform any initialization needed for a class using
     * the ORMLite framework once it has been loaded.
     * 
     * This method is called in ModelObjectCache when a class that implements PostConstruct
     * is added to the cache. See shouldPostConstruct for information on when this method
     * should be called.
     */
    public void postConstruct();
    
    /**
     * This method is used to return true IFF postConstruct should be called.
     * When it returns false, ModelObjectCache skips the call to postConstruct.
     * 
     * @return True to indicate that this class is able and ready to post construct
     */
    public boolean shouldPostConstruct();
}
