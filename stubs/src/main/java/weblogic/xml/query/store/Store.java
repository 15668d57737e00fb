/*
 * Stand-in for WebLogic's weblogic.xml.query.store.Store (the XQuery engine is not served).
 * Written from this project's callers: a store of data sources, found by their URI.
 */
package weblogic.xml.query.store;

import weblogic.xml.query.exceptions.XQueryException;
import weblogic.xml.query.tokens.TokenFactory;

public interface Store
{
    DataSource createDataSource () throws XQueryException;

    DataSource createDataSource ( String uri ) throws XQueryException;

    DataSource getDataSource ( String uri ) throws XQueryException;

    String[] getAllDataSources () throws XQueryException;

    ValueIndex getValueIndex ( String uri ) throws XQueryException;

    String[] getAllValueIndexes () throws XQueryException;

    TokenFactory getTokenFactory ();
}
