import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ij.IJ;
import ij.WindowManager;
import ij.gui.ImageCanvas;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;

import org.junit.Test;

public class ViewTest {

	/**
	 * After Process, zooming in with the magnifying glass on the image gives "Segmented" the same
	 * magnification and part of the image, and zooming out on "Segmented" gives them back.
	 */
	@Test
	public void zoomIsCopiedBetweenWindows() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(600, 400, new int[] { 100, 100, 50, 50, ColSegTestHelper.RED });
		ColSegTestHelper.process(frame);
		settle();
		ImageCanvas ic = ColSeg_.getImp().getCanvas();
		ImageCanvas icSeg = WindowManager.getImage(ColSegFrame.SEGMENTED_TITLE).getCanvas();
		IJ.setTool("zoom");
		zoom(ic, 0);
		zoom(ic, 0);
		assertNotEquals(new Rectangle(0, 0, 600, 400), ic.getSrcRect());
		assertEquals(ic.getMagnification(), icSeg.getMagnification(), 0);
		assertEquals(ic.getSrcRect(), icSeg.getSrcRect());

		double magnification = ic.getMagnification();
		zoom(icSeg, InputEvent.ALT_MASK);
		assertNotEquals(magnification, ic.getMagnification(), 0);
		assertEquals(icSeg.getMagnification(), ic.getMagnification(), 0);
		assertEquals(icSeg.getSrcRect(), ic.getSrcRect());
	}

	private static void zoom(ImageCanvas ic, int modifiers) throws Exception {
		ColSegTestHelper.click(ic, 100, 100, modifiers);
		settle();
	}

	/**
	 * Lets the windows' resize events of one zoom arrive, as they do before a user's next click.
	 */
	private static void settle() throws Exception {
		Toolkit.getDefaultToolkit().sync();
		Thread.sleep(500);
		EventQueue.invokeAndWait(() -> {});
	}
}
