/*
 * Runs the real game under a headless MicroEmulator and drives it from outside. It checks that the
 * canvas is shown and the walk cycles through four frame offsets, and that pausing holds the frame
 * while starting again resumes on the same canvas. It also checks that a held LEFT key turns the
 * player, moves it one STEP and runs the walk backwards until the key is released. Every check
 * polls shared static state in short sleeps, because the game thread updates it on its own ticks.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import static org.junit.Assert.*;

/* Starts cMIDlet with MicroEmulator's headless launcher and drives it as the host does. */
public class GameTest {
	/**
	 * Lifecycle and display access of the running MIDlet, used to pause, start and send keys as
	 * the host would.
	 */
	static MIDletAccess host;

	@BeforeClass
	public static void start() throws Exception
	{
		Headless.main( new String[] { "--usesystemclassloader", "cMIDlet" } );
		// Headless.main returns while the game thread is still loading, so this waits up to 100 ×
		// 50 ms for the player to exist.
		for ( int i = 0; i < 100 && GameCanvas.player == null; i++ )
		{
			Thread.sleep( 50 );
		}
		host = MIDletBridge.getMIDletAccess( cMIDlet.instance );
	}

	/* the walk's offset after the next frame change, waiting up to two seconds */
	static int nextFrame() throws InterruptedException
	{
		SpritePlayer p = GameCanvas.player.activePlayer;
		int from = p.frameOffset;
		// 80 polls of 25 ms give the two seconds; if the frame never changes, the unchanged offset
		// comes back, which is how a held frame is detected.
		for ( int i = 0; i < 80 && p.frameOffset == from; i++ )
		{
			Thread.sleep( 25 );
		}
		return p.frameOffset;
	}

	static int frame()
	{
		return GameCanvas.player.activePlayer.frameOffset;
	}

	@Test
	public void startShowsTheCanvasAndTheAnimationAdvances() throws Exception
	{
		assertSame( cMIDlet.game, cMIDlet.display.getCurrent() );
		int f = frame();
		// Four offsets per cycle, so the next one wraps, e.g. 3 goes to 0.
		assertEquals( ( f + 1 ) % 4, nextFrame() );
	}

	@Test
	public void pauseHoldsTheFramesAndStartResumesTheSameCanvas() throws Exception
	{
		GameCanvas game = cMIDlet.game;
		host.pauseApp();
		int f = frame();
		assertEquals( f, nextFrame() );

		host.startApp();
		assertSame( game, cMIDlet.game );
		assertSame( game, cMIDlet.display.getCurrent() );
		assertEquals( ( f + 1 ) % 4, nextFrame() );
	}

	@Test
	public void aHeldKeyRunsThePlayerBackwardsAndLeftTurnsAndMovesIt() throws Exception
	{
		Actor actor = GameCanvas.player;
		int x = actor.x;
		int left = cMIDlet.game.getKeyCode( Canvas.LEFT );
		DisplayAccess keys = host.getDisplayAccess();
		keys.keyPressed( left );
		// The key reaches the canvas on another thread, so wait until playerControlled shows it
		// arrived.
		for ( int i = 0; i < 40 && !GameCanvas.playerControlled; i++ )
		{
			Thread.sleep( 25 );
		}
		assertFalse( actor.activePlayer.facingRight );
		assertEquals( x - GameCanvas.STEP, actor.x );
		int f = frame();
		// (f + 3) % 4 is one step backwards, e.g. 0 goes to 3.
		assertEquals( ( f + 3 ) % 4, nextFrame() );

		keys.keyReleased( left );
		for ( int i = 0; i < 40 && GameCanvas.playerControlled; i++ )
		{
			Thread.sleep( 25 );
		}
		f = frame();
		assertEquals( ( f + 1 ) % 4, nextFrame() );
	}
}
