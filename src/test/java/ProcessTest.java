import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;

import org.junit.Test;

public class ProcessTest {

	/**
	 * Each pixel of "Segmented" takes the swatch color of the nearest class.
	 */
	@Test
	public void processShowsClassColors() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(30, 20, ColSegTestHelper.BLUE,
				new int[] { 0, 0, 10, 20, ColSegTestHelper.RED }, new int[] { 10, 0, 10, 20, 0xc86464 }));
		ColSegTestHelper.pick(0, 5, 5);
		ColSegTestHelper.pick(2, 25, 5);
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(5, 5));
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(15, 5));
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(25, 5));
	}

	/**
	 * Process needs a foreground and a background.
	 */
	@Test
	public void processWithoutForegroundOrBackgroundShowsError() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(20, 20, ColSegTestHelper.BLUE));
		ColSegTestHelper.pick(2, 5, 5);
		assertEquals("Error. Foreground color not selected...", ColSegTestHelper.processMessage(frame));
		ColSegTestHelper.pick(1, 5, 5);
		ColSegTestHelper.pick(2, 5, 5);
		assertEquals("Error. Background color not selected...", ColSegTestHelper.processMessage(frame));
	}

	/**
	 * A light patch of the dark foreground's hue is foreground with "Color only" and background
	 * (light gray) with "Color & intensity".
	 */
	@Test
	public void colorOnlyIgnoresIntensity() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(30, 10, 0xc8c8c8,
				new int[] { 0, 0, 10, 10, 0x3c2828 }, new int[] { 10, 0, 10, 10, 0xf0a0a0 }));
		ColSegTestHelper.pick(0, 5, 5);
		ColSegTestHelper.pick(2, 25, 5);
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(15, 5));
		JComboBox<?> colorOnly = ColSegTestHelper.field(frame, "colorOnlyCB");
		colorOnly.setSelectedIndex(1);
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(15, 5));
	}

	/**
	 * With a median of radius 1, a lone foreground pixel in the background is background; with the
	 * size cleared again it is foreground.
	 */
	@Test
	public void medianSmoothingRemovesLonePixel() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 20, new int[] { 0, 0, 10, 20, ColSegTestHelper.RED },
				new int[] { 20, 10, 1, 1, ColSegTestHelper.RED });
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(20, 10));
		JFormattedTextField smoothing = ColSegTestHelper.field(frame, "smoothingText");
		smoothing.setText("1");
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(20, 10));
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(5, 5));
		smoothing.setText("");
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(20, 10));
	}

	/**
	 * A polygon drawn with the polygon tool limits the result: pixels outside it are white.
	 */
	@Test
	public void polygonLimitsResult() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 20, new int[] { 0, 0, 10, 20, ColSegTestHelper.RED });
		IJ.setTool("polygon");
		ColSeg_.getImp().setRoi(new PolygonRoi(new int[] { 2, 20, 20, 2 }, new int[] { 2, 2, 18, 18 }, 4, Roi.POLYGON));
		ColSegTestHelper.click(ColSeg_.getImp().getCanvas(), 5, 5, 0, MouseEvent.MOUSE_CLICKED);
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.WHITE, ColSegTestHelper.segmented(1, 1));
		assertEquals(ColSegTestHelper.WHITE, ColSegTestHelper.segmented(25, 5));
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(5, 5));
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(15, 5));
	}

	/**
	 * Once the frame has moved to a second image of another size, sampling and Process use that
	 * image's own L*a*b* channels.
	 */
	@Test
	public void processesImageThatFrameMovedTo() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(24, 18, ColSegTestHelper.GREEN));
		ColSegTestHelper.open(ColSegTestHelper.image(30, 20, ColSegTestHelper.BLUE,
				new int[] { 0, 0, 10, 20, ColSegTestHelper.RED }));
		ColSegTestHelper.focus(frame);
		ColSegTestHelper.pick(0, 5, 5);
		ColSegTestHelper.pick(2, 25, 5);
		ColSegTestHelper.process(frame);
		ImagePlus segmented = WindowManager.getImage(ColSegFrame.SEGMENTED_TITLE);
		assertEquals(30, segmented.getWidth());
		assertEquals(20, segmented.getHeight());
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(5, 5));
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(25, 5));
	}
}
