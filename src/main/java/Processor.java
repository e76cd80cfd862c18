import ij.ImagePlus;

import java.util.Arrays;

/**
 * Classifies each pixel into the ticked class whose mean colors lie nearest in L*a*b*.
 */
public class Processor {

	private int colorOnlyCBIndex;
	private ImagePlus[] impLab;
	private ColorSelection[] colorSelection;

	/**
	 * colorOnlyCBIndex 0 measures distances over L*, a* and b*, 1 over a* and b* alone.
	 */
	public Processor(int colorOnlyCBIndex, ImagePlus[] impLab, ColorSelection[] colorSelection) {
		this.colorOnlyCBIndex = colorOnlyCBIndex;
		this.impLab = impLab;
		this.colorSelection = colorSelection;
	}

	/**
	 * For each ticked class i, dist[i] gets per pixel the smallest Euclidean distance to its ticked
	 * means; an unticked class keeps dist[i] == null. Returns per pixel, in row-major order, the
	 * icon color of the nearest class; on equal distances the first class wins.
	 */
	public int[] process(double[][] dist) {
		float[] c1 = (float[]) impLab[0].getProcessor().getPixels();
		float[] c2 = (float[]) impLab[1].getProcessor().getPixels();
		float[] c3 = (float[]) impLab[2].getProcessor().getPixels();
		int size = c1.length;
		int[] segmentedColor = new int[size];
		double[] minDist = new double[size];
		Arrays.fill(minDist, Double.MAX_VALUE);

		for (int i = 0; i < colorSelection.length; i++) {
			if (!colorSelection[i].getCheckbox().isSelected()) {
				continue;
			}
			dist[i] = new double[size];
			Arrays.fill(dist[i], Double.MAX_VALUE);
			MeanColor[] mcs = colorSelection[i].getDialog().getMeanColors();
			for (int j = 0; j < mcs.length; j++) {
				if (!mcs[j].getCheckBox().isSelected()) {
					continue;
				}
				// with "Color only" the intensity L* takes no part
				double w1 = (colorOnlyCBIndex == 0) ? 1 : 0;
				for (int p = 0; p < size; p++) {
					double d1 = w1 * (c1[p] - mcs[j].getC1());
					double d2 = c2[p] - mcs[j].getC2();
					double d3 = c3[p] - mcs[j].getC3();
					dist[i][p] = Math.min(dist[i][p], Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3));
				}
			}
			int rgb = colorSelection[i].getColorIcon().getColor().getRGB();
			for (int p = 0; p < size; p++) {
				if (dist[i][p] < minDist[p]) {
					minDist[p] = dist[i][p];
					segmentedColor[p] = rgb;
				}
			}
		}
		return segmentedColor;
	}
}
