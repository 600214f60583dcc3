/*
 * Builds a fresh GameCanvas under a headless emulator for each test, then drives the match by
 * calling tick with key states and reads the fields of MatchLogic, Screen, Formation and the
 * players. hold hands a slot the ball without running a tick, and tickUntil runs ticks until a
 * condition holds. Outcomes are forced by writing into figures, which is the same array object as
 * formation.probabilities, so every change reaches the rolls made during the ticks.
 */
package MelvaRel;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class MatchTest {

	private GameCanvas canvas;
	private MatchLogic match;
	// formation.probabilities: [home, away][clean pass, take a pass, contact]
	private int[][] figures;

	/**
	 * Starts the headless emulator once for the class, before any canvas or image is created.
	 */
	@BeforeClass
	public static void emulator() {
		Headless.main(new String[0]);
	}

	/**
	 * Tests call this again partway through to start over from a new kick-off; layout also sets
	 * the possession clock to 18000 ms.
	 */
	@Before
	public void kickOff() throws IOException {
		canvas = new GameCanvas();
		canvas.layout();
		match = canvas.match;
		figures = canvas.formation.probabilities;
	}

	/**
	 * At most 1000 ticks, 50 seconds of match time at 50 ms each; the final assert fails the test
	 * if the condition never came.
	 */
	private void tickUntil(int keys, BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) canvas.tick(keys);
		assertTrue(done.getAsBoolean());
	}

	/** the slot holds the ball at (x, y) pixels */
	private Player hold(int slot, int x, int y) {
		Player player = match.getPlayer(slot);
		// setPosition goes through placeAt, so a point off the pitch is pulled in to between 15
		// pixels from each side and between top + 4 and bottom.
		player.setPosition(x, y);
		match.holder = slot;
		return player;
	}

	@Test
	public void startShowsThePitch() throws Exception {
		MatchMIDlet midlet = new MatchMIDlet();
		midlet.startApp();
		Display display = Display.getDisplay(midlet);
		// Waits up to 200 polls of 10 ms for the MIDlet to set a current screen.
		for (int i = 0; i < 200 && display.getCurrent() == null; i++) Thread.sleep(10);
		midlet.destroyApp(true);
		GameCanvas shown = (GameCanvas) display.getCurrent();
		// 8 players and the ball
		assertEquals(9, shown.layers.getSize());
		Image image = Image.createImage(shown.width, shown.height);
		shown.pitch.paint(image.getGraphics());
		int[] field = new int[1];
		// Ten pixels below the halfway line at x = 2 there is no white line, so paint leaves the
		// grass colour there.
		image.getRGB(field, 0, 1, 2, shown.pitch.midY + 10, 1, 1);
		assertEquals(0x208020, field[0] & 0xffffff);
		// the score is written in the top left corner
		int[] score = new int[20 * 10];
		image.getRGB(score, 0, 20, 2, 2, 20, 10);
		boolean written = false;
		for (int i = 0; i < score.length; i++) written |= (score[i] & 0xffffff) == 0xffffff;
		assertTrue(written);
	}

	@Test
	public void awayPlayerTwoWinsTheKickOffRaceAndPasses() {
		assertEquals(canvas.height - 12, match.homePlayer2.getY() / 100);
		assertEquals(canvas.pitch.top + 4, match.awayPlayer2.getY() / 100);
		assertEquals(canvas.pitch.midY * 100, match.ball.getMidY());
		figures[1][0] = 100;
		tickUntil(0, () -> match.holder != 0);
		assertEquals(6, match.holder);
		int receiver = match.receiver;
		assertTrue(receiver == 5 || receiver == 7);
		tickUntil(0, () -> match.ball.inFlight);
		assertEquals(receiver, match.holder);
	}

	@Test
	public void arrowsRunHomePlayerTwoToTheBallFirst() {
		int y = match.homePlayer2.getY();
		// With dy -1, Player.steer picks cell 0, where stepY is -100, and finishMove then steps
		// stepY(0, 150) = -150 hundredths at speed 100, so y drops.
		canvas.tick(GameCanvas.UP_PRESSED);
		assertTrue(match.homePlayer2.getY() < y);
		tickUntil(GameCanvas.UP_PRESSED, () -> match.holder != 0);
		assertEquals(2, match.holder);
	}

	@Test
	public void firePassesToTheNearerMateAfterTheKick() {
		figures[0][0] = 100;
		match.homePlayer1.setPosition(canvas.width / 2 + 40, canvas.pitch.midY);
		match.homePlayer3.setPosition(20, canvas.pitch.top + 4);
		Player holder = hold(2, canvas.width / 2, canvas.pitch.midY);
		canvas.tick(GameCanvas.FIRE_PRESSED);
		assertEquals(1, match.receiver);
		// the kick plays to its end before the arrows count
		for (int i = 2; i < match.kickLength; i++) canvas.tick(GameCanvas.LEFT_PRESSED);
		assertEquals(2, holder.status);
		assertFalse(match.ball.inFlight);
		// This tick ends the kick in Player.refresh, which releases the ball because shotPending
		// is 0.
		canvas.tick(0);
		assertTrue(match.ball.inFlight);
		assertEquals(1, match.holder);
	}

	@Test
	public void fireShootsNearTheAwayKeeperAndTheHomeKeeperThrowsAtOnce() throws IOException {
		hold(2, canvas.width / 2, canvas.pitch.top + 30);
		canvas.tick(0);
		canvas.tick(GameCanvas.FIRE_PRESSED);
		assertEquals(2, match.shotPending);
		kickOff();
		// Slot 4 is the keeper of the bottom goal; Player.shoot gives him the ball after an away
		// shot.
		match.holder = 4;
		match.resetPlay();
		canvas.tick(GameCanvas.FIRE_PRESSED);
		assertTrue(match.ball.inFlight);
		assertTrue(match.holder >= 1 && match.holder <= 3);
	}

	@Test
	public void aPassCanBeTakenAndTheReceiverHoldsIt() {
		figures[0][0] = -1;
		figures[1][1] = 100;
		match.homePlayer1.setPosition(canvas.width - 40, canvas.pitch.midY);
		match.homePlayer3.setPosition(20, canvas.pitch.top + 4);
		match.awayPlayer1.setPosition(canvas.width - 40, canvas.pitch.midY - 30);
		hold(2, canvas.width / 2, canvas.pitch.midY + 30);
		canvas.tick(GameCanvas.FIRE_PRESSED);
		assertEquals(5, match.receiver);
		tickUntil(0, () -> match.ball.inFlight);
		tickUntil(0, () -> !match.ball.inFlight);
		assertEquals(5, match.holder);
		assertEquals(0, match.receiver);
		assertFalse(match.awayPlayer1.locked);
		// The ball lies at the holder's feet, offset by stepX(cell, 600), which is at most 600
		// hundredths.
		assertTrue(Math.abs(match.ball.getMidX() - match.awayPlayer1.getX()) <= 600);
	}

	@Test
	public void theAwaySidePassesWhenItStandsAndShootsInRange() throws IOException {
		figures[1][0] = 100;
		Player holder = hold(6, canvas.width / 2, canvas.pitch.midY);
		// stop sets the target to the current place and clears busy, so the holder stands.
		holder.stop();
		canvas.tick(0);
		assertEquals(2, holder.status);
		assertTrue(match.receiver == 5 || match.receiver == 7);
		// running in range of the home keeper: he is on alert and the holder shoots
		kickOff();
		// The home keeper stands at height - 12 and the holder at bottom - 30, that is height -
		// 36: the 24-pixel gap uses 5,760,000 of the 20,250,000 limit.
		hold(7, canvas.width / 2, canvas.pitch.bottom - 30);
		canvas.tick(0);
		assertTrue(match.homeKeeper.alert);
		canvas.tick(0);
		assertEquals(1, match.shotPending);
		// never on alert against his own side
		kickOff();
		hold(2, canvas.width / 2, canvas.pitch.bottom - 30);
		canvas.tick(0);
		assertFalse(match.homeKeeper.alert);
	}

	@Test
	public void theKeeperSavesAndThrowsToTheMostAdvancedAfterAPause() {
		// Player.shoot then computes chance = 0 - 40 = -40, and the roll is never below 0, so the
		// shot is saved.
		figures[1][0] = 0;
		hold(6, canvas.width / 2, canvas.pitch.bottom - 30);
		tickUntil(0, () -> match.homeKeeper.ready);
		assertEquals(4, match.holder);
		assertEquals(0, match.shotPending);
		assertEquals(0, canvas.pitch.score[2]);
		assertTrue(Math.abs(match.homeKeeper.getX() - canvas.width * 50) <= 1000);
		int ticks = 0;
		// Counts the ticks the keeper keeps the ball before throwing.
		for (; match.holder == 4; ticks++) canvas.tick(0);
		assertTrue(ticks > 40);
		int y = match.getY(match.holder);
		for (int slot = 1; slot <= 3; slot++) assertTrue(y <= match.getY(slot));
	}

	@Test
	public void aGoalCountsAndTheSideThatConcededRestarts() {
		// chance = 100 - 0 = 100, above every roll from 0 to 99, unless isHomePlayer2NearBottom
		// takes 20 off; home player 2 is moved to halfway.
		figures[1][0] = 100;
		figures[0][1] = 0;
		match.homePlayer2.setPosition(canvas.width / 2, canvas.pitch.midY);
		hold(6, canvas.width / 2, canvas.pitch.bottom - 30);
		tickUntil(0, () -> canvas.pitch.walkingBack);
		assertEquals(1, canvas.pitch.score[2]);
		assertFalse(canvas.pitch.active);
		assertEquals(4, match.holder);
		tickUntil(0, () -> !canvas.pitch.walkingBack);
		assertTrue(canvas.pitch.active);
		assertEquals(2, match.holder);
		assertTrue(match.ball.inFlight);
	}

	@Test
	public void aHolderFouledTooOftenGoesDownAndPlayGoesOn() {
		Player holder = hold(2, canvas.width / 2, canvas.pitch.midY);
		match.awayPlayer2.setPosition(canvas.width / 2 + 10, canvas.pitch.midY);
		match.awayPlayer2.stop();
		tickUntil(0, () -> match.fouled == 2);
		assertEquals(3, holder.status);
		// 1200 hundredths is the 12 pixels that standOff keeps on a near axis.
		assertTrue(Math.abs(match.awayPlayer2.getX() - holder.getX()) >= 1200);
		tickUntil(0, () -> match.fouled == 0);
		canvas.tick(0);
		assertEquals(0, holder.status);
		// the free pass was taken up
		assertEquals(0, match.queued);
		assertTrue(match.ready);
		assertEquals(2, match.holder);
	}

	@Test
	public void thePossessionClockHandsTheBallOver() {
		figures[1][0] = 100;
		Player holder = hold(2, canvas.width / 2, canvas.height - 12);
		// 359 ticks take the clock from 18000 to 50 ms; the next one reaches 0 and calls handOver.
		for (int i = 0; i < 18000 / 50 - 1; i++) canvas.tick(0);
		assertEquals(0, match.receiver);
		canvas.tick(0);
		assertEquals(18000, canvas.timer);
		assertEquals(6, match.receiver);
		assertEquals(2, holder.status);
	}

	@Test
	public void aNewSizeLaysThePlayersOut() {
		// setLines puts bottom at the new height - 6, and the keeper's settle puts him at height -
		// 12.
		canvas.sizeChanged(canvas.width, canvas.height - 40);
		assertEquals(canvas.height - 6, canvas.pitch.bottom);
		assertEquals(canvas.height - 12, match.homeKeeper.getY() / 100);
		assertTrue(match.homePlayer2.getY() <= canvas.pitch.bottom * 100);
	}

	@Test
	public void setSlotPlacesInTheLaneAndTheHalf() {
		Formation formation = canvas.formation;
		for (int slot = 1; slot <= 7; slot++) {
			if (slot == 4) continue;
			int team = slot < 4 ? 1 : 2;
			for (int active = 0; active < 2; active++) {
				formation.setSlot(active == 1, slot, team);
				// Slot 1 gives 4 - 1 = 3, so x is three quarters of the width plus a spread of -9
				// to 9 pixels, inside the 1000-hundredth margin; slot 5 shares the lane.
				assertTrue(Math.abs(formation.targetX - canvas.width * (4 - slot % 4) * 25) < 1000);
				int y = formation.targetY - canvas.pitch.midY * 100;
				// the home side attacks the top goal
				assertTrue((active == 1) == (team == 1) ? y <= 0 : y >= 0);
			}
		}
	}
}
