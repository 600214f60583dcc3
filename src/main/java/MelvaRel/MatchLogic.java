package MelvaRel;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Slots used throughout: 1-3 home players, 4 home keeper, 5-7 away players, 8 away keeper, 0 none.
 * Slots up to 4 count as the home side.
 */
public final class MatchLogic {

	private GameCanvas canvas;
	
	// sprites
	private Image playerImage;
	private Image opponentImage;
	private Image keeperImage;
	
	public Goalkeeper homeKeeper;
	public Goalkeeper awayKeeper;
	public Player homePlayer1;
	public Player homePlayer2;
	public Player homePlayer3;
	public Player awayPlayer1;
	public Player awayPlayer2;
	public Player awayPlayer3;
	public Ball ball;

	// slot of the player holding the ball, 0 for none
	public int holder = 0;
	// maximum cost to start an attack
	private int interceptLimit;
	// slot of the player receiving the ball, 0 for none
	public int receiver = 0;
	// ticks before the keeper passes the ball
	public int throwTimer = 0;
	// initial value of throwTimer
	private int throwDelayTicks = 50;
	// direction of the pending shot, 0 for none
	public int shotPending = 0;
	public int shotX = 0;
	public int shotY = 0;
	// slot set by setFouled, 0 for none
	public int fouled = 0; 
	// contacts that make a foul
	private int contactLimit = 45;
	// slot waiting for a switch, 0 for none
	public int queued = 0; 
	public boolean refreshed = false;
	public boolean ready = false;
	public boolean switched = false;
	
	private int[] standSequence = {0,0,1,1,2,2,3,3,4,4,3,3,3,2,2,1,2,1,0,0,1,1,2,2,1,2,3,3,3,4,4,3,2,2,1,1,1,2,1};
	private int[] runSequence = {5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12};
	private int[] kickSequence = {13,13,13,14,14,14,15,15,15,16,16,16};
	private int[] foulSequence = {17,17,17,18,18,18,19,19,19,20,20,20,19,19,19,18,18,18,17,17,17};
	public int[][] standFrames;
	public int[][] runFrames;
	public int[][] kickFrames;
	public int[][] foulFrames;
	public int kickLength=12;
	public int foulLength=21;
	/**
	 * These lengths must match the sequences above (39, 16, 12, 21), or the constructor loops read
	 * past their ends.
	 */
	private int standLength=39; 
	private int runLength=16; 
	private int rowStride=21;
	
	/**
	 * Construct and initialize game objects
	 * @throws IOException
	 */
	public MatchLogic (GameCanvas canvas, Screen screen) throws IOException {
		
		this.canvas = canvas;

		// Each of the nine rows offsets the shared sequence by rowStride: run frame 5 in row 2
		// becomes 5 + 2*21 = 47. The largest sequence value is 20, below 21, so rows never
		// overlap.
		standFrames=new int[9][standLength];
		runFrames=new int[9][runLength];
		kickFrames=new int[9][kickLength];
		foulFrames=new int[9][foulLength];
		for (int i=0;i<standLength;i++) {
			for (int row=0;row<9;row++) standFrames[row][i]=standSequence[i]+rowStride*row;
		}
		for (int i=0;i<runLength;i++) {
			for (int row=0;row<9;row++) runFrames[row][i]=runSequence[i]+rowStride*row;
		}	
		for (int i=0;i<kickLength;i++) {
			for (int row=0;row<9;row++) kickFrames[row][i]=kickSequence[i]+rowStride*row;
		}
		for (int i=0;i<foulLength;i++) {
			for (int row=0;row<9;row++) foulFrames[row][i]=foulSequence[i]+rowStride*row;
		}
		
		// load images
		playerImage = Image.createImage("/player1.png");
		opponentImage = Image.createImage("/player2.png");
		keeperImage = Image.createImage("/portiere.png");
		

		// instantiate goalkeepers
		homeKeeper = new Goalkeeper(canvas, this, keeperImage, 1);
		awayKeeper = new Goalkeeper(canvas, this, keeperImage, 2);

		// instantiate players
		homePlayer1 = new Player(canvas, this, playerImage, 1);
		homePlayer2 = new Player(canvas, this, playerImage, 1);
		homePlayer3 = new Player(canvas, this, playerImage, 1);
		awayPlayer1 = new Player(canvas, this, opponentImage, 2);
		awayPlayer2 = new Player(canvas, this, opponentImage, 2);
		awayPlayer3 = new Player(canvas, this, opponentImage, 2);
		createBall();
		
		// An attack starts only for a player whose cost is below this.
		interceptLimit = 1000000;
		
	}
	
	/**
	 * Create ball
	 * @throws IOException
	 */
	private void createBall() throws IOException {
		// instantiate ball
		ball = new Ball(canvas, this, "/palla.png");

		// insert ball at the bottom of the stack, it must be covered
		canvas.layers.insert(ball.sprite, 0);
	}
	
	/**
	 * Retrieve X position
	 * @param slot
	 * @return
	 */
	public final int getX(int slot) {
		// Positions are in hundredths of a pixel, as isHomePlayer2NearTop divides by 100. An
		// unknown slot gives 0.
		int result = 0;
		switch(slot) {
			case 1: result = homePlayer1.getX(); break;
			case 2: result = homePlayer2.getX(); break;
			case 3: result = homePlayer3.getX(); break;
			case 4: result = homeKeeper.getX(); break;
			case 5: result = awayPlayer1.getX(); break;
			case 6: result = awayPlayer2.getX(); break;
			case 7: result = awayPlayer3.getX(); break;
		    case 8: result = awayKeeper.getX(); break;
		}
		return result;
	}
	
	/**
	 * Retrieve Y position
	 * @param slot
	 * @return
	 */
	public final int getY(int slot) {
		int result = 0;
		switch(slot) {
			case 1: result = homePlayer1.getY(); break;
			case 2: result = homePlayer2.getY(); break;
			case 3: result = homePlayer3.getY(); break;
			case 4: result = homeKeeper.getY(); break;
			case 5: result = awayPlayer1.getY(); break;
			case 6: result = awayPlayer2.getY(); break;
			case 7: result = awayPlayer3.getY(); break;
		    case 8: result = awayKeeper.getY(); break;
	    }
		return result;
	}
	
	/**
	 * Retrieve status
	 * @param slot
	 * @return
	 */
	public final int getStatus(int slot) {
		// Keeper slots and unknown slots report status 0.
		int result = 0;
		switch(slot) {
			case 1: result = homePlayer1.status; break;
			case 2: result = homePlayer2.status; break;
			case 3: result = homePlayer3.status; break;
			case 5: result = awayPlayer1.status; break;
			case 6: result = awayPlayer2.status; break;
			case 7: result = awayPlayer3.status; break;
	    }
		return result;
	}
	
	/**
	 * Retrieve Player
	 * @param slot
	 * @return
	 */
	public final Player getPlayer(int slot) {
		// Slots 0, 4, 8 and any other value fall back to homePlayer1, so callers passing a keeper
		// or an empty holder act on homePlayer1.
		Player result = homePlayer1;
		switch(slot) {
			case 1: result = homePlayer1; break;
			case 2: result = homePlayer2; break;
			case 3: result = homePlayer3; break;
			case 5: result = awayPlayer1; break;
			case 6: result = awayPlayer2; break;
			case 7: result = awayPlayer3; break;
	    }
		return result;
	}
	
	/**
	 * Retrieve cell
	 * @param slot
	 * @return
	 */
	public final int getCell(int slot) {
		int result = 0;
		switch(slot) {
			case 1: result = homePlayer1.cell; break;
			case 2: result = homePlayer2.cell; break;
			case 3: result = homePlayer3.cell; break;
			case 4: result = homeKeeper.cell; break;
			case 5: result = awayPlayer1.cell; break;
			case 6: result = awayPlayer2.cell; break;
			case 7: result = awayPlayer3.cell; break;
		    case 8: result = awayKeeper.cell; break;
	    }
		return result;
	}
	
	/**
	 * Switch to the new player
	 * @param slot
	 */
	private void switchTo(int slot) {
		// A pending receiver or an empty holder blocks the switch.
		if (receiver != 0) return;
		// nobody holds the ball
		if (holder == 0) return;
		// select new player
		Player newPlayer = getPlayer(slot);
		newPlayer.locked = true;
		Player activePlayer = getPlayer(holder);
		activePlayer.setAction(activePlayer.cell, 2);
		// update receiver
		receiver = slot;
		// align players to ball
		alignTeams();
		canvas.resetClock();
		switched = true;
	}
	
	/**
	 * Choose the first player of the other team within range
	 * @param slot
	 * @return
	 */
	private int findBestTarget(int slot) {
		int targetSlot = slot;
		// 16000000 is 4000 squared, a 40 pixel radius in hundredths. Opponents are tried in slot
		// order and the first one inside the radius wins, not the nearest. Keepers are never
		// chosen.
		int minDistance = 16000000;
		int distance;
		// select players of the other team
		if (slot <= 4) {
			// slot 5
			distance = distanceSq(slot, 5);
			if (distance < minDistance) targetSlot = 5;
			else {
				// slot 6
				distance = distanceSq(slot, 6);
				if (distance < minDistance) targetSlot = 6;
				else {
					// slot 7
					distance = distanceSq(slot, 7);
					if (distance < minDistance) targetSlot = 7;
				}
			}
		}
		else {
			// slot 1
			distance = distanceSq(slot, 1);
			if (distance < minDistance) targetSlot = 1;
			else {
				// slot 2
				distance = distanceSq(slot, 2);
				if (distance < minDistance) targetSlot = 2;
				else {
					// slot 3
					distance = distanceSq(slot, 3);
					if (distance < minDistance) targetSlot = 3;
				}
			}
		}
		return targetSlot;
	}
	
	/**
	 * Kick the ball towards the player
	 * @param activePlayer
	 * @param slot
	 */
	private void kickTo(Player activePlayer, int slot) {
		// Only one pass at a time: while a receiver is set, further kicks are ignored.
		if (receiver != 0) return;

		int probability;
		Random generator = new Random();
		int casual = 0;
		// generate casual number
		probability = generator.nextInt() % 100;
		if (probability < 0) probability = -probability;
		// the pass may be intercepted by the other team
		if (slot < 5) {
			// A pass can fail only when the roll exceeds the passing side's pass rate. The other
			// side's intercept rate then decides whether it is redirected.
			if (probability > canvas.formation.probabilities[canvas.homeSide][canvas.formation.passRole]) {
				casual = generator.nextInt() % 100;
				if (casual < 0) casual = -casual;
				if (casual < canvas.formation.probabilities[canvas.awaySide][canvas.formation.interceptRole]) {
					// Looks for an opponent near the intended receiver, not near the kicker. With
					// none in range, the slot comes back unchanged and the pass still reaches the
					// team mate.
					slot = findBestTarget(slot);
				}
			}
		}
		else {
			if (probability > canvas.formation.probabilities[canvas.awaySide][canvas.formation.passRole]) {
				casual = generator.nextInt() % 100;
				if (casual < 0) casual = -casual;
				if (casual < canvas.formation.probabilities[canvas.homeSide][canvas.formation.interceptRole]) {
					slot = findBestTarget(slot);
				}
			}
		}
		// get pass direction from formation
		activePlayer.setAction(canvas.formation.chooseTarget(getX(slot), getY(slot), activePlayer.getX(), activePlayer.getY()), 2);
		Player newPlayer = getPlayer(slot);
		newPlayer.locked = true;
		receiver = slot;
	}
	
	/**
	 * Get the next player of the team
	 * @param team
	 */
	private void chooseNext(int team) {
		// new player
		int newSlot = 0;
		int y1, y2, y3;
		// only when no receiver is set
		if (receiver != 0) return;
		// team 1 is the home team
		if (team == 1) {
			y1 = getY(1);
			y2 = getY(2);
			y3 = getY(3);
			// Home picks the smallest y, nearest the top of the screen; the away branch picks the
			// largest y. Ties go to the higher slot.
			if (y1 < y2) {
				if (y1 < y3) newSlot = 1;
				else newSlot = 3;
			}
			else {
				if (y2 < y3) newSlot = 2;
				else newSlot = 3;
			}
		}
		else {
			y1 = getY(5);
			y2 = getY(6);
			y3 = getY(7);
			if (y1 > y2) {
				if (y1 > y3) newSlot = 5;
				else newSlot = 7;
			}
			else {
				if (y2 > y3) newSlot = 6;
				else newSlot = 7;
			}
		}
		Player nextPlayer = getPlayer(newSlot);
		nextPlayer.locked = true;
		receiver = newSlot;
		// give the ball to the new player
		releaseBall();
	}
	
	/**
	 * Reset the play state
	 */
	public final void resetPlay() {
		// away keeper holds the ball
		if (holder == 8) {
			awayKeeper.resetPlay();
			awayKeeper.ready = true;
			throwTimer = throwDelayTicks;
		}
		else {
			awayKeeper.ready = false;
		}
		// home keeper holds the ball
		if (holder == 4) {
			homeKeeper.resetPlay();
			homeKeeper.ready = true;
			throwTimer = throwDelayTicks;
		}
		else {
			homeKeeper.ready = false;
		}
		// For holders 0, 4 and 8 this is homePlayer1, which is then unlocked.
		Player oldPlayer = getPlayer(holder);
		oldPlayer.locked = false;
		ready = false;
		receiver = 0;
		// Keeper holders leave team targets as they are.
		switch (holder) {
			// home team
			case 1:
			case 2:
			case 3:
				setTeam(1, true);
				setTeam(2, false);
				break;
			// away team
			case 5:
			case 6:
			case 7:
				setTeam(2, true);
				setTeam(1, false);
				break;
		}
	}
	
	/**
	 * Restart action
	 */
	public final void resumePlay(int restart) {
		// shotPending is cleared first, so later calls return until prepareShot sets a new shot.
		if (shotPending == 0) return;
		shotPending = 0;
		canvas.resetClock();
		clearMarks();
		receiver = 0;
		// reset teams
		if (restart == 1) {
			setTeam(1, true);
			setTeam(2, false);
		}
		else {
			setTeam(2, true);
			setTeam(1, false);
		}
	}
	
	/**
	 * Start attack from center line
	 */
	public final void startAttack() {
		if (holder > 0) return;
		Random generator = new Random();
		// choose between left or right
		int side = generator.nextInt() % 2;
		int homeCost = homePlayer2.getCost();
		int awayCost = awayPlayer2.getCost();
		// Home is checked first, so it kicks off whenever homePlayer2's cost is below the limit,
		// whatever awayPlayer2's cost.
		if (homeCost < interceptLimit) {
			holder = 2;
			if (side == 0) kickTo(homePlayer2, 1);
			else kickTo(homePlayer2, 3);
			arrangeTeam(1, 1);
			canvas.resetClock();
		}
		else if (awayCost < interceptLimit) {
			holder = 6;
			if (side == 0) kickTo(awayPlayer2, 5);
			else kickTo(awayPlayer2, 7);
			arrangeTeam(2, 1);
			canvas.resetClock();
		}
	}
	
	/**
	 * Set formation to the player
	 * @param newFormation
	 */
	public final void setFormation(int newFormation) {
		if (newFormation == 1) {
			// Targets are in hundredths of a pixel. Formation 1 holds awayPlayer2 12 pixels above
			// the midline and homePlayer2 50 below; any other value swaps those distances.
			homePlayer1.setTarget(canvas.width * 3 / 4 * 100, (canvas.pitch.midY + 40) * 100);
			homePlayer2.setTarget(canvas.width / 2 * 100, (canvas.pitch.midY + 50) * 100);
			homePlayer3.setTarget(canvas.width / 4 * 100, (canvas.pitch.midY + 40) * 100);
			awayPlayer1.setTarget(canvas.width * 3 / 4 * 100, (canvas.pitch.midY - 30) * 100);
			awayPlayer2.setTarget(canvas.width / 2 * 100, (canvas.pitch.midY - 12) * 100);
			awayPlayer3.setTarget(canvas.width / 4 * 100, (canvas.pitch.midY - 30) * 100);
		}
		else {
			homePlayer1.setTarget(canvas.width * 3 / 4 * 100, (canvas.pitch.midY + 40) * 100);
			homePlayer2.setTarget(canvas.width / 2 * 100, (canvas.pitch.midY + 12) * 100);
			homePlayer3.setTarget(canvas.width / 4 * 100, (canvas.pitch.midY + 40) * 100);
			awayPlayer1.setTarget(canvas.width * 3 / 4 * 100, (canvas.pitch.midY - 30) * 100);
			awayPlayer2.setTarget(canvas.width / 2 * 100, (canvas.pitch.midY - 50) * 100);
			awayPlayer3.setTarget(canvas.width / 4 * 100, (canvas.pitch.midY - 30) * 100);
		}
	}
	
	/**
	 * Move the players
	 */
	private void updatePlayers() {
		homePlayer1.move();
		homePlayer3.move();
		// home player 2 walks by himself only while the sides walk back
		if (canvas.pitch.walkingBack) homePlayer2.move();
		awayPlayer1.move();
		awayPlayer2.move();
		awayPlayer3.move();
		
		// away ball holder not busy: pass the ball
		if (holder == 5 & !awayPlayer1.busy) chooseReceiver(5);
		if (holder == 6 & !awayPlayer2.busy) chooseReceiver(6);
		if (holder == 7 & !awayPlayer3.busy) chooseReceiver(7);
	}
	
	/**
	 * Update sprites
	 */
	public final void refreshSprites() {
		// While a keeper holds the ball, contacts are cleared every refresh, so no foul builds up
		// before the throw.
		if (holder == 4 | holder == 8) resetContacts();
		homeKeeper.refreshSprites();
		awayKeeper.refreshSprites();
		homePlayer1.refresh();
		homePlayer2.refresh();
		homePlayer3.refresh();
		awayPlayer1.refresh();
		awayPlayer2.refresh();
		awayPlayer3.refresh();
	}
	
	/**
	 * Update animation
	 */
	public final void animate() {
		homeKeeper.animate();
		awayKeeper.animate();
		homePlayer1.animate();
		homePlayer2.animate();
		homePlayer3.animate();
		awayPlayer1.animate();
		awayPlayer2.animate();
		awayPlayer3.animate();
	}
	
	/**
	 * Sync sprites
	 */
	public final void syncSprites() {
		homeKeeper.sync();
		awayKeeper.sync();
		homePlayer1.sync();
		homePlayer2.sync();
		homePlayer3.sync();
		awayPlayer1.sync();
		awayPlayer2.sync();
		awayPlayer3.sync();
	}
	
	/**
	 * Update layout
	 */
	public final void relayout() {
		homeKeeper.settle();
		awayKeeper.settle();
		homePlayer1.settle();
		homePlayer2.settle();
		homePlayer3.settle();
		awayPlayer1.settle();
		awayPlayer2.settle();
		awayPlayer3.settle();
	}
	
	public final void layoutKickoff(int winner) {
		canvas.pitch.queued = false;
		// set goalkeepers
		homeKeeper.setPosition(canvas.width/2-16, canvas.height-12);
		awayKeeper.setPosition(canvas.width/2, 25);
		// set ball
		ball.reset();
		// Winner 1 also sets targets and speeds, while winner 2 only places and faces players. Any
		// other value moves only the keepers and ball. homePlayer2 gets no target in either case.
		switch (winner) {
			case 1:
			// away team at the top
			awayPlayer1.setPosition(canvas.width * 3 / 4, 25);
			awayPlayer1.face(8);
			awayPlayer1.setTarget(awayPlayer1.getX(), (canvas.pitch.midY - 30) * 100);
			awayPlayer1.setSpeed(70);
			awayPlayer2.setPosition(canvas.width/2-15, 25);
			awayPlayer2.face(8);
			// The ball is reset first so awayPlayer2 heads for its new centre.
			awayPlayer2.setTarget(ball.getMidX(), ball.getMidY());
			awayPlayer2.setSpeed(90);
			awayPlayer3.setPosition(canvas.width/4, 25);
			awayPlayer3.face(8);
			awayPlayer3.setTarget(awayPlayer3.getX(), (canvas.pitch.midY - 30) * 100);
			awayPlayer3.setSpeed(70);
			// home team at the bottom
			homePlayer1.setPosition(canvas.width * 3 / 4, canvas.height-12);
			homePlayer1.face(0);
			homePlayer1.setTarget(homePlayer1.getX(), (canvas.pitch.midY + 30) * 100);
			homePlayer1.setSpeed(70);
			homePlayer2.setPosition(canvas.width/2+3, canvas.height-12);
			homePlayer2.face(0);
			homePlayer3.setPosition(canvas.width/4, canvas.height-12);
			homePlayer3.face(0);
			homePlayer3.setTarget(homePlayer3.getX(), (canvas.pitch.midY + 30) * 100);
			homePlayer3.setSpeed(70);
			break;
			case 2:
			// home team at the top
			homePlayer1.setPosition(canvas.width * 3 / 4, 25);
			homePlayer1.face(8);
			homePlayer2.setPosition(canvas.width/2-3, 25);
			homePlayer2.face(8);
			homePlayer3.setPosition(canvas.width/4, 25);
			homePlayer3.face(8);
			// away team at the bottom
			awayPlayer1.setPosition(canvas.width * 3 / 4, canvas.height-12);
			awayPlayer1.face(0);
			awayPlayer2.setPosition(canvas.width/2+15, canvas.height-12);
			awayPlayer2.face(0);
			awayPlayer3.setPosition(canvas.width/4, canvas.height-12);
			awayPlayer3.face(0);
			break;
		}
	}
	
	/**
	 * Steer home player 2 with the arrows
	 * @param dx
	 * @param dy
	 */
	public final void steer(int dx, int dy) {
		homePlayer2.steer(dx, dy);
		// stop action
		if (dx == 0 & dy == 0) return;
		homePlayer2.finishMove();
	}
	
	/**
	 * Aim the player towards the goal line
	 */
	private void prepareShot(Player shooter, int targetTeam) {
		// a shot is pending and the player already has status 2
		if (shotPending != 0) {
			// Keeps the aim already chosen while the shooter is still in status 2, so the random
			// offset is not rolled again each tick.
			if (shooter.status == 2) return;
		}
		int xDelta;
		// random horizontal offset from the center
		Random generator = new Random();
		// xDelta is -21..21. On a 176 pixel wide canvas, shotX lands between 67 and 109 pixels,
		// stored as 6700..10900.
		xDelta = generator.nextInt() % 22;
		shotX = (canvas.width / 2 + xDelta) * 100;
		// Aims 2 pixels beyond the target team's goal line. shotPending takes the target team's
		// number.
		if (targetTeam == 2) {
			shotY = (canvas.pitch.top-2) * 100;
			shotPending = 2;
		}
		else {
			shotY = (canvas.pitch.bottom+2) * 100;
			shotPending = 1;
		}
		shooter.setAction(canvas.formation.chooseTarget(shotX, shotY, shooter.getX(), shooter.getY()), 2);
	}
	
	
	/**
	 * Decide the next move of the home ball holder
	 */
	public final void decideMove(){
		int d1,d2;
		switch (holder) {
			case 1:
				d1 = distanceSq(1,2);
				d2 = distanceSq(1,3);
				// check goalkeeper
				if(awayKeeper.alert) prepareShot(homePlayer1, 2);
				// pass to the nearer team mate
				else if(d1 < d2) kickTo(homePlayer1,2);
				else kickTo(homePlayer1,3);
				break;
			case 2:
				d1 = distanceSq(2,1);
				d2 = distanceSq(2,3);
				if(awayKeeper.alert) prepareShot(homePlayer2, 2);
				// pass to the nearer team mate
				else if(d1 < d2) kickTo(homePlayer2,1);
				else kickTo(homePlayer2,3);
				break;
			case 3:
				d1 = distanceSq(3,1);
				d2 = distanceSq(3,2);
				if(awayKeeper.alert) prepareShot(homePlayer3, 2);
				// pass to the nearer team mate
				else if(d1 < d2) kickTo(homePlayer3,1);
				else kickTo(homePlayer3,2);
				break;
			// update goalkeeper
			case 4:
				// Setting 1 makes the next updateAi call count down to 0 and throw at once. This
				// holds unless the ball is in flight, a foul is set or the sides are walking back.
				throwTimer = 1;
				break;
		}
	}
	
	/**
	 * Send the team players to their formation slots
	 * @param team
	 * @param active
	 */
	public final void setTeam(int team, boolean active) {
		// Only slots 1 and 3 are sent on the home side; homePlayer2 is left to steering. Team
		// values other than 1 and 2 do nothing.
		if (team == 1) {
			canvas.formation.setSlot(active, 1, 1);
			homePlayer1.setTarget(canvas.formation.targetX, canvas.formation.targetY);
			canvas.formation.setSlot(active, 3, 1);
			homePlayer3.setTarget(canvas.formation.targetX, canvas.formation.targetY);
		}
		if (team == 2) {
			canvas.formation.setSlot(active, 5, 2);
			awayPlayer1.setTarget(canvas.formation.targetX, canvas.formation.targetY);
			canvas.formation.setSlot(active, 6, 2);
			awayPlayer2.setTarget(canvas.formation.targetX, canvas.formation.targetY);
			canvas.formation.setSlot(active, 7, 2);
			awayPlayer3.setTarget(canvas.formation.targetX, canvas.formation.targetY);
		}
	}
	
	/**
	 * Send both teams to their places for the side that holds the ball
	 */
	private void alignTeams() {
		// home team has the ball
		if (holder <= 4) {
			setTeam(1, true);
			setTeam(2, false);
		}
		// away team has the ball
		else {
			setTeam(2, true);
			setTeam(1, false);
		}
	}
	
	/**
	 * Calculate final position from exchange team
	 * @param team
	 */
	public final void arrangeTeam(int team, int formation) {
		int x1=0, y1=0, x2, y2, x3, y3;
		if (team == 1) {
			x2 = 0; y2 = 0; x3 = 0; y3 = 0;
			switch (formation) {
				case 1:
					x1 = canvas.width * 3 / 4 * 100;
					y1 = (canvas.pitch.top + 20) * 100;
					x2 = 0; 
					y2 = 0;
					x3 = canvas.width / 4 * 100;
					y3 = (canvas.pitch.top + 25) * 100;
					break;
			}
			homePlayer1.setTarget(x1, y1);
			homePlayer3.setTarget(x3, y3);
		}
		else {
			x1 = 0; y1 = 0; x2 = 0; y2 = 0; x3 = 0; y3 = 0;
			switch (formation) {
				case 1:
					x1 = canvas.width * 3 / 4 * 100;
					y1 = (canvas.pitch.bottom - 20) * 100;
					x2 = canvas.width / 2 * 100;
					y2 = (canvas.pitch.bottom - 20) * 100;
					x3 = canvas.width / 4 * 100;
					y3 = (canvas.pitch.bottom - 25) * 100;
					awayPlayer1.setTarget(x1, y1);
					awayPlayer2.setTarget(x2, y2);
					awayPlayer3.setTarget(x3, y3);
					break;
				case 2:
					canvas.formation.setSlot(true, 5, 2);
					awayPlayer1.setTarget(canvas.formation.targetX, canvas.formation.targetY);
					canvas.formation.setSlot(true, 6, 2);
					awayPlayer2.setTarget(canvas.formation.targetX, canvas.formation.targetY);
					canvas.formation.setSlot(true, 7, 2);
					awayPlayer3.setTarget(canvas.formation.targetX, canvas.formation.targetY);
					break;
			}
		}
	}
	
	/**
	 * Restart play when no player is busy
	 */
	public final void checkHold() {
		// all players are available
		boolean allFree = true;
		if (homePlayer1.busy) allFree = false;
		if (homePlayer2.busy) allFree = false;
		if (homePlayer3.busy) allFree = false;
		if (awayPlayer1.busy) allFree = false;
		if (awayPlayer2.busy) allFree = false;
		if (awayPlayer3.busy) allFree = false;
		// Play resumes only once all six outfield players are free; keepers are not checked.
		if (allFree) {
			// return to normal situation and resume
			canvas.pitch.walkingBack = false;
			canvas.pitch.pressure = 0;
			canvas.pitch.active = true;
			canvas.pitch.centerX = canvas.pitch.length / 2;
			homePlayer1.face(15);
			homePlayer2.face(0);
			homePlayer3.face(1);
			awayPlayer1.face(9);
			awayPlayer2.face(8);
			awayPlayer3.face(7);
			// lastScorer 2 gives the ball to homePlayer2; anything else gives it to awayPlayer2.
			if (canvas.pitch.lastScorer == 2) holder = 2;
			else holder = 6;
			ball.release();
			homeKeeper.ready = false;
			awayKeeper.ready = false;
		}
	}
	
	/**
	 * Measure distance from two players
	 * @param slot1
	 * @param slot2
	 * @return the squared distance
	 */
	private int distanceSq(int slot1, int slot2) {
		int x1, y1, x2, y2;
		x1 = getX(slot1);
		y1 = getY(slot1);
		x2 = getX(slot2);
		y2 = getY(slot2);
		// Stays within int only while each delta is below 32768 (about 327 pixels); at that size
		// the two squares together reach 2^31.
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}
	
	/**
	 * Avoid players overlapping 
	 * @param slot1
	 * @param slot2
	 */
	private void separatePlayers(int slot1, int slot2) {
		Random generator = new Random();
		boolean needCheck = false;
		int casual = 0;
		int x1 = getX(slot1);
		int y1 = getY(slot1);
		int x2 = getX(slot2);
		int y2 = getY(slot2);
		int deltaX = x2 - x1;
		Player player1 = getPlayer(slot1);
		Player player2 = getPlayer(slot2);
		//================================
		// refresh player 1 stop condition
		//================================
		// too near
		if (deltaX >= 0 & deltaX < 2000) {
			x1 -= (2000 - deltaX) / 2;
			needCheck = true;
		}
		if (deltaX < 0 & deltaX > -2000) {
			x1 += (2000 + deltaX) / 2;
			needCheck = true;
		}
		// actually set the new position
		if (needCheck) {
			player1.placeAt(x1, y1);
			player1.marked = true;
			// home player touching an away player
			if (slot1 < 4 & slot2 > 4) {
				player1.contacts++;
				if (player1.status == 0) player1.contacts += 5;
			}
			// Slot 2 is never charged the random extra contact as the first of a pair. The first
			// player uses the away side's contact rate and the second uses the home side's.
			if(slot1 != 2) {
				casual = generator.nextInt() % 100;
				if (casual < 0) casual = -casual;
				if (casual < canvas.formation.probabilities[canvas.awaySide][canvas.formation.contactRole]) {
					player1.contacts++;
				}
			}
		}
		//==================================
		// refresh player 2 after stop condition
		//==================================
		needCheck = false;
		// keepers are not moved
		if (slot2 != 4 & slot2 != 8) {
			if (deltaX >= 0 & deltaX < 2000) {
				x2 += (2000 - deltaX) / 2;
				needCheck = true;
			}
			if (deltaX < 0 & deltaX > -2000) {
				x2 -= (2000 + deltaX) / 2;
				needCheck = true;
			}
			// actually set the new position
			if (needCheck) {
				player2.placeAt(x2, y2);
				player2.marked = true;
				// home player touching an away player
				if (slot1 < 4 & slot2 > 4) {
					player2.contacts++;
					if (player2.status == 0) player2.contacts += 5;
				}
				casual = generator.nextInt() % 100;
				if (casual < 0) casual = -casual;
				if (casual < canvas.formation.probabilities[canvas.homeSide][canvas.formation.contactRole]) {
					player2.contacts++;
				}
			}
		}
	}
	
	/**
	 * Pass the ball on when more than one away player is marked
	 */
	private void checkPressure() {
		int marked = 0;
		// run only if away team has ball
		if (holder > 4 & holder < 8) {
			if (awayPlayer1.marked) marked++;
			if (awayPlayer2.marked) marked++;
			if (awayPlayer3.marked) marked++;
			// Two or more marked away players force the holder to pass; a single mark is handled
			// in updateAi.
			if (marked > 1) chooseReceiver(holder);
		}
	}
	
	/**
	 * Pass the ball to the team mate with the lower cost
	 */
	private void chooseReceiver(int slot) {
		// The team mate with the lower cost receives, with ties going to the higher slot. The
		// holder is stopped even if kickTo then ignores the pass because a receiver is already
		// set.
		int nearest = 0;
		int cost1 = 0;
		int cost2 = 0;
		switch (slot) {
			case 5:
				// cost of the two team mates
				cost1 = awayPlayer2.getCost();
				cost2 = awayPlayer3.getCost();
				// stop the player
				awayPlayer1.stop();
				// select nearest
				if (cost1 < cost2) nearest = 6;
				else nearest = 7;
				kickTo(awayPlayer1, nearest);
				break;
			case 6:
				// cost of the two team mates
				cost1 = awayPlayer1.getCost();
				cost2 = awayPlayer3.getCost();
				// stop the player
				awayPlayer2.stop();
				// select nearest	
				if (cost1 < cost2) nearest = 5;
				else nearest = 7;
				kickTo(awayPlayer2, nearest);
				break;
			case 7:
				// stop the player
				awayPlayer3.stop();
				// cost of the two team mates
				cost1 = awayPlayer1.getCost();
				cost2 = awayPlayer2.getCost();
				// select nearest
				if (cost1 < cost2) nearest = 5;
				else nearest = 6;
				kickTo(awayPlayer3, nearest);
				break;
		}
	}
	
	/**
	 * Stand the other team off the position of the slot
	 * @param slot
	 */
	private void standTeamOff(int slot) {
		int xTo = getX(slot);
		int yTo = getY(slot);
		// home slot: away team moves
		if (slot <= 4) {
			awayPlayer1.standOff(xTo, yTo);
			awayPlayer2.standOff(xTo, yTo);
			awayPlayer3.standOff(xTo, yTo);
		}
		// away slot: home team moves
		else {
			homePlayer1.standOff(xTo, yTo);
			homePlayer2.standOff(xTo, yTo);
			homePlayer3.standOff(xTo, yTo);
		}
	}
	
	/**
	 * Set the fouled player, reset all players and move the other team to it
	 * @param slot
	 */
	public final void setFouled(int slot) {
		fouled = slot;
		canvas.resetClock();
		switch (slot) {
			case 1: homePlayer1.setAction(homePlayer1.cell, 3); break;
			case 2: homePlayer2.setAction(homePlayer2.cell, 3); break;
			case 3: homePlayer3.setAction(homePlayer3.cell, 3); break;
			case 5: awayPlayer1.setAction(awayPlayer1.cell, 3); break;
			case 6: awayPlayer2.setAction(awayPlayer2.cell, 3); break;
			case 7: awayPlayer3.setAction(awayPlayer3.cell, 3); break;
		}
		// Counters are cleared so the contacts behind this foul cannot trigger another.
		resetContacts();
		homePlayer1.stop();
		homePlayer2.stop();
		homePlayer3.stop();
		awayPlayer1.stop();
		awayPlayer2.stop();
		awayPlayer3.stop();
		homePlayer1.setAction(homePlayer1.cell, 0);
		homePlayer2.setAction(homePlayer2.cell, 0);
		homePlayer3.setAction(homePlayer3.cell, 0);
		awayPlayer1.setAction(awayPlayer1.cell, 0);
		awayPlayer2.setAction(awayPlayer2.cell, 0);
		awayPlayer3.setAction(awayPlayer3.cell, 0);
		standTeamOff(slot);
	}
	
	/**
	 * Check the contacts of the players against the limit
	 */
	private void checkContacts() {
		if (homePlayer1.contacts > contactLimit && holder == 1) setFouled(1);
		if (homePlayer2.contacts > contactLimit && holder == 2) setFouled(2);
		if (homePlayer3.contacts > contactLimit && holder == 3) setFouled(3);
		if (awayPlayer1.contacts > contactLimit && holder == 5) setFouled(5);
		if (awayPlayer2.contacts > contactLimit && holder == 6) setFouled(6);
		if (awayPlayer3.contacts > contactLimit && holder == 7) setFouled(7);
		// Reached only when no holder was over the limit, so this pass just zeroes other players
		// over it without calling a foul.
		if (fouled == 0) {
			if (homePlayer1.contacts > contactLimit) {
				homePlayer1.contacts = 0;
				if (holder == 1) setFouled(1);
			}
			if (awayPlayer1.contacts > contactLimit) {
				awayPlayer1.contacts = 0;
				if (holder == 5) setFouled(5);
			}
			if (awayPlayer2.contacts > contactLimit) {
				awayPlayer2.contacts = 0;
				if (holder == 6) setFouled(6);
			}
			if (homePlayer2.contacts > contactLimit) {
				homePlayer2.contacts = 0;
				if (holder == 2) setFouled(2);
			}
			if (homePlayer3.contacts > contactLimit) {
				homePlayer3.contacts = 0;
				if (holder == 3) setFouled(3);
			}
			if (awayPlayer3.contacts > contactLimit) {
				awayPlayer3.contacts = 0;
				if (holder == 7) setFouled(7);
			}
		}
		// While a foul is set, even one from an earlier tick, every counter is cleared on each
		// call, so contacts cannot build up until checkFouled clears it.
		if (fouled > 0) resetContacts();
	}
	
	/**
	 * Automatic play for the keepers and the away team
	 */
	public final void updateAi() {
		checkContacts();
		checkPressure();
		if (!ball.inFlight & fouled == 0) {
			switch (holder) {
				case 1:
					return;
				case 4:
					// Walking back cancels the countdown, so the keeper waits until a new delay is
					// armed, as resetPlay does.
					if (canvas.pitch.walkingBack) throwTimer = 0;
					if (throwTimer > 0) {
						throwTimer--;
						// Counts only calls with the ball at rest and no foul, so the 50 ticks set
						// by resetPlay mean 50 such calls.
						if (throwTimer <= 0) {
							chooseNext(1);
							return;
						}
					}
					break;
				case 5:
					if (homeKeeper.alert) {
						prepareShot(awayPlayer1, 1);
						return;
					}
					if (awayPlayer1.marked) {
						chooseReceiver(5);
						return;
					}
					break;
				case 6:
					if (homeKeeper.alert) {
						prepareShot(awayPlayer2, 1);
						return;
					}
					if (awayPlayer2.marked) {
						chooseReceiver(6);
						return;
					}
					break;
				case 7:
					if (homeKeeper.alert) {
						prepareShot(awayPlayer3, 1);
						return;
					}
					if (awayPlayer3.marked) {
						chooseReceiver(7);
						return;
					}
					break;
				case 8:
					if (canvas.pitch.walkingBack) throwTimer = 0;
					if (throwTimer > 0) {
						throwTimer--;
						if (throwTimer <= 0) chooseNext(2);
					}
					break;
			}
		}
	}
	
	/**
	 * Clear the fouled slot when the fouled player left status 3
	 */
	public final void checkFouled() {
		// A keeper in possession ends any foul at once. Otherwise a foul clears only with no
		// switch queued and once the fouled player leaves status 3.
		if (holder == 4 | holder == 8) {
			fouled = 0;
			return;
		}
		if (queued == 0) {
			switch (fouled) {
				case 1: if (homePlayer1.status != 3) fouled = 0; break;
				case 2: if (homePlayer2.status != 3) fouled = 0; break;
				case 3: if (homePlayer3.status != 3) fouled = 0; break;
				case 5: if (awayPlayer1.status != 3) fouled = 0; break;
				case 6: if (awayPlayer2.status != 3) fouled = 0; break;
				case 7: if (awayPlayer3.status != 3) fouled = 0; break;
			}
		}
	}
	
	private void resetMarked() {
		homePlayer1.marked = false;
		homePlayer2.marked = false;
		homePlayer3.marked = false;
		awayPlayer1.marked = false;
		awayPlayer2.marked = false;
		awayPlayer3.marked = false;
	}
	
	public final void resetContacts() {
		homePlayer1.contacts = 0;
		homePlayer2.contacts = 0;
		homePlayer3.contacts = 0;
		awayPlayer1.contacts = 0;
		awayPlayer2.contacts = 0;
		awayPlayer3.contacts = 0;
	}
	
	/**
	 * Update the match for one tick
	 */
	public final void update() {
		// handle a queued switch
		if (queued != 0) {
			// A switch to the current holder is dropped. queued is cleared either way, so a switch
			// refused by switchTo (pass under way or no holder) is lost, not retried.
			if (holder != queued) {
				switchTo(queued);
				canvas.resetClock();
			}
			queued = 0;
			resetContacts();
			refreshed = true;
			ready = true;
		}
		updatePlayers();
		// Marks are cleared before separateAll sets them again, so marked reflects only this
		// tick's separations.
		resetMarked();
		// While the sides walk back, players are not separated and no contacts or marks are
		// recorded.
		if (!canvas.pitch.walkingBack) separateAll();
	}
	
	/**
	 * Separate every pair of players that are too near
	 */
	private void separateAll() {
		for (int first = 1; first < 8; first++) {
			for (int second = first + 1; second < 9; second++) {
				// Slot 4 is never the first of a pair and slot 8 cannot be, so neither keeper is
				// ever pushed; of the 28 pairs, the four starting at slot 4 are skipped. 4000000
				// is 2000 squared, so only players closer than 2000 units (20 pixels) are
				// separated.
				if (first != 4 && distanceSq(first, second) < 4000000) separatePlayers(first, second);
			}
		}
	}
	
	public final void clearMarks() {
		homePlayer1.locked = false;
		homePlayer2.locked = false;
		homePlayer3.locked = false;
		awayPlayer1.locked = false;
		awayPlayer2.locked = false;
		awayPlayer3.locked = false;
	}
	
	public final void releaseBall() {
		// Does nothing with no receiver. receiver stays set, so holder equals receiver afterwards.
		if (receiver > 0) {
			holder = receiver;
			ball.moveTo(getX(holder), getY(holder));
		}
	}
	
	/**
	 * Check for reset of the idle players
	 */
	public final void checkIdleHold() {
		Player activePlayer;
		Player newPlayer;
		if (ball.inFlight) return;
		// the receiver is not the ball holder
		if (holder != receiver) {
			activePlayer = getPlayer(holder);
			// If the holder finished its action while the receiver still waits locked, the pass is
			// cancelled so another can start.
			if (activePlayer.status == 0) {
				// stop waiting and release the receiver
				if (receiver > 0) {
					newPlayer = getPlayer(receiver);
					if (newPlayer.locked) {
						newPlayer.locked = false;
						receiver = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Hand the ball to the other side when the possession clock runs out
	 */
	public final void handOver() {
		canvas.timer = 18000;
		canvas.pitch.timeUp = 20;
		// pass to the other side
		if (holder <= 4) {
			if (holder > 0) {
				kickTo(getPlayer(holder), 6);
			}
		}
		else {
			kickTo(getPlayer(holder), 2);
		}
	}
	
	/**
	 * Check if home player 2 is in the top third
	 */
	public final boolean isHomePlayer2NearTop() {
		// For a 208 pixel tall canvas this is true below y 69 pixels.
		return getY(2) / 100 < canvas.height/3;
	}
	
	/**
	 * Check if home player 2 is in the bottom third
	 */
	public final boolean isHomePlayer2NearBottom() {
		return getY(2) / 100 > canvas.height*2/3;
	}
	
}
