import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.awt.Color;
import java.awt.Rectangle;

import org.junit.Test;

public class PostProcessTest {

	private static final int BLUE = ColSegTestHelper.BLUE, RED = ColSegTestHelper.RED, GREEN = ColSegTestHelper.GREEN;

	/**
	 * Each foreground object is outlined in its class's color on the image and listed in the ROI
	 * Manager, which a second Process empties first.
	 */
	@Test
	public void outlinesForegroundObjects() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(40, 20, new int[] { 2, 2, 8, 8, RED }, new int[] { 20, 5, 10, 6, GREEN });
		ColSegTestHelper.process(frame);
		ColSegTestHelper.process(frame);
		assertEquals(2, RoiManager.getInstance().getCount());
		Roi[] rois = ColSeg_.getImp().getOverlay().toArray();
		assertEquals(2, rois.length);
		assertEquals(new Rectangle(2, 2, 8, 8), rois[0].getBounds());
		assertEquals(Color.RED, rois[0].getStrokeColor());
		assertEquals(new Rectangle(20, 5, 10, 6), rois[1].getBounds());
		assertEquals(Color.GREEN, rois[1].getStrokeColor());
	}

	/**
	 * Objects smaller than "Size >" take the background's color.
	 */
	@Test
	public void sizeFilterRemovesSmallObjects() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 20, new int[] { 2, 2, 10, 10, RED }, new int[] { 20, 2, 3, 3, RED });
		ColSegFrame.minSizeFilterText.setText("20");
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(5, 5));
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(21, 3));
	}

	/**
	 * Objects less round than "Roundness >" take the background's color.
	 */
	@Test
	public void roundnessFilterRemovesElongatedObjects() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 30, new int[] { 2, 2, 10, 10, RED }, new int[] { 20, 2, 2, 20, RED });
		ColSegFrame.roundnessFilterText.setText("0.5");
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(5, 5));
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(20, 10));
	}

	/**
	 * A hole in an object takes the object's color.
	 */
	@Test
	public void fillHolesFillsObjectHoles() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 20, new int[] { 2, 2, 12, 12, RED }, new int[] { 6, 6, 4, 4, BLUE });
		ColSegFrame.fillHolesCB.setSelected(true);
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(7, 7));
	}

	/**
	 * A gap narrower than the morphology radius between two parts of an object is closed.
	 */
	@Test
	public void morphologyClosesNarrowGap() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 20, new int[] { 2, 2, 6, 12, RED }, new int[] { 9, 2, 6, 12, RED });
		ColSegFrame.morphoCloseText.setText("2");
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(8, 8));
		assertEquals(ColSegTestHelper.swatch(2), ColSegTestHelper.segmented(20, 8));
	}

	/**
	 * An object made of both foregrounds takes the color of the larger part.
	 */
	@Test
	public void mergeForegroundsTakesLargerPart() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 20, new int[] { 2, 2, 10, 10, RED }, new int[] { 12, 2, 3, 10, GREEN },
				new int[] { 20, 2, 4, 4, GREEN });
		ColSegFrame.mergeForegroundsCB.setSelected(true);
		ColSegTestHelper.process(frame);
		assertEquals(ColSegTestHelper.swatch(0), ColSegTestHelper.segmented(13, 5));
		assertEquals(ColSegTestHelper.swatch(1), ColSegTestHelper.segmented(21, 3));
	}

	/**
	 * Two round blobs joined at a narrow neck are cut apart by a red line.
	 */
	@Test
	public void splitCellsCutsAtNeck() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(60, 40, new int[] { 4, 4, 24, 24, RED, 1 }, new int[] { 26, 4, 24, 24, RED, 1 });
		ColSegFrame.splitCellsCB.setSelected(true);
		ColSegFrame.splitCellsSizeText.setText("200");
		ColSegFrame.splitCellsRoundnessText.setText("0.9");
		ColSegTestHelper.process(frame);
		ImagePlus imp = ColSeg_.getImp();
		assertEquals(2, LabelImage.labelImage(ColSegFrame.segmentedColor, imp.getWidth(), imp.getHeight(), 8,
				ColSegFrame.colorSelection[0].getColorIcon().getColor().getRGB()).getLabels().length - 1);
		assertEquals(Color.red.getRGB(), ColSegFrame.segmentedColor[16 * imp.getWidth() + 28]);
	}

	/**
	 * The post-processing of the IMCB build filters by size on the same classes.
	 */
	@Test
	public void imcbPostProcessingFiltersBySize() throws Exception {
		ColSegTestHelper.startPicked(30, 20, new int[] { 2, 2, 10, 10, RED }, new int[] { 20, 2, 3, 3, RED });
		ColSegFrame.minSizeFilterText.setText("20");
		double[][] dist = new double[4][];
		ColSegFrame.segmentedColor = new Processor(0, ColSeg_.getImpLabOrig(), ColSegFrame.colorSelection).process(dist);
		int[] segmented = new PostProcessorForIMCB().postProcess(dist);
		assertEquals(ColSegTestHelper.swatch(0), segmented[5 * 30 + 5] & 0xffffff);
		assertEquals(ColSegTestHelper.swatch(2), segmented[3 * 30 + 21] & 0xffffff);
	}
}
