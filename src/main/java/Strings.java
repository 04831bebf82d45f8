/*
 * Loads the table of 93 strings from a resource holding two UTF strings: all text joined together,
 * then an index with one char per string giving its length. The strings are cut in order, so index
 * lengths 5 and 3 give characters 0 to 4 and 5 to 7.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Strings {

	public static String [] texts= new String[93];
	private final static Strings loader = new Strings();
	
	// Loads the string table from the given resource.
	public final static void load(String resource)
		throws IOException
	{
		InputStream is;
		if( (is=loader.getClass().getResourceAsStream(resource)) == null )
			throw new IOException( resource + ": File not found" );

    		DataInputStream di = new DataInputStream( is );

		String string, index;
		try {
  		 	string = di.readUTF();
		  	index = di.readUTF();
	 	}
	 	finally {
			di.close();
		}

		int length = index.length();
		if( length != texts.length )
		 	throw new IOException( "Wrong string count: " + length );

		for( int i = 0, pos = 0; i < texts.length; i++  )
		{
			length = index.charAt(i) & 0xFFFF;
			texts[i] = string.substring( pos, pos+length );
			pos += length;
		}
	}

}
