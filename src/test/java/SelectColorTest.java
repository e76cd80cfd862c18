import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;

import org.junit.Test;

public class SelectColorTest {

	/**
	 * Ticking a class opens its dialog and locks the other classes; wand clicks add the means of the
	 * sampling square, and the swatch shows their average; unticking clears it all; the swatch
	 * opens the dialog again, and a new name reaches the dialog and the result.
	 */
	@Test
	public void picksMeansIntoDialogAndSwatch() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(40, 20, 0, new int[] { 0, 0, 20, 20, 0x6432c8 },
				new int[] { 20, 0, 20, 20, 0x2896c8 }));
		ColorSelection cs = ColSegFrame.colorSelection[0];
		SelectColorDialog dialog = cs.getDialog();
		cs.getCheckbox().doClick();
		assertTrue(dialog.isVisible());
		assertFalse(ColSegFrame.colorSelection[2].getCheckbox().isEnabled());

		ColSegTestHelper.sample(5, 5);
		JFormattedTextField samplingSize = ColSegTestHelper.field(frame, "samplingSizeText");
		samplingSize.setText("1");
		// the 3 x 3 square around (19, 5) holds two columns of the first color and one of the second
		ColSegTestHelper.sample(19, 5);
		MeanColor[] means = dialog.getMeanColors();
		assertEquals(100, means[0].getColorR());
		assertEquals((2 * 100 + 40) / 3, means[1].getColorR());
		assertEquals((2 * 50 + 150) / 3, means[1].getColorG());
		assertEquals(ColSeg_.getImpLabOrig()[1].getProcessor().getf(5, 5), means[0].getC2(), 1e-4);
		assertFalse(means[2].getCheckBox().isEnabled());
		assertEquals(new Color((100 + 80) / 2, (50 + 83) / 2, 200), cs.getColorIcon().getColor());

		ColSegTestHelper.close(dialog);
		assertTrue(ColSegFrame.colorSelection[2].getCheckbox().isEnabled());
		assertTrue(cs.getCheckbox().isSelected());

		cs.getCheckbox().doClick();
		assertFalse(means[0].getCheckBox().isEnabled());
		assertEquals(cs.getColorPanel().getBackground(), cs.getColorIcon().getColor());

		JLabel swatch = (JLabel) cs.getColorPanel().getComponent(2);
		ColSegTestHelper.click(swatch, 2, 2, 0);
		assertTrue(dialog.isVisible());

		ColSegTestHelper.rename(0, "Nuclei");
		assertEquals("Nuclei", dialog.getTitle());
		assertTrue(ColSegTestHelper.resultText(frame).contains("Nuclei"));
		ColSegTestHelper.close(dialog);
	}

	/**
	 * A dialog closed with no ticked mean unticks its class, which clears the means and swatch.
	 */
	@Test
	public void closingWithoutTickedMeanUnticksClass() throws Exception {
		ColSegTestHelper.start(ColSegTestHelper.image(20, 20, 0x6432c8));
		ColorSelection cs = ColSegFrame.colorSelection[1];
		cs.getCheckbox().doClick();
		ColSegTestHelper.sample(5, 5);
		MeanColor mean = cs.getDialog().getMeanColors()[0];
		mean.getCheckBox().doClick();
		ColSegTestHelper.close(cs.getDialog());
		assertFalse(cs.getCheckbox().isSelected());
		assertFalse(mean.getCheckBox().isEnabled());
		assertEquals(cs.getColorPanel().getBackground(), cs.getColorIcon().getColor());
	}
}
