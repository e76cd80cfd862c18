import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.ImagePlus;

import org.junit.Test;

public class ColSegStartTest {

	/**
	 * The plug-in opens its frame on an image from a file and converts it to L*a*b*: sRGB red is
	 * L* 53.24, a* 80.09, b* 67.20, and white is L* 100 with a* and b* 0.
	 */
	@Test
	public void opensFrameWithLabChannels() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(20, 10, 0xffffff, new int[] { 0, 0, 10, 10, 0xff0000 }));
		assertNotNull(frame);
		assertEquals("Color Segmentation.", frame.getTitle());
		ImagePlus[] lab = ColSeg_.getImpLabOrig();
		assertEquals(53.24, lab[0].getProcessor().getf(5, 5), 0.05);
		assertEquals(80.09, lab[1].getProcessor().getf(5, 5), 0.05);
		assertEquals(67.20, lab[2].getProcessor().getf(5, 5), 0.05);
		assertEquals(100, lab[0].getProcessor().getf(15, 5), 0.05);
		assertEquals(0, lab[1].getProcessor().getf(15, 5), 0.05);
		assertEquals(0, lab[2].getProcessor().getf(15, 5), 0.05);
	}
}
