import ij.ImagePlus;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

/**
 * Listens to the windows of the image and of "Segmented": when either is maximized, the other
 * gets the same zoom and centre.
 */
public class WindowMaximizedListener implements WindowStateListener {

	private ImagePlus imp;
	private ImagePlus impSeg;

	public WindowMaximizedListener(ImagePlus imp, ImagePlus impSeg) {
		this.imp = imp;
		this.impSeg = impSeg;
	}

	@Override
	public void windowStateChanged(WindowEvent e) {
		if ((e.getNewState() & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH) {
			return;
		}
		final boolean fromImp = e.getWindow() == imp.getWindow();
		// the window sets its own zoom for the new size first
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (fromImp) {
					ZoomingListener.copyView(imp, impSeg);
				} else {
					ZoomingListener.copyView(impSeg, imp);
				}
			}
		});
	}
}
