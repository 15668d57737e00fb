/*
 * Stand-in for WebLogic's weblogic.xml.query.tokens.BasicTokenFactory (the XQuery engine is not
 * served). Written from this project's callers: the plain token factory, shared as INSTANCE.
 */
package weblogic.xml.query.tokens;

import javax.xml.namespace.QName;

public class BasicTokenFactory implements TokenFactory
{
    public static final BasicTokenFactory INSTANCE = new BasicTokenFactory();

    private BasicTokenFactory ()
    {
    }

    @Override
    public URIToken createURI ( String uri )
    {
        return new URIToken( uri );
    }

    @Override
    public QNameToken createQName ( QName qname )
    {
        return new QNameToken( qname );
    }

    @Override
    public Token createToken ( int kind, QNameToken name, String value, Identifier id )
    {
        return new Token( kind, name, value, id );
    }
}
