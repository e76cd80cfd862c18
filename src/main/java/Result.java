import ij.IJ;

import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JLabel;

/**
 * The figures of the last Process for each class: number of objects (foregrounds), area and share
 * of the classified area, shown in the result panel and exported as text.
 */
public class Result {

	private static final int NUM_CLASSES = ColSegFrame.NUM_FOREGROUNDS + ColSegFrame.NUM_BACKGROUNDS;

	private JLabel resultLabel;
	private String[] textNames = new String[NUM_CLASSES];
	/* objects, area and share of each class; null for a class not ticked at the last Process */
	private String[][] figures = new String[NUM_CLASSES][];
	private String unit = "pixel";

	public void setResultLabel(JLabel resultLabel) {
		this.resultLabel = resultLabel;
	}

	public void setTextName(String textName, int i) {
		textNames[i] = textName;
	}

	/**
	 * Counts each ticked class's pixels (its icon color) and, for the foregrounds, its 8-connected
	 * objects. Areas are in pixels, or in um^2 when a pixel's length is given (an empty length
	 * counts as 1).
	 */
	public void getResult(int[] segmentedColor) {
		int width = ColSeg_.getImp().getWidth();
		int height = ColSeg_.getImp().getHeight();
		double pixelArea = 1;
		unit = "pixel";
		if (ColSegFrame.unitCB.getSelectedIndex() == 1) {
			unit = "\u00b5m\u00b2";
			String length = ColSegFrame.unitText.getText().trim();
			if (length.length() > 0) {
				pixelArea = Math.pow(Double.parseDouble(length), 2);
			}
		}

		int[] areas = new int[NUM_CLASSES];
		int total = 0;
		for (int i = 0; i < NUM_CLASSES; i++) {
			if (ColSegFrame.colorSelection[i].getCheckbox().isSelected()) {
				int rgb = ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB();
				for (int j = 0; j < segmentedColor.length; j++) {
					if (segmentedColor[j] == rgb) {
						areas[i]++;
					}
				}
				total += areas[i];
			}
		}

		for (int i = 0; i < NUM_CLASSES; i++) {
			figures[i] = null;
			if (ColSegFrame.colorSelection[i].getCheckbox().isSelected()) {
				String objects = "";
				if (i < ColSegFrame.NUM_FOREGROUNDS) {
					int rgb = ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB();
					objects = (LabelImage.labelImage(segmentedColor, width, height, 8, rgb).getLabels().length - 1) + "";
				}
				figures[i] = new String[] { objects, IJ.d2s(areas[i] * pixelArea, unit.equals("pixel") ? 0 : 2),
						IJ.d2s(100.0 * areas[i] / total, 1) };
			}
		}
		updateResult();
	}

	/**
	 * A header, then a row for each class: its name and figures.
	 */
	private String[][] getRows() {
		String[][] rows = new String[NUM_CLASSES + 1][];
		rows[0] = new String[] { "Class", "Objects", "Area (" + unit + ")", "Area (%)" };
		for (int i = 0; i < NUM_CLASSES; i++) {
			String[] f = (figures[i] == null) ? new String[] { "", "", "" } : figures[i];
			rows[i + 1] = new String[] { textNames[i], f[0], f[1], f[2] };
		}
		return rows;
	}

	public void updateResult() {
		StringBuilder text = new StringBuilder("<html><table>");
		for (String[] row : getRows()) {
			text.append("<tr>");
			for (String cell : row) {
				text.append("<td>").append(cell).append("</td>");
			}
			text.append("</tr>");
		}
		resultLabel.setText(text.append("</table></html>").toString());
		// the frame takes its new preferred size, so that a wider table leaves Process and the
		// Result beside the settings
		Container frame = resultLabel.getTopLevelAncestor();
		if (frame instanceof Window) {
			((Window) frame).pack();
		}
	}

	/**
	 * Writes the rows as tab-separated text beside the image: cells.png gives cells_result.txt.
	 */
	public void exportResult(String path) {
		int dot = path.lastIndexOf('.');
		if (dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
			path = path.substring(0, dot);
		}
		String fileName = path + "_result.txt";
		try {
			PrintWriter out = new PrintWriter(fileName, "UTF-8");
			for (String[] row : getRows()) {
				out.println(String.join("\t", row));
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		IJ.showStatus("Result exported to " + fileName);
	}
}
