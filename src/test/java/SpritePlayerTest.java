import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/* The animation, drawing and collision rules of the shipped set 0 (see README for its layout). */
public class SpritePlayerTest {
	/* records drawRegion calls as "x,y,w,h,transform,xdest,ydest,anchor;" */
	static final class RecordingGraphics extends Graphics {
		final StringBuffer calls = new StringBuffer();

		public void drawRegion( Image img, int x, int y, int w, int h, int transform, int xd, int yd, int anchor )
		{
			calls.append( x + "," + y + "," + w + "," + h + "," + transform + "," + xd + "," + yd + "," + anchor + ";" );
		}
	}

	Actor actor;
	SpritePlayer player;
	RecordingGraphics g;

	@Before
	public void setUp()
	{
		AnimationData data = new AnimationData();
		assertTrue( data.load( 0 ) );
		actor = new Actor();
		player = new SpritePlayer( actor );
		player.animData = data;
		actor.activePlayer = player;
		actor.x = actor.prevX = 50;
		actor.y = actor.prevY = 60;
		g = new RecordingGraphics();
		GameCanvas.graphics = g;
		// drawModules reads image 0, the one set 0's first module names.
		GameCanvas.images = new Image[1][1];
		GameCanvas.images[0][0] = new Image();
		// No game player, so the backwards rule for a controlled player stays off.
		GameCanvas.player = null;
		GameCanvas.playerControlled = false;
		GameCanvas.frozen = false;
	}

	/* draws like the game's paint: at the actor's position, then keeps it as the previous one */
	private void draw( int times )
	{
		for ( int i = 0; i < times; i++ )
		{
			player.drawModules( actor.x, actor.y );
			actor.prevX = actor.x;
			actor.prevY = actor.y;
		}
	}

	@Test
	public void playAdvancesFramesByTimeAndJumpsBackToTheStart()
	{
		player.play( 0 );
		// time 6: duration 3, the fifth draw finds elapsed 4 and moves on
		draw( 4 );
		assertEquals( 0, player.frameIndex );
		draw( 1 );
		assertEquals( 1, player.frameIndex );
		assertEquals( 1, player.elapsed );
		// Four draws per frame: draws 9 and 13 enter frames 2 and 3.
		draw( 8 );
		assertEquals( 3, player.frameIndex );
		// the jump frame after frame 3 names frame 0
		draw( 4 );
		assertEquals( 0, player.frameIndex );
		assertEquals( 0, player.frameOffset );
		assertFalse( player.finished );
	}

	@Test
	public void playRules()
	{
		// time 0 holds the frame
		player.play( 2 );
		draw( 10 );
		assertEquals( 7, player.frameIndex );
		assertFalse( player.finished );

		// past the last frame: finished, the last frame stays
		player.play( 1 );
		draw( 5 );
		assertEquals( 6, player.frameIndex );
		assertFalse( player.finished );
		// finished is set only on the draw after the last frame's time runs out.
		draw( 1 );
		assertTrue( player.finished );
		assertEquals( 6, player.frameIndex );
		assertEquals( 1, player.frameOffset );

		// another animation at the same offset and time
		player.play( 0 );
		draw( 5 );
		player.playFromOffset( 1 );
		assertEquals( 6, player.frameIndex );
		assertEquals( 1, player.frameOffset );
		assertEquals( 1, player.elapsed );
		assertEquals( 1, player.duration );

		player.play( 0 );
		player.setFrameOffset( 2 );
		assertEquals( 2, player.frameIndex );
		assertEquals( 0, player.firstModule );
		assertEquals( 5, player.moduleEnd );

		// frame 0 of animation 1 starts with the 4 pixel wide anchor point
		player.play( 1 );
		player.resetFrame( 0 );
		assertEquals( 5, player.frameIndex );
		assertEquals( 4, player.frameWidth );
	}

	@Test
	public void theControlledPlayerRunsBackwardsAndFrozenHolds()
	{
		GameCanvas.player = actor;
		GameCanvas.playerControlled = true;
		player.play( 0 );
		draw( 5 );
		// wraps to the last real frame, before the jump frame
		assertEquals( 3, player.frameIndex );
		assertEquals( 3, player.frameOffset );
		draw( 4 );
		assertEquals( 2, player.frameIndex );

		GameCanvas.frozen = true;
		draw( 12 );
		assertEquals( 2, player.frameIndex );
		GameCanvas.playerControlled = false;
		draw( 12 );
		assertEquals( 2, player.frameIndex );
	}

	@Test
	public void drawsEachImageModuleOfTheFrame()
	{
		player.play( 0 );
		draw( 1 );
		// Anchor 20 is TOP | LEFT; 42,36 is the actor's 50,60 shifted by -8,-24.
		assertEquals( "0,0,16,24,0,42,36,20;0,24,8,8,0,42,52,20;", g.calls.toString() );
	}

	@Test
	public void drawingRules()
	{
		// facing left mirrors: offsets negated, flip H toggled, right anchor
		player.facingRight = false;
		player.play( 0 );
		draw( 1 );
		// Mirrored: x 58 is 50 + 8, transform 2 is TRANS_MIRROR, anchor 24 is TOP | RIGHT.
		assertEquals( "0,0,16,24,2,58,36,24;0,24,8,8,2,58,52,24;", g.calls.toString() );

		// a module flipped in the data faces the other way when mirrored
		player.play( 0 );
		player.setFrameOffset( 1 );
		g.calls.setLength( 0 );
		draw( 1 );
		// The second module, flipped H in the data, cancels the mirror to transform 0.
		assertEquals( "16,0,16,22,2,58,38,24;0,24,8,8,0,50,52,24;", g.calls.toString() );

		// flip V in the data and facing left: both bits give rot180
		player.play( 1 );
		g.calls.setLength( 0 );
		draw( 1 );
		assertEquals( "16,0,16,22,3,58,30,24;", g.calls.toString() );

		// a frame flipped V negates dy; its rotated module is drawn untransformed
		player.facingRight = true;
		player.setFrameOffset( 1 );
		g.calls.setLength( 0 );
		draw( 1 );
		assertEquals( "0,0,16,24,0,42,78,20;", g.calls.toString() );

		// a missing image is reported, not drawn
		GameCanvas.images[0][0] = null;
		g.calls.setLength( 0 );
		draw( 1 );
		assertEquals( "", g.calls.toString() );
	}

	@Test
	public void aFrameChangeRebuildsTheCollisionListsThatThenFollowTheActor()
	{
		player.play( 0 );
		draw( 1 );
		assertEquals( 2, actor.rectCount );
		assertEquals( 1, actor.pointCount );
		// centre, half size, anchor x | (y << 8 & 0xFFF)
		assertArrayEquals( new short[] { 50, 48, 8, 12, 0x234 }, actor.hitBoxes[0] );
		assertArrayEquals( new short[] { 46, 56, 4, 4, 0 }, actor.hitBoxes[1] );
		assertArrayEquals( new short[] { 56, 42, 2, 2, 0x105 }, actor.anchorPoints[0] );

		// No frame change here, so the lists only shift by the move, 3 and -1.
		actor.x += 3;
		actor.y -= 1;
		draw( 1 );
		assertArrayEquals( new short[] { 53, 47, 8, 12, 0x234 }, actor.hitBoxes[0] );
		assertArrayEquals( new short[] { 49, 55, 4, 4, 0 }, actor.hitBoxes[1] );
		assertArrayEquals( new short[] { 59, 41, 2, 2, 0x105 }, actor.anchorPoints[0] );

		draw( 3 );
		// The fifth draw of frame 0 changes the frame and rebuilds the lists with one box.
		assertEquals( 1, player.frameIndex );
		assertEquals( 1, actor.rectCount );
		assertArrayEquals( new short[] { 53, 49, 8, 12, 0x234 }, actor.hitBoxes[0] );
		assertArrayEquals( new short[] { 59, 43, 2, 2, 0x105 }, actor.anchorPoints[0] );
	}

	@Test
	public void collisionRules()
	{
		// facing left mirrors the boxes around x
		player.facingRight = false;
		player.play( 0 );
		draw( 1 );
		// The box is centred on x, so mirroring leaves it.
		assertArrayEquals( new short[] { 50, 48, 8, 12, 0x234 }, actor.hitBoxes[0] );
		// The point at 56 mirrors to 44, that is 50 - 6.
		assertArrayEquals( new short[] { 44, 42, 2, 2, 0x105 }, actor.anchorPoints[0] );

		// only the active player touches the lists
		SpritePlayer other = new SpritePlayer( actor );
		other.animData = player.animData;
		other.play( 1 );
		// other is not actor.activePlayer, so its draw leaves the lists.
		other.drawModules( 0, 0 );
		assertEquals( 2, actor.rectCount );
		assertArrayEquals( new short[] { 50, 48, 8, 12, 0x234 }, actor.hitBoxes[0] );

		// the first module of a frame: an anchor point fills anchorBox, a hit box anchorBoxBytes
		player.play( 1 );
		player.updateAnchor( 0 );
		assertArrayEquals( new short[] { 2, -28, 4, 4 }, actor.anchorBox );
		// Still zero from construction, as the first module is an anchor point.
		assertArrayEquals( new byte[4], actor.anchorBoxBytes );
		player.updateAnchor( 1 );
		assertArrayEquals( new byte[] { -8, -16, 16, 24 }, actor.anchorBoxBytes );
		// an image module leaves both
		player.play( 0 );
		player.updateAnchor( 0 );
		assertArrayEquals( new short[] { 2, -28, 4, 4 }, actor.anchorBox );
		assertArrayEquals( new byte[] { -8, -16, 16, 24 }, actor.anchorBoxBytes );
	}
}
