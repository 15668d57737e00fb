package org.apache.xmlbeans.impl.store;

import weblogic.xml.query.tokens.Identifier;

// A node of a DataSourceImpl: its xobj and the position in it (0 the node itself,
// 1 the text at the start of its value, later positions the text after it).

class IdentifierImpl
    implements Identifier
{
    private final Xobj _xobj;
    private final int  _pos;

    IdentifierImpl ( DataSourceImpl dataSource, Xobj xobj, int pos )
    {
        assert xobj != null;

        _xobj = xobj;
        _pos  = pos;
    }

    Xobj getXobj ()
    {
        return _xobj;
    }

    int getPos ()
    {
        return _pos;
    }

    // A temporary cursor at this node; the locale is entered until dealocateTempCur.

    Cur allocateTempCur ()
    {
        Locale locale = _xobj._locale;

        locale.enter();

        Cur cur = locale.tempCur();

        cur.moveTo( _xobj, _pos );

        return cur;
    }

    void dealocateTempCur ( Cur cur )
    {
        cur.release();

        _xobj._locale.exit();
    }
}
