import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NewImage;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/**
 * Plugin entry that converts the current image to L*a*b* and opens the segmentation frame. All
 * state is static, so every run shares one target image, one frame and one pair of listeners.
 */
public class ColSeg_ implements PlugInFilter {

	private static ColSegFrame frame;
	private static ImagePlus imp;
	private static Roi roi;
	private static ImagePlus[] impLabOrig = new ImagePlus[3];
	private static ImageWindowMouseListener imageWindowMouseListener = new ImageWindowMouseListener();
	private static PolygonListener polygonListener = new PolygonListener();
        public static final String BUILD_FOR_ALL="build_for_all";
        public static final String BUILD_FOR_IMCB="build_for_imcb";
	public static final String buildFor = BUILD_FOR_ALL;
	public static ImagePlus getImp(){
		return imp;
	}

	public static ImagePlus[] getImpLabOrig() {
		return impLabOrig;
	}



	public void run(ImageProcessor ip) {
		run();
	}

	/**
	 * Returns early without reloading, while the frame is open, when the current image's original
	 * file info equals that of the image already loaded, so the existing Lab images are kept.
	 */
	public static void run() {
		int[] wList = WindowManager.getIDList();
		if (wList == null || wList.length < 1) {
			IJ.showMessage("Error. Must have at least 1 image...");
			return;
		}

		FileInfo fi = WindowManager.getCurrentImage().getOriginalFileInfo();
		
		// the current image is already being processed, or it is one that the plug-in made, such
		// as "Segmented", which has no file
		if (imp != null && frame != null
				&& (fi == null || fi.equals(imp.getOriginalFileInfo()))) {
			return;
		}
		// an image made in memory, such as by File > New, has no file
		System.out.println("current image info: " + (fi == null ? null : fi.directory + fi.fileName));

		imp = WindowManager.getCurrentImage();
		// Removing before adding keeps a canvas from holding the same listener twice when run() is
		// repeated on it.
		imp.getWindow().getCanvas().removeMouseListener(
				imageWindowMouseListener);
		imp.getWindow().getCanvas().addMouseListener(imageWindowMouseListener);
		imp.getWindow().getCanvas().removeMouseListener(
				polygonListener);
		imp.getWindow().getCanvas().addMouseListener(
				polygonListener);
		getLab("L", "a", "b");

		makeWindow();

		// The Lab images stay referenced in impLabOrig after hiding, and mouse sampling reads from
		// them.
		impLabOrig[0].hide();
		impLabOrig[1].hide();
		impLabOrig[2].hide();

	}

	/** 
	 * Converts the current image to three L*a*b* float images with the given titles.
	 */
	public static ImagePlus[] getLab(String name1, String name2, String name3) {

		// a grey or indexed image is read through its colors, as it is shown
		ImageProcessor ip = imp.getProcessor().convertToRGB();

		int width = ip.getWidth();
		int height = ip.getHeight();
		int size = width * height;
		float[] c1 = new float[size];
		float[] c2 = new float[size];
		float[] c3 = new float[size];
		float rf[] = new float[size];
		float gf[] = new float[size];
		float bf[] = new float[size];

		// split RGB into normalized float channels
		int row, col, index, c;
		for (row = 0; row < height; row++) {
			index = row * width;
			for (col = 0; col < width; col++) {
				c = ip.getPixel(col, row);
				// Example: packed 0x336699 gives 0.2, 0.4 and 0.6.
				rf[index + col] = ((c & 0xff0000) >> 16) / 255f;
				gf[index + col] = ((c & 0xff00) >> 8) / 255f;
				bf[index + col] = (c & 0xff) / 255f;
			}
		}
		getLab(size, rf, gf, bf, c1, c2, c3);
		
		// Closes any open image with the same title first, so WindowManager.getImage cannot later
		// find an older copy; clearing changes skips ImageJ's save prompt.
		ImagePlus impLab = WindowManager.getImage(name1);
		if (impLab != null){
				impLab.changes = false;
				impLab.close();
		}
		impLab = WindowManager.getImage(name2);
		if (impLab != null){
				impLab.changes = false;
				impLab.close();
		}
		impLab = WindowManager.getImage(name3);
		if (impLab != null){
				impLab.changes = false;
				impLab.close();
		}
		
		ImagePlus imc1 = NewImage.createFloatImage(name1, width, height, 1,
				NewImage.FILL_BLACK);
		ImageProcessor ipc1 = imc1.getProcessor();

		ipc1.setPixels(c1);
		impLabOrig[0] = imc1;
		ImagePlus imc2 = NewImage.createFloatImage(name2, width, height, 1,
				NewImage.FILL_BLACK);
		ImageProcessor ipc2 = imc2.getProcessor();
		ipc2.setPixels(c2);
		impLabOrig[1] = imc2;

		ImagePlus imc3 = NewImage.createFloatImage(name3, width, height, 1,
				NewImage.FILL_BLACK);
		ImageProcessor ipc3 = imc3.getProcessor();
		ipc3.setPixels(c3);
		impLabOrig[2] = imc3;

		impLabOrig[0].show();
		impLabOrig[1].show();
		impLabOrig[2].show();
		return impLabOrig;
	}

	/**
	 * Overwrites rf, gf and bf in place with linearized values; the three output arrays must hold
	 * at least size entries.
	 */
	private static void getLab(int size, float rf[], float gf[], float bf[],
			float[] lOut, float[] aOut, float[] bOut) {

		for (int q = 0; q < size; q++) {

			// Convert RGB to XYZ

			rf[q] = (rf[q] > 0.04045f) ? (float) Math.exp(Math.log((rf[q] + 0.055f) / 1.055f) * 2.4f) : (rf[q] / 12.92f);
			// Inverse sRGB companding, as for red above: 0.5 becomes ((0.5 + 0.055) / 1.055)^2.4 ≈
			// 0.214; values at or below 0.04045 use the linear segment.
			gf[q] = (gf[q] > 0.04045f) ? (float) Math.exp(Math.log((gf[q] + 0.055f) / 1.055f) * 2.4f) : (gf[q] / 12.92f);
			bf[q] = (bf[q] > 0.04045f) ? (float) Math.exp(Math.log((bf[q] + 0.055f) / 1.055f) * 2.4f) : (bf[q] / 12.92f);

			rf[q] *= 100;
			gf[q] *= 100;
			bf[q] *= 100;

			// relative to the D65 reference white (95.047, 100, 108.883)
			float X = (0.4124f * rf[q] + 0.3576f * gf[q] + 0.1805f * bf[q]) / 95.047f;
			float Y = (0.2126f * rf[q] + 0.7152f * gf[q] + 0.0722f * bf[q]) / 100f;
			float Z = (0.0193f * rf[q] + 0.1192f * gf[q] + 0.9505f * bf[q]) / 108.883f;

			float fX, fY, fZ;

			// Above 0.008856 the cube root is used, otherwise a line whose offset 0.13793103 is
			// 16/116; a black pixel thus gives L = 116 * (16/116) - 16 = 0 and a = b = 0.
			fX = (X > 0.008856f) ? (float) Math.exp(Math.log(X) / 3) : (7.787f * X + 0.13793103f);
			fY = (Y > 0.008856f) ? (float) Math.exp(Math.log(Y) / 3) : (7.787f * Y + 0.13793103f);
			fZ = (Z > 0.008856f) ? (float) Math.exp(Math.log(Z) / 3) : (7.787f * Z + 0.13793103f);

			float l = 116 * fY - 16;
			float a = 500 * (fX - fY);
			float b = 200 * (fY - fZ);

			lOut[q] = l;
			aOut[q] = a;
			bOut[q] = b;

		}
	}

	private static void makeWindow() {
		// Built only once; the closing handler resets frame to null so the next run creates a new
		// one.
		if (frame == null) {
			frame = new ColSegFrame();

			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					frame.setVisible(false);
					frame.dispose();
					frame = null;
				}
			});

			frame.addWindowFocusListener(new WindowFocusListener() {

				// Retargets only when no color dialog is open, a different image window has focus,
				// and it is not the "Segmented" window.
				public void windowGainedFocus(WindowEvent e) {

					if (ImageWindowMouseListener.dialogIsOpen()) {
						return;
					} else if (WindowManager.getCurrentWindow() == null) {
						return;
					} else if (WindowManager.getCurrentWindow().getImagePlus() == null) {
						return;
					}
                                        

					ImagePlus imp1 = WindowManager.getCurrentWindow()
							.getImagePlus();
                                        
					if (imp == imp1) {
						return;
					}
                                        
					if (imp1.getTitle().equals(ColSegFrame.SEGMENTED_TITLE)){
							return;
					}
                  System.out.println("imp1: "+imp1);
					// move the listeners to the newly focused image; a closed image has no window
					if (imp.getWindow() != null) {
						imp.getWindow().getCanvas().removeMouseListener(
								imageWindowMouseListener);
						imp.getWindow().getCanvas().removeMouseListener(
								polygonListener);
					}

					imp = imp1;

					imp.getWindow().getCanvas().addMouseListener(
							imageWindowMouseListener);
					imp.getWindow().getCanvas()
							.addMouseListener(polygonListener);
					// the new image's own L*a*b* channels, made and hidden as run() does
					getLab("L", "a", "b");
					impLabOrig[0].hide();
					impLabOrig[1].hide();
					impLabOrig[2].hide();

                                         WindowManager.setCurrentWindow(imp.getWindow());

				}

				public void windowLostFocus(WindowEvent e) {
					// do nothing
				}

			});
			
			frame.setSize(700, 850);
			// place the frame to the right of the current image window
			Point location = WindowManager.getCurrentWindow().getLocation();
			int width = WindowManager.getCurrentWindow().getWidth();
			frame.pack();
			frame.setLocation(location.x + width, location.y);
              
			frame.setVisible(true);
		}
	}

	@Override
	public int setup(String arg, ImagePlus imp) {
		// accepts all image types
		return DOES_ALL;
	}

	public static Roi getRoi() {
		return roi;
	}

	public static void setRoi(Roi roi) {
		ColSeg_.roi = roi;
	}

}
