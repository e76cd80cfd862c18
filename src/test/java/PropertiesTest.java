/*
 * Tests saving the frame's settings to a .properties file and loading them back, all through the
 * Save and Load buttons and the file chooser that ColSegTestHelper.choose answers. Each test
 * starts a frame on a generated image, then changes the static fields of ColSegFrame and its
 * colorSelection array, which every test shares. A load is checked against the saved values,
 * against the tick boxes and dialogs still working afterwards, and, in the first test, against
 * Process giving the same pixels. One test also clicks the tick box painted in a panel border.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.WindowManager;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

import org.junit.Test;

public class PropertiesTest {

	/**
	 * Returns the pixel array of the "Segmented" window itself, not a copy, so a caller that keeps
	 * it across a later Process must clone it first.
	 */
	private static int[] segmented() {
		return (int[]) WindowManager.getImage(ColSegFrame.SEGMENTED_TITLE).getProcessor().getPixels();
	}

	/**
	 * Save writes every setting into a .properties file, and Load brings them all back, picked
	 * means included, so that Process gives the same result.
	 */
	@Test
	public void savesAndLoadsSettings() throws Exception {
		// Two squares of close reddish colors on blue, so the two sampled means differ and the
		// result depends on them.
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(30, 20, ColSegTestHelper.BLUE,
				new int[] { 2, 2, 8, 8, ColSegTestHelper.RED }, new int[] { 12, 2, 8, 8, 0xc83c3c }));
		JFormattedTextField samplingSize = ColSegTestHelper.field(frame, "samplingSizeText");
		JFormattedTextField smoothing = ColSegTestHelper.field(frame, "smoothingText");
		JComboBox<?> smoothingCB = ColSegTestHelper.field(frame, "smoothingCB");
		// A sampling size of 1 averages a 3 x 3 square around each click.
		samplingSize.setText("1");
		smoothingCB.setSelectedIndex(1);
		smoothing.setText("1");
		ColorSelection cs = ColSegFrame.colorSelection[0];
		// Ticking class 0 opens its dialog, and the two clicks that follow add two means to it.
		cs.getCheckbox().doClick();
		ColSegTestHelper.sample(5, 5);
		ColSegTestHelper.sample(15, 5);
		ColSegTestHelper.close(cs.getDialog());
		// Class 2 is picked on the blue background, outside both squares.
		ColSegTestHelper.pick(2, 25, 15);
		ColSegTestHelper.rename(2, "Medium");
		ColSegFrame.minSizeFilterText.setText("5");
		ColSegFrame.fillHolesCB.setSelected(true);
		ColSegFrame.splitCellsCB.setSelected(true);
		ColSegFrame.splitCellsSizeText.setText("300");
		ColSegFrame.unitCB.setSelectedIndex(1);
		ColSegFrame.unitText.setText("0.5");
		ColSegTestHelper.process(frame);
		// Cloned because segmented() returns the live array, which the Process after loading
		// rewrites.
		int[] before = segmented().clone();
		MeanColor[] means = cs.getDialog().getMeanColors();
		// The second mean's value is kept to compare after loading, as the unticking below clears
		// the means.
		float c2 = means[1].getC2();

		File file = File.createTempFile("colseg", "");
		// Only the temporary name is used; Save adds ".properties", so the written file is the one
		// built next.
		file.delete();
		JFileChooser fc = ColSegTestHelper.choose(ColSegTestHelper.button(frame, "Save"), file);
		File saved = new File(file.getPath() + ".properties");
		saved.deleteOnExit();
		assertTrue(saved.isFile());
		assertTrue(fc.getFileFilter().accept(saved));
		assertTrue(fc.getFileFilter().accept(saved.getParentFile()));
		// The chooser's filter shows directories and .properties files but not other files.
		assertFalse(fc.getFileFilter().accept(new File("result.txt")));

		// Every setting is changed from its saved value, so each assertion after Load proves that
		// Load restored it.
		samplingSize.setText("0");
		smoothingCB.setSelectedIndex(0);
		smoothing.setText("");
		cs.getCheckbox().doClick();
		ColSegFrame.colorSelection[2].getTextField().setText("Background 1");
		ColSegFrame.minSizeFilterText.setText("");
		ColSegFrame.fillHolesCB.setSelected(false);
		ColSegFrame.splitCellsCB.setSelected(false);
		ColSegFrame.splitCellsSizeText.setText("200");
		ColSegFrame.unitCB.setSelectedIndex(0);
		ColSegFrame.unitText.setText("");

		ColSegTestHelper.choose(ColSegTestHelper.button(frame, "Load"), saved);
		assertEquals("1", samplingSize.getText().trim());
		assertEquals(1, smoothingCB.getSelectedIndex());
		assertEquals("1", smoothing.getText().trim());
		assertTrue(cs.getCheckbox().isSelected());
		// A delta of 0 demands the exact stored float back.
		assertEquals(c2, means[1].getC2(), 0);
		// Only two means were sampled, so the third slot must stay disabled after loading.
		assertFalse(means[2].getCheckBox().isEnabled());
		assertEquals("Medium", ColSegFrame.colorSelection[2].getTextField().getText());
		assertEquals("5", ColSegFrame.minSizeFilterText.getText().trim());
		assertTrue(ColSegFrame.fillHolesCB.isSelected());
		assertTrue(ColSegFrame.splitCellsCB.isSelected());
		// The split size field follows the split tick box, so Load must enable it as well.
		assertTrue(ColSegFrame.splitCellsSizeText.isEnabled());
		assertEquals("300", ColSegFrame.splitCellsSizeText.getText().trim());
		assertEquals(1, ColSegFrame.unitCB.getSelectedIndex());
		assertEquals("0.5", ColSegFrame.unitText.getText().trim());
		ColSegTestHelper.process(frame);
		assertArrayEquals(before, segmented());
	}

	/**
	 * Empty smoothing and pixel length fields, as in a new frame, are saved and loaded too, and
	 * the classes answer as before afterwards.
	 */
	@Test
	public void savesAndLoadsEmptyFields() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(20, 20, ColSegTestHelper.BLUE));
		ColSegTestHelper.pick(0, 5, 5);
		File file = File.createTempFile("colseg", ".properties");
		file.deleteOnExit();
		ColSegTestHelper.choose(ColSegTestHelper.button(frame, "Save"), file);
		// Unticked, so the assertion after Load shows that the file ticked it again.
		ColSegFrame.colorSelection[0].getCheckbox().doClick();
		ColSegTestHelper.choose(ColSegTestHelper.button(frame, "Load"), file);
		assertTrue(ColSegFrame.colorSelection[0].getCheckbox().isSelected());
		// The dialog opening shows that Load left the other classes unlocked.
		ColSegFrame.colorSelection[1].getCheckbox().doClick();
		assertTrue(ColSegFrame.colorSelection[1].getDialog().isVisible());
		ColSegTestHelper.close(ColSegFrame.colorSelection[1].getDialog());
	}

	/**
	 * A click on the "Split cells" tick box in the panel's border ticks it and enables the split
	 * fields; another click unticks it and disables them.
	 */
	@Test
	public void borderTickBoxTogglesSplitFields() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(20, 20, ColSegTestHelper.BLUE));
		// The panel whose border draws the "Split cells" tick box.
		JPanel panel = ColSegTestHelper.find(frame, JPanel.class, p -> p.getBorder() instanceof ComponentTitledBorder);
		// the border is painted, and so placed, before the user can click it
		EventQueue.invokeAndWait(() -> panel.paintImmediately(panel.getVisibleRect()));
		// The point lies on the tick box drawn in the border, which needs the painting above to be
		// placed.
		ColSegTestHelper.click(panel, 12, 6, 0);
		assertTrue(ColSegFrame.splitCellsCB.isSelected());
		assertTrue(ColSegFrame.splitCellsRoundnessText.isEnabled());
		ColSegTestHelper.click(panel, 12, 6, 0);
		assertFalse(ColSegFrame.splitCellsCB.isSelected());
		assertFalse(ColSegFrame.splitCellsRoundnessText.isEnabled());
	}

	/**
	 * A ticked class saved without mean colors loads with no color and the rest of the file after
	 * it; a file that lacks a setting leaves the class tick boxes answering as before.
	 */
	@Test
	public void loadsClassWithoutMeansAndShortFile() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(20, 20, ColSegTestHelper.BLUE));
		File file = File.createTempFile("colseg", ".properties");
		file.deleteOnExit();
		ColSegTestHelper.choose(ColSegTestHelper.button(frame, "Save"), file);
		MyProperties properties = new MyProperties(file.getPath());
		properties.load();
		// A ticked class with no mean colors, followed in the file by the setting below.
		properties.setProperty(MyProperties.CHECKED_COLORS[0], "true|Foreground 1|0");
		// A distinct value shows that loading went on past the class without means.
		properties.setProperty(MyProperties.MIN_SIZE_FILTER, "7");
		properties.save();
		ColSegTestHelper.choose(ColSegTestHelper.button(frame, "Load"), file);
		assertTrue(ColSegFrame.colorSelection[0].getCheckbox().isSelected());
		assertEquals("7", ColSegFrame.minSizeFilterText.getText().trim());

		// Without the pixel unit entry the file lacks a setting, yet ticking class 1 must still
		// open its dialog.
		properties.remove(MyProperties.PIXEL_UNIT);
		properties.save();
		ColSegTestHelper.choose(ColSegTestHelper.button(frame, "Load"), file);
		ColSegFrame.colorSelection[1].getCheckbox().doClick();
		assertTrue(ColSegFrame.colorSelection[1].getDialog().isVisible());
		ColSegTestHelper.close(ColSegFrame.colorSelection[1].getDialog());
	}
}
