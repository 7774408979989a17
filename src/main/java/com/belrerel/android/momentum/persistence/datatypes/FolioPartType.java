/*
 * Stores a FolioPart field as a string column that holds the part's local storage id, and turns
 * that id back into an object on read. ORMLite first reads the raw string with resultToSqlArg,
 * then sqlArgToJava looks it up among articles and, failing that, among other folio parts. Writes
 * go through javaToSqlArg. One shared instance is handed out by getSingleton.
 */
package com.belrerel.android.momentum.persistence.datatypes;

import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType
{
    private final static FolioPartType _singleton = new FolioPartType();
    /**
     * ORMLite matches this persister to fields by these class names; only the FolioPart name is
     * listed here, while isValidForField also accepts any subclass.
     */
    private final static String[] _associatedClassNames = new String[] {
        "com.belrerel.android.momentum.model.FolioPart"
    };

    private FolioPartType()
    {
        super(SqlType.STRING, new Class<?>[0]);
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton()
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
        // The Article table is searched first, and only a miss there falls through to
        // OtherFolioPart. An id found in neither throws SQLException instead of returning null, so
        // one dangling id fails the whole row read.
        final String id = (String)sqlArg;
        FolioPart part = Article.getDao().queryForId(id);
        if (part == null) {
            part = OtherFolioPart.getDao().queryForId(id);
            if (part == null) {
                throw new SQLException("Could not find FolioPart for id: " + id);
            }
        }
        return part;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try {
            final FolioPart part = (FolioPart)javaObject;
            // A null part is stored as a null column value; an object that is not a FolioPart
            // fails the cast and is rethrown as an SQLException.
            return (part == null ? null : part.getLocalStorageId());
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
    {
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field)
    {
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable()
    {
        return true;
    }

    @Override
    public boolean isAppropriateId()
    {
        // Returning false keeps a FolioPart field from being used as the table's id column.
        return false;
    }

    @Override
    public Class<?> getPrimaryClass()
    {
        return FolioPart.class;
    }
}
