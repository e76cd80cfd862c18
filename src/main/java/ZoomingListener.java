import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens to one image's canvas: after a click with the magnifying glass, which the canvas itself
 * handles, the other image shows the same magnification and part of the image.
 */
public class ZoomingListener extends MouseAdapter {

	private ImagePlus other;

	public ZoomingListener(ImagePlus other) {
		this.other = other;
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		if (!IJ.getToolName().equalsIgnoreCase("zoom")) {
			return;
		}
		ImageCanvas canvas = (ImageCanvas) me.getSource();
		copyView(canvas.getImage(), other);
	}

	/**
	 * Gives the window of "to" the magnification, part of the image and size of the window of
	 * "from". Nothing is done for a window closed since, such as a "Segmented" window replaced by a
	 * later Process.
	 */
	public static void copyView(ImagePlus from, ImagePlus to) {
		ImageWindow win = to.getWindow();
		if (win == null || from.getWindow() == null) {
			return;
		}
		ImageCanvas ic = from.getCanvas();
		ImageCanvas icTo = win.getCanvas();
		icTo.setMagnification(ic.getMagnification());
		icTo.setSourceRect(new Rectangle(ic.getSrcRect()));
		icTo.setDrawingSize(ic.getWidth(), ic.getHeight());
		win.setSize(from.getWindow().getSize());
		win.validate();
		icTo.repaint();
	}
}
