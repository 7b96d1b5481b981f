public final class AnimationData {
	/*
	 * modules
	 */
	public short moduleCount;
	public byte[] moduleData = null;

	/*
	 * offsets
	 */
	public short offsetCount;
	public byte[] moduleOffsets = null;

	/*
	 * frame starts
	 */
	public short frameStartCount;
	public short[] frameStarts = null;
	
	/*
	 * frames
	 */
	public short frameCount;
	public byte[] frameData = null;
	
	/*
	 * anims
	 */
	public short animStartCount;
	public short[] animStarts = null;
	
	public final void reset(){
		moduleCount = -1;
		moduleData = null;
		offsetCount = -1;
		moduleOffsets = null;
		frameStartCount = -1;
		frameStarts = null;
		frameCount = -1;
		frameData = null;
		animStartCount = -1;
		animStarts = null;
	}

	/**
	 * Reads one animation set, counts little-endian. Returns false on a short read or an
	 * exception. Fields read before the failure stay set.
	 */
	public final boolean load ( int index) {
		GameCanvas.openResource( "/ANIM.pak" );
		if ( GameCanvas.pakOffset == -1 )
		{
			GameCanvas.openFile( index );
		}
		else
		{
			GameCanvas.seekFile( index );
		}
		try {
			/* Number of modules */
			moduleCount = (short) ( GameCanvas.stream.read() | (GameCanvas.stream.read() << 8 ));

			/* modules data, 6 bytes per module:
			 * - 0 : image id (0x7F), bit 0x80 set for image modules
			 * - 1 : x
			 * - 2 : y
			 * - 3 : width
			 * - 4 : height
			 */
			moduleData = new byte[(moduleCount & 0xffff) * 6];

			if ( GameCanvas.stream.read( moduleData, 0, (moduleCount & 0xffff) * 6 )
					!= (moduleCount & 0xffff) * 6) {
				return false;
			}

			/* Module Offsets */			
			/* Number of offsets */
			offsetCount  = (short) ( GameCanvas.stream.read() | (GameCanvas.stream.read() << 8 ));

			/* modules offsets data, 4 bytes per entry:
			 * - 0,1 : module id (13 bits), transformation (upper 3 bits of byte 1)
			 * - 2 : offset x
			 * - 3 : offset y
			 */
			moduleOffsets = new byte[(offsetCount & 0xffff) * 4];

			if ( GameCanvas.stream.read( moduleOffsets, 0, (offsetCount & 0xffff) * 4 )
					!= (offsetCount & 0xffff) * 4) {
				return false;
			}
			
			/* Frame Starts */
			/* Number of frame starts */
			frameStartCount  = (short) ( GameCanvas.stream.read() | (GameCanvas.stream.read() << 8 ));
			// Sizes are read as deltas and summed into starts, with one extra slot so entry i+1
			// marks the end of entry i. For example, sizes 3 and 2 give 0, 3, 5.
			frameStarts = new short[(frameStartCount & 0xffff)+ 1];
			
			frameStarts[0]=0;
			for( int i = 1; i < (frameStartCount & 0xffff) +1 ; i++){
				frameStarts[i] = (short) (frameStarts[i-1] + ( GameCanvas.stream.read() & 0xff) );
			}
			/*Frame*/
			/* Number of frames*/
			frameCount  = (short) ( GameCanvas.stream.read() | (GameCanvas.stream.read() << 8 ));
			
			/* frame data, 5 bytes per entry:
			 * - 0,1 : frame module id (13 bits), flip flags (upper 3 bits of byte 1)
			 * - 2 : frame time
			 * - 3 : offset x
			 * - 4 : offset y
			 */
			frameData = new byte[(frameCount & 0xffff) * 5];

			if ( GameCanvas.stream.read( frameData, 0, (frameCount & 0xffff)  * 5 )
					!= (frameCount & 0xffff) * 5) {
				return false;
			}

			/* AnimationStarts */
			/* Number of animation starts*/
			animStartCount  = (short) ( (GameCanvas.stream.read() & 0xff) | ((GameCanvas.stream.read() & 0xff) << 8 ));
			animStarts = new short[(animStartCount & 0xffff) +1 ];
			
			animStarts[0]=0;
			for( int i = 1; i < (animStartCount & 0xffff) + 1; i++){
				animStarts[i] = (short) (animStarts[i-1] + ( GameCanvas.stream.read() & 0xff) );
			}
			/* increase resource offset */
			if ( GameCanvas.pakOffset != -1 )
			{
				GameCanvas.pakOffset += 2; // Number of modules 
				GameCanvas.pakOffset += (moduleCount & 0xffff)* 6; //modules data

				GameCanvas.pakOffset += 2; // Number of offsets 
				GameCanvas.pakOffset += (offsetCount & 0xffff)* 4; //module Offsets data

				GameCanvas.pakOffset += 2; // Number of frame starts 
				GameCanvas.pakOffset += (frameStartCount & 0xffff); //framestart data

				GameCanvas.pakOffset += 2; // Number of frames 
				GameCanvas.pakOffset += (frameCount & 0xffff)* 5; //frames data

				GameCanvas.pakOffset += 2; // Number of animations  starts
				GameCanvas.pakOffset += (animStartCount & 0xffff); //animat starts data
			}
			else
			{
				// When the data is opened as a standalone file, the stream is closed and cleared.
				// Close errors are ignored.
				GameCanvas.debugStep = 200;
				try
				{
					if ( GameCanvas.stream != null )
					{
						GameCanvas.stream.close();
					}
					GameCanvas.stream = null;
				}
				catch ( Exception e )
				{
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
}
