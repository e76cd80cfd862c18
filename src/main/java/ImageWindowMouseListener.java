/*
 * Takes a color sample when the user clicks an image canvas with the wand tool while the shared
 * select-color dialog is visible. It averages the RGB values and the three L*a*b* channels held by
 * ColSeg_ over a square around the click, then hands the means to that dialog.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.process.ImageProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ImageWindowMouseListener extends MouseAdapter {


	/**
	 * Shared by every instance; while it is null, dialogIsOpen() returns false and clicks are
	 * ignored.
	 */
	private static SelectColorDialog dialog;
	

	public static boolean dialogIsOpen() {
		if (dialog == null) {
			return false;
		} else {
			return dialog.isVisible();
		}
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		if (!IJ.getToolName().equalsIgnoreCase("wand")) {
			return;
		} else if (!dialogIsOpen()) {
			return;
		}

		ImageCanvas canvas = (ImageCanvas) me.getSource();

		// Maps canvas coordinates to image pixels, so zoom and scrolling are taken into account.
		int x = canvas.offScreenX(me.getX());
		int y = canvas.offScreenY(me.getY());
		int colorRTotal = 0, colorGTotal = 0, colorBTotal = 0;
		float c1Total = 0, c2Total = 0, c3Total = 0;

		int numColorTotal = 0;
		ImagePlus imp = ColSeg_.getImp();
		ImagePlus[] impLabOrig = ColSeg_.getImpLabOrig();
		// Half the side of the sampling square, so the side is 2n+1: a value of 2 gives a 5x5
		// square of up to 25 pixels.
		int regionPlusMinus = ColSegFrame.getSamplingSize();
		// a grey or indexed image is read through its colors, as getLab reads it
		ImageProcessor ip = imp.getProcessor().convertToRGB();
		// average RGB and Lab values over the part of the square around the clicked point that lies
		// in the image
		for (int r = y - regionPlusMinus; r <= y + regionPlusMinus; r++) {
			for (int c = x - regionPlusMinus; c <= x + regionPlusMinus; c++) {
				if (c < 0 || r < 0 || c >= ip.getWidth() || r >= ip.getHeight()) {
					continue;
				}

				int v = ip.getPixel(c, r);
				// The L*a*b* images are float images, and their getPixel returns the raw float
				// bits, which must be turned back into a float.
				c1Total += Float.intBitsToFloat(impLabOrig[0].getProcessor()
						.getPixel(c, r));
				c2Total += Float.intBitsToFloat(impLabOrig[1].getProcessor()
						.getPixel(c, r));
				c3Total += Float.intBitsToFloat(impLabOrig[2].getProcessor()
						.getPixel(c, r));

				colorRTotal += v >>> 16 & 0xff;
				colorGTotal += v >>> 8 & 0xff;
				colorBTotal += v & 0xff;
				numColorTotal++;
			}
		}

		// RGB means use integer division and are truncated; for example, a red total of 700 over 3
		// pixels gives 233. The Lab means stay float.
		dialog.addMeanColor(colorRTotal / numColorTotal, colorGTotal
				/ numColorTotal, colorBTotal / numColorTotal, c1Total
				/ numColorTotal, c2Total / numColorTotal, c3Total
				/ numColorTotal);
		dialog.repaint();

	}

	public static SelectColorDialog getDialog() {
		return dialog;
	}

	public static void setDialog(SelectColorDialog dialog) {
		ImageWindowMouseListener.dialog = dialog;
	}

}
