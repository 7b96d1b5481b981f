public final class Actor {
	/*
	 * the player whose draws rebuild the collision lists
	 */
	public SpritePlayer activePlayer = null;

	/*
	 * position of this draw and of the previous one
	 */
	public int x;
	public int y;
	public int prevX;
	public int prevY;

	/*
	 * collision lists, 5 entries each:
	 * - 0,1 : centre x, centre y
	 * - 2,3 : half width, half height
	 * - 4 : packed anchor
	 */
	public int rectCount;
	/**
	 * Four slots per list; rectCount and pointCount say how many hold the current frame's entries.
	 */
	public short[][] hitBoxes = new short[4][5];
	public int pointCount;
	public short[][] anchorPoints = new short[4][5];

	/*
	 * first module of a frame: x, y, width, height
	 */
	public short[] anchorBox = new short[4];
	/**
	 * Set when a frame's first module is a hit box, anchorBox when it is an anchor point; image
	 * modules leave both.
	 */
	public byte[] anchorBoxBytes = new byte[4];
}
