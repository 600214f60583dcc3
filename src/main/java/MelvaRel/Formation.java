package MelvaRel;

import java.util.Random;

public final class Formation {

	private GameCanvas canvas;

	// columns of probabilities
	public int passRole = 0;
	public int interceptRole = 1;
	public int contactRole = 2;
	// percent by side (home, away) and role: clean pass, taking a pass, contact toward a foul
	public int[][] probabilities = {{75, 40, 30}, {70, 45, 35}};
	// place given by setSlot, hundredths
	public int targetX = 0;
	public int targetY = 0;
	// sine of the 16 directions, percent
	private int[] sine = {0, 38, 71, 92, 100, 92, 71, 38, 0, -38, -71, -92, -100, -92, -71, -38};

	public Formation(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Direction from a point towards another
	 * @param xTo
	 * @param yTo
	 * @param x
	 * @param y
	 * @return the cell, 0 up the screen, clockwise
	 */
	public final int chooseTarget(int xTo, int yTo, int x, int y) {
		int result = 0;
		int best = Integer.MIN_VALUE;
		int product;
		for (int cell = 0; cell < 16; cell++) {
			// This is the dot product with each unit direction, and the best-aligned cell wins.
			// When both points are equal, every product is 0 and cell 0 is returned.
			product = (xTo - x) * stepX(cell, 100) + (yTo - y) * stepY(cell, 100);
			if (product > best) {
				best = product;
				result = cell;
			}
		}
		return result;
	}

	/**
	 * Horizontal part of a step
	 * @param cell
	 * @param length hundredths
	 * @return hundredths
	 */
	public final int stepX(int cell, int length) {
		// Integer division truncates. For example, stepX(2, 150) = 71 * 150 / 100 = 106.
		return sine[cell] * length / 100;
	}

	/**
	 * Vertical part of a step
	 * @param cell
	 * @param length hundredths
	 * @return hundredths
	 */
	public final int stepY(int cell, int length) {
		// Cosine is the sine four cells on. It is negated because screen y grows downward, so cell
		// 0 gives -length.
		return -sine[(cell + 4) % 16] * length / 100;
	}

	/**
	 * Random place of the slot in its lane, in the half its team attacks when active
	 * @param active
	 * @param slot
	 * @param team
	 */
	public final void setSlot(boolean active, int slot, int team) {
		Random generator = new Random();
		// nextInt() % 10 lies in -9 to 9, so the lane is shifted by up to 9 pixels either way.
		int spread = generator.nextInt() % 10;
		// The divisor must be positive, so midY has to sit more than 4 pixels below top.
		int depth = generator.nextInt() % (canvas.pitch.midY - canvas.pitch.top - 4);
		if (depth < 0) depth = -depth;
		// slots 1 and 5 right, 2 and 6 middle, 3 and 7 left
		targetX = (canvas.width * (4 - slot % 4) / 4 + spread) * 100;
		// the home team attacks the top goal
		if (active == (team == 1)) targetY = (canvas.pitch.midY - depth) * 100;
		else targetY = (canvas.pitch.midY + depth) * 100;
	}

}
