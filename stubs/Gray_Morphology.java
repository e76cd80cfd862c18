/*
 * Stand-in for the separate ImageJ plug-in "Gray Morphology", which no package registry serves.
 * It does only what PostProcessor.getBinaryPixels asks of it: a closing (maximum, then minimum)
 * over a circle of the given radius on the current 8-bit image, by ImageJ's own RankFilters.
 */
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.filter.RankFilters;
import ij.process.ImageProcessor;

public class Gray_Morphology implements PlugInFilter {

	private double radius;

	/**
	 * Reads "radius=R type=circle operator=close" from the macro options of IJ.run.
	 */
	public int setup(String arg, ImagePlus imp) {
		GenericDialog gd = new GenericDialog("Gray Morphology");
		gd.addNumericField("radius", 1, 1);
		gd.addChoice("type", new String[] { "circle" }, "circle");
		gd.addChoice("operator", new String[] { "close" }, "close");
		gd.showDialog();
		if (gd.wasCanceled()) {
			return DONE;
		}
		radius = gd.getNextNumber();
		return DOES_8G;
	}

	public void run(ImageProcessor ip) {
		RankFilters rankFilters = new RankFilters();
		rankFilters.rank(ip, radius, RankFilters.MAX);
		rankFilters.rank(ip, radius, RankFilters.MIN);
	}
}
