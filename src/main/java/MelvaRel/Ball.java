package MelvaRel;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds and moves the ball in hundredths of a pixel. In flight it heads for a point; otherwise it
 * follows the holder.
 */
public final class Ball {

	private GameCanvas canvas;
	private MatchLogic match;
	public Sprite sprite;
	// flying to a point
	public boolean inFlight = false;
	// centre and point of the flight, hundredths
	private int x = 0;
	private int y = 0;
	private int xTo = 0;
	private int yTo = 0;

	public Ball(GameCanvas canvas, MatchLogic match, String image) throws IOException {
		this.canvas = canvas;
		this.match = match;
		sprite = new Sprite(Image.createImage(image));
		// Sprite positions refer to pixel (4, 4) of the image, taken as the ball's centre.
		sprite.defineReferencePixel(4, 4);
	}

	public final int getMidX() {
		return x;
	}

	public final int getMidY() {
		return y;
	}

	/**
	 * Fly to the point
	 * @param x hundredths
	 * @param y hundredths
	 */
	public final void moveTo(int x, int y) {
		xTo = x;
		yTo = y;
		inFlight = true;
	}

	/**
	 * Lie on the centre spot
	 */
	public final void reset() {
		// Pitch lines are in pixels, so they are scaled by 100 to hundredths.
		x = canvas.pitch.centerX * 100;
		y = canvas.pitch.midY * 100;
		inFlight = false;
	}

	/**
	 * Fly to the centre spot
	 */
	public final void release() {
		moveTo(canvas.pitch.centerX * 100, canvas.pitch.midY * 100);
	}

	/**
	 * One tick: fly towards the point, or lie at the holder's feet
	 */
	public final void step() {
		if (inFlight) {
			int dx = xTo - x;
			int dy = yTo - y;
			// within 5 pixels
			if (dx * dx + dy * dy <= 250000) {
				x = xTo;
				y = yTo;
				inFlight = false;
				match.resetPlay();
			}
			else {
				// The ball flies 500 hundredths a tick in the nearest of 16 directions, so the
				// path bends in steps until it is inside the landing radius.
				int cell = canvas.formation.chooseTarget(xTo, yTo, x, y);
				x += canvas.formation.stepX(cell, 500);
				y += canvas.formation.stepY(cell, 500);
			}
		}
		// after a goal it stays in the net
		if (!inFlight & match.holder > 0 & !canvas.pitch.walkingBack) {
			// The ball sits 6 pixels from the holder's position, in the direction of his cell.
			x = match.getX(match.holder) + canvas.formation.stepX(match.getCell(match.holder), 600);
			y = match.getY(match.holder) + canvas.formation.stepY(match.getCell(match.holder), 600);
		}
		// Hundredths are truncated to whole pixels for the sprite.
		sprite.setRefPixelPosition(x / 100, y / 100);
	}

}
