import java.util.Arrays;

/**
 * Labels the connected objects of one color.
 */
public class LabelImage {

	/**
	 * Groups the pixels equal to rgb into 8-connected (or, for connectivity 4, 4-connected)
	 * objects labelled 1, 2, 3... in a column-by-column scan. Each object is filled from a stack of
	 * pixel indices, not by recursion, so large objects do not overflow the call stack.
	 */
	public static ConnectedObjects labelImage(int[] pixels, int width, int height, int connectivity, int rgb) {
		int[][] matrix = new int[width][height];
		int[] sizes = new int[16];
		int label = 0;
		// every pixel is labelled before it is pushed, so it is pushed at most once
		int[] stack = new int[width * height];

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (matrix[x][y] != 0 || pixels[y * width + x] != rgb) {
					continue;
				}
				label++;
				if (label == sizes.length) {
					sizes = Arrays.copyOf(sizes, 2 * label);
				}
				matrix[x][y] = label;
				int top = 0;
				stack[top++] = y * width + x;
				while (top > 0) {
					int p = stack[--top];
					int px = p % width;
					int py = p / width;
					sizes[label]++;
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							if (connectivity == 4 && dx != 0 && dy != 0) {
								continue;
							}
							int nx = px + dx;
							int ny = py + dy;
							if (nx >= 0 && nx < width && ny >= 0 && ny < height && matrix[nx][ny] == 0
									&& pixels[ny * width + nx] == rgb) {
								matrix[nx][ny] = label;
								stack[top++] = ny * width + nx;
							}
						}
					}
				}
			}
		}
		return new ConnectedObjects(matrix, Arrays.copyOf(sizes, label + 1));
	}
}
