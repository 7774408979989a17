package com.belrerel.android.momentum.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * ORMLite object cache that also injects and post-constructs model objects as they enter the
 * cache.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        // true makes ReferenceObjectCache hold weak references, so unused entries can be
        // collected.
        super(true);
    }

    /**
     * This method adds an object to the cache, unless that same object is already cached for the id.
     * If the object implements PostConstruct and shouldPostConstruct returns true, it is injected
     * through applicationGraph and postConstruct is called on it.
     */
    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        // This is an identity comparison. Re-putting the same instance does nothing, while a
        // different object for the same id replaces the old one and is post-constructed.
        if (get(clazz, id) != data) {
            super.put(clazz, id, data);
            if ((data instanceof PostConstruct) && ((PostConstruct) data).shouldPostConstruct()) {
                // Injection runs before postConstruct, so the object's injected fields are set
                // when postConstruct runs.
                applicationGraph.inject(data);
                ((PostConstruct) data).postConstruct();
            }
        }
    }

    /**
     * This method adds an object to the cache by calling put from the super class.
     * It does NOT call the post construct method.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        super.put(clazz, id, data);
    }

}
