/*
 * Base object for moving sprites: position, velocity and height, a hit box built from the size
 * passed to setSize, and an animation frame index. Drawing and the box getters combine position
 * with precomputed offsets. overlaps and collisionSides compare two boxes on three axes,
 * isOffScreen culls against the camera, and moveToward walks a Bresenham line toward a target
 * across repeated calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions and sizes are 8.8 fixed point. posZ is a height offset drawn on top of posY.
 */
public class Sprite {

	public Bitmap[] frames;

	public int posX;

	public int posY;

	public int posZ;

	public int velX;

	public int velY;

	public int velZ;

	public int offsetX;

	public int boxSpacer;

	public int negHeight;

	public int frameIndex;

	public short width;

	public short height;

	public int widthPx;

	public int heightPx;

	public int depth;

	public int halfWidth;

	public int halfHeight;

	public int boxOffset;

	public int boxTrim;

	public int hitOffsetX;

	public int hitOffsetRight;

	public int negDepth;

	public int depthOrigin;

	public boolean visible;

	private int bresenhamErr;

	private int targetX;

	private int targetY;

	public Sprite(Bitmap[] frames) {
		visible = true;
		this.frames = frames;
		if (this.frames != null) {
			// The first frame's size sets the box, with a depth of 6 pixels; null frames leave
			// every size at 0.
			setSize(frames[0].width, frames[0].height, 6);
			frameIndex = 0;
		}
	}

	// Sizes are stored in 8.8 fixed point
	public final void setSize(int w, int h, int d) {
		width = (short) w;
		height = (short) h;
		widthPx = width << 8;
		heightPx = height << 8;
		depth = (d << 8);
		// Halves and negatives are precomputed once; while depth and depthOrigin stay equal,
		// getBack reduces to posY + boxSpacer.
		halfWidth = widthPx >> 1;
		halfHeight = heightPx >> 1;
		negHeight = -heightPx;
		negDepth = (-depth);
		depthOrigin = depth;
	}

	public void reset() {
		visible = true;
		targetX = (targetY = velX = posZ = (velZ = velY = 0));
		// offsetX centres the image horizontally on posX.
		offsetX = -(widthPx >> 1);
		boxSpacer = 0;
	}

	public final int middleY() {
		return posY - halfHeight;
	}

	public final void draw(Graphics g, int x, int y) {
		if (!visible)
			return;
		// + binds tighter than >>, so each fixed-point sum is turned into pixels once, after
		// adding.
		x += posX + offsetX >> 8;
		y += posY + posZ + negHeight + boxSpacer >> 8;
		frames[frameIndex].paint(g, x, y);
	}

	public final boolean overlaps(Sprite other) {
		int top, bottom;
		int left, right;
		int front, back;
		// Uses the same formulas as the get methods; the tests are strict, so boxes that only
		// touch do not overlap.
		top = negHeight + posZ + boxOffset;
		bottom = posZ + heightPx + negHeight - boxTrim;
		left = posX + offsetX + hitOffsetX;
		right = posX + offsetX - hitOffsetRight + widthPx;
		front = posY + boxSpacer + negDepth;
		back = (posY + depth + boxSpacer - depthOrigin);
		if (left >= other.getRight() || right <= other.getLeft()
				|| top >= other.getBottom() || bottom <= other.getTop()
				|| front >= other.getBack() || back <= other.getFront())
			return false;
		return true;
	}

	// Flags for each side on which this box lies beyond the other one
	public final int collisionSides(Sprite other) {
		int flags = 0;
		if (getTop() >= other.getBottom())
			flags |= 0x1;
		if (getBottom() <= other.getTop())
			flags |= 0x2;
		// The side thresholds are pulled in by half of the other's width, and the front and back
		// ones by its full heightPx, not its depth.
		if (getLeft() >= other.getRight() - other.halfWidth)
			flags |= 0x4;
		if (getRight() <= other.getLeft() + other.halfWidth)
			flags |= 0x8;
		if (getFront() >= other.getBack() - other.heightPx)
			flags |= 0x10;
		if (getBack() <= other.getFront() + other.heightPx)
			flags |= 0x20;
		return flags;
	}

	public final int getTop() {
		return negHeight + posZ + boxOffset;
	}

	public final int getBottom() {
		return posZ + heightPx + negHeight - boxTrim;
	}

	public final int getLeft() {
		return posX + offsetX + hitOffsetX;
	}

	public final int getRight() {
		return posX + offsetX - hitOffsetRight + widthPx;
	}

	public final int getFront() {
		return posY + boxSpacer + negDepth;
	}

	public final int getBack() {
		return posY + depth + boxSpacer - depthOrigin;
	}

	/**
	 * Returns true when the animation wraps back to frame 0.
	 */
	public final boolean nextFrame() {
		if (frameIndex < frames.length - 1) {
			frameIndex++;
			return false;
		}
		frameIndex = 0;
		return true;
	}

	public final boolean isOffScreen(int camX, int camY) {
		// The view is 176 by 208 pixels; posY is the bottom of the sprite, so its top is posY -
		// heightPx.
		if (posX + halfWidth >> 8 < camX || posX - halfWidth >> 8 > camX + 176
				|| posY >> 8 < camY || posY - heightPx >> 8 > camY + 208)
			return true;
		return false;
	}

	// Takes one Bresenham step toward the target; false once within a step of it
	public final boolean moveToward(int step, int targetX, int targetY) {
		int w1, h1;
		int w2, h2;
		int err, change;
		boolean sameTarget;
		// Once within step on both axes it stops without snapping onto the target.
		if (Math.abs(posX - targetX) < step && Math.abs(posY - targetY) < step)
			return false;
		// The error term carries over only while the target stays the same; a new target restarts
		// it.
		if (this.targetX == targetX && this.targetY == targetY)
			sameTarget = true;
		else {
			sameTarget = false;
			this.targetX = targetX;
			this.targetY = targetY;
		}
		if (targetX >= posX) {
			w1 = targetX - posX;
			w2 = step;
		} else {
			w1 = posX - targetX;
			w2 = -step;
		}
		if (targetY >= posY) {
			h1 = targetY - posY;
			h2 = step;
		} else {
			h1 = posY - targetY;
			h2 = -step;
		}
		// Distances are measured again from the current position on each call. From (0,0) toward
		// (1024,512) with step 256: w1 is 1024, h1 is 512 and the error starts at 0, so the first
		// call moves both x and y by 256 and leaves the error at -1024.
		if (w1 >= h1) {
			change = h1 << 1;
			if (sameTarget == false)
				bresenhamErr = change - w1;
			err = w1 << 1;
			if (bresenhamErr >= 0) {
				posY += h2;
				bresenhamErr -= err;
			}
			bresenhamErr += change;
			posX += w2;
		} else {
			change = w1 << 1;
			if (sameTarget == false)
				bresenhamErr = change - h1;
			err = h1 << 1;
			if (bresenhamErr >= 0) {
				posX += w2;
				bresenhamErr -= err;
			}
			bresenhamErr += change;
			posY += h2;
		}
		return true;
	}
}
