package MelvaRel;

import javax.microedition.lcdui.Graphics;

/**
 * Pitch lines, match state flags and the painting of field and HUD.
 */
public final class Screen {

	private GameCanvas canvas;

	// goal lines and halfway line, pixels
	public int top;
	public int bottom;
	public int midY;
	// width of the pitch and its middle, pixels
	public int length;
	public int centerX;
	// the players walk back after a goal
	public boolean walkingBack = false;
	// side that scored last
	public int lastScorer = 0;
	// the play is live
	public boolean active = false;
	// frames left to show that the possession time ran out
	public int timeUp = 0;
	public boolean queued = false;
	public int pressure = 0;
	// goals by side, 1 home, 2 away
	public int[] score = new int[3];

	public Screen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Set the lines for the size of the screen
	 * @param width
	 * @param height
	 */
	public final void setLines(int width, int height) {
		// top leaves 24 pixels for the HUD text. For example, height 320 gives bottom 314 and midY
		// 169.
		top = 24;
		bottom = height - 6;
		midY = (top + bottom) / 2;
		length = width;
		centerX = width / 2;
	}

	/**
	 * Count a goal and send the players back
	 * @param team
	 */
	public final void goal(int team) {
		score[team]++;
		lastScorer = team;
		walkingBack = true;
		// Clearing active stops the arrows and the possession clock.
		active = false;
		canvas.match.setFormation(team);
		canvas.match.clearMarks();
	}

	/**
	 * Paint the field and the HUD
	 * @param g
	 */
	public final void paint(Graphics g) {
		g.setColor(0x208020);
		g.fillRect(0, 0, length, canvas.height);
		g.setColor(0xffffff);
		g.drawLine(0, top, length, top);
		g.drawLine(0, bottom, length, bottom);
		g.drawLine(0, midY, length, midY);
		// goal mouths
		g.drawRect(centerX - 22, top - 6, 44, 6);
		// The goal mouths are 44 pixels wide and 6 deep, outside the goal lines.
		g.drawRect(centerX - 22, bottom, 44, 6);
		g.drawString(score[1] + " - " + score[2], 2, 2, Graphics.TOP | Graphics.LEFT);
		// Seconds are truncated, so 17950 ms shows 17.
		g.drawString(String.valueOf(canvas.timer / 1000), length - 2, 2, Graphics.TOP | Graphics.RIGHT);
		if (walkingBack) g.drawString("GOAL", centerX, 2, Graphics.TOP | Graphics.HCENTER);
		if (timeUp > 0) {
			// timeUp drops once per paint, which is once per loop tick.
			timeUp--;
			g.drawString("TIME", centerX, 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

}
