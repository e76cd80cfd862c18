/*
 * Lets polygon selections be compared by the vertex coordinates they inherit from PolygonRoi.
 */
import ij.ImagePlus;
import ij.gui.PolygonRoi;

// PolygonRoi class whose equals() and hashCode() follow its points
public class MyPolygonRoi extends PolygonRoi {
	public MyPolygonRoi(int[] xPoints, int[] yPoints, int nPoints, ImagePlus imp, int type) {
		super(xPoints, yPoints, nPoints, imp, type);
	}
	@Override
	public int hashCode(){
		// Sums x²+y² per vertex, so equal polygons get equal hashes; for example, (1,2),(3,0)
		// gives 1+4+9+0=14.
		int total = 0;
		for (int i = 0; i < nPoints; i++) {
			total += xp[i] * xp[i] + yp[i] * yp[i];
		}

		return total;
	}
	
	@Override
	public boolean equals(Object that){
		// Needs the same point count and matching vertices in the same order.
		if (!(that instanceof MyPolygonRoi) || ((MyPolygonRoi) that).nPoints != nPoints) {
			return false;
		}
		for (int i = 0; i < nPoints; i++) {
			if (((MyPolygonRoi) that).xp[i] != xp[i] || ((MyPolygonRoi) that).yp[i] != yp[i]) {
				return false;
			}
		}
		return true;
	}

}
