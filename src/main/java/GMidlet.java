/*
 * Runs the MIDlet lifecycle around one Ui canvas. The constructor reads application properties and
 * the string table. startApp builds the Ui and its thread on the first call and resumes it
 * afterwards, while pauseApp and destroyApp pause or release it. openMoreGame hands one of the
 * property URLs to the platform and exits when the request needs that.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet {

	static GMidlet instance = null;
	static Ui gameScreen = null;
	public static String version = "0.0.0";

	// More game URLs
	public static String [] moreGameUrls = { null, null, null };

	public GMidlet()
	{
		moreGameUrls[0] = getAppProperty( "MoreDemo" );
		moreGameUrls[1] = getAppProperty( "MoreGame" );
		moreGameUrls[2] = getAppProperty( "MoreGamesDemo" );

		// A failed load is only printed, so startup goes on with the string table not filled.
		try {
			Strings.load( "/lng" );
		} catch( IOException e ) {
			e.printStackTrace();
		}

		version = getAppProperty( "MIDlet-Version" );
		if( version == null )
			version = "1.0.0";
   }

	public final void startApp()
	{
		// Only the first start builds the Ui; later calls follow pauseApp and resume the existing
		// one.
		if( instance == null )
		{
			instance = this;
			gameScreen = new Ui();
			Display.getDisplay(this).setCurrent( gameScreen );
			new Thread( gameScreen ).start();
		}
		else
		{
			Display.getDisplay(this).setCurrent( gameScreen );
			gameScreen.resume();
		}
	}

	public final void pauseApp()
	{
		if( ! gameScreen.paused )
			gameScreen.pause();
	}

	public final void destroyApp(boolean unconditional)
	{
		gameScreen.clearRedraw();
		// Clearing the statics lets a later startApp build a fresh Ui.
		instance = null;
		gameScreen = null;
		notifyDestroyed();
	}

	public final void openMoreGame( int target )
	{
		if( target < 0 || target >= moreGameUrls.length )
			return;

		System.out.println( "target=" + target + " " + moreGameUrls[target] );

		if( moreGameUrls[target] != null )
		{
			boolean result = true;
			try
			{
				result = platformRequest( moreGameUrls[target] );
				Thread.sleep( 100 );
			}
			catch( Exception e ) { result = true; System.out.println( "error: toBrowser()" ); }

			// A failed request counts as accepted, so the MIDlet exits in both cases;
			// platformRequest returns true when the MIDlet must exit before the request is served.
			if( result )
				destroyApp( true );
		}
	}

}
