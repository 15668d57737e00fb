package org.apache.xmlbeans.impl.store;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.junit.Test;

import weblogic.xml.query.store.DataSource;
import weblogic.xml.query.store.DataSourceIdManager;
import weblogic.xml.query.store.Store;
import weblogic.xml.query.tokens.Identifier;
import weblogic.xml.query.tokens.Token;
import weblogic.xml.query.xdbc.iterators.TokenIterator;

public class DataSourceImplTest
{
    private int _lastId;
    private final DataSourceIdManager _dsim = () -> ++_lastId;

    @Test
    public void navigatesWithIdsStableUntilTheDocumentChanges () throws Exception
    {
        XmlObject doc = XmlObject.Factory.parse( "<a><b>t</b><c/></a>" );
        DataSource ds = DataSourceImpl.createDataSource( _dsim, doc );

        Identifier root = ds.getFirstNode();
        Identifier a = ds.getFirstChild( root );
        Identifier b = ds.getFirstChild( a );
        Identifier c = ds.getRightSibling( b );
        assertEquals( "begin-element c", first( ds, c ) );
        assertSame( b, ds.getLeftSibling( c ) );
        assertSame( a, ds.getParent( c ) );
        assertNull( ds.getRightSibling( c ) );
        assertNull( ds.getFirstChild( c ) );
        assertNull( ds.getParent( root ) );
        assertSame( a, ds.getFirstChild( ds.getFirstNode() ) );

        XmlCursor cursor = doc.newCursor();
        cursor.toFirstChild();
        DataSource fromCursor = DataSourceImpl.createDataSource( _dsim, cursor );
        assertEquals( "begin-element a", first( fromCursor, fromCursor.getFirstNode() ) );
        assertEquals( "begin-element b",
            first( fromCursor, fromCursor.getFirstChild( fromCursor.getFirstNode() ) ) );

        cursor.toFirstChild();
        cursor.insertElement( "n" );

        Identifier a2 = ds.getFirstChild( ds.getFirstNode() );
        assertNotSame( a, a2 );
        assertEquals( "begin-element a", first( ds, a2 ) );
        assertEquals( "begin-element n", first( ds, ds.getFirstChild( a2 ) ) );
    }

    @Test
    public void streamsTheDocumentWithIdsAndASubtreeWithout () throws Exception
    {
        DataSource ds = DataSourceImpl.createDataSource( _dsim,
            XmlObject.Factory.parse( "<a x=\"1\">t<b>u</b><!--c--><?p q?></a>" ) );

        List<Token> tokens = drain( ds.getTokenIterator() );
        assertEquals( Arrays.asList( "begin-document", "begin-element a", "attribute x=\"1\"",
            "text \"t\"", "begin-element b", "text \"u\"", "end-element b", "comment \"c\"",
            "processing-instruction p=\"q\"", "end-element a", "end-document" ),
            strings( tokens ) );
        for ( Token t : tokens )
        {
            boolean end = t.getKind() == Token.END_ELEMENT || t.getKind() == Token.END_DOCUMENT;
            assertEquals( t.toString(), end, t.getIdentifier() == null );
        }
        Identifier a = ds.getFirstChild( ds.getFirstNode() );
        assertSame( a, tokens.get( 1 ).getIdentifier() );

        Identifier b = tokens.get( 4 ).getIdentifier();
        List<Token> subtree = drain( ds.getTokenIteratorNoIds( b ) );
        assertEquals( Arrays.asList( "begin-element b", "text \"u\"", "end-element b" ),
            strings( subtree ) );
        for ( Token t : subtree )
            assertNull( t.getIdentifier() );
    }

    @Test
    public void storeCreatesFindsAndListsDataSources () throws Exception
    {
        XmlCursor cursor = XmlObject.Factory.parse( "<a><b/></a>" ).newCursor();
        cursor.toFirstChild();
        DataSource fromCursor = DataSourceImpl.createDataSource( _dsim, cursor );
        Store store = fromCursor.getStore();
        DataSource empty = store.createDataSource();

        assertEquals( 1, fromCursor.getId() );
        assertEquals( 2, empty.getId() );
        String uri = fromCursor.getURI().toString();
        String emptyUri = empty.getURI().toString();
        assertSame( fromCursor, store.getDataSource( uri ) );
        assertSame( empty, store.getDataSource( emptyUri ) );
        assertEquals( new HashSet<>( Arrays.asList( uri, emptyUri ) ),
            new HashSet<>( Arrays.asList( store.getAllDataSources() ) ) );
        assertEquals( Arrays.asList( "begin-document", "end-document" ),
            strings( drain( empty.getTokenIteratorNoIds() ) ) );
        assertNull( store.getDataSource( "none" ) );
    }

    @Test
    public void aStreamFromAnAttributeTextOrCommentIsThatOneNode () throws Exception
    {
        DataSource ds = DataSourceImpl.createDataSource( _dsim,
            XmlObject.Factory.parse( "<a x=\"1\">t<!--c--></a>" ) );
        List<Token> tokens = drain( ds.getTokenIterator() );

        for ( int i : new int[] { 2, 3, 4 } )
        {
            TokenIterator it = ds.getTokenIterator( tokens.get( i ).getIdentifier() );
            assertEquals( tokens.get( i ).toString(), it.next().toString() );
            assertFalse( it.hasNext() );
            try
            {
                it.next();
                fail();
            }
            catch ( NoSuchElementException e )
            {
            }
        }
    }

    @Test( expected = IllegalArgumentException.class )
    public void aForeignIdentifierIsRefused () throws Exception
    {
        DataSourceImpl.createDataSource( _dsim, XmlObject.Factory.parse( "<a/>" ) )
            .getTokenIterator( new Identifier() { } );
    }

    private static String first ( DataSource ds, Identifier id ) throws Exception
    {
        return ds.getTokenIteratorNoIds( id ).next().toString();
    }

    private static List<Token> drain ( TokenIterator it ) throws Exception
    {
        List<Token> tokens = new ArrayList<>();
        while ( it.hasNext() )
            tokens.add( it.next() );
        return tokens;
    }

    private static List<String> strings ( List<Token> tokens )
    {
        List<String> strings = new ArrayList<>();
        for ( Token t : tokens )
            strings.add( t.toString() );
        return strings;
    }
}
