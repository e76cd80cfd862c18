/*
 * Holds the Swing parts of one color entry (a select-color dialog, a panel, a color icon, a
 * checkbox and a text field) plus a background flag. Each value is stored and read back unchanged
 * through its own setter and getter, with no checks.
 */
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ColorSelection {
	/**
	 * Starts as false, so an entry counts as foreground until setBackground(true) is called.
	 */
	private boolean isBackground = false;
	private SelectColorDialog dialog;
	private JPanel colorPanel;
	private ColorIcon colorIcon;
	private JCheckBox checkbox;
	private JTextField textField;
	
	public void setColorPanel(JPanel colorPanel) {
		this.colorPanel = colorPanel;
	}
	public JPanel getColorPanel() {
		return colorPanel;
	}
	public void setColorIcon(ColorIcon colorIcon) {
		this.colorIcon = colorIcon;
	}
	public ColorIcon getColorIcon() {
		return colorIcon;
	}
	public void setDialog(SelectColorDialog dialog) {
		this.dialog = dialog;
	}
	public SelectColorDialog getDialog() {
		return dialog;
	}
	public void setCheckbox(JCheckBox checkbox) {
		this.checkbox = checkbox;
	}
	public JCheckBox getCheckbox() {
		return checkbox;
	}
	public void setTextField(JTextField textField) {
		this.textField = textField;
	}
	public JTextField getTextField() {
		return textField;
	}
	public void setBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}
	public boolean isBackground() {
		return isBackground;
	}
}
