package org.apache.xmlbeans.impl.store;

import java.util.NoSuchElementException;

import weblogic.xml.query.exceptions.XQueryException;
import weblogic.xml.query.tokens.Identifier;
import weblogic.xml.query.tokens.QNameToken;
import weblogic.xml.query.tokens.Token;
import weblogic.xml.query.tokens.TokenFactory;
import weblogic.xml.query.xdbc.iterators.TokenIterator;

// The tokens of one node of a DataSourceImpl and, for a document or an element, of all
// it contains: document begin/end, element begin/end, attributes (namespace declarations
// are left out), text, comments and processing instructions, in document order.
// With ids, each node's token carries the data source's identifier of the node.
//
// Between calls only the position of the next token is kept (no cursor is held);
// each next() enters the locale and walks one step with a temporary cursor.

class TokenIteratorImpl
    implements TokenIterator
{
    private final DataSourceImpl _dataSource;
    private final TokenFactory   _factory;
    private final boolean        _withIds;

    private Xobj _xobj;     // where the next token is; null when the walk is done
    private int  _pos;
    private int  _depth;    // documents and elements begun and not yet ended

    TokenIteratorImpl ( DataSourceImpl dataSource, Xobj xobj, int pos, boolean withIds )
        throws XQueryException
    {
        assert xobj != null;

        _dataSource = dataSource;
        _factory    = dataSource.getStore().getTokenFactory();
        _withIds    = withIds;
        _xobj       = xobj;
        _pos        = pos;
    }

    @Override
    public boolean hasNext ()
    {
        return _xobj != null;
    }

    @Override
    public Token next ()
    {
        if ( _xobj == null )
            throw new NoSuchElementException();

        Locale locale = _xobj._locale;

        if ( locale.noSync() )
            return __next( locale );
        else
        {
            synchronized ( locale )
            {
                return __next( locale );
            }
        }
    }

    private Token __next ( Locale locale )
    {
        locale.enter();

        Cur cur = locale.tempCur();

        try
        {
            cur.moveTo( _xobj, _pos );

            Token token = tokenAndStep( cur );

            if ( _depth == 0 )
                _xobj = null;
            else
            {
                _xobj = cur._xobj;
                _pos  = cur._pos;
            }

            return token;
        }
        finally
        {
            cur.release();
            locale.exit();
        }
    }

    // The token at cur; then cur moves to the next token, unless this one ends the walk.

    private Token tokenAndStep ( Cur cur )
    {
        Token token;

        switch ( cur.kind() )
        {
            case Cur.ROOT :
            case Cur.ELEM :
            {
                token = cur.isRoot()
                    ? nodeToken( Token.BEGIN_DOCUMENT, null, null, cur )
                    : nodeToken( Token.BEGIN_ELEMENT, name( cur ), null, cur );

                _depth++;

                Xobj attr = normalAttr( cur._xobj._firstChild );

                if ( attr != null )
                    cur.moveTo( attr );
                else
                    cur.next();

                return token;
            }

            case -Cur.ROOT :
            case -Cur.ELEM :
            {
                token = cur.isEndRoot()
                    ? _factory.createToken( Token.END_DOCUMENT, null, null, null )
                    : _factory.createToken( Token.END_ELEMENT, name( cur ), null, null );

                if ( --_depth > 0 )
                    cur.next();

                return token;
            }

            case Cur.ATTR :
            {
                token = nodeToken(
                    Token.ATTRIBUTE, name( cur ), cur.getValueAsString(), cur );

                if ( _depth > 0 )
                {
                    Xobj attr = normalAttr( cur._xobj._nextSibling );

                    if ( attr != null )
                        cur.moveTo( attr );
                    else
                    {
                        // past the attributes: the content of the element
                        cur.moveTo( cur._xobj._parent );
                        cur.next();
                    }
                }

                return token;
            }

            case Cur.COMMENT :
            {
                token = nodeToken( Token.COMMENT, null, cur.getValueAsString(), cur );

                if ( _depth > 0 )
                    cur.skip();

                return token;
            }

            case Cur.PROCINST :
            {
                token = nodeToken(
                    Token.PROCESSING_INSTRUCTION, name( cur ), cur.getValueAsString(), cur );

                if ( _depth > 0 )
                    cur.skip();

                return token;
            }

            case Cur.TEXT :
            {
                token = nodeToken( Token.TEXT, null, cur.getCharsAsString( -1 ), cur );

                if ( _depth > 0 )
                    cur.next();

                return token;
            }

            default :
                throw new IllegalStateException( "Unexpected position: " + Cur.kindName( cur.kind() ) );
        }
    }

    private Token nodeToken ( int kind, QNameToken name, String value, Cur cur )
    {
        Identifier id =
            _withIds ? _dataSource.getIdentifierForXobj( cur._xobj, cur._pos ) : null;

        return _factory.createToken( kind, name, value, id );
    }

    private QNameToken name ( Cur cur )
    {
        return _factory.createQName( cur.getName() );
    }

    // The first attribute from x on that is not a namespace declaration, or null.

    private static Xobj normalAttr ( Xobj x )
    {
        for ( ; x != null && x.isAttr() ; x = x._nextSibling )
        {
            if ( x.isNormalAttr() )
                return x;
        }

        return null;
    }
}
