import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.MessageDialog;
import ij.gui.MultiLineLabel;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Starts ImageJ once and, for each test, opens an image made by the test from a file and runs the
 * plug-in on it as Plugins > ColSeg does, in a new frame; then drives the frame as a user would.
 */
public class ColSegTestHelper {

	public static final int RED = 0xdc2828, BLUE = 0x1e3cc8, GREEN = 0x28b428, WHITE = 0xffffff;

	/**
	 * Saves the image to a file, opens it in ImageJ and runs ColSeg_ on it, in a new frame.
	 */
	public static ColSegFrame start(ImageProcessor ip) throws Exception {
		if (IJ.getInstance() == null) {
			new ImageJ();
		}
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ColSegFrame && f.isDisplayable()) {
				close(f);
			}
		}
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++) {
			WindowManager.getImage(ids[i]).changes = false;
			WindowManager.getImage(ids[i]).close();
		}
		ColSegFrame.fillHolesCB.setSelected(false);
		ColSegFrame.mergeForegroundsCB.setSelected(false);
		ColSegFrame.splitCellsCB.setSelected(false);
		ColSeg_.setRoi(null);

		open(ip);
		IJ.runPlugIn("ColSeg_", "");
		return frame();
	}

	/**
	 * The frame that is shown, if any.
	 */
	public static ColSegFrame frame() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ColSegFrame && f.isVisible()) {
				return (ColSegFrame) f;
			}
		}
		return null;
	}

	/**
	 * Gives the frame the focus, as a click on it does, on the event thread.
	 */
	public static void focus(ColSegFrame frame) throws Exception {
		EventQueue.invokeAndWait(() -> frame.getWindowFocusListeners()[0]
				.windowGainedFocus(new WindowEvent(frame, WindowEvent.WINDOW_GAINED_FOCUS)));
	}

	/**
	 * Saves the image to a file and opens it in ImageJ, as File > Open does.
	 */
	public static void open(ImageProcessor ip) throws Exception {
		File file = File.createTempFile("colseg", ".png");
		file.deleteOnExit();
		IJ.save(new ImagePlus("image", ip), file.getPath());
		IJ.open(file.getPath());
	}

	/**
	 * Opens a blue image with the given shapes (see image), picks red as Foreground 1, another
	 * color as Foreground 2 and the blue of the bottom-right corner as Background 1.
	 */
	public static ColSegFrame startPicked(int width, int height, int[]... shapes) throws Exception {
		ColSegFrame frame = start(image(width, height, BLUE, shapes));
		for (int[] s : shapes) {
			int i = (s[4] == RED) ? 0 : 1;
			if (s[4] != BLUE && !ColSegFrame.colorSelection[i].getCheckbox().isSelected()) {
				pick(i, s[0] + s[2] / 2, s[1] + s[3] / 2);
			}
		}
		pick(2, width - 1, height - 1);
		return frame;
	}

	/**
	 * An image of the background color with filled rectangles {x, y, width, height, rgb}, or ovals
	 * {x, y, width, height, rgb, 1}, drawn in order.
	 */
	public static ColorProcessor image(int width, int height, int background, int[]... rects) {
		ColorProcessor cp = new ColorProcessor(width, height);
		cp.setColor(background);
		cp.fill();
		for (int[] r : rects) {
			cp.setColor(r[4]);
			if (r.length > 5) {
				cp.fillOval(r[0], r[1], r[2], r[3]);
			} else {
				cp.setRoi(r[0], r[1], r[2], r[3]);
				cp.fill();
				cp.resetRoi();
			}
		}
		return cp;
	}

	/**
	 * Picks a class's color as a user does: ticks the class, clicks (x, y) with the wand tool and
	 * closes its dialog.
	 */
	public static void pick(int i, int x, int y) throws Exception {
		ColSegFrame.colorSelection[i].getCheckbox().doClick();
		sample(x, y);
		close(ColSegFrame.colorSelection[i].getDialog());
	}

	public static void sample(int x, int y) throws Exception {
		IJ.setTool("wand");
		click(ColSeg_.getImp().getCanvas(), x, y, 0);
	}

	/**
	 * A click at point (x, y) of the component: pressed, released and clicked, or the given events,
	 * handled on the event thread after the events already waiting there.
	 */
	public static void click(Component c, int x, int y, int modifiers, int... ids) throws Exception {
		int[] events = (ids.length > 0) ? ids
				: new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
		for (int id : events) {
			EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
					modifiers, x, y, 1, false, MouseEvent.BUTTON1)));
		}
	}

	public static void close(Window w) {
		w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * The first component of the type, below the container, that passes the test.
	 */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp) && test.test(type.cast(comp))) {
				return type.cast(comp);
			}
			T found = (comp instanceof Container) ? find((Container) comp, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * The text of the result panel.
	 */
	public static String resultText(Container c) {
		return find(c, JLabel.class, l -> String.valueOf(l.getText()).startsWith("<html>")).getText();
	}

	/**
	 * Types a new name into a class's name field, on the event thread as a user's typing does.
	 */
	public static void rename(int i, String name) throws Exception {
		JTextField field = ColSegFrame.colorSelection[i].getTextField();
		EventQueue.invokeAndWait(() -> {
			field.setText(name);
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		});
	}

	/**
	 * Starts the thread, whose action opens a modal dialog, and returns the first shown window that
	 * passes the test.
	 */
	private static Window await(Thread t, Predicate<Window> test) throws InterruptedException {
		t.start();
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isVisible() && test.test(w)) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Presses the button, which opens a file chooser, and answers it with the file.
	 */
	public static JFileChooser choose(AbstractButton b, File file) throws Exception {
		Thread t = new Thread(b::doClick);
		Window w = await(t, x -> find(x, JFileChooser.class, fc -> true) != null);
		JFileChooser fc = find(w, JFileChooser.class, x -> true);
		// on the event thread, where the chooser lays out its file list
		EventQueue.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		t.join();
		return fc;
	}

	/**
	 * A private field of the frame, such as a text field or list that the user sets.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T field(ColSegFrame frame, String name) throws Exception {
		Field field = ColSegFrame.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(frame);
	}

	/**
	 * Presses Process on the event thread, as a user's click does, so that no window event comes
	 * between the windows that Process selects and the commands that it runs on them.
	 */
	public static void process(ColSegFrame frame) throws Exception {
		EventQueue.invokeAndWait(button(frame, "Process")::doClick);
	}

	/**
	 * The swatch color of a class.
	 */
	public static int swatch(int i) {
		return ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB() & 0xffffff;
	}

	/**
	 * The color of a pixel of "Segmented".
	 */
	public static int segmented(int x, int y) {
		return WindowManager.getImage(ColSegFrame.SEGMENTED_TITLE).getProcessor().getPixel(x, y) & 0xffffff;
	}

	/**
	 * Presses Process and returns the text of the message ImageJ shows, closing it.
	 */
	public static String processMessage(ColSegFrame frame) throws Exception {
		Window w = await(new Thread(() -> EventQueue.invokeLater(button(frame, "Process")::doClick)),
				x -> x instanceof MessageDialog);
		Field label = MessageDialog.class.getDeclaredField("label");
		label.setAccessible(true);
		Field lines = MultiLineLabel.class.getDeclaredField("lines");
		lines.setAccessible(true);
		w.dispose();
		return ((String[]) lines.get(label.get(w)))[0];
	}
}
