import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.Rectangle;

import org.junit.Test;

public class LabelImageTest {

	/* a diagonal of four pixels from corner to corner of the image */
	private static final int[] PIXELS = {
			1, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 1, 0,
			0, 0, 0, 1 };

	private static PolygonRoi outline(ConnectedObjects co, int x, int y) {
		WandForLabelledMatrix w = new WandForLabelledMatrix(co.getMatrix());
		w.setLabel(co.getMatrix(x, y));
		w.autoOutline(x, y);
		return new PolygonRoi(w.xpoints, w.ypoints, w.npoints, Roi.TRACED_ROI);
	}

	/**
	 * Pixels touching at a corner are one object with 8-connectivity and apart with 4.
	 */
	@Test
	public void labelsCornerNeighboursByConnectivity() {
		ConnectedObjects co = LabelImage.labelImage(PIXELS, 4, 4, 8, 1);
		assertArrayEquals(new int[] { 0, 4 }, co.getLabels());
		co = LabelImage.labelImage(PIXELS, 4, 4, 4, 1);
		assertArrayEquals(new int[] { 0, 1, 1, 1, 1 }, co.getLabels());
		assertNotEquals(co.getMatrix(0, 0), co.getMatrix(1, 1));
		assertEquals(0, co.getMatrix(1, 0));
	}

	/**
	 * A large object is labelled without running out of stack.
	 */
	@Test
	public void labelsLargeObject() {
		assertEquals(1000 * 1000, LabelImage.labelImage(new int[1000 * 1000], 1000, 1000, 8, 0).getLabels()[1]);
	}

	/**
	 * An 8-connected object on the image border is traced whole: the outline covers exactly its
	 * pixels, has its bounds and one vertex per change of direction.
	 */
	@Test
	public void tracesDiagonalObjectOnBorder() {
		ConnectedObjects co = LabelImage.labelImage(PIXELS, 4, 4, 8, 1);
		PolygonRoi roi = outline(co, 0, 0);
		assertEquals(new Rectangle(0, 0, 4, 4), roi.getBounds());
		assertEquals(16, roi.getNCoordinates());
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				assertEquals(x + "," + y, PIXELS[y * 4 + x] == 1, roi.contains(x, y));
			}
		}
	}

	/**
	 * A one-pixel object is the square of its four corners.
	 */
	@Test
	public void tracesOnePixelObject() {
		ConnectedObjects co = LabelImage.labelImage(new int[] { 0, 0, 0, 0, 1, 0 }, 3, 2, 8, 1);
		WandForLabelledMatrix w = new WandForLabelledMatrix(co.getMatrix());
		w.setLabel(1);
		w.autoOutline(1, 1);
		assertEquals(4, w.npoints);
		assertArrayEquals(new int[] { 1, 2, 2, 1 }, java.util.Arrays.copyOf(w.xpoints, 4));
		assertArrayEquals(new int[] { 1, 1, 2, 2 }, java.util.Arrays.copyOf(w.ypoints, 4));
	}
}
