import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;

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

	/**
	 * A grey image is read through its grey values: its white is L* 100 and is picked as white.
	 */
	@Test
	public void convertsGreyImage() throws Exception {
		ByteProcessor bp = new ByteProcessor(20, 10);
		bp.setValue(255);
		bp.fill();
		ColSegTestHelper.start(bp);
		assertEquals(100, ColSeg_.getImpLabOrig()[0].getProcessor().getf(5, 5), 0.05);
		ColSegTestHelper.pick(0, 5, 5);
		assertEquals(ColSegTestHelper.WHITE, ColSegTestHelper.swatch(0));
	}

	/**
	 * Once the frame is closed, running the plug-in opens a new one: on the same image, on an image
	 * made in memory, whose result is exported to the home folder, and from there on an image from
	 * a file.
	 */
	@Test
	public void reopensFrameAfterClose() throws Exception {
		ColSegTestHelper.close(ColSegTestHelper.start(ColSegTestHelper.image(20, 10, ColSegTestHelper.GREEN)));
		IJ.runPlugIn("ColSeg_", "");
		ColSegTestHelper.close(ColSegTestHelper.frame());
		new ImagePlus("in memory", ColSegTestHelper.image(20, 10, ColSegTestHelper.BLUE)).show();
		IJ.runPlugIn("ColSeg_", "");
		assertNotNull(ColSegTestHelper.frame());
		assertEquals("in memory", ColSeg_.getImp().getTitle());
		String home = System.getProperty("user.home");
		File dir = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", dir.getPath());
		ColSegTestHelper.button(ColSegTestHelper.frame(), "Export").doClick();
		System.setProperty("user.home", home);
		assertTrue(new File(dir, "in memory_result.txt").delete());
		ColSegTestHelper.open(ColSegTestHelper.image(30, 20, ColSegTestHelper.GREEN));
		IJ.runPlugIn("ColSeg_", "");
		assertEquals(30, ColSeg_.getImp().getWidth());
	}

	/**
	 * The frame moves to another image also after its own image was closed.
	 */
	@Test
	public void movesOnFromClosedImage() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(20, 10, ColSegTestHelper.GREEN));
		ColSeg_.getImp().changes = false;
		ColSeg_.getImp().close();
		ColSegTestHelper.open(ColSegTestHelper.image(30, 20, ColSegTestHelper.BLUE));
		ColSegTestHelper.focus(frame);
		assertEquals(30, ColSeg_.getImp().getWidth());
	}
}
