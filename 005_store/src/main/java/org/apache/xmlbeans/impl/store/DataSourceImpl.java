/*
 * Exposes an XML tree held in Xobj nodes as a DataSource that query code can walk. It remembers a
 * root Xobj and position, hands out identifiers for (Xobj, position) pairs, and builds token
 * iterators that start at the root or at a given identifier. Navigation calls move a temporary Cur
 * from an identifier's node and wrap the landing point in an identifier, taking the locale's lock
 * unless the locale reports noSync. Identifiers are cached in three maps, and all three are
 * emptied whenever the locale's version counter differs from the last saved one, so an identifier
 * is reused only while the tree is unchanged.
 */
package org.apache.xmlbeans.impl.store;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.common.XmlLocale;

import weblogic.xml.query.exceptions.XQueryException;
import weblogic.xml.query.store.DataSource;
import weblogic.xml.query.store.DataSourceIdManager;
import weblogic.xml.query.store.IdentifierReferenceCache;
import weblogic.xml.query.store.Store;
import weblogic.xml.query.tokens.Identifier;
import weblogic.xml.query.tokens.QNameToken;
import weblogic.xml.query.tokens.URIToken;
import weblogic.xml.query.xdbc.iterators.TokenIterator;

public class DataSourceImpl
    implements DataSource
{
    /**
     * Owning store; supplies the token factory used to build the URI and the id manager returned
     * by getDataSourceIdManager.
     */
    private final StoreImpl _store;
    /**
     * Built once from this object's identity string plus the id, so each instance gets a distinct
     * URI; StoreImpl uses its string form as the registry key.
     */
    private final URIToken  _uriToken;
    /**
     * Version of the whole locale when the caches were last reset; it starts at 0, so the first
     * identifier request resets the still-empty caches if the version is already nonzero.
     */
    private long            _localeVersion;
    /**
     * Start node for getFirstNode and the root token iterators; _pos is the offset within it.
     */
    private Xobj            _rootXobj;
    private int             _pos;
    private final int       _id;

    // Identifier caches keyed by xobj: position 0, position 1, and any later position
    private final Map _xobjToIdentifier;
    private final Map _valueXobjToIdentifier;
    private final Map _afterXobjToIdentifier;

    /**
     * Reads the start point through a cursor, locking the locale only when it asks for
     * synchronization. Only the Xobj reference and offset are kept, so the cursor is disposed once
     * they are copied.
     */
    DataSourceImpl ( StoreImpl store, int id, XmlObject xmlObject )
    {
        assert store != null : "Illegal state, store == null.";

        _store = store;
        _id    = id;
        _uriToken = _store.getTokenFactory().createURI( "" + this + _id );

        Cursor xc = (Cursor)xmlObject.newCursor();

        Locale locale = xc.locale();

        if ( locale.sync() )
        {
            synchronized ( locale )
            {
                __initRootAndPos( xc );
            }
        }
        else
        {
            __initRootAndPos( xc );
        }

        xc.dispose();

        _xobjToIdentifier      = new HashMap();
        _valueXobjToIdentifier = new HashMap();
        _afterXobjToIdentifier = new HashMap();
    }

    /**
     * Copies the cursor's current Xobj and position inside enter/exit on the locale, using a
     * temporary Cur that is released before exit.
     */
    private final void __initRootAndPos( Cursor xc )
    {
        xc .locale()
            .enter();

        Cur tempCur =
            xc.tempCur();

        _rootXobj = tempCur._xobj;
        _pos      = tempCur._pos;

        tempCur.release();
        xc     .locale()
                .exit();
    }

    /**
     * Takes the start point straight from a positioned Cur, with no locale entry or locking. The
     * caller must already be inside the locale, as StoreImpl.createDataSource(XmlCursor) is.
     */
    DataSourceImpl ( StoreImpl store, int id, Cur c )
    {
        assert store != null : "Illegal state, store == null.";

        _store    = store;
        _id       = id;
        _uriToken = _store.getTokenFactory().createURI( "" + this + _id );

        _rootXobj = c._xobj;
        _pos      = c._pos;

        _xobjToIdentifier      = new HashMap();
        _valueXobjToIdentifier = new HashMap();
        _afterXobjToIdentifier = new HashMap();
    }

    @Override
    public int getId ()
    {
        return _id;
    }

    @Override
    public DataSourceIdManager getDataSourceIdManager ()
    {
        return _store._dsim;
    }

    /**
     * Records the current version so later comparisons detect any change made after this call.
     */
    void saveLocaleVersion ()
    {
        _localeVersion = _rootXobj._locale._versionAll;
    }

    /**
     * True when the version moved since the last save; for example, saved 5 and now 6 gives true.
     */
    boolean hasBeenModified ()
    {
        return _localeVersion
                != _rootXobj._locale._versionAll;
    }

    /**
     * Only refreshes the saved version and leaves the three caches as they are, unlike
     * assumeXobjIdentifierMapping.
     */
    void updateXobjIdetifiersIfNeeded ()
    {
        if ( _localeVersion != _rootXobj._locale._versionAll )
        {
            saveLocaleVersion();
        }
    }

    /**
     * Returns the cached identifier for a (xobj, pos) pair, creating and storing it on the first
     * request. Repeated lookups while the tree is unchanged therefore yield the same object.
     * Position 0 and position 1 each have their own map, and any other position uses the third.
     */
    IdentifierImpl getIdentifierForXobj ( Xobj xobj, int pos )
    {
        assert xobj != null;

        // Clears stale caches first, so an identifier created before a tree change is not handed
        // out for the changed tree.
        assumeXobjIdentifierMapping();

        IdentifierImpl
            id;

        if ( pos == 0 )
        {
            id = (IdentifierImpl) _xobjToIdentifier.get( xobj );

            if ( id == null )
            {
                id = new IdentifierImpl( this, xobj, pos );
                _xobjToIdentifier.put( xobj, id );
            }
        }
        else if ( pos == 1 )
        {
            id = (IdentifierImpl) _valueXobjToIdentifier.get( xobj );

            if ( id == null )
            {
                id = new IdentifierImpl( this, xobj, pos );
                _valueXobjToIdentifier.put( xobj, id );
            }
        }
        else
        {
            id = (IdentifierImpl) _afterXobjToIdentifier.get( xobj );

            if ( id == null )
            {
                id = new IdentifierImpl( this, xobj, pos );
                _afterXobjToIdentifier.put( xobj, id );
            }
        }

        return id;
    }

    /**
     * Drops all three caches and resaves the version when the tree changed since the last save.
     * Saving the version keeps the next call from clearing again until another change happens.
     */
    private void assumeXobjIdentifierMapping ()
    {
        if ( hasBeenModified() )
        {
            _xobjToIdentifier     .clear();
            _valueXobjToIdentifier.clear();
            _afterXobjToIdentifier.clear();

            saveLocaleVersion();
        }
    }

    /**
     * Each overload builds a fresh StoreImpl around the id manager, so data sources made by
     * separate calls share neither a store nor its URI registry.
     */
    public static DataSource createDataSource ( DataSourceIdManager dsim,
                                                XmlObject xmlObject   )
        throws XQueryException
    {
        return new StoreImpl( dsim ).createDataSource( xmlObject );
    }

    public static DataSource createDataSource ( DataSourceIdManager dsim,
                                                XmlCursor xmlCursor  )
        throws XQueryException
    {
        return new StoreImpl( dsim ).createDataSource( xmlCursor );
    }

    public static DataSource createDataSource ( DataSourceIdManager dsim,
                                                Cur c )

        throws XQueryException
    {
        return new StoreImpl( dsim ).createDataSource( c );
    }

    //
    // DataSource APIs
    //

    @Override
    public URIToken getURI ()
        throws XQueryException
    {
        return _uriToken;
    }

    @Override
    public Store getStore ()
        throws XQueryException
    {
        return _store;
    }

    @Override
    public TokenIterator getTokenIterator ()
        throws XQueryException
    {
        // The flag is true here and false in the NoIds variants; that flag is the only difference
        // within each pair.
        return new TokenIteratorImpl(
            this, _rootXobj, _pos, true );
    }

    @Override
    public TokenIterator getTokenIteratorNoIds ()
        throws XQueryException
    {
        return new TokenIteratorImpl(
            this, _rootXobj, _pos, false );
    }

    @Override
    public TokenIterator getTokenIterator ( Identifier id )
        throws XQueryException
    {
        // Starts iteration at the identifier's own node and position rather than at the root.
        return new TokenIteratorImpl(
            this, getXobjForIdentifier( id ),
            getPosXobjForIdentifier( id ), true );
    }

    @Override
    public TokenIterator getTokenIteratorNoIds ( Identifier id )
        throws XQueryException
    {
        return new TokenIteratorImpl(
            this, getXobjForIdentifier( id ),
            getPosXobjForIdentifier( id ), false );
    }

    /**
     * Only IdentifierImpl carries an Xobj and position; any other implementation is rejected with
     * IllegalArgumentException, as it is in getPosXobjForIdentifier.
     */
    private Xobj getXobjForIdentifier ( Identifier id )
    {
        if ( id instanceof IdentifierImpl )
            return ((IdentifierImpl)id).getXobj();
        else
            throw new IllegalArgumentException(
                "Unknown Identifier implementation." );
    }

    private int getPosXobjForIdentifier ( Identifier id )
    {
        if ( id instanceof IdentifierImpl )
            return ((IdentifierImpl)id).getPos ();
        else
            throw new IllegalArgumentException(
                "Unknown Identifier implementation." );
    }

    @Override
    public Identifier getFirstNode ()
        throws XQueryException
    {
        // Uses position 0 of the root, so repeated calls return the same entry from the first map
        // until the tree changes.
        return getIdentifierForXobj( _rootXobj, 0 );
    }

    /**
     * A foreign Identifier fails this cast with ClassCastException, not the
     * IllegalArgumentException the iterator methods throw. The lock-unless-noSync pattern below
     * repeats in the sibling and parent calls.
     */
    @Override
    public Identifier getFirstChild ( Identifier id )
        throws XQueryException
    {
        IdentifierImpl
             idImpl = (IdentifierImpl)id;

        XmlLocale locale = idImpl.getXobj().get_locale();

        if ( locale.noSync() )
            return __getFirstChild( idImpl );
        else
        {
            synchronized ( locale )
            {
                return __getFirstChild( idImpl );
            }
        }
    }

    /**
     * Moves a temporary Cur from the identifier's spot to its first child and returns an
     * identifier for where it lands, or null if toFirstChild fails. The finally block hands the
     * Cur back to the identifier on every path, including exceptions.
     */
    public Identifier __getFirstChild ( IdentifierImpl idImpl )
        throws XQueryException
    {
        Cur cur = idImpl.allocateTempCur();

        try
        {
            if ( ! cur.toFirstChild() )
                return null;

            return getIdentifierForXobj( cur._xobj, cur._pos );
        }
        finally
        {
            idImpl.dealocateTempCur( cur );
        }
    }

    @Override
    public Identifier getRightSibling ( Identifier id )
    {
        IdentifierImpl
            idImpl = (IdentifierImpl)id;

        XmlLocale locale = idImpl.getXobj().get_locale();

        if ( locale.noSync() )
            return __getRightSibling( idImpl );
        else
        {
            synchronized ( locale )
            {
                return __getRightSibling( idImpl );
            }
        }
    }

    /**
     * Same steps as __getFirstChild, using toNextSibling; returns null when there is no next
     * sibling.
     */
    public Identifier __getRightSibling ( IdentifierImpl idImpl )
    {
        Cur cur = idImpl.allocateTempCur();

        try
        {
            if ( ! cur.toNextSibling() )
                return null;

            return getIdentifierForXobj( cur._xobj, cur._pos );
        }
        finally
        {
            idImpl.dealocateTempCur( cur );
        }
    }

    @Override
    public Identifier getLeftSibling ( Identifier id )
    {
        IdentifierImpl
            idImpl = (IdentifierImpl)id;

        XmlLocale locale = idImpl.getXobj().get_locale();

        if ( locale.noSync() )
            return __getLeftSibling( idImpl );
        else
        {
            synchronized ( locale )
            {
                return __getLeftSibling( idImpl );
            }
        }
    }

    /**
     * Steps back with the static Locale.toPrevSiblingElement rather than a Cur method, returning
     * null when it reports failure.
     */
    public Identifier __getLeftSibling ( IdentifierImpl idImpl )
    {
        Cur cur = idImpl.allocateTempCur();

        try
        {
            if ( ! Locale.toPrevSiblingElement( cur ) )
                return null;

            return getIdentifierForXobj( cur._xobj, cur._pos );
        }
        finally
        {
            idImpl.dealocateTempCur( cur );
        }
    }

    @Override
    public Identifier getParent ( Identifier id )
    {
        IdentifierImpl
            idImpl = (IdentifierImpl)id;

        XmlLocale locale = idImpl.getXobj().get_locale();

        if ( locale.noSync() )
            return __getParent( idImpl );
        else
        {
            synchronized ( locale )
            {
                return __getParent( idImpl );
            }
        }
    }

    /**
     * Returns null when toParent reports that there is no parent to move to.
     */
    public Identifier __getParent ( IdentifierImpl idImpl )
    {
        Cur cur = idImpl.allocateTempCur();

        try
        {
            if ( ! cur.toParent() )
                return null;

            return getIdentifierForXobj( cur._xobj, cur._pos );
        }
        finally
        {
            idImpl.dealocateTempCur( cur );
        }
    }

    @Override
    public Identifier insertIntoFirst ( Identifier id, TokenIterator n )
        throws XQueryException
    {
        IdentifierImpl idImpl =
            (IdentifierImpl)id;

        Cur cur =
            idImpl.allocateTempCur();

        try
        {
            cur.next();

            throw new RuntimeException( "NIY" );
        }
        finally
        {
            idImpl.dealocateTempCur( cur );
        }
    }

    @Override
    public Identifier insertIntoLast ( Identifier id, TokenIterator n )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public Identifier insertBefore ( Identifier id, TokenIterator n )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public Identifier insertAfter ( Identifier id, TokenIterator n )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public void deleteNode ( Identifier id )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public void replaceNode( Identifier id, TokenIterator n )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public void replaceContent ( Identifier id, TokenIterator n )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public void append ( TokenIterator n )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public void appendOpen ( TokenIterator n )
        throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    @Override
    public void renameElement (
        Identifier id, QNameToken newName, QNameToken newType )
            throws XQueryException
    {
        throw new RuntimeException( "NIY" );
    }

    public Identifier restoreIdentifierFromKeys ( int[] keys, IdentifierReferenceCache c )
    {
        throw new RuntimeException( "NYI" );
    }

    public int[] createKeysForIdentifier ( Identifier id, IdentifierReferenceCache c )
    {
        throw new RuntimeException( "NYI2" );
    }

}
