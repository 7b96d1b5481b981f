import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
	/* milliseconds between two draws */
	public static final int TICK = 50;
	/* pixels a LEFT or RIGHT key moves the player */
	public static final int STEP = 4;

	/* resource reading */
	public static InputStream stream = null;
	public static int pakOffset = -1;
	private static String pakName = null;
	private static int[] fileOffsets = null;
	public static int debugStep;

	/* game state */
	public static Actor player = null;
	public static boolean playerControlled = false;
	public static boolean frozen = false;
	public static Image[][] images = null;
	public static Graphics graphics = null;

	/* Sprite transform of a module's transform bits: 0x1 flip H, 0x2 flip V, 0x4 rotated */
	public static final int[] transforms = {
		Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
		Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270 };

	/* loads the player, then draws it every tick */
	public final void run()
	{
		AnimationData data = new AnimationData();
		data.load( 0 );
		images = new Image[0x80][1];
		for ( int i = 0; i < ( data.moduleCount & 0xffff ); i++ )
		{
			int id = data.moduleData[i * 6] & 0xff;
			// Only ids with bit 0x80 name an image, id & 0x7F, loaded once each: 0x83 reads
			// "/003_0.png", 0x8C reads "/012_0.png".
			if ( id >= 0x80 && images[id & 0x7F][0] == null )
			{
				id &= 0x7F;
				try
				{
					images[id][0] = Image.createImage( "/0" + ( id < 10 ? "0" : "" ) + id + "_0.png" );
				}
				catch ( IOException e )
				{
					// left null: drawModules reports the missing image
				}
			}
		}
		Actor actor = new Actor();
		actor.activePlayer = new SpritePlayer( actor );
		actor.activePlayer.animData = data;
		actor.activePlayer.play( 0 );
		// The previous position equals the current one, so the first draw sees no movement.
		actor.x = actor.prevX = getWidth() / 2;
		actor.y = actor.prevY = getHeight() / 2;
		player = actor;
		while ( true )
		{
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep( TICK );
			}
			catch ( InterruptedException e )
			{
				// An interrupt ends the draw loop and the thread.
				return;
			}
		}
	}

	protected final void paint( Graphics g )
	{
		graphics = g;
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		Actor actor = player;
		if ( actor != null )
		{
			int x = actor.x;
			int y = actor.y;
			// prevX and prevY are updated only after drawing, so drawModules sees the last draw's
			// position beside the new one.
			actor.activePlayer.drawModules( x, y );
			actor.prevX = x;
			actor.prevY = y;
		}
	}

	public static void pause()
	{
		frozen = true;
	}

	public final void resume()
	{
		frozen = false;
	}

	protected final void keyPressed( int keyCode )
	{
		// Any held key marks the player controlled, which runs its animation backwards.
		playerControlled = true;
		Actor actor = player;
		if ( actor == null )
		{
			return;
		}
		int action = getGameAction( keyCode );
		if ( action == LEFT )
		{
			actor.activePlayer.facingRight = false;
			actor.x -= STEP;
		}
		else if ( action == RIGHT )
		{
			actor.activePlayer.facingRight = true;
			actor.x += STEP;
		}
	}

	protected final void keyReleased( int keyCode )
	{
		playerControlled = false;
	}

	/**
	 * Opens a pak: u16 file count, u32 offsets from the pak's start, then the files. A pak that
	 * is already open is left where it is. When it is missing, stream is null and pakOffset -1.
	 */
	public static void openResource( String name )
	{
		// The pak is reused only while it is open on the same name; otherwise it is read again
		// from its start.
		if ( stream != null && pakOffset != -1 && name.equals( pakName ) )
		{
			return;
		}
		closeStream();
		pakName = name;
		stream = GameCanvas.class.getResourceAsStream( name );
		if ( stream == null )
		{
			return;
		}
		try
		{
			fileOffsets = new int[readLE( 2 )];
			for ( int i = 0; i < fileOffsets.length; i++ )
			{
				fileOffsets[i] = readLE( 4 );
			}
			// Bytes read so far are a 2 byte count and 4 bytes per file, so one file gives 6.
			pakOffset = 2 + fileOffsets.length * 4;
		}
		catch ( IOException e )
		{
			closeStream();
		}
	}

	/* moves the open pak to file index, reopening it when the file lies behind */
	public static void seekFile( int index )
	{
		try
		{
			int target = fileOffsets[index];
			// The stream only reads forward, so a file behind the position needs the pak reopened
			// past its header.
			if ( target < pakOffset )
			{
				closeStream();
				openResource( pakName );
			}
			while ( pakOffset < target && stream.read() != -1 )
			{
				pakOffset++;
			}
			pakOffset = target;
		}
		catch ( Exception e )
		{
			// nothing to read: the load fails
			closeStream();
		}
	}

	/* with no pak, file index is its own resource: the pak's name followed by the index */
	public static void openFile( int index )
	{
		closeStream();
		stream = GameCanvas.class.getResourceAsStream( pakName + index );
	}

	private static void closeStream()
	{
		try
		{
			if ( stream != null )
			{
				stream.close();
			}
		}
		catch ( IOException e )
		{
		}
		stream = null;
		// -1 marks no open pak, so the next openResource reads the header again.
		pakOffset = -1;
	}

	private static int readLE( int bytes ) throws IOException
	{
		int value = 0;
		for ( int i = 0; i < bytes; i++ )
		{
			int b = stream.read();
			if ( b < 0 )
			{
				throw new IOException( "short pak header" );
			}
			// Little endian: bytes 0x34, 0x12 give 0x1234.
			value |= b << ( 8 * i );
		}
		return value;
	}
}
