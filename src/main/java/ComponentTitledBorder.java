import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Draws a component, such as a tick box, as the title of a line border and passes the user's
 * clicks on it to that component, which belongs to no panel itself.
 */
public class ComponentTitledBorder implements Border {

	/* distance of the title from the left edge */
	private static final int OFFSET = 5;

	private Component comp;
	private JComponent container;
	private Border border;
	private Rectangle rect;

	public ComponentTitledBorder(Component comp, JComponent container, Border border) {
		this.comp = comp;
		this.container = container;
		this.border = border;

		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dispatch(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dispatch(e);
			}
		};
		container.addMouseListener(mouseAdapter);
	}

	/**
	 * Hands a mouse event inside the title to the component, in its own coordinates.
	 */
	private void dispatch(MouseEvent e) {
		if (rect == null || !rect.contains(e.getX(), e.getY())) {
			return;
		}
		// painting leaves the component with no size, and a button takes no click outside itself
		comp.setSize(rect.getSize());
		comp.dispatchEvent(new MouseEvent(comp, e.getID(), e.getWhen(), e.getModifiers(), e.getX() - rect.x,
				e.getY() - rect.y, e.getClickCount(), e.isPopupTrigger(), e.getButton()));
		repaint();
	}

	public void repaint() {
		container.repaint();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		Insets insets = border.getBorderInsets(c);
		insets.top = Math.max(insets.top, comp.getPreferredSize().height);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Dimension size = comp.getPreferredSize();
		rect = new Rectangle(x + OFFSET, y, size.width, size.height);
		// the line runs through the middle of the title
		int lineY = (size.height - border.getBorderInsets(c).top) / 2;
		border.paintBorder(c, g, x, y + lineY, width, height - lineY);
		SwingUtilities.paintComponent(g, comp, (JComponent) c, rect);
	}
}
