package MelvaRel;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Goalkeeper {

	private GameCanvas canvas;
	private MatchLogic match;
	private Sprite sprite;
	// 1 home keeper at the bottom, 2 away keeper at the top
	private int team;
	// position, hundredths
	private int x = 0;
	private int y = 0;
	// direction faced
	public int cell = -1;
	// he holds the ball
	public boolean ready = false;
	// the other side holds the ball near him
	public boolean alert = false;

	public Goalkeeper(GameCanvas canvas, MatchLogic match, Image image, int team) {
		this.canvas = canvas;
		this.match = match;
		this.team = team;
		sprite = new Sprite(image, 20, 20);
		// Pixel (10, 19) is the bottom middle of the 20 by 20 frame, so the position is his feet.
		sprite.defineReferencePixel(10, 19);
		canvas.layers.append(sprite);
		resetPlay();
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	/**
	 * Set the position in pixels
	 */
	public final void setPosition(int x, int y) {
		this.x = x * 100;
		this.y = y * 100;
	}

	/**
	 * Face the cell, standing
	 * @param cell
	 */
	private void face(int cell) {
		// setFrameSequence restarts the animation, so it is skipped when the cell is unchanged.
		if (cell == this.cell) return;
		this.cell = cell;
		Player.showCell(sprite, match.standFrames, cell);
	}

	/**
	 * Caught the ball: face the field
	 */
	public final void resetPlay() {
		// The home keeper at the bottom faces up (cell 0); the away keeper faces down (cell 8).
		face(team == 1 ? 0 : 8);
	}

	/**
	 * Follow the ball along the goal and watch the other side's holder
	 */
	public final void refreshSprites() {
		// This is the middle of the screen in hundredths: width / 2 * 100.
		int middle = canvas.width * 50;
		int holder = match.holder;
		if (!ready) {
			face(canvas.formation.chooseTarget(match.ball.getMidX(), match.ball.getMidY(), x, y));
			// slide after the ball, at most 10 pixels from the middle of the goal
			int xTo = Math.max(middle - 1000, Math.min(match.ball.getMidX(), middle + 1000));
			// He moves at most 100 hundredths, one pixel, a tick.
			x += Math.max(-100, Math.min(xTo - x, 100));
		}
		int dx = match.getX(holder) - x;
		int dy = match.getY(holder) - y;
		// holder of the other side within 45 pixels
		if (team == 1) alert = holder > 4 & holder < 8;
		else alert = holder > 0 & holder < 4;
		// 20250000 is 4500 squared, that is 45 pixels.
		alert = alert & dx * dx + dy * dy < 20250000;
	}

	public final void animate() {
		sprite.nextFrame();
	}

	public final void sync() {
		sprite.setRefPixelPosition(x / 100, y / 100);
	}

	/**
	 * Back on the goal line after a change of size
	 */
	public final void settle() {
		// The home keeper stands 12 pixels above the bottom edge; the away keeper stands 25 pixels
		// down.
		y = (team == 1 ? canvas.height - 12 : 25) * 100;
	}

}
