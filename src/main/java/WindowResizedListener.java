import ij.ImagePlus;
import ij.WindowManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Listens to the window of the plug-in's image or of "Segmented": when it is resized, the other
 * window of the pair takes the same size and view.
 */
public class WindowResizedListener extends ComponentAdapter {

	private ImagePlus imp;

	public WindowResizedListener(ImagePlus imp) {
		this.imp = imp;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		ImagePlus other = ColSeg_.getImp();
		if (imp == other) {
			other = WindowManager.getImage(ColSegFrame.SEGMENTED_TITLE);
		}
		if (other == null || imp.getWindow() == null || other.getWindow() == null) {
			return;
		}
		// the other window answers with a resize of its own, which stops here once the sizes agree
		if (other.getWindow().getSize().equals(imp.getWindow().getSize())) {
			return;
		}
		ZoomingListener.copyView(imp, other);
	}
}
