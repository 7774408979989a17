/*
 * Creates ORMLite DAOs for model classes on the helper's connection source. Each call creates the
 * table if it is missing and attaches the shared ModelObjectCache.
 */
package com.belrerel.android.momentum.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {

    @Inject
    ModelObjectCache  _modelObjectCache;

    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public PersistenceManager() {}

    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
        ConnectionSource connectionSource = _helper.getConnectionSource();
        // Tables are created here on first use rather than in onCreate; an existing table is left
        // unchanged.
        TableUtils.createTableIfNotExists(connectionSource, clazz);
        Dao<T, ID> dao = (Dao<T, ID>) DaoManager.createDao(connectionSource, clazz);
        // Every DAO shares one cache, so objects read through any DAO go through
        // ModelObjectCache.put.
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        // Covers models whose id is a String.
        return createDao(clazz, String.class);
    }

}
