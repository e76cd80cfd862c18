/**
 * The objects that LabelImage found: a label matrix indexed [x][y], 0 outside every object, and
 * the pixel count of each label (entry 0 is no object).
 */
public class ConnectedObjects {

	private int[][] matrix;
	private int[] labels;

	public ConnectedObjects(int[][] matrix, int[] labels) {
		this.matrix = matrix;
		this.labels = labels;
	}

	public int[][] getMatrix() {
		return matrix;
	}

	public int getMatrix(int x, int y) {
		return matrix[x][y];
	}

	public void setMatrix(int x, int y, int value) {
		matrix[x][y] = value;
	}

	public int[] getLabels() {
		return labels;
	}
}
