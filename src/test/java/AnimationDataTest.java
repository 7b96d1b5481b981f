/*
 * Checks that AnimationData.load reads animation set 0 out of /ANIM.pak through GameCanvas's
 * static stream and offset, both when the pak is freshly opened and when a second load must seek
 * back to the set's start. It also checks that a truncated stream or a file index the pak lacks
 * makes load return false.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/* Reading animation sets from the shipped ANIM.pak. */
public class AnimationDataTest {
	/**
	 * GameCanvas keeps the pak in statics that outlive a test, so clearing them makes openResource
	 * open the pak anew.
	 */
	@Before
	public void closePak()
	{
		GameCanvas.stream = null;
		GameCanvas.pakOffset = -1;
	}

	private static void assertSet0( AnimationData data )
	{
		assertEquals( 6, data.moduleCount );
		assertEquals( 14, data.offsetCount );
		assertEquals( 4, data.frameStartCount );
		assertArrayEquals( new short[] { 0, 5, 9, 12, 14 }, data.frameStarts );
		assertEquals( 8, data.frameCount );
		assertEquals( 3, data.animStartCount );
		assertArrayEquals( new short[] { 0, 5, 7, 8 }, data.animStarts );
		assertEquals( (byte) 0x80, data.moduleData[0] );
		assertEquals( (byte) 0x1f, data.frameData[4 * 5 + 1] ); // jump frame
	}

	@Test
	public void loadsSet0FromThePakAndAgainAfterSeekingBack()
	{
		AnimationData data = new AnimationData();
		assertTrue( data.load( 0 ) );
		assertSet0( data );
		// header of 2 + 4 bytes, then the set's 149 bytes; the pak stays open
		assertEquals( 155, GameCanvas.pakOffset );
		assertNotNull( GameCanvas.stream );

		// The pak now sits at offset 155, past the set's start at 6, so seekFile closes and
		// reopens the pak before this read.
		AnimationData again = new AnimationData();
		assertTrue( again.load( 0 ) );
		assertSet0( again );
		assertArrayEquals( data.frameData, again.frameData );
		assertEquals( 155, GameCanvas.pakOffset );
	}

	@Test
	public void aShortReadFailsWithTheFieldsReadSoFar() throws Exception
	{
		GameCanvas.openResource( "/ANIM.pak" );
		assertEquals( 6, GameCanvas.pakOffset );
		// The real pak is opened for its offsets, then its stream is replaced by a slice of the
		// set's bytes that ends partway through the frame offsets.
		InputStream in = GameCanvas.class.getResourceAsStream( "/ANIM.pak" );
		byte[] pak = new byte[155];
		assertEquals( 155, in.read( pak ) );
		// the modules and the offset count, then 20 of the 56 offset bytes
		GameCanvas.stream = new ByteArrayInputStream( pak, 6, 2 + 36 + 2 + 20 );

		AnimationData data = new AnimationData();
		data.reset();
		assertFalse( data.load( 0 ) );
		assertEquals( 6, data.moduleCount );
		assertEquals( 0x10, data.moduleData[6 + 1] );
		assertEquals( 14, data.offsetCount );
		// The fields after the cut are left unread: the count is -1 and the array null.
		assertEquals( -1, data.frameStartCount );
		assertNull( data.frameStarts );
	}

	@Test
	public void aSetThePakDoesNotHoldFails()
	{
		// The header holds a single offset, so index 1 is out of range and load fails; set 0 still
		// loads afterwards.
		assertFalse( new AnimationData().load( 1 ) );
		assertTrue( new AnimationData().load( 0 ) );
	}
}
