import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Lists the mean colors sampled for one class. Clicks on the image with the wand tool fill its
 * slots in order (ImageWindowMouseListener); the class icon shows the average of the ticked ones.
 */
@SuppressWarnings("serial")
public class SelectColorDialog extends JDialog {

	public static final int NUM_MEAN_COLORS = 8;

	private ColSegFrame frame;
	private int index;
	private MeanColor[] meanColors = new MeanColor[NUM_MEAN_COLORS];

	public SelectColorDialog(ColSegFrame frame, int index, String textName) {
		super(frame, textName, false);
		this.frame = frame;
		this.index = index;

		setLayout(new GridLayout(0, 1));
		ItemListener listener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateColor(false);
			}
		};
		for (int i = 0; i < NUM_MEAN_COLORS; i++) {
			meanColors[i] = new MeanColor(listener);
			add(meanColors[i]);
		}

		// wide enough for the class name in the title
		setMinimumSize(new Dimension(220, 0));
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
				frame.dialogHidden();
				// a class left without a ticked mean is unticked
				updateColor(true);
			}
		});
		pack();
	}

	/**
	 * Adds a ticked mean color from a click on the image.
	 */
	public void addMeanColor(int r, int g, int b, float c1, float c2, float c3) {
		addMeanColor(true, r, g, b, c1, c2, c3);
	}

	/**
	 * Fills the first empty slot; a mean past the last slot is not kept.
	 */
	public void addMeanColor(boolean checked, int r, int g, int b, float c1, float c2, float c3) {
		for (int i = 0; i < NUM_MEAN_COLORS; i++) {
			if (!meanColors[i].getCheckBox().isEnabled()) {
				meanColors[i].setColor(checked, r, g, b, c1, c2, c3);
				updateColor(false);
				pack();
				return;
			}
		}
	}

	/**
	 * Empties every slot.
	 */
	public void reset() {
		for (int i = 0; i < NUM_MEAN_COLORS; i++) {
			meanColors[i].clear();
		}
	}

	public MeanColor[] getMeanColors() {
		return meanColors;
	}

	public void setTextName(String textName) {
		setTitle(textName);
	}

	/**
	 * Sets the class icon to the integer average of the ticked means. With none ticked it shows
	 * the panel's background, and the class is unticked if uncheck is set.
	 */
	private void updateColor(boolean uncheck) {
		int r = 0, g = 0, b = 0, num = 0;
		for (int i = 0; i < NUM_MEAN_COLORS; i++) {
			if (meanColors[i].getCheckBox().isSelected()) {
				r += meanColors[i].getColorR();
				g += meanColors[i].getColorG();
				b += meanColors[i].getColorB();
				num++;
			}
		}
		if (num > 0) {
			ColSegFrame.setColor(new Color(r / num, g / num, b / num), index, false);
		} else {
			ColSegFrame.setColor(ColSegFrame.colorSelection[index].getColorPanel().getBackground(), index, uncheck);
		}
	}
}
