package com.evrinor.videa.module.core.cache;

import java.lang.reflect.Method;

/**
 * The store tables are singletons that create their SQL table once, in their constructor, as the
 * app's one database needs; Robolectric gives every test a new database while the singletons stay,
 * and a database file may outlive its test, so a test that uses a table has it created again in
 * the test's database and emptied first.
 */
public final class TableTestSupport
{
    private TableTestSupport()
    {
    }

    public static void recreate(final Table<?>... tables)
    {
        try
        {
            final Method createTable = Table.class.getDeclaredMethod("createTable");
            createTable.setAccessible(true);
            for(final Table<?> table : tables)
            {
                createTable.invoke(table);
                DatabaseManager.getInstance().delete2(table.getTableName(), null);
            }
        }
        catch(ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
