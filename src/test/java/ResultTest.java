import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.io.FileInfo;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ResultTest {

	/**
	 * The result panel shows each class's objects, area and share; a pixel length of 0.5 gives a
	 * quarter of the pixel counts in um^2; a new name shows at once; Export writes the same rows
	 * beside the image.
	 */
	@Test
	public void showsAndExportsFigures() throws Exception {
		ColSegFrame frame = ColSegTestHelper.startPicked(30, 20, new int[] { 2, 2, 5, 4, ColSegTestHelper.RED },
				new int[] { 10, 2, 5, 4, ColSegTestHelper.RED });
		ColSegTestHelper.process(frame);
		assertTrue(ColSegTestHelper.resultText(frame).contains("<td>Foreground 1</td><td>2</td><td>40</td><td>6.7</td>"));

		ColSegFrame.unitCB.setSelectedIndex(1);
		ColSegFrame.unitText.setText("0.5");
		ColSegTestHelper.process(frame);
		ColSegTestHelper.rename(0, "Cells");
		assertTrue(ColSegTestHelper.resultText(frame).contains("<td>Cells</td><td>2</td><td>10.00</td><td>6.7</td>"));

		ColSegTestHelper.button(frame, "Export").doClick();
		FileInfo fi = ColSeg_.getImp().getOriginalFileInfo();
		File file = new File(fi.directory, fi.fileName.replace(".png", "_result.txt"));
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		file.delete();
		assertEquals("Class\tObjects\tArea (\u00b5m\u00b2)\tArea (%)", lines.get(0));
		assertEquals("Cells\t2\t10.00\t6.7", lines.get(1));
		assertEquals("Foreground 2\t\t\t", lines.get(2));
		assertEquals("Background 1\t\t140.00\t93.3", lines.get(3));
	}

	/**
	 * A longer class name widens the result table, and the frame grows with it, so that Process
	 * stays inside the frame beside the settings.
	 */
	@Test
	public void longNameKeepsProcessInFrame() throws Exception {
		ColSegFrame frame = ColSegTestHelper.start(ColSegTestHelper.image(20, 20, ColSegTestHelper.BLUE));
		ColSegTestHelper.rename(3, "Background 2 of the slide");
		// lays the frame out, as Swing does after the event
		EventQueue.invokeAndWait(frame::validate);
		AbstractButton process = ColSegTestHelper.button(frame, "Process");
		Rectangle bounds = SwingUtilities.convertRectangle(process.getParent(), process.getBounds(), frame);
		assertTrue(new Rectangle(frame.getSize()).contains(bounds));
	}
}
