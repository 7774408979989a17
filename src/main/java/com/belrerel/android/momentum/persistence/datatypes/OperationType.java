/*
 * Stores an Operation field as a string column that holds the operation's id, and resolves that id
 * on read by trying the SectionDownload, SectionUpdate, FolioDownload and FolioUpdate tables in
 * that order. ORMLite reads the raw string with resultToSqlArg, then sqlArgToJava maps it to an
 * object; writes go through javaToSqlArg. Unlike the folio part persister, an id found in none of
 * the tables gives null rather than an error. One shared instance comes from getSingleton.
 */
package com.belrerel.android.momentum.persistence.datatypes;

import com.belrerel.android.momentum.library.operation.FolioDownload;
import com.belrerel.android.momentum.library.operation.FolioUpdate;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.SectionDownload;
import com.belrerel.android.momentum.library.operation.SectionUpdate;
import com.belrerel.android.momentum.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType
{
    private final static OperationType _singleton = new OperationType();
    private final static String[] _associatedClassNames = new String[] {
        "com.belrerel.android.momentum.library.operation.Operation"
    };

    private OperationType()
    {
        super(SqlType.STRING, new Class<?>[0]);
    }

    protected OperationType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static OperationType getSingleton()
    {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException
    {
        // The first table that returns a row wins. If the same id were present in two tables, the
        // one earlier in this chain is returned; if all four miss, the field reads as null.
        final String id = (String)sqlArg;
        Operation operation = SectionDownload.getDao().queryForId(id);
        if (operation == null) {
            operation = SectionUpdate.getDao().queryForId(id);
            if (operation == null) {
                operation = FolioDownload.getDao().queryForId(id);
                if (operation == null) {
                    operation = FolioUpdate.getDao().queryForId(id);
                    if (operation == null) {
                        operation = null;
                    }
                }
            }
        }
        return operation;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try {
            final Operation operation = (Operation)javaObject;
            // Only an operation that also implements Persistable is written by its id. Any other
            // operation, and a null value, are stored as a null column, so they read back as null.
            return (operation instanceof Persistable ? operation.getId() : null);
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
    {
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        return false;
    }

    @Override
    public boolean isAppropriateId()
    {
        // Returning false keeps an Operation field from being used as the table's id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }
}
