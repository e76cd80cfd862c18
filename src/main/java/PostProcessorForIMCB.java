import ij.ImagePlus;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class PostProcessorForIMCB extends PostProcessor {

	@Override
	public int[] postProcess(double[][] dist){
		// ----------------filter start---------------------------
		if (ColSegFrame.minSizeFilterText.getText().trim().length() > 0
				|| ColSegFrame.roundnessFilterText.getText().trim().length() > 0
				|| ColSegFrame.morphoCloseText.getText().trim().length() > 0) {
			filter(ColSegFrame.segmentedColor, dist);
		}

		// ----------------filter end------------------------------
		// ----------------- split cell start-------------------------
		long time1 = System.currentTimeMillis();
		if (ColSegFrame.splitCellsCB.isSelected()) {
			Hashtable points = null;
			int count = 0;
			// Splitting repeats at most twice and stops early when a pass returns no points.
			do {
				points = splitCells(ColSegFrame.segmentedColor);
				count++;
			} while (points.size() > 0 && count < 2);
		}
		// ----------------- split cell end-------------------------
		long time2 = System.currentTimeMillis();
		System.out.println("IMCB split time: "+(time2-time1));
		mergeForegrounds(ColSegFrame.segmentedColor);

		// The shared segmentedColor array is changed in place and that same array is returned.
		ColSegFrame.result.getResult(ColSegFrame.segmentedColor);
		
		return ColSegFrame.segmentedColor;
	}

	/**
	 * Filters the segmented particles by size and roundness and reassigns
	 * the colors of the affected pixels.
	 * 
	 * @param segmentedColor
	 * @param dist
	 */
	@Override
	protected void filter(int[] segmentedColor, double[][] dist) {

		// Works on a clone so labeling does not touch segmentedColor before the reassignment
		// passes.
		int[] segClone = getSegmentedClone(segmentedColor);
		boolean morpho = false;
		if (ColSegFrame.morphoCloseText.getText().trim().length()>0) {
			morpho = true;
		}

		
		Vector vector = getBinaryPixels(segClone, morpho);
		ImagePlus imp = (ImagePlus) vector.get(0);
		byte[] segBin = (byte[]) vector.get(1);

		// Every binary pixel is painted blue in the clone ahead of size and roundness labeling.
		for (int j = 0; j < segBin.length; j++) {
			if (segBin[j] != 0) {
				segClone[j] = Color.BLUE.getRGB();
			}
		}
		Vector vector1 = filterCloneBySizeAndRoundness(segClone, imp);
		
		ArrayList removableLabels = (ArrayList) vector1.get(0);
		int labels[][] = (int[][]) vector1.get(1);
		
		
		// now change color in segmentedColor based on smallest distances of the two colors
		// first all pixels from the binary matrix
		for (int j = 0; j < segmentedColor.length; j++) {
			if (segBin[j] != 0) {
				segmentedColor[j] = getMinForegroundDistance(dist,j,ColSegFrame.colorSelection);

			}
		}
		// now those whose label coincides with removable labels
		for (int i = 0; i < labels.length; i++) {
			for (int j = 0; j < labels[0].length; j++) {
				// binarySearch requires removableLabels sorted ascending.
				if (Collections.binarySearch(removableLabels, labels[i][j]) > -1) {
					labels[i][j]=0;
					// labels is indexed [x][y]: with width 100, i = 3 and j = 2 give pixel 203.
					int pixelCount = j * ColSeg_.getImp().getWidth() + i;
                                      
					segmentedColor[pixelCount]=getMinBackgroundDistance(dist, pixelCount, ColSegFrame.colorSelection);	

				}
			}
		}

		// Hides the binary image from getBinaryPixels once its labels have been used.
		imp.hide();
	}

}
