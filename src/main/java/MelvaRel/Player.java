package MelvaRel;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Player {

	private GameCanvas canvas;
	private MatchLogic match;
	private Sprite sprite;

	// position and target, hundredths
	private int x = 0;
	private int y = 0;
	private int targetX = 0;
	private int targetY = 0;
	// pace in percent of the normal one
	private int speed = 100;
	// frames played of a kick or a foul
	private int count = 0;
	// status and cell on show
	private int shown = -1;
	// direction faced, 0 up the screen, clockwise
	public int cell = 0;
	// 0 stands, 1 runs, 2 kicks, 3 is fouled
	public int status = 0;
	public boolean busy = false;
	public boolean locked = false;
	public boolean marked = false;
	public int contacts = 0;

	public Player(GameCanvas canvas, MatchLogic match, Image image, int team) {
		this.canvas = canvas;
		this.match = match;
		sprite = new Sprite(image, 20, 20);
		sprite.defineReferencePixel(10, 19);
		canvas.layers.append(sprite);
		setAction(0, 0);
	}

	/**
	 * Show the frames of the cell, mirrored for cells 9 to 15
	 * @param sprite
	 * @param cells frame tables by row
	 * @param cell
	 */
	static void showCell(Sprite sprite, int[][] cells, int cell) {
		// Cells 9 to 15 reuse rows 7 to 1 mirrored, so tables need rows 0 to 8 only. For example,
		// cell 12 (left) is row 4 (right) mirrored.
		sprite.setFrameSequence(cells[cell > 8 ? 16 - cell : cell]);
		sprite.setTransform(cell > 8 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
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
		placeAt(x * 100, y * 100);
	}

	/**
	 * Set the position in hundredths, inside the pitch
	 */
	public final void placeAt(int x, int y) {
		// x stays between 15 pixels and width - 15. y stays between top + 4 and the bottom line.
		this.x = Math.max(1500, Math.min(x, (canvas.width - 15) * 100));
		this.y = Math.max((canvas.pitch.top + 4) * 100, Math.min(y, canvas.pitch.bottom * 100));
	}

	/**
	 * Face the cell with the status; a kick or a foul plays to its end first
	 * @param cell
	 * @param status
	 */
	public final void setAction(int cell, int status) {
		// During a kick or foul (status 2 or 3) only the cell changes. A new kick or foul starts
		// its frame count at 0.
		if (this.status > 1) status = this.status;
		else if (status > 1) count = 0;
		this.cell = cell;
		this.status = status;
		// status * 16 + cell is unique per pair. The frames are reset only when it changes, so a
		// running animation is not restarted every tick.
		if (status * 16 + cell != shown) {
			shown = status * 16 + cell;
			switch (status) {
				case 0: showCell(sprite, match.standFrames, cell); break;
				case 1: showCell(sprite, match.runFrames, cell); break;
				case 2: showCell(sprite, match.kickFrames, cell); break;
				case 3: showCell(sprite, match.foulFrames, cell); break;
			}
		}
	}

	public final void face(int cell) {
		setAction(cell, status);
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		busy = true;
	}

	public final void stop() {
		targetX = x;
		targetY = y;
		busy = false;
	}

	/**
	 * Walk one tick towards the target
	 */
	public final void move() {
		// A locked player, or one mid-kick or fouled, does not walk.
		if (locked || status > 1) return;
		int dx = targetX - x;
		int dy = targetY - y;
		// within 3 pixels
		if (dx * dx + dy * dy < 90000) {
			busy = false;
			setAction(cell, 0);
			return;
		}
		setAction(canvas.formation.chooseTarget(targetX, targetY, x, y), 1);
		finishMove();
	}

	/**
	 * Squared distance from the ball
	 */
	public final int getCost() {
		int dx = x - match.ball.getMidX();
		int dy = y - match.ball.getMidY();
		return dx * dx + dy * dy;
	}

	/**
	 * Face the way of the arrows and run, or stand when none is held
	 * @param dx -1 to 1
	 * @param dy -1 to 1
	 */
	public final void steer(int dx, int dy) {
		// The arrow vector picks the cell. For example, (1, -1) scores 142 on cell 2 against 130
		// on cells 1 and 3, so he runs up-right.
		if (dx == 0 & dy == 0) setAction(cell, 0);
		else setAction(canvas.formation.chooseTarget(dx, dy, 0, 0), 1);
	}

	/**
	 * One step the way he faces
	 */
	public final void finishMove() {
		// At speed 100 a step is 150 hundredths (1.5 pixels). At speed 200 it is 300.
		int pace = 150 * speed / 100;
		placeAt(x + canvas.formation.stepX(cell, pace), y + canvas.formation.stepY(cell, pace));
	}

	/**
	 * Stand 12 pixels off the point on each axis where he is nearer
	 * @param xTo
	 * @param yTo
	 */
	public final void standOff(int xTo, int yTo) {
		int newX = x;
		int newY = y;
		// Only an axis closer than 12 pixels is pushed out to exactly 12, on the side he already
		// is. placeAt can then clamp him back nearer.
		if (x - xTo < 1200 & xTo - x < 1200) newX = x < xTo ? xTo - 1200 : xTo + 1200;
		if (y - yTo < 1200 & yTo - y < 1200) newY = y < yTo ? yTo - 1200 : yTo + 1200;
		placeAt(newX, newY);
	}

	/**
	 * Count the frames of a kick or a foul and end it
	 */
	public final void refresh() {
		if (status < 2) return;
		count++;
		// At the end of a kick the ball is released as a pass, unless a shot is pending.
		if (status == 2 & count >= match.kickLength) {
			status = 0;
			if (match.shotPending == 0) match.releaseBall();
			else shoot();
		}
		// At the end of a foul the fouled slot is moved to queued and play is freed.
		if (status == 3 & count >= match.foulLength) {
			status = 0;
			match.queued = match.fouled;
			match.fouled = 0;
		}
		// This puts the standing frames back on show when a kick or foul ends.
		if (status == 0) setAction(cell, 0);
	}

	/**
	 * Resolve a shot: a goal or a save
	 */
	private void shoot() {
		Formation formation = canvas.formation;
		Random generator = new Random();
		// casual is 0 to 99, so a chance of 100 or more always scores and one of 0 or less never
		// does.
		int casual = generator.nextInt() % 100;
		if (casual < 0) casual = -casual;
		int chance;
		int keeper;
		// home shot at the top goal
		if (match.shotPending == 2) {
			// Chance is the shooter's clean-pass percent minus the keeper side's take percent. The
			// defaults give 75 - 45 = 30.
			chance = formation.probabilities[canvas.homeSide][formation.passRole] - formation.probabilities[canvas.awaySide][formation.interceptRole];
			if (match.isHomePlayer2NearTop()) chance += 20;
			keeper = 8;
		}
		else {
			chance = formation.probabilities[canvas.awaySide][formation.passRole] - formation.probabilities[canvas.homeSide][formation.interceptRole];
			if (match.isHomePlayer2NearBottom()) chance -= 20;
			keeper = 4;
		}
		if (casual < chance) {
			// A shot at keeper 8 is a home goal, so side 1 scores.
			canvas.pitch.goal(keeper == 8 ? 1 : 2);
			match.shotPending = 0;
		}
		else {
			// the ball comes 3 pixels out of the goal
			match.shotY += keeper == 8 ? 300 : -300;
			match.resumePlay(keeper == 4 ? 1 : 2);
		}
		// Keeper 4 or 8 holds the ball after a goal as well as after a save.
		match.holder = keeper;
		match.ball.moveTo(match.shotX, match.shotY);
	}

	public final void animate() {
		sprite.nextFrame();
	}

	public final void sync() {
		sprite.setRefPixelPosition(x / 100, y / 100);
	}

	/**
	 * Back inside the pitch after a change of size
	 */
	public final void settle() {
		placeAt(x, y);
	}

}
