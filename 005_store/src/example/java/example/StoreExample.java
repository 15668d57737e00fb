package example;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.store.DataSourceImpl;

import weblogic.xml.query.store.DataSource;
import weblogic.xml.query.store.DataSourceIdManager;
import weblogic.xml.query.tokens.Identifier;
import weblogic.xml.query.tokens.Token;
import weblogic.xml.query.xdbc.iterators.TokenIterator;

/**
 * Plays the XQuery engine's part for 005_store: parses a small XML text (the file given as
 * the argument, or a built-in one), makes a data source of it, prints its nodes by
 * navigation and then its token stream with ids. Each node identifier gets a number
 * (#n) when first seen, so the stream shows the same nodes the navigation found.
 */
public class StoreExample
{
    static final String XML =
        "<order id=\"7\"><!--rush--><item sku=\"a1\">pen</item>"
            + "<item sku=\"b2\">ink</item><?audit ok?></order>";

    static final Map<Identifier, Integer> NUMBERS = new IdentityHashMap<>();

    public static void main ( String[] args ) throws Exception
    {
        XmlObject doc = args.length > 0
            ? XmlObject.Factory.parse( new File( args[0] ) )
            : XmlObject.Factory.parse( XML );

        int[] lastId = { 0 };
        DataSourceIdManager dsim = () -> ++lastId[0];

        DataSource ds = DataSourceImpl.createDataSource( dsim, doc );

        System.out.println( "data source " + ds.getId() );
        System.out.println( "nodes by navigation (first child, right sibling):" );
        printNode( ds, ds.getFirstNode(), "  " );

        System.out.println( "token stream with ids:" );
        for ( TokenIterator it = ds.getTokenIterator() ; it.hasNext() ; )
        {
            Token t = it.next();
            System.out.println( "  " + t + ( t.getIdentifier() == null ? "" : "  " + number( t.getIdentifier() ) ) );
        }
    }

    // A node (the first token of its own stream), then its children.
    static void printNode ( DataSource ds, Identifier id, String indent ) throws Exception
    {
        Identifier parent = ds.getParent( id );

        System.out.println( indent + number( id ) + " " + ds.getTokenIteratorNoIds( id ).next()
            + ( parent == null ? "" : "  (parent " + number( parent ) + ")" ) );

        for ( Identifier c = ds.getFirstChild( id ) ; c != null ; c = ds.getRightSibling( c ) )
            printNode( ds, c, indent + "  " );
    }

    static String number ( Identifier id )
    {
        Integer n = NUMBERS.get( id );

        if ( n == null )
            NUMBERS.put( id, n = NUMBERS.size() + 1 );

        return "#" + n;
    }
}
