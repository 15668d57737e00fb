/*
 * Stand-in for WebLogic's weblogic.xml.query.store.DataSourceIdManager (the XQuery engine is not
 * served). Written from this project's callers: the engine's source of data source ids.
 */
package weblogic.xml.query.store;

public interface DataSourceIdManager
{
    int create ();
}
