/*
 * Cleans up a color-segmented image held in ColSegFrame.segmentedColor, with every step driven by
 * the text fields and checkboxes of ColSegFrame. postProcess runs the steps in a fixed order: size
 * and roundness filtering, hole filling with optional morphological closing, merging of touching
 * foreground classes, then up to two passes of splitting objects along a short internal red cut.
 * Most steps build a clone where foreground pixels are blue and red cut pixels are -1. They then
 * binarize it through an ImageJ window titled segClone, label 8-connected blue regions and trace
 * each region's outline with WandForLabelledMatrix. All steps edit the shared pixel array in
 * place, and the label matrices are indexed [x][y].
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NewImage;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class PostProcessor {

	/**
	 * Mutates and returns the shared segmentedColor array. dist holds per-class distance maps, and
	 * indices 2 and 3 are read as backgrounds when removed objects are recolored. A non-empty
	 * roundness filter forces the fill-holes checkbox on, so the binarization inside filter fills
	 * holes. The separate fillHoles pass then runs only when a close radius is given.
	 */
	public int[] postProcess(double[][] dist) {
		// The array is shared with ColSegFrame, so every step below changes the frame's
		// segmentation directly.
		int[] segmentedColor = ColSegFrame.segmentedColor;
		if (ColSegFrame.roundnessFilterText.getText().trim().length()>0) {
			ColSegFrame.fillHolesCB.setSelected(true);
		}
		if (ColSegFrame.minSizeFilterText.getText().trim().length() > 0
				|| ColSegFrame.roundnessFilterText.getText().trim().length()>0) {
			filter(segmentedColor, dist);
		}
		if ((ColSegFrame.fillHolesCB.isSelected() &&
				(ColSegFrame.roundnessFilterText.getText().trim().length()==0))
				|| ColSegFrame.morphoCloseText.getText().trim().length()>0) {
			fillHoles(segmentedColor, dist);
		}
		if (ColSegFrame.mergeForegroundsCB.isSelected()) {
			mergeForegrounds(segmentedColor);
		}
		long tt1 = System.currentTimeMillis();
		if (ColSegFrame.splitCellsCB.isSelected()) {
			Hashtable splitPoints = null;
			int count = 0;
			// Each pass draws at most one cut per object and returns the cuts it drew. The red
			// cuts from the first pass separate pieces before the second pass relabels them, and
			// the loop stops when a pass finds no cut or after two passes.
			do {
				splitPoints = splitCells(segmentedColor);
				count++;
			} while (splitPoints.size() > 0 && count < 2);
		}
		long tt2 = System.currentTimeMillis();
		System.out.println("split time: " + (tt2 - tt1));
		ColSegFrame.result.getResult(segmentedColor);
		return segmentedColor;
	}

	/**
	 * Labels the blue pixels of segClone with 8-connectivity and returns a Vector of [sorted
	 * labels to remove, label matrix]. A label is removable when its area, read from the labels
	 * array, is below the minimum size. It is also removable when its roundness 4πA/P², with P the
	 * traced ROI length, is under the threshold. A label may be listed twice, which binarySearch
	 * still handles. Example: a 10×40 rectangle (area 400, perimeter 100) gives 4π·400/10000 ≈
	 * 0.50, while a disc gives about 1.
	 */
	protected Vector filterCloneBySizeAndRoundness(int[] segClone, ImagePlus imp) {
		
		ConnectedObjects co = LabelImage.labelImage(segClone, ColSeg_.getImp().getWidth(),
			ColSeg_.getImp().getHeight(), 8, Color.BLUE.getRGB());
		int[][] matrix = co.getMatrix();
		int[] labels = co.getLabels();
		ArrayList foundLabels = new ArrayList(), removableLabels = new ArrayList();
		
		if (ColSegFrame.minSizeFilterText.getText().trim().length() > 0) {
			// Non-integer text in the field throws NumberFormatException.
			int minSizeFilter = Integer.parseInt(ColSegFrame.minSizeFilterText.getText().trim());
			// Label 0 marks unlabeled pixels, so the scan starts at 1.
			for (int l=1; l<labels.length; l++)
				if (labels[l]<minSizeFilter) removableLabels.add(l);
			Collections.sort(removableLabels);
		}

		for (int i=0; i<matrix.length; i++) {
			for (int j=0; j<matrix[0].length; j++) {
				// foundLabels is re-sorted after every add so binarySearch can tell whether this
				// label was already traced. Each region is therefore measured once, at its first
				// pixel in scan order (x outer, y inner).
				if (matrix[i][j]!=0 && Collections.binarySearch(foundLabels, matrix[i][j])<0) {
					foundLabels.add(matrix[i][j]);
					Collections.sort(foundLabels);
					WandForLabelledMatrix w = new WandForLabelledMatrix(matrix);
					w.npoints=0; // start new roi
					w.setLabel(matrix[i][j]);
					// Tracing starts at (i,j), the region's first pixel met in the scan.
					w.autoOutline(i,j);
					PolygonRoi roi = new PolygonRoi(w.xpoints, w.ypoints, w.npoints, imp, Roi.TRACED_ROI);
					// An empty outline only prints the region's pixel coordinates, and the region
					// escapes the roundness test.
					if (w.npoints==0) {
						for (int i1 = 0; i1 < matrix.length; i1++)
							for (int j1 = 0; j1 < matrix[0].length; j1++)
								if (matrix[i1][j1] == matrix[i][j]) System.out.println("i1: " + i1 + " j1: " + j1);
					} else {
						double roundness = 4.0 * Math.PI * labels[matrix[i][j]] / (roi.getLength() * roi.getLength());
						if (ColSegFrame.roundnessFilterText.getText().trim().length() > 0) {
							float roundnessFilter = Float.parseFloat(ColSegFrame.roundnessFilterText.getText().trim());
							if (roundness < roundnessFilter)
								removableLabels.add(matrix[i][j]);
						}
					}
				}
			}
		}
		// Sorted because filter looks labels up with Collections.binarySearch.
		Collections.sort(removableLabels);
		Vector vector = new Vector();
		vector.add(removableLabels);
		vector.add(matrix);
		return vector;
	}

	/**
	 * Copies the segmentation so that every foreground-colored pixel becomes blue and every red
	 * pixel becomes -1, while background pixels keep their color. Because all foreground classes
	 * share one blue, touching objects of different classes form a single region when labeled.
	 */
	protected int[] getSegmentedClone(int[] segmentedColor) {
		int[] segClone = segmentedColor.clone();
		for (int j=0; j<segmentedColor.length; j++) {
			for (int i=0; i<ColSegFrame.NUM_FOREGROUNDS+ColSegFrame.NUM_BACKGROUNDS; i++) {
				if (segmentedColor[j]==ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB() &&
						i<ColSegFrame.NUM_FOREGROUNDS) {
					segClone[j] = Color.BLUE.getRGB();
				}
				// Red pixels are the cuts drawn by lineImproved. Giving them a non-blue value
				// keeps them out of the labeled regions.
				if (segmentedColor[j]==Color.red.getRGB()) segClone[j] = -1;
			}
		}
		return segClone;
	}

	/**
	 * Removes objects that fail the size or roundness test. Each removed pixel gets the color of
	 * its nearest background class per getMinBackgroundDistance, not a fixed color.
	 */
	protected void filter(int[] segmentedColor, double[][] dist) {
		int[] segClone = getSegmentedClone(segmentedColor);
		Vector vector = getBinaryPixels(segClone, false);
		ImagePlus imp = (ImagePlus)vector.get(0);
		byte[] segBin = (byte[])vector.get(1);
		// Every nonzero pixel of the binarized, possibly hole-filled image turns blue, so filled
		// holes count toward an object's area and outline.
		for (int j=0; j<segBin.length; j++) {
			if (segBin[j]!=0)
				segClone[j] = Color.BLUE.getRGB();
		}
		Vector vector1 = filterCloneBySizeAndRoundness(segClone, imp);
		ArrayList removableLabels = (ArrayList)vector1.get(0);
		int[][] matrix = (int[][])vector1.get(1);
		for (int i=0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				if (Collections.binarySearch(removableLabels, matrix[i][j]) > -1) {
					matrix[i][j] = 0;
					// Converts matrix coordinates to a row-major pixel index, with i as x and j as
					// y. Example: width 512, x=3, y=2 gives 2·512+3 = 1027.
					int pixelCount = j * ColSeg_.getImp().getWidth() + i;
					segmentedColor[pixelCount] = getMinBackgroundDistance(dist, pixelCount, ColSegFrame.colorSelection);
				}
			}
		}
		// The window is only hidden; the next getBinaryPixels call finds it by title and closes
		// it.
		imp.hide();
	}

	/**
	 * Returns the color of the background class, index 2 or 3 of dist, with the smaller distance
	 * at the pixel. Null maps are skipped, a tie goes to index 2, and 0 is returned when both maps
	 * are null. Example: dist[2][p]=5.0 and dist[3][p]=3.0 give colorSelection[3]'s RGB.
	 */
	protected int getMinBackgroundDistance(double[][] dist, int pixelPosition, ColorSelection[] colorSelection) {
		int[] value = new int[4];
		for (int i = 2; i < 4; i++)
			if (dist[i] != null) value[i] = colorSelection[i].getColorIcon().getColor().getRGB();
		int distMin = 0;
		double minValue = Double.MAX_VALUE;
		for (int j = 2; j < 4; j++)
			if (dist[j] != null) minValue = Math.min(minValue, dist[j][pixelPosition]);
		for (int j = 2; j < 4; j++)
			if (dist[j] != null) if (minValue == dist[j][pixelPosition]) {
				distMin = value[j];
				break;
			}
		return distMin;
	}

	/**
	 * Same selection as getMinBackgroundDistance, over the foreground classes at indices 0 and 1.
	 */
	protected int getMinForegroundDistance(double[][] dist, int pixelPosition, ColorSelection[] colorSelection) {
		int[] value = new int[2];
		for (int i = 0; i < 2; i++)
			if (dist[i] != null) value[i] = colorSelection[i].getColorIcon().getColor().getRGB();
		int distMin = 0;
		double minValue = Double.MAX_VALUE;
		for (int j = 0; j < 2; j++)
			if (dist[j] != null) minValue = Math.min(minValue, dist[j][pixelPosition]);
		for (int j = 0; j < 2; j++)
			if (dist[j] != null) if (minValue == dist[j][pixelPosition]) {
				distMin = value[j];
				break;
			}
		return distMin;
	}

	/**
	 * Shows segClone as a color image titled segClone, runs ImageJ commands on it and returns a
	 * Vector of [ImagePlus, binary byte pixels]. Callers hide the window when done.
	 */
	public Vector getBinaryPixels(int[] segClone, boolean morpho) {
		String title = "segClone";
		// Clearing changes before closing an earlier window avoids a save prompt.
		ImagePlus imp = WindowManager.getImage(title);
		if (imp != null) {
			imp.changes = false;
			imp.close();
		}
		// The float image only serves as a holder; its processor is replaced at once by a
		// ColorProcessor over segClone, sized like ColSeg_.getImp().
		imp = NewImage.createFloatImage(title, ColSeg_.getImp().getWidth(), ColSeg_.getImp().getHeight(), 1, 1);
		imp.setProcessor(title, new ColorProcessor(ColSeg_.getImp().getWidth(), ColSeg_.getImp().getHeight(), segClone));
		// IJ.run acts on the active image, so the window must be shown and selected before the
		// commands below.
		imp.show();
		IJ.selectWindow(title);
		// Make Binary turns the image to 8-bit, which is why the pixels can be cast to byte[]
		// below.
		IJ.run("Make Binary");
		long tt1 = System.currentTimeMillis();
		// The close radius goes straight from the text field into the command options.
		if (morpho)
			IJ.run("Gray Morphology", "radius=" + ColSegFrame.morphoCloseText.getText().trim() +" type=circle operator=close");
		long tt2 = System.currentTimeMillis();
		System.out.println("morpho time: " + (tt2 - tt1));
		// Hole filling follows the checkbox, so postProcess turning it on also affects filter,
		// splitCells and mergeForegrounds.
		if (ColSegFrame.fillHolesCB.isSelected()) {
			IJ.run("Fill Holes");
		}
		byte[] segBin = (byte[])imp.getProcessor().getPixels();
		Vector vector = new Vector();
		vector.add(imp);
		vector.add(segBin);
		return vector;
	}

	/**
	 * For each selected foreground class, builds a mask of that color against the first selected
	 * background color. It binarizes the mask, optionally closes it, fills holes and paints every
	 * nonzero mask pixel with the class color. Classes run in index order, so a later class
	 * overwrites pixels an earlier one claimed. With no background selected, backgroundRGB stays
	 * 0.
	 */
	protected void fillHoles(int[] segmentedColor, double[][] dist) {
		int backgroundRGB = 0;
		for (int i=ColSegFrame.NUM_FOREGROUNDS; i<ColSegFrame.NUM_FOREGROUNDS+ColSegFrame.NUM_BACKGROUNDS; i++)
			if (ColSegFrame.colorSelection[i].getCheckbox().isSelected()) {
				backgroundRGB = ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB();
				break;
			}
		boolean morpho = false;
		if (ColSegFrame.morphoCloseText.getText().trim().length()>0) morpho = true;
		for (int i=0; i<ColSegFrame.NUM_FOREGROUNDS; i++) {
			if (ColSegFrame.colorSelection[i].getCheckbox().isSelected()) {
				int[] segClone = segmentedColor.clone();
				for (int j = 0; j < segmentedColor.length; j++) {
					// Every other color, including other foregrounds and red cuts, becomes
					// background, so only this class forms objects in the mask.
					if (segmentedColor[j] == ColSegFrame.colorSelection[i].getColorIcon().getColor()
							.getRGB()) segClone[j] = ColSegFrame.colorSelection[i].getColorIcon().getColor()
							.getRGB();
					else segClone[j] = backgroundRGB;
				}
				Vector vector = getBinaryPixels(segClone, morpho);
				ImagePlus imp = (ImagePlus)vector.get(0);
				byte[] segBin = (byte[])vector.get(1);
				for (int j = 0; j < segmentedColor.length; j++)
					if (segBin[j] != 0) segmentedColor[j] = ColSegFrame.colorSelection[i].getColorIcon().getColor()
							.getRGB();
				imp.hide();
			}
		}
	}

	/**
	 * Cuts large, non-round objects in two by drawing a red line into segmentedColor along the
	 * shortest valid chord between two outline points. Returns a Hashtable mapping each cut's
	 * start point to its end point.
	 */
	protected Hashtable splitCells(int[] segmentedColor) {
		Hashtable hashtable = new Hashtable();
		// The three fields are parsed unchecked, so empty or non-numeric text throws.
		int sizeThreshold = Integer.parseInt(ColSegFrame.splitCellsSizeText.getText().trim());
		double roundnessThreshold = Double.parseDouble(ColSegFrame.splitCellsRoundnessText.getText().trim());
		double maxRelativeCut = Double.parseDouble(ColSegFrame.splitCellsMaxRelativeCutText.getText().trim());
		// Circumference of a circle with area sizeThreshold; the chord plus the shorter outline
		// part must exceed it. Example: sizeThreshold 100 gives 2·sqrt(314.16) ≈ 35.4.
		double minSmallerContour = 2.0 * Math.sqrt(Math.PI * sizeThreshold);
		int[] segClone = segmentedColor.clone();
		Color bgRGB = null;
		for (int j=0; j<segmentedColor.length; j++) {
			for (int i=0; i<ColSegFrame.NUM_FOREGROUNDS+ColSegFrame.NUM_BACKGROUNDS; i++) {
				if (segmentedColor[j]==ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB()) {
					if (i<ColSegFrame.NUM_FOREGROUNDS)
						segClone[j] = Color.BLUE.getRGB();
					else
						bgRGB = ColSegFrame.colorSelection[i].getColorIcon().getColor();
				}
				if (segmentedColor[j]==Color.red.getRGB())
					segClone[j] = -1;
			}
		}
		Vector vector = getBinaryPixels(segClone, false);
		ImagePlus imp = (ImagePlus)vector.get(0);
		byte[] segBin = (byte[])vector.get(1);
		for (int j=0; j<segBin.length; j++) {
			if (segBin[j]!=0)
				segClone[j] = Color.BLUE.getRGB();
		}
		ConnectedObjects co = LabelImage.labelImage(segClone, ColSeg_.getImp().getWidth(),
			ColSeg_.getImp().getHeight(), 8, Color.BLUE.getRGB());
		int[][] matrixMerged = co.getMatrix();
		ArrayList foundLabels = new ArrayList();
		for (int i=0; i<matrixMerged.length; i++) {
			for (int j=0; j<matrixMerged[0].length; j++) {
				if (matrixMerged[i][j]!=0 && Collections.binarySearch(foundLabels, matrixMerged[i][j])<0) {
					foundLabels.add(matrixMerged[i][j]);
					Collections.sort(foundLabels);
					WandForLabelledMatrix w = new WandForLabelledMatrix(matrixMerged);
					w.npoints=0; // start new roi
					w.setLabel(matrixMerged[i][j]);
					w.autoOutline(i,j);
					PolygonRoi roi = new PolygonRoi(w.xpoints, w.ypoints, w.npoints, imp, Roi.TRACED_ROI);
					// The smoothed outline is measured as an open path, so the step from the last
					// point back to the first is not counted.
					double perim = getSmoothedLineLength(w.npoints, w.xpoints, w.ypoints);
					double roundness = 4.0 * Math.PI * co.getLabels()[matrixMerged[i][j]] / (perim * perim);
					// Candidates are objects of at least sizeThreshold pixels whose roundness is
					// not above the threshold.
					if (co.getLabels()[matrixMerged[i][j]]>=sizeThreshold &&
							!(roundness>roundnessThreshold)) {
						int bestP = -1;
						int bestQ = -1;
						// Starting minDist at perim makes any chord shorter than the whole
						// perimeter eligible. Each accepted chord then lowers the bar, so the
						// shortest valid one wins.
						double minDist = perim;
						boolean foundSplit = false;
						for (int p=0; p<w.npoints; p++) {
							double dist = 0;
							double perim1 = 0;
							// Every pair p<q is tried, and each pair copies and measures the
							// points between them, so cost grows with the cube of the outline
							// length.
							for (int q=p+1; q<w.npoints; q++) {
								// sqrt( dx^2 + dy^2 )
								dist = Math.sqrt((w.xpoints[q]-w.xpoints[p])*
									(w.xpoints[q]-w.xpoints[p]) +
									(w.ypoints[q]-w.ypoints[p])*
									(w.ypoints[q]-w.ypoints[p]));
								int npoints = q-p;
								int[] xpoints = new int[npoints];
								int[] ypoints = new int[npoints];
								int counter = 0;
								for (int z=p; z<q; z++) {
									xpoints[counter] = w.xpoints[z];
									ypoints[counter] = w.ypoints[z];
									counter++;
								}
								// perim1 covers outline points p to q-1; perim2 is the rest of the
								// perimeter.
								perim1 = getSmoothedLineLength(npoints, xpoints, ypoints);
								double perim2 = perim - perim1;
								double minPerim = Math.min(perim1, perim2);
								// Accepts a chord that is short relative to the shorter outline
								// part and, together with it, long enough for a piece of minimum
								// size. Example: chord 8, perim1 60, perim 200: 8/60 ≈ 0.13 must
								// be below maxRelativeCut, and 68 must exceed minSmallerContour.
								if (dist/minPerim<maxRelativeCut && dist+minPerim>minSmallerContour && dist<minDist) {
									// Adding the ROI's bounding-box origin to the outline points
									// gives the image coordinates used for the pixel tests.
									Point point1 = new Point(roi.getBounds().x + w.xpoints[p],
										roi.getBounds().y + w.ypoints[p]);
									Point point2 = new Point(roi.getBounds().x + w.xpoints[q],
										roi.getBounds().y + w.ypoints[q]);
									if (isLineInObject(point1.x, point1.y, point2.x, point2.y, segmentedColor)) {
										minDist = dist; // valid points found
										bestP = p;
										bestQ = q;
										foundSplit = true;
									}
								}
							}
						}
						if (bestP>=0 && bestQ>=0) {
							Point point1 = new Point(roi.getBounds().x + w.xpoints[bestP],
								roi.getBounds().y + w.ypoints[bestP]);
							Point point2 = new Point(roi.getBounds().x + w.xpoints[bestQ],
								roi.getBounds().y + w.ypoints[bestQ]);
							lineImproved(point1.x, point1.y, point2.x, point2.y, Color.red, segmentedColor);
							// Points are the keys, so two cuts starting at the same point share
							// one entry.
							hashtable.put(point1, point2);
						}
					}
				}
			}
		}
		imp.hide();
		return hashtable;
	}
	
	/**
	 * Returns the length of the open path through 3-point moving averages of the points. The first
	 * step runs from point 0 to the mean of points 0–2, each middle step between consecutive
	 * means, and the last from the final mean to the last point. Fewer than three points give 0.
	 * Example: x = 0,1,2,3 on one row gives 1+1+1 = 3. w2 and h2 weight x and y equally.
	 */
	double getSmoothedLineLength(int nPoints, int[] xp, int[] yp) {
		if (nPoints<3)
			return 0.0;
		double w2 = 1.0;
		double h2 = 1.0;
		double length = 0.0;
		double dx = (xp[0]+xp[1]+xp[2])/3.0-xp[0];
		double dy = (yp[0]+yp[1]+yp[2])/3.0-yp[0];
		length += Math.sqrt(dx*dx*w2+dy*dy*h2);
		for (int i=1; i<nPoints-2; i++) {
			dx = (xp[i+2]-xp[i-1])/3.0;
			dy = (yp[i+2]-yp[i-1])/3.0;
			length += Math.sqrt(dx*dx*w2+dy*dy*h2);
		}
		dx = xp[nPoints-1]-(xp[nPoints-3]+xp[nPoints-2]+xp[nPoints-1])/3.0;
		dy = yp[nPoints-1]-(yp[nPoints-3]+yp[nPoints-2]+yp[nPoints-1])/3.0;
		length += Math.sqrt(dx*dx*w2+dy*dy*h2);
		return length;
	}
	
	/** Draws a thickened line between coordinate p0 and p1 with the given color.
	 * @param x0 x-coordinate of p0
	 * @param y0 y-coordinate of p0
	 * @param x1 x-coordinate of p1
	 * @param y1 y-coordinate of p1
	 * @param color pixel color
	 * @param segmentedColor pixels to draw into
	 */
	private void lineImproved(int x0, int y0, int x1, int y1, Color color, int[] segmentedColor) {
		// Marks a 2×2 block at each end, then steps one pixel along the longer axis, rounding the
		// other coordinate. Out-of-range writes are skipped by the catch blocks.
		int pix = color.getRGB();
		int dx = x1 - x0;
		int dy = y1 - y0;
		// Line begin
		try { segmentedColor[y0 * ColSeg_.getImp().getWidth() + x0] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		// The block covers the end pixel, its left neighbor, the pixel above and the upper-left
		// one.
		try { segmentedColor[y0 * ColSeg_.getImp().getWidth() + x0 - 1] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		try { segmentedColor[(y0 - 1) * ColSeg_.getImp().getWidth() + x0] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		try { segmentedColor[(y0 - 1) * ColSeg_.getImp().getWidth() + x0 - 1] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		// Line end
		try { segmentedColor[y1 * ColSeg_.getImp().getWidth() + x1] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		try { segmentedColor[y1 * ColSeg_.getImp().getWidth() + x1 - 1] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		try { segmentedColor[(y1 - 1) * ColSeg_.getImp().getWidth() + x1] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		try { segmentedColor[(y1 - 1) * ColSeg_.getImp().getWidth() + x1 - 1] = pix; } catch (ArrayIndexOutOfBoundsException e) {}
		// Stepping along the major axis sets one pixel per column, leaving no gaps along it.
		if (Math.abs(dx) > Math.abs(dy)) { // Straight line more horizontal than vertical
			float m = (float)dy/dx;
			float b = y0-m*x0;
			dx = dx<0 ? -1 : 1;
			while (x0 != x1) {
				x0 += dx;
				try { segmentedColor[Math.round(m * x0 + b) * ColSeg_.getImp().getWidth() + x0] = pix;
					// A second pixel goes on the side where the exact value lies. Example: m·x0+b
					// = 4.3 rounds to 4, so rows 4 and 5 are set; exactly 4.0 sets only row 4.
					if (m * x0 + b >  Math.round(m * x0 + b)) // above the line
						segmentedColor[(Math.round(m*x0+b)+1)*ColSeg_.getImp().getWidth()+x0] = pix;
					if ( m*x0+b < Math.round(m*x0+b)) { // below the line
						segmentedColor[(Math.round(m * x0 + b) - 1) * ColSeg_.getImp().getWidth() + x0] = pix;
					}
				} catch (ArrayIndexOutOfBoundsException e) {}
			}
		} else if (dy != 0) {
			// Mostly vertical case, with x computed from y. Equal end points draw only the two
			// blocks.
			float m = (float)dx/dy;
			float b = x0-m*y0;
			dy = dy<0 ? -1 : 1;
			while (y0 != y1) {
				y0 += dy;
				try { segmentedColor[y0 * ColSeg_.getImp().getWidth() + Math.round(m * y0 + b)] = pix;
					// Math.round(m*y0+b) compute x, ColSeg_.getImp().getWidth() for correct offset
					if ( m*y0+b >  Math.round(m*y0+b))
						segmentedColor[y0 * ColSeg_.getImp().getWidth() + (Math.round(m*y0+b) + 1)] = pix;
					if ( m*y0+b <  Math.round(m*y0+b))
						segmentedColor[y0 * ColSeg_.getImp().getWidth() + (Math.round(m * y0 + b) - 1)] = pix;
				} catch (ArrayIndexOutOfBoundsException e) {}
			}
		}
	}

	/** Checks whether the line between (x0,y0) and (x1,y1) runs inside an object,
	 * i.e. none of its pixels has a background color.
	 * @return false if an end point lies on the image border or a line pixel is background, true otherwise
	 */
	private boolean isLineInObject(int x0, int y0, int x1, int y1, int[] segmentedColor) {
		// end points on the right or bottom border are rejected
		if (x0== ColSeg_.getImp().getWidth())
			return false;
		if (x1== ColSeg_.getImp().getWidth())
			return false;
		if (y0== ColSeg_.getImp().getHeight())
			return false;
		if (y1== ColSeg_.getImp().getHeight())
			return false;
		int dx = x1 - x0;
		int dy = y1 - y0;
		// The start pixel is checked here because the loops below test only pixels after each
		// step, ending with the end point.
		int c = segmentedColor[y0 * ColSeg_.getImp().getWidth() + x0];
		// Only background colors fail the test; foreground and red cut pixels count as inside.
		for (int i=ColSegFrame.NUM_FOREGROUNDS; i<ColSegFrame.NUM_FOREGROUNDS+ColSegFrame.NUM_BACKGROUNDS; i++) { // background
			if (c==ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB()) {
				return false;
			}
		}
		if (Math.abs(dx) > Math.abs(dy)) { // Straight line more horizontal than vertical
			float m = (float)dy/dx;
			float b = y0-m*x0;
			dx = dx<0 ? -1 : 1;
			while (x0 != x1) {
				x0 += dx;
				// Samples the same core pixels lineImproved draws, without its thickening pixel.
				c = segmentedColor[(Math.round(m * x0 + b)) * ColSeg_.getImp().getWidth() + x0];
				for (int i=ColSegFrame.NUM_FOREGROUNDS; i<ColSegFrame.NUM_FOREGROUNDS+ColSegFrame.NUM_BACKGROUNDS; i++) { // background
					if (c==ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB()) {
						return false;
					}
				}
			}
		} else if (dy != 0) {
			float m = (float)dx/dy;
			float b = x0-m*y0;
			dy = dy<0 ? -1 : 1;
			while (y0 != y1) {
				y0 += dy;
				c = segmentedColor[y0 * ColSeg_.getImp().getWidth() + Math.round(m*y0+b)];
				for (int i=ColSegFrame.NUM_FOREGROUNDS; i<ColSegFrame.NUM_FOREGROUNDS+ColSegFrame.NUM_BACKGROUNDS; i++) { // background
					if (c==ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Recolors each object made of touching foreground classes with the class covering most of its
	 * pixels, ignoring classes that cover none or all of it. Example: a 100-pixel merged object
	 * with 60 pixels of class 0 and 40 of class 1 is painted entirely in class 0's color,
	 * including pixels added by hole filling.
	 */
	protected void mergeForegrounds(int[] segmentedColor) {
		// One label matrix per selected foreground; unselected entries stay null and are skipped
		// below.
		ConnectedObjects[] connectedObjects = new ConnectedObjects[ColSegFrame.NUM_FOREGROUNDS];
		for (int i=0; i<ColSegFrame.NUM_FOREGROUNDS; i++) {
			if (ColSegFrame.colorSelection[i].getCheckbox().isSelected())
				connectedObjects[i] = LabelImage.labelImage(segmentedColor, ColSeg_.getImp().getWidth(),
					ColSeg_.getImp().getHeight(), 8,
					ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB());
		}
		// Same blue and -1 mapping as getSegmentedClone.
		int[] segClone = segmentedColor.clone();
		for (int j=0; j<segmentedColor.length; j++) {
			for (int i=0; i<ColSegFrame.NUM_FOREGROUNDS+ColSegFrame.NUM_BACKGROUNDS; i++) {
				if (segmentedColor[j]==ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB() &&
						i<ColSegFrame.NUM_FOREGROUNDS) {
					segClone[j] = Color.BLUE.getRGB();
				}
				if (segmentedColor[j]==Color.red.getRGB()) segClone[j] = -1;
			}
		}
		Vector vector = getBinaryPixels(segClone, false);
		ImagePlus imp = (ImagePlus)vector.get(0);
		byte[] segBin = (byte[])vector.get(1);
		for (int j=0; j<segBin.length; j++) {
			if (segBin[j]!=0)
				segClone[j] = Color.BLUE.getRGB();
		}
		ConnectedObjects co = LabelImage.labelImage(segClone, ColSeg_.getImp().getWidth(),
			ColSeg_.getImp().getHeight(), 8, Color.BLUE.getRGB());
		int[][] matrixMerged = co.getMatrix();
		ArrayList foundLabels = new ArrayList();
		for (int i=0; i<matrixMerged.length; i++) {
			for (int j=0; j<matrixMerged[0].length; j++) {
				if (matrixMerged[i][j]!=0 && Collections.binarySearch(foundLabels, matrixMerged[i][j])<0) {
					foundLabels.add(matrixMerged[i][j]);
					Collections.sort(foundLabels);
					WandForLabelledMatrix w = new WandForLabelledMatrix(matrixMerged);
					w.npoints=0; // start new roi
					w.setLabel(matrixMerged[i][j]);
					w.autoOutline(i,j);
					PolygonRoi roi = new PolygonRoi(w.xpoints, w.ypoints, w.npoints, imp, Roi.TRACED_ROI);
					// Get rectangle of roi
					Rectangle rect = roi.getBounds();
					int mergedArea = 0;
					int[] indivArea = new int[connectedObjects.length];
					// Counting is limited to the bounding box and to pixels of this merged label.
					for (int x=rect.x; x<rect.x+rect.width; x++) {
						for (int y=rect.y; y<rect.y+rect.height; y++) {
							if (matrixMerged[x][y]==matrixMerged[i][j]) {
								mergedArea++;
								for (int k=0; k<connectedObjects.length; k++) {
									if (connectedObjects[k]!=null && connectedObjects[k].getMatrix(x,y)!=0) indivArea[k]++;
								}
							}
						}
					}
					int maxIndivArea = 0, maxIndivAreaIndex = -1, maxIndivAreaLabel = -1;
					for (int k=0; k<connectedObjects.length; k++) {
						// On equal counts the later class wins through the == test.
						if (indivArea[k]!=0 && indivArea[k]!=mergedArea) {
							maxIndivArea = Math.max(maxIndivArea, indivArea[k]);
							if (maxIndivArea==indivArea[k]) {
								maxIndivAreaIndex = k;
								// The kept label is read at the object's first scanned pixel
								// (i,j).
								maxIndivAreaLabel = connectedObjects[k].getMatrix(i,j);
							}
						}
					}
					// Each count lies within the object and full-cover counts are skipped, so this
					// holds for every object. With no qualifying class, maxIndivAreaIndex stays
					// -1, the class matrices are cleared there and no pixel is recolored.
					if (maxIndivArea<mergedArea) {
						// merge matrices
						for (int x=rect.x; x<rect.x+rect.width; x++) {
							for (int y=rect.y; y<rect.y+rect.height; y++) {
								if (matrixMerged[x][y]==matrixMerged[i][j]) {
									for (int k=0; k<connectedObjects.length; k++) {
										if (connectedObjects[k]!=null) {
											if (k!=maxIndivAreaIndex && connectedObjects[k].getMatrix(x,y)!=0)
												connectedObjects[k].setMatrix(x,y,0);
											if (k==maxIndivAreaIndex) {
												connectedObjects[maxIndivAreaIndex].setMatrix(x,y,maxIndivAreaLabel);
												segmentedColor[y*ColSeg_.getImp().getWidth()+x] =
													ColSegFrame.colorSelection[maxIndivAreaIndex].getColorIcon().
													getColor().getRGB();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		imp.hide();
	}
}
