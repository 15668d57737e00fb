/*
 * Stand-in for WebLogic's weblogic.xml.query.store.DataSource (the XQuery engine is not served).
 * Written from this project's callers: a document the engine navigates by node identifiers,
 * streams as tokens and updates.
 */
package weblogic.xml.query.store;

import weblogic.xml.query.exceptions.XQueryException;
import weblogic.xml.query.tokens.Identifier;
import weblogic.xml.query.tokens.QNameToken;
import weblogic.xml.query.tokens.URIToken;
import weblogic.xml.query.xdbc.iterators.TokenIterator;

public interface DataSource
{
    int getId ();

    DataSourceIdManager getDataSourceIdManager ();

    URIToken getURI () throws XQueryException;

    Store getStore () throws XQueryException;

    TokenIterator getTokenIterator () throws XQueryException;

    TokenIterator getTokenIteratorNoIds () throws XQueryException;

    TokenIterator getTokenIterator ( Identifier id ) throws XQueryException;

    TokenIterator getTokenIteratorNoIds ( Identifier id ) throws XQueryException;

    Identifier getFirstNode () throws XQueryException;

    Identifier getFirstChild ( Identifier id ) throws XQueryException;

    Identifier getRightSibling ( Identifier id );

    Identifier getLeftSibling ( Identifier id );

    Identifier getParent ( Identifier id );

    Identifier insertIntoFirst ( Identifier id, TokenIterator n ) throws XQueryException;

    Identifier insertIntoLast ( Identifier id, TokenIterator n ) throws XQueryException;

    Identifier insertBefore ( Identifier id, TokenIterator n ) throws XQueryException;

    Identifier insertAfter ( Identifier id, TokenIterator n ) throws XQueryException;

    void deleteNode ( Identifier id ) throws XQueryException;

    void replaceNode ( Identifier id, TokenIterator n ) throws XQueryException;

    void replaceContent ( Identifier id, TokenIterator n ) throws XQueryException;

    void append ( TokenIterator n ) throws XQueryException;

    void appendOpen ( TokenIterator n ) throws XQueryException;

    void renameElement ( Identifier id, QNameToken newName, QNameToken newType )
        throws XQueryException;
}
