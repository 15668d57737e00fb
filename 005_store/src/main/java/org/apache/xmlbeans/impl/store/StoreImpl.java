/*
 * Keeps the data sources created through one id manager, each registered under the string form of
 * its URI so that getDataSource and getAllDataSources can find it. The creation paths differ only
 * in how the start node is found: from an XmlObject, from an existing Cur, or from an XmlCursor
 * whose locale is entered around a temporary Cur. Every data source gets a fresh id from the
 * manager, and all of them share the basic token factory.
 */
package org.apache.xmlbeans.impl.store;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

import weblogic.xml.query.exceptions.XQueryException;
import weblogic.xml.query.store.DataSource;
import weblogic.xml.query.store.DataSourceIdManager;
import weblogic.xml.query.store.Store;
import weblogic.xml.query.store.ValueIndex;
import weblogic.xml.query.tokens.BasicTokenFactory;
import weblogic.xml.query.tokens.TokenFactory;

class StoreImpl implements Store
{
    /**
     * Package-visible so DataSourceImpl can return it; issues the id for each new data source.
     */
    final DataSourceIdManager _dsim;
    private final Map            _dataSources;

    StoreImpl ( DataSourceIdManager dsim )
    {
        _dsim        = dsim;
        _dataSources = new HashMap();
    }

    //
    // public APIs
    //

    @Override
    public DataSource createDataSource ()
        throws XQueryException
    {
        return createDataSource ( (String) null );
    }

    @Override
    public DataSource createDataSource ( String uri )
        throws XQueryException
    {
        // The uri argument is ignored: a new empty XmlObject backs the source, and its URI is
        // generated by DataSourceImpl.
        return createDataSource( XmlObject.Factory.newInstance() );
    }

    DataSource createDataSource ( XmlObject xmlObject )
        throws XQueryException
    {
        DataSource ds =
            new DataSourceImpl( this, _dsim.create(), xmlObject );

        _dataSources.put( ds.getURI().toString(), ds );

        return ds;
    }

    DataSource createDataSource ( Cur c )
        throws XQueryException
    {
        DataSource ds =
            new DataSourceImpl( this, _dsim.create(), c );

        _dataSources.put( ds.getURI().toString(), ds );

        return ds;
    }

    /**
     * The Cur constructor of DataSourceImpl copies the Cur's node and offset, so the temporary Cur
     * can be released right afterwards while the locale is still entered.
     */
    DataSource createDataSource ( XmlCursor xmlCursor )
        throws XQueryException
    {
        ((Cursor)xmlCursor).locale().enter();
        Cur tempCur =
            ((Cursor)xmlCursor).tempCur();

        DataSource ds =
            new DataSourceImpl( this, _dsim.create(), tempCur );

        _dataSources.put( ds.getURI().toString(), ds );

        tempCur.release();
        ((Cursor)xmlCursor).locale().exit();

        return ds;
    }

    @Override
    public DataSource getDataSource ( String uri )
        throws XQueryException
    {
        return (DataSource) _dataSources.get( uri );
    }

    @Override
    public String[] getAllDataSources ()
        throws XQueryException
    {
        // Returns a new array of the registered URI strings, which is empty when nothing has been
        // created.
        return (String[])_dataSources.keySet().toArray(new String[0]);
    }

    @Override
    public ValueIndex getValueIndex ( String uri )
        throws XQueryException
    {
        throw new RuntimeException( "NYI" );
    }

    @Override
    public String[] getAllValueIndexes ()
        throws XQueryException
    {
        throw new RuntimeException( "NYI" );
    }

    @Override
    public TokenFactory getTokenFactory ()
    {
        return BasicTokenFactory.INSTANCE;
    }
}
