package MelvaRel;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

	public LayerManager layers = new LayerManager();
	public Formation formation;
	public Screen pitch;
	public MatchLogic match;
	// rows of formation.probabilities
	public int homeSide = 0;
	public int awaySide = 1;
	// size, pixels
	public int width;
	public int height;
	// possession clock, ms
	public int timer = 0;
	private boolean running = false;
	private int lastKeys = 0;

	public GameCanvas() throws IOException {
		// Passing true suppresses key events; input is read only through getKeyStates.
		super(true);
		width = getWidth();
		height = getHeight();
		formation = new Formation(this);
		pitch = new Screen(this);
		pitch.setLines(width, height);
		match = new MatchLogic(this, pitch);
	}

	/**
	 * Set the possession clock back
	 */
	public final void resetClock() {
		// 18000 ms is 360 ticks of 50 ms.
		timer = 18000;
	}

	/**
	 * Lay out the kick-off and make the play live
	 */
	public final void layout() {
		match.layoutKickoff(1);
		pitch.active = true;
		resetClock();
	}

	/**
	 * Lay out the kick-off and start the loop
	 */
	public final void start() {
		layout();
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	/**
	 * The loop: one tick every 50 ms, then paint
	 */
	public final void run() {
		while (running) {
			tick(getKeyStates());
			// Drawing goes to the off-screen buffer, and flushGraphics shows it.
			Graphics g = getGraphics();
			pitch.paint(g);
			layers.paint(g, 0, 0);
			flushGraphics();
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One tick of the match
	 * @param keys the key states
	 */
	public final void tick(int keys) {
		// These bits are newly down this tick, so holding fire acts once.
		int pressed = keys & ~lastKeys;
		lastKeys = keys;
		// Arrows and fire are ignored while play is dead or a foul is playing out.
		if (pitch.active && match.fouled == 0) {
			int dx = 0;
			int dy = 0;
			if ((keys & LEFT_PRESSED) != 0) dx--;
			if ((keys & RIGHT_PRESSED) != 0) dx++;
			if ((keys & UP_PRESSED) != 0) dy--;
			if ((keys & DOWN_PRESSED) != 0) dy++;
			match.steer(dx, dy);
			if ((pressed & FIRE_PRESSED) != 0) match.decideMove();
		}
		// possession clock
		if (pitch.active && match.holder != 0) {
			// The clock counts loop ticks at 50 ms each, not wall time, and only while someone
			// holds the ball.
			timer -= 50;
			if (timer <= 0) match.handOver();
		}
		match.startAttack();
		if (match.fouled == 0) {
			match.update();
			match.updateAi();
		}
		else match.checkFouled();
		match.refreshSprites();
		// The ball steps after the players have moved, so a held ball follows this tick's
		// position.
		match.ball.step();
		match.animate();
		match.syncSprites();
		if (pitch.walkingBack) match.checkHold();
		match.checkIdleHold();
	}

	protected void sizeChanged(int w, int h) {
		width = w;
		height = h;
		// The lines are set before relayout, which lays players out against them.
		pitch.setLines(w, h);
		match.relayout();
	}

}
