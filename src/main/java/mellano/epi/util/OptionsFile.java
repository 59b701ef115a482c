/*
 * Parses an INI-style text file or stream into an ordered list of named sections, each holding its
 * lines as parallel key and value lists. Both constructors run read once, which walks the input
 * line by line, opens a new Section at each [name] header and appends every other non-blank line
 * to the current one. Callers then reach sections by name through getSection or in file order
 * through sections, and read entries by key or by index.
 */
package mellano.epi.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Simple Configuration file reader
 **/
public class OptionsFile
{
    String fileName = null;
    Reader reader = null;
    List sections = new ArrayList();

    public OptionsFile( String fileName )
    {
        this.fileName = fileName;
        // A missing file is ignored and leaves sections empty, so getSection then returns null for
        // every name while getFileName still reports the path.
        try {
            reader = new FileReader( fileName );
            read();
        } catch( FileNotFoundException fnfe ) {
        }
    }

    public OptionsFile( InputStream inputStream )
    {
        reader = new InputStreamReader( inputStream );
        read();
    }

    void read()
    {
        BufferedReader f = null;
        try {
            f = new BufferedReader( reader );
            // Lines before the first header go into this section, which is never added to
            // sections, so neither getSection nor sections returns them.
            Section curSection = new Section( "unnamed" );
            for( String l = f.readLine(); l != null; l = f.readLine() ) {
                l = l.trim();
                // Checked before the blank test; after trimming, "[db]" opens section "db" and
                // "[]" opens one with an empty name.
                if( l.startsWith( "[" ) && l.endsWith( "]") ) {
                    curSection = new Section( l.substring( 1, l.length() - 1 ) );
                    sections.add( curSection );
                } else if( l.length() == 0 ) {
                    continue;
                } else if( l.charAt( 0 ) == ';' || l.charAt( 0 ) == '#' || l.charAt( 0 ) == '!' ) {
                    curSection.add( l, null );
                } else {
                    // Splits at the first '=', so "url = a=b" stores key "url" and value "a=b"; a
                    // line with no '=' keeps the whole line as key with a null value.
                    int middle = l.indexOf( '=' );
                    if( middle == -1 )
                        curSection.add( l, null );
                    else
                        curSection.add( l.substring( 0, middle ).trim(), l.substring( middle + 1 ).trim() );
                }
            }
        } catch( FileNotFoundException fnfe ) {
        } catch( IOException ioe ) {
        } finally {
            ResourceCloseUtil.closeBufferedReader(f);
        }
    }

    public String getFileName()
    {
        return fileName;
    }

    public Section getSection( String sectionName )
    {
        for( int i = 0, n = sections.size(); i < n; i++ ) {
            Section s = (Section)sections.get( i );
            if( s.name().equals( sectionName ) ) {
                return s;
            }
        }
        return null;
    }

    public Iterator sections()
    {
        return Collections.unmodifiableList( sections ).iterator();
    }

    public static class Section
    {
        List keys = new ArrayList();
        List values = new ArrayList();
        String name;

        public Section( String name )
        {
            this.name = name;
        }

        public String name()
        {
            return name;
        }

        /**
         * Returns the value of the first matching key, "" when no key matches, and null when the
         * key was written without '='. A line "k=" also yields "", the same as a missing key.
         */
        public String find( String key )
        {
            for( int i = 0, n = keys.size(); i < n; i++ ) {
                String k = (String)keys.get( i );
                if( k.equals( key ) ) {
                    return (String)values.get( i );
                }
            }
            return "";
        }

        public String getValue( int index )
        {
            return (String)values.get( index );
        }

        public String getKey( int index )
        {
            return (String)keys.get( index );
        }

        public int size()
        {
            return keys.size();
        }

        void add( String key, String value )
        {
            keys.add( key );
            values.add( value );
        }
    }

    public void write()
    {
    }

    public void write( String fileName )
    {
    }

    public static void main( String [] args )
    {
        OptionsFile o = new OptionsFile( args[0] );
        Iterator i = o.sections();
        while( i.hasNext() ) {
            Section s = (Section)i.next();
            System.out.println( "[" + s.name() + "]" );
            for( int j = 0; j < s.size(); j++ ) {
                String key = s.getKey( j );
                String value = s.getValue( j );
                System.out.print( key );
                if( value != null )
                    System.out.println( " = " + value );
                else System.out.println();
            }
        }
    }
}
