/*
 * Wraps another Border and passes insets and painting to it. On every paint it also resets a given
 * container to the height the container had at first paint.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class MyTitledBorder implements Border {

	Border border;
	JComponent container;
	int borderHeight;
	boolean borderHeightSet;

	public MyTitledBorder(JComponent container, Border border) {
		this.container = container;
		this.border = border;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return border.getBorderInsets(c);
	}

	@Override
	public boolean isBorderOpaque() {
		// Reports opaque whatever the wrapped border reports.
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// remember the initial height and keep the container at it
		if (!borderHeightSet) {
			borderHeight = container.getBounds().height;
			borderHeightSet = true;
		}

		// Keeps the current x, y and width and only puts the height back.
		container.setBounds(container.getBounds().x, container.getBounds().y, container.getBounds().width, borderHeight);

		border.paintBorder(c, g, x, y, width, height);
	}

}
