/*
 * Plays one animation from the AnimationData tables and draws it onto the shared GameCanvas
 * graphics. play or playFromOffset select an animation's frame range from animStarts, and
 * loadFrame decodes the current frame's module range and duration. drawModules draws every module
 * of that frame once per call and counts elapsed calls to step frames. Image modules are drawn
 * with drawRegion; modules of type 2 or 3 fill the owner's anchorPoints and hitBoxes when this
 * player is the owner's active player. animData must be assigned before any play, frame or draw
 * call, because every method indexes into its arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePlayer {

	/* links */
	public Actor		owner;
	/**
	 * Stays null after the constructor, so it must be assigned before play or drawModules.
	 */
	public AnimationData	animData;
	
	/* frame datas */
	public short		frameModule;	
	/**
	 * Draw calls the current frame lasts: half the stored time byte, or -1 when that byte is zero,
	 * which stops frame stepping. A byte of 9 gives 4 through integer division.
	 */
	public short		duration;	
	/**
	 * Incremented once per drawModules call and reset to 0 by loadFrame(true); a frame steps once
	 * this exceeds duration, so duration 4 steps on the sixth call.
	 */
	public short		elapsed;	
	/**
	 * firstModule and moduleEnd form a half-open range of moduleOffsets entries, taken from
	 * frameStarts[frameModule] and the entry after it.
	 */
	public short		firstModule;	
	public short		moduleEnd;	
	
	/* module datas */
	public short		moduleId;
	public short		moduleFlags;
	public short		moduleTransform;
	public int		frameWidth;
	/**
	 * Absolute index of a 5-byte frameData entry; frameOffset holds the same position relative to
	 * the animation's first entry.
	 */
	public short		frameIndex;
	public short		frameOffset;
	public short		animIndex;
	public short		moduleCursor;
	/**
	 * Exclusive end of the current animation's frame entries, read from animStarts[animIndex + 1].
	 */
	public short		animEnd;

	/* states */
	public boolean		finished;
	public byte		palette;
	/**
	 * When false, each module's horizontal flip bit is inverted and images are anchored at their
	 * right edge.
	 */
	public boolean	facingRight;
	
	public Image frameImage;

	public SpritePlayer(Actor owner) {
		
		this.palette = 0;
		this.owner = owner;
		this.animData = null;
		finished = false;
		this.facingRight = true;
	}
	
	/* draw the active module, and update it if its time passed*/
	public final void drawModules(int x, int y) {
		int dx;
		int dy;
		int width;
		int height;
		int moduleType;
		int xdest;
		int ydest;
		int mx_txr;
		int my_txr;
		int moduleAnchor;
		int transform;
		int anchor;

		// post update.. 
		boolean postUpdate = false;
		transform = 0;
		width = 0;
		height = 0;
		xdest = 0;
		ydest = 0;
		mx_txr = 0;
		my_txr = 0;
		moduleAnchor = 0;
		anchor = 0;
		// Update frame advancing...
		if (duration != -1) {
			if (elapsed > duration) 
			{
				// The controlled player steps backwards. When frozen, the index does not move, but
				// the frame is still reloaded.
				if ( this.owner == GameCanvas.player && GameCanvas.playerControlled == true )
					{
						/* the controlled player runs its animation backwards */
						if(GameCanvas.frozen == false)
						{
							frameIndex--;
							frameOffset--;		
						}
						
						// Wraps to the second-to-last entry. With animEnd 20 and frameIndex 10,
						// frameOffset becomes 20 - 10 - 3 = 7 and frameIndex becomes 18.
						if(frameOffset < 0) 
						{
							frameOffset = (short) (animEnd - frameIndex - 3);
							frameIndex = (short) (animEnd - 2);
						}
					}
					else {
						if(GameCanvas.frozen == false)
						{
							frameIndex++;
							frameOffset++;	
						}
				    }
					
			    
					// Makes the module loop rebuild boxes and points from module data rather than
					// shifting the stored ones.
					postUpdate = true;	
					if (frameIndex < animEnd) 
					{
					/* update players frame datas	() */	        	
					loadFrame( true );
				} else 
				{
					if (GameCanvas.frozen == false)
					{
						// Returns to the last valid frame so later draws do not read past the
						// animation.
						frameIndex--; // send back to the active frame
						frameOffset--;
					}
				    finished = true;
				    postUpdate = false;
				}
			} else if (elapsed == 0) {
				// Elapsed 0 means this is the first draw after loadFrame(true), so the boxes are
				// built this time.
				postUpdate = true ;
			}
		}
		if(owner != null && owner.activePlayer == this)
		{
			// Clears the counts so the loop below refills the owner's arrays from index 0; only
			// the active player does this.
			owner.rectCount = 0;
			owner.pointCount = 0;
		}

		/* for each module */
		for (moduleCursor = firstModule; moduleCursor < moduleEnd; moduleCursor++) {
			/* load flags, transformation, offset */
			/* signed OFFSETs */
			moduleId = (short) (((animData.moduleOffsets[moduleCursor*4] & 0x0ff)| (animData.moduleOffsets[moduleCursor*4+1] & 0xff)<<8) & 0x1fff);
			/* flags (upper 3 bits ) */
			moduleFlags = (short) ((animData.frameData[frameIndex*5+1] & 0xff) >> 5);
			/* transformations (upper 3 bits ) */
			moduleTransform = (short) ((animData.moduleOffsets[moduleCursor*4+1] & 0xff) >> 5);

			// Both offsets are signed bytes: the frame entry's offset plus the module entry's own
			// offset. Flag bit 0 flips horizontally and bit 1 flips vertically.
			dx = animData.frameData[frameIndex*5+3] + animData.moduleOffsets[moduleCursor*4+2]; 
			dy = animData.frameData[frameIndex*5+4] + animData.moduleOffsets[moduleCursor*4+3]; 

			// Facing left inverts bit 0, so a frame that is already flipped horizontally is drawn
			// unflipped.
			if(!this.facingRight) {
				/* mirror horizontally when facing left */
				if((moduleFlags & 0x1) == 0)
				{
					moduleFlags = (short) (moduleFlags | 0x1);
				}
				else
				{
					moduleFlags = (short) (moduleFlags & (~0x1));
				}
			}

			// Negates dy and toggles transform bit 1 so the position and the image mirror
			// together.
			if((moduleFlags & 2) != 0)
			{
				dy = - dy;
				/* need to adjust transformation */
				if((moduleTransform & 0x2) != 0)
				{
					/* remove flip V */
					moduleTransform = (short) (moduleTransform & (~0x2));
				}
				else
				{
					/* add flip V */
					moduleTransform = (short) (moduleTransform | 0x2);
				}
			}

			// Same as above for the horizontal axis, using dx and transform bit 0.
			if((moduleFlags & 1) != 0)
			{
				dx = - dx;
				/* need to adjust transformation */
				if((moduleTransform & 0x1) != 0)
				{
					/* remove flip H */
					moduleTransform = (short)(moduleTransform & (~0x1));
				}
				else
				{
					/* add flip H */
					moduleTransform = (short)(moduleTransform | 0x1);
				}
			}

			xdest = x + dx;
			ydest = y + dy;

			/* draw the module image frame */
			if ((animData.moduleData[moduleId * 6] & 0xff & 0x80) !=0) {
				// The low 7 bits select the row of GameCanvas.images; palette selects the column.
				int imgId = (animData.moduleData[moduleId * 6] & 0xff) & 0x7F;
				frameImage = GameCanvas.images[ imgId ][ this.palette ];
				/* draw the module image frame (image file) */	

				GameCanvas.debugStep = 10001;

				GameCanvas.debugStep = 10002;
				if(facingRight) {
					anchor = Graphics.TOP | Graphics.LEFT;
				}
				else
				{
					anchor= Graphics.TOP | Graphics.RIGHT;
				}
				// Maps the 3-bit transform through GameCanvas.transforms; any mapped value above 3
				// is replaced by 0.
				if((transform = GameCanvas.transforms[moduleTransform]) > 3) {
					transform = 0;
				}
				GameCanvas.debugStep = 10003;
				// A missing image only logs diagnostics, and this module is skipped.
				if ( null == frameImage )
				{
					System.out.println( "image not allocated 1 " + animIndex + " " + frameOffset + " moduleID : " + moduleId);
					System.out.println("module img (the one with 0xx_*.png): " + ((animData.moduleData[moduleId * 6] & 0xff) & 0x7F));
					System.out.println ( "palette    : " + palette);

				}
				else {
					// Failures are caught and logged so the remaining modules of the frame are
					// still drawn.
					try{	
						GameCanvas.graphics.drawRegion(frameImage, (animData.moduleData[moduleId * 6 + 1] & 0xff) , (animData.moduleData[moduleId * 6 + 2]& 0xff) , (animData.moduleData[moduleId * 6 + 3]& 0xff) , (animData.moduleData[moduleId * 6 + 4]& 0xff) , transform , xdest , ydest, anchor);
					}
					catch (Exception e) {
						System.out.println("img="+frameImage);
						System.out.println("moduleID=" + moduleId);
						System.out.println("MODULE_X(moduleID)="+(animData.moduleData[moduleId * 6 + 1] & 0xff) );
						System.out.println("MODULE_Y(moduleID)="+ (animData.moduleData[moduleId * 6 + 2]& 0xff));
						System.out.println("MODULE_W(moduleID)="+ (animData.moduleData[moduleId * 6 + 3]& 0xff) );
						System.out.println("MODULE_H(moduleID)="+ (animData.moduleData[moduleId * 6 + 4]& 0xff) );
						System.out.println("transform="+ transform );
						System.out.println("xdest="+ xdest );
						System.out.println("ydest="+ ydest );
						System.out.println("anchor="+ anchor );
						System.out.println("img.width="+ frameImage.getWidth() );
						System.out.println("img.height="+ frameImage.getHeight() );					
						System.out.println("exception for drawregion = " + e );
					}
					GameCanvas.debugStep = 10004;


				}

			}
			else
			{
				/* translate the module rect by xdest, ydest */
				dx = 0;
				dy = 0;
				// Type 2 is an anchor point and type 3 is a hit box; other non-image types are
				// ignored.
				moduleType = (animData.moduleData[moduleId * 6] & 0xff) & 0x7F;

				if(owner != null && owner.activePlayer == this)
				{
					if(true == postUpdate)
					{

						/* get module hit box data */
						width = (animData.moduleData[moduleId * 6 + 3]& 0xff) >> 1;
						height = (animData.moduleData[moduleId * 6 + 4]& 0xff) >> 1;
						mx_txr = (animData.moduleData[moduleId * 6 + 1]& 0xff);
						// Byte 1 fills bits 0–7 and the low 4 bits of byte 2 fill bits 8–11 of
						// moduleAnchor.
						my_txr = ((animData.moduleData[moduleId * 6 + 2]& 0xff) << 8) & 0xFFF; 
						moduleAnchor = mx_txr | my_txr;
					}
					else
					{
						// Between rebuilds, stored entries are shifted by the owner's movement
						// since its previous position.
						dx = owner.x-owner.prevX;
						dy = owner.y-owner.prevY;
					}

					/* anchor point */
					if(moduleType == 0x2)
					{
						if(true == postUpdate)
						{
							if(this.facingRight) {
								owner.anchorPoints[owner.pointCount][0] = (short) (xdest + width);
							}
							else
							{
								owner.anchorPoints[owner.pointCount][0] = (short) (xdest - width);
							}

							owner.anchorPoints[owner.pointCount][1] = (short) (ydest + height);
							owner.anchorPoints[owner.pointCount][2] = (short) width;
							owner.anchorPoints[owner.pointCount][3] = (short) height;
							owner.anchorPoints[owner.pointCount][4] = (short) moduleAnchor;

						}
						else
						{
							// Relies on the modules arriving in the same order as at the rebuild,
							// because pointCount is the only index.
							owner.anchorPoints[owner.pointCount][0] += dx;
							owner.anchorPoints[owner.pointCount][1] += dy;
						}

						owner.pointCount++;
					}
					/* hit box */
					else if(moduleType == 0x3) {

						if(true == postUpdate)
						{
							if(this.facingRight) {
								owner.hitBoxes[owner.rectCount][0] = (short) (xdest + width);
							}
							else
							{
								owner.hitBoxes[owner.rectCount][0] = (short) (xdest - width);
							}

							owner.hitBoxes[owner.rectCount][1] = (short) (ydest + height);
							owner.hitBoxes[owner.rectCount][2] = (short) width;
							owner.hitBoxes[owner.rectCount][3] = (short) height;
							owner.hitBoxes[owner.rectCount][4] = (short) moduleAnchor;
						}
						else
						{
							owner.hitBoxes[owner.rectCount][0] += dx;
							owner.hitBoxes[owner.rectCount][1] += dy;
						}

						owner.rectCount++;
					}
				}
			}
		}

		GameCanvas.debugStep = 10005;
		// Counted on every call, including calls in which the frame did not step.
		elapsed++;
	}

	/* reset the animation player 
	 * (dont wait for the timer expected) */
	public final void play(int index)
	{
		/* reset the player */
		finished = false;
		/* seek to specified animation */
		animIndex = (short) index;
		frameOffset = 0;
		// A fresh play starts at offset 0 and resets elapsed through loadFrame(true).
		frameIndex = (short) (animData.animStarts[animIndex] & 0xffff);
		animEnd = (short) (animData.animStarts[animIndex+1] & 0xffff);
		loadFrame( true );

	}

	/* Reset without interrupting its duration... */
	public final void playFromOffset(int index)
	{
		/* reset the player */
		finished = false;
		/* seek to specified animation */
		animIndex = (short) index;
		// Keeps frameOffset so the new animation continues at the same relative frame, and passes
		// false so elapsed keeps counting.
		frameIndex = (short) ((animData.animStarts[animIndex] & 0xffff) + frameOffset);
		animEnd = (short) (animData.animStarts[animIndex+1] & 0xffff);
		loadFrame( false );
	}


	/* update frame datas */
	public final void loadFrame(boolean reset)
	{
		// The frame's module-set id is the low 13 bits of its first two bytes, read little-endian.
		frameModule = (short) (((animData.frameData[frameIndex*5] & 0xff) | (animData.frameData[frameIndex*5+1] & 0xff)<<8) & 0x1fff);

		/* 0x1fff marks a jump to another frame of the animation */
		if(frameModule == 0x1fff)
		{
			frameOffset = (short) (animData.frameData[frameIndex*5+2] & 0xff);
			frameIndex = (short) ((animData.animStarts[animIndex] & 0xffff) + (animData.frameData[frameIndex*5+2] & 0xff));

			frameModule = (short) (((animData.frameData[frameIndex*5] & 0xff) | (animData.frameData[frameIndex*5+1] & 0xff)<<8) & 0x1fff);
		}

		if(reset)
		{
			elapsed = 0;
		}
		// The module range belongs to the frame reached after any jump, and so does the duration
		// read below.
		firstModule = (short) (animData.frameStarts[frameModule] & 0xffff);
		moduleEnd = (short) (animData.frameStarts[frameModule +1] & 0xffff);
		duration = (short) (animData.frameData[frameIndex*5+2] & 0xff);


		// A zero time byte means the frame never ends on its own.
		if(duration != 0 )
		{
			duration /= 2;
		}
		else
		{
			duration = -1;
		}

	}

	/* show a frame */
	public final void setFrameOffset(int frameOffset)
	{
		// Shows the frame at this offset in the current animation and restarts its timing.
		this.frameIndex = (short) ((animData.animStarts[animIndex] & 0xffff)+ frameOffset);
		loadFrame( true );
	}

	/* show a frame and read the width of its first module */
	public final void resetFrame(int frameOffset) {
		this.frameIndex = (short) ((animData.animStarts[animIndex] & 0xffff)+ frameOffset);
		loadFrame( true );
		// frameWidth is the width byte of the first module listed in the frame.
		this.moduleCursor = this.firstModule;
		moduleId = (short) (((animData.moduleOffsets[moduleCursor*4] & 0x0ff)| (animData.moduleOffsets[moduleCursor*4+1] & 0xff)<<8) & 0x1fff);
		this.frameWidth = animData.moduleData[moduleId * 6 + 3] & 0xff;
	}	

	public final void updateAnchor(int frameOffset) {
		// Without an owner, no frame is loaded.
		if(owner == null) return;

		setFrameOffset(frameOffset);

		// set first anchor or anchor box owner
		this.moduleCursor = this.firstModule;
		moduleId = (short) (((animData.moduleOffsets[moduleCursor*4] & 0x0ff)| (animData.moduleOffsets[moduleCursor*4+1] & 0xff)<<8) & 0x1fff);
		int moduleType;
		// Only the frame's first module is examined, and its position uses the module entry's
		// offsets alone. Type 2 fills anchorBox and type 3 fills anchorBoxBytes.
		if(((moduleType = animData.moduleData[moduleId * 6] & 0xff & 0x7F) == 0x2) || moduleType == 0x3)
		{
			byte x = animData.moduleOffsets[moduleCursor*4+2];
			byte y = animData.moduleOffsets[moduleCursor*4+3];
			if(moduleType == 0x2)
			{
				owner.anchorBox[0] = x;
				owner.anchorBox[1] = y;
				owner.anchorBox[2] = (short)(animData.moduleData[moduleId * 6 + 3] & 0xff);
				owner.anchorBox[3] = (short)(animData.moduleData[moduleId * 6 + 4] & 0xff);
			}

			else
			{
				owner.anchorBoxBytes[0] = x;
				owner.anchorBoxBytes[1] = y;
				owner.anchorBoxBytes[2] = (byte) (animData.moduleData[moduleId * 6 + 3] & 0xff);
				owner.anchorBoxBytes[3] = (byte) (animData.moduleData[moduleId * 6 + 4] & 0xff);
			}

		}
	}
}
