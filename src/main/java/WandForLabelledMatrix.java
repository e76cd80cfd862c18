import java.util.Arrays;

/**
 * Traces the outline of one object of a label matrix (indexed [x][y]) as ImageJ's wand traces a
 * selection: vertices on pixel corners, one per change of direction.
 */
public class WandForLabelledMatrix {

	/* directions: right, down, left, up; adding 1 turns right (clockwise on screen) */
	private static final int[] DX = { 1, 0, -1, 0 };
	private static final int[] DY = { 0, 1, 0, -1 };
	/* the pixel ahead on the left, relative to the corner, for each direction */
	private static final int[] LEFT_X = { 0, 0, -1, -1 };
	private static final int[] LEFT_Y = { -1, 0, 0, -1 };

	public int npoints;
	public int[] xpoints = new int[100];
	public int[] ypoints = new int[100];

	private int[][] matrix;
	private int label;

	public WandForLabelledMatrix(int[][] matrix) {
		this.matrix = matrix;
	}

	public void setLabel(int label) {
		this.label = label;
	}

	/**
	 * Traces the outer boundary of the object with the label from (x, y), its first pixel in a
	 * column-by-column scan, so the pixels left of and above it lie outside. The walk follows the
	 * pixel edges clockwise with the object on its right. It turns left to an object pixel ahead
	 * on the left, so pixels touching at a corner are traced as one object, goes straight along an
	 * object pixel ahead on the right, and turns right otherwise.
	 */
	public void autoOutline(int x, int y) {
		int startX = x;
		int startY = y;
		int direction = 0;
		npoints = 0;
		addPoint(x, y);
		while (true) {
			x += DX[direction];
			y += DY[direction];
			// the start corner has one object pixel beside it, so the walk passes it once
			if (x == startX && y == startY) {
				return;
			}
			int newDirection = (direction + 1) % 4;
			if (inside(x + LEFT_X[direction], y + LEFT_Y[direction])) {
				newDirection = (direction + 3) % 4;
			} else if (inside(x + LEFT_X[newDirection], y + LEFT_Y[newDirection])) {
				// the pixel ahead on the right
				newDirection = direction;
			}
			if (newDirection != direction) {
				addPoint(x, y);
				direction = newDirection;
			}
		}
	}

	private boolean inside(int x, int y) {
		return x >= 0 && y >= 0 && x < matrix.length && y < matrix[0].length && matrix[x][y] == label;
	}

	private void addPoint(int x, int y) {
		if (npoints == xpoints.length) {
			xpoints = Arrays.copyOf(xpoints, 2 * npoints);
			ypoints = Arrays.copyOf(ypoints, 2 * npoints);
		}
		xpoints[npoints] = x;
		ypoints[npoints] = y;
		npoints++;
	}
}
