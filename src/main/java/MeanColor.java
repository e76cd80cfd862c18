import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One slot of a SelectColorDialog: a mean color sampled from the image, in RGB (0-255) and in
 * L*a*b* (c1, c2, c3). An empty slot has its tick box disabled.
 */
@SuppressWarnings("serial")
public class MeanColor extends JPanel {

	private JCheckBox checkBox = new JCheckBox();
	private ColorIcon colorIcon = new ColorIcon();
	private JLabel label = new JLabel(colorIcon);
	private int colorR, colorG, colorB;
	private float c1, c2, c3;

	public MeanColor(ItemListener listener) {
		setLayout(new FlowLayout(FlowLayout.LEADING));
		checkBox.addItemListener(listener);
		add(checkBox);
		add(label);
		clear();
	}

	/**
	 * Fills the slot and enables its tick box.
	 */
	public void setColor(boolean checked, int r, int g, int b, float c1, float c2, float c3) {
		colorR = r;
		colorG = g;
		colorB = b;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		colorIcon.setColor(new Color(r, g, b));
		label.setText("R " + r + "  G " + g + "  B " + b);
		checkBox.setEnabled(true);
		checkBox.setSelected(checked);
	}

	/**
	 * Empties the slot.
	 */
	public void clear() {
		checkBox.setSelected(false);
		checkBox.setEnabled(false);
		colorIcon.setColor(getBackground());
		label.setText("");
	}

	public JCheckBox getCheckBox() {
		return checkBox;
	}

	public int getColorR() {
		return colorR;
	}

	public int getColorG() {
		return colorG;
	}

	public int getColorB() {
		return colorB;
	}

	public float getC1() {
		return c1;
	}

	public float getC2() {
		return c2;
	}

	public float getC3() {
		return c3;
	}
}
