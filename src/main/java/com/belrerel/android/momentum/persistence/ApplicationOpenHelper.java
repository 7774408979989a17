/*
 * Opens the app's SQLite database through ORMLite at schema version 7 and lets only one instance
 * exist per process. The constructor registers the custom data persisters, onCreate creates no
 * tables, and onUpgrade hands the version change to the injected UpgradeHelper, which is only
 * present after member injection.
 */
package com.belrerel.android.momentum.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.persistence.datatypes.FolioPartType;
import com.belrerel.android.momentum.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    /**
     * When an existing database has a lower version, SQLiteOpenHelper calls onUpgrade with the old
     * and new numbers on the next open.
     */
    private static final int DATABASE_VERSION = 7;

    private static final String DATABASE_NAME = "com.belrerel.android.momentum.db";
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        // A second construction reads 2, so it undoes its increment to leave the count at 1 and
        // then throws. The count is not lowered anywhere else, so even a discarded first instance
        // blocks new ones.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        // Registered here so that both custom field types are known before any DAO is built on
        // this helper's connection source.
        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Tables are created by the PersistenceManager the first time they are needed.
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // This depends on member injection having run; a helper created without Dagger would hit a
        // NullPointerException here.
        _upgradeHelper.upgradeDatabase(sqliteDatabase, oldVersion, newVersion);
    }

}
