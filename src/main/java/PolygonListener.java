import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class PolygonListener extends MouseAdapter {


	
	@Override
	public void mouseClicked(MouseEvent me) {
		// Acts only while the polygon tool is selected.
		if (!IJ.getToolName().equalsIgnoreCase("polygon")) {	
			return;
		}

		
		ImagePlus imp = ColSeg_.getImp();
		Roi roi = imp.getRoi();
		if (roi==null){
			ColSeg_.setRoi(null);
			return;
		}
		
		
		
		// the last two points coincide while the polygon is still being drawn; a single point is
		// no polygon either
		if (roi.getPolygon().npoints < 2 || roi.getPolygon().xpoints[roi.getPolygon().npoints-2]==roi.getPolygon().xpoints[roi.getPolygon().npoints-1] && 
				roi.getPolygon().ypoints[roi.getPolygon().npoints-2]==roi.getPolygon().ypoints[roi.getPolygon().npoints-1]){
			ColSeg_.setRoi(null);
			return;
		}
		
		// The stored ROI is non-null only for a polygon whose last two points differ; otherwise it
		// is cleared.
		ColSeg_.setRoi(roi);
		
		

	}

}
