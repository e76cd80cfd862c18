/*
 * Builds the ImageJ color-segmentation window and runs the segmentation from it. The user ticks up
 * to two foreground and two background colors, samples each through its SelectColorDialog, and
 * sets smoothing, post-processing, split-cells and unit options. Process checks that at least one
 * foreground and one background are ticked, gets the Lab channels from ColSeg_ and optionally
 * smooths them. It then classifies pixels with Processor, whitens pixels outside any ROI,
 * post-processes, shows the "Segmented" image, outlines foreground objects as ROIs on the source
 * image and links zooming and resizing of both windows. Settings live in static fields, public
 * ones visible to other classes. Save and Load write and read them as "|"-joined values in a
 * .properties file.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.NewImage;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.plugin.frame.RoiManager;
import ij.process.ColorProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.MaskFormatter;

@SuppressWarnings("serial")
public class ColSegFrame extends JFrame {
	
	/**
	 * True only while loadProperties runs; the color checkbox item listener reads it to ignore the
	 * setSelected calls made by loading.
	 */
	private static boolean loadingProperties = false;

	/**
	 * Slot layout used by every loop over colorSelection: indices below NUM_FOREGROUNDS are
	 * foregrounds, and the next NUM_BACKGROUNDS indices are backgrounds.
	 */
	public static final int NUM_FOREGROUNDS = 2;
	public static final int NUM_BACKGROUNDS = 2;

	/**
	 * One entry per color slot, filled by createSelectColorSubPanel during construction; every
	 * other method indexes it and assumes all four entries exist.
	 */
	public static ColorSelection[] colorSelection = new ColorSelection[NUM_FOREGROUNDS + NUM_BACKGROUNDS];
	/**
	 * The mask "*" with digits only allows a single character, so the sampling size can only be 0
	 * to 9.
	 */
	private static JFormattedTextField samplingSizeText = new JFormattedTextField(createFormatter("*"));

	/**
	 * Index 0 runs ImageJ's median filter and index 1 its Gaussian blur in process; the index is
	 * also what Save and Load store.
	 */
	private JComboBox smoothingCB = new JComboBox(new String[] { "Median filter", "Guassian filter" });
	/**
	 * Smoothing radius or sigma, at most two digits; an empty field turns smoothing off in
	 * process.
	 */
	private static JFormattedTextField smoothingText = new JFormattedTextField(createFormatter("**"));
	public static JFormattedTextField minSizeFilterText = new JFormattedTextField(createFormatter("****"));
	/**
	 * Decimal masks also allow '.', so a value such as "0.5" fits in four characters.
	 */
	public static JFormattedTextField roundnessFilterText = new JFormattedTextField(createDecimalFormatter("****"));

	/**
	 * Index 0 of colorOnlyCB means color and intensity, index 1 color only; process passes this
	 * index to Processor.
	 */
	public static JFormattedTextField morphoCloseText = new JFormattedTextField(createDecimalFormatter("****"));
	private JComboBox colorOnlyCB = new JComboBox(new String[] { "Color & intensity", "Color only" });
	public static JCheckBox fillHolesCB = new JCheckBox("Fill holes", false);
	public static JCheckBox mergeForegroundsCB = new JCheckBox("Merge foregrounds", false);
	public static JCheckBox splitCellsCB = new JCheckBox("Split cells", false);
	private static ComponentTitledBorder componentBorder = null;
	/**
	 * The three split-cells fields are enabled and disabled together with splitCellsCB.
	 */
	public static JFormattedTextField splitCellsSizeText = new JFormattedTextField(createFormatter("****"));
	public static JFormattedTextField splitCellsRoundnessText = new JFormattedTextField(createDecimalFormatter("****"));
	public static JFormattedTextField splitCellsMaxRelativeCutText = new JFormattedTextField(createDecimalFormatter("****"));
	
	/**
	 * Index 0 disables unitText, and index 1 enables it for a pixel length; see createUnitPanel.
	 */
	public static JComboBox unitCB = new JComboBox(new String[] { "Unit in pixel", "Length of 1 pixel in um" });
	public static JFormattedTextField unitText = new JFormattedTextField(createDecimalFormatter("****"));

	/**
	 * Shared result display; its label and slot names are set in createResultPanel and updated
	 * when a color name is typed.
	 */
	public static Result result = new Result();

	/**
	 * Window title used to find, close and recreate the result image, and to attach zoom and
	 * resize listeners to it.
	 */
	public final static String SEGMENTED_TITLE = "Segmented";

	/**
	 * Set to true at the end of drawRois.
	 */
	private static boolean segmentsDrawn = false;

	/**
	 * One packed RGB int per pixel in row-major order (index = row * width + col); process builds
	 * it and drawRois reads it.
	 */
	public static int[] segmentedColor;

	/**
	 * Reads the single-digit sampling field, for example "3" gives 3; blank text, including the
	 * mask's space placeholder, gives 0.
	 */
	public static int getSamplingSize() {
		if (samplingSizeText.getText().trim().equals("")) {
			return 0;
		}

		return Integer.parseInt(samplingSizeText.getText().trim());
	}

	/**
	 * Sets the swatch color of slot i and repaints its panel; with uncheck set, it also clears the
	 * slot's checkbox, which fires that checkbox's item listener unless loading.
	 */
	public static void setColor(Color color, int i, boolean uncheck) {
		colorSelection[i].getColorIcon().setColor(color);
		colorSelection[i].getColorPanel().repaint();

		if (uncheck) {
			colorSelection[i].getCheckbox().setSelected(false);
		}
	}

	/**
	 * Same steps as setColor.
	 */
	public static void setColorIcon(Color color, int i, boolean uncheck) {
		colorSelection[i].getColorIcon().setColor(color);
		colorSelection[i].getColorPanel().repaint();

		if (uncheck) {
			colorSelection[i].getCheckbox().setSelected(false);
		}
	}

	/**
	 * Constructor.
	 */
	public ColSegFrame() {
		// A left-aligned FlowLayout places the settings panel and the result column side by side.
		setTitle("Color Segmentation.");

		setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(createSettingPanel());
		getContentPane().add(createResultDummyPanel());
	}

	/**
	 * Creates the first panel.
	 */
	private JPanel createSettingPanel() {
		// The settings panel stacks three parts: properties and smoothing at the top, color
		// selection in the middle, and post-processing at the bottom.
		final JPanel settingPanel = new JPanel();
		settingPanel.setLayout(new BorderLayout());
		TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
				"Setting");
		titledBorder.setTitleJustification(TitledBorder.LEFT);
		MyTitledBorder mtb = new MyTitledBorder(settingPanel, titledBorder);
		settingPanel.setBorder(mtb);

		settingPanel.add(createNorthPanel(), BorderLayout.NORTH);
		settingPanel.add(createSelectColorPanel(), BorderLayout.CENTER);
		settingPanel.add(createPostProcessingPanel(), BorderLayout.SOUTH);

		return settingPanel;
	}

	private JPanel createPostProcessingPanel() {
		JPanel postProcessingPanel = new JPanel();
		postProcessingPanel.setLayout(new BorderLayout());

		TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
				"Post processing");
		titledBorder.setTitleJustification(TitledBorder.LEFT);
		MyTitledBorder mtb = new MyTitledBorder(postProcessingPanel, titledBorder);
		postProcessingPanel.setBorder(mtb);

		JPanel subPanel = new JPanel();
		// GridLayout(0, 1) gives one column with as many rows as there are components.
		subPanel.setLayout(new GridLayout(0, 1));
		subPanel.add(createMinSizeFilterPanel());
		subPanel.add(createRoundnessFilterPanel());
		subPanel.add(createMorphologyClosePanel());
		subPanel.add(createFillHolesPanel());
		subPanel.add(createMergeForegroundsPanel());
		postProcessingPanel.add(subPanel, BorderLayout.NORTH);

		// The split-cells box goes under the five single-row filters.
		postProcessingPanel.add(createSplitCellsPanel(), BorderLayout.CENTER);

		return postProcessingPanel;
	}

	private JPanel createMinSizeFilterPanel() {
		JPanel minSizeFilterPanel = new JPanel();

		// Blank by default; the padding in the label text lines up the ">" with the other rows.
		JLabel minSizeFilterLabel = new JLabel("Size                          >");
		minSizeFilterText.setColumns(3);
		// COMMIT keeps whatever is typed when focus leaves, without reverting invalid edits.
		minSizeFilterText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		minSizeFilterText.setText("");
		addFormattedTextListeners(minSizeFilterText);

		minSizeFilterPanel.add(minSizeFilterLabel);
		minSizeFilterPanel.add(minSizeFilterText);

		return minSizeFilterPanel;
	}

	private JPanel createRoundnessFilterPanel() {
		JPanel roundnessFilterPanel = new JPanel();

		JLabel roundnessFilterLabel = new JLabel("Roundness             >");
		roundnessFilterText.setColumns(3);
		roundnessFilterText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		roundnessFilterText.setText("");
		addFormattedTextListeners(roundnessFilterText);

		roundnessFilterPanel.add(roundnessFilterLabel);
		roundnessFilterPanel.add(roundnessFilterText);

		return roundnessFilterPanel;
	}

	private JPanel createMorphologyClosePanel() {
		/* create check panel */
		JPanel morphoClosePanel = new JPanel();

		/* label */
		JLabel morphoCloseLabel = new JLabel("Morphology (pixels) ");

		/* create text field */
		morphoCloseText.setColumns(3);
		morphoCloseText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		morphoCloseText.setText("");
		addFormattedTextListeners(morphoCloseText);

		/* put components in panel */
		morphoClosePanel.add(morphoCloseLabel);
		morphoClosePanel.add(morphoCloseText);

		return morphoClosePanel;
	}

	private JPanel createFillHolesPanel() {
		/* create check panel */
		JPanel fillHolesPanel = new JPanel();
		fillHolesPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		fillHolesCB.setEnabled(true);
		// buildFor is BUILD_FOR_ALL, so the checkbox stays enabled.
		if (ColSeg_.buildFor.equals(ColSeg_.BUILD_FOR_IMCB)) {
			fillHolesCB.setEnabled(false);
		}
		fillHolesPanel.add(fillHolesCB);

		return fillHolesPanel;
	}

	private JPanel createMergeForegroundsPanel() {
		/* create check panel */
		JPanel mergeForegroundsPanel = new JPanel();
		mergeForegroundsPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		mergeForegroundsCB.setEnabled(true);
		// As with fill holes, only the IMCB build disables merging of foregrounds.
		if (ColSeg_.buildFor.equals(ColSeg_.BUILD_FOR_IMCB)) {
			mergeForegroundsCB.setEnabled(false);
		}
		mergeForegroundsPanel.add(mergeForegroundsCB);

		return mergeForegroundsPanel;
	}

	private JPanel createSplitCellsPanel() {
		/* create panel */
		JPanel splitCellsPanel = new JPanel();
		splitCellsPanel.setLayout(new GridLayout(0, 1));

		// The split-cells checkbox is drawn as the border's title, so it sits on the frame of the
		// three fields it controls.
		componentBorder = new ComponentTitledBorder(splitCellsCB, splitCellsPanel,
				BorderFactory.createLineBorder(Color.black));
		splitCellsPanel.setBorder(componentBorder);

		splitCellsPanel.add(createSplitCellsSizePanel());

		splitCellsPanel.add(createSplitCellsRoundnessPanel());

		splitCellsPanel.add(createSplitCellsMaxRelativeCutPanel());

		// An action listener, unlike an item listener, fires on user clicks only; loadProperties
		// therefore sets the fields' enabled state itself.
		splitCellsCB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean enable = splitCellsCB.isSelected();
						splitCellsSizeText.setEnabled(enable);
						splitCellsRoundnessText.setEnabled(enable);
						splitCellsMaxRelativeCutText.setEnabled(enable);
					}
				});

		return splitCellsPanel;
	}

	private JPanel createSplitCellsSizePanel() {
		JPanel sizePanel = new JPanel();
		sizePanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		JLabel sizeLabel = new JLabel("Size                          >");
		splitCellsSizeText.setColumns(3);
		splitCellsSizeText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		// Defaults for splitting: size 200, roundness 0.5 and maximum relative cut 0.4.
		splitCellsSizeText.setText("200");
		addFormattedTextListeners(splitCellsSizeText);

		sizePanel.add(sizeLabel);
		sizePanel.add(splitCellsSizeText);

		return sizePanel;
	}

	private JPanel createSplitCellsRoundnessPanel() {
		JPanel roundnessPanel = new JPanel();
		roundnessPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		JLabel roundnessLabel = new JLabel("Roundness             <");
		splitCellsRoundnessText.setColumns(3);
		splitCellsRoundnessText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		splitCellsRoundnessText.setText("0.5");
		addFormattedTextListeners(splitCellsRoundnessText);

		roundnessPanel.add(roundnessLabel);
		roundnessPanel.add(splitCellsRoundnessText);

		return roundnessPanel;
	}

	private JPanel createSplitCellsMaxRelativeCutPanel() {
		JPanel cutPanel = new JPanel();
		cutPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		JLabel cutLabel = new JLabel("Max relative cut       ");
		splitCellsMaxRelativeCutText.setColumns(3);
		splitCellsMaxRelativeCutText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		splitCellsMaxRelativeCutText.setText("0.4");
		addFormattedTextListeners(splitCellsMaxRelativeCutText);

		cutPanel.add(cutLabel);
		cutPanel.add(splitCellsMaxRelativeCutText);

		return cutPanel;
	}

	/**
	 * Creates the panel with properties, smoothing and color mode settings.
	 * 
	 * @return : the JPanel containing the panel.
	 */
	private JPanel createNorthPanel() {
		// Stacks the save/load buttons and sampling size, then smoothing, then the color-mode
		// choice.
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());

		northPanel.add(createPropertiesPanel(), BorderLayout.NORTH);
		northPanel.add(createSmoothingPanel(), BorderLayout.CENTER);
		northPanel.add(createColorOnlyPanel(), BorderLayout.SOUTH);

		return northPanel;
	}

	/**
	 * Creates a formatter, that enables the user to input only positive integers.
	 * 
	 * @return : the formatter
	 */
	private static MaskFormatter createFormatter(String mask) {
		// On a ParseException of the mask the method returns null. The mask sets a fixed length:
		// "****" accepts up to four characters.
		MaskFormatter formatter = null;
		try {
			formatter = new MaskFormatter(mask);
			// Restricts every mask position to a decimal digit.
			formatter.setValidCharacters("0123456789");
		} catch (ParseException exc) {
		}
		return formatter;
	}

	private static MaskFormatter createDecimalFormatter(String mask) {
		MaskFormatter formatter = null;
		try {
			formatter = new MaskFormatter(mask);
			// Adds '.' so decimal values such as "1.25" can be typed.
			formatter.setValidCharacters(".0123456789");
		} catch (ParseException exc) {
		}
		return formatter;
	}

	private JPanel createPropertiesPanel() {
		JPanel propertiesPanel = new JPanel();
		propertiesPanel.setLayout(new BorderLayout());
		propertiesPanel.add(createPropertiesButtonsPanel(), BorderLayout.NORTH);
		propertiesPanel.add(createSamplingSizePanel(), BorderLayout.CENTER);

		return propertiesPanel;
	}

	private JPanel createSamplingSizePanel() {
		JPanel samplingSizePanel = new JPanel();

		// "+/-" in the label: the value is a range around the clicked pixel.
		JLabel samplingSizeLabel = new JLabel("Sampling size    +/-");
		samplingSizeText.setColumns(3);
		samplingSizeText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		// Starts at 0, the same value getSamplingSize returns for a blank field.
		samplingSizeText.setText("0");
		addFormattedTextListeners(samplingSizeText);

		samplingSizePanel.add(samplingSizeLabel);
		samplingSizePanel.add(samplingSizeText);

		return samplingSizePanel;
	}

	private JPanel createPropertiesButtonsPanel() {
		JPanel propertiesPanel = new JPanel();
		JButton saveButton = new JButton("Save");
		// The Save handler needs no cleanup; only Load sets the loading flag.
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveProperties();
			}
		});
		JButton loadButton = new JButton("Load");
		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// a file that cannot be read to its end must not leave the color checkboxes ignored
				try {
					loadProperties();
				} finally {
					loadingProperties = false;
				}
			}
		});

		propertiesPanel.add(saveButton);
		propertiesPanel.add(loadButton);

		return propertiesPanel;
	}

	private void loadProperties() {
		// While this flag is set, the color checkbox listener returns early. Without it,
		// setSelected calls during loading would open dialogs or reset stored means. It is cleared
		// again at the end of the method, or by the Load button when a file stops the method early.
		loadingProperties = true;

		// Filters the chooser to *.properties files; selecting folders is not allowed.
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new CustomFileFilter(new String[] { "properties" }, "*.properties"));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// A cancelled dialog skips all loading, and the flag is cleared below.
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();

			// MyProperties is bound to the chosen path; each key read below must be in the file,
			// or tokenizing or parsing throws.
			MyProperties properties = new MyProperties(file.getAbsolutePath());
			properties.load();

			// The saved sampling size is always a digit, because Save writes "0" for a blank
			// field.
			samplingSizeText.setText(properties.getProperty(MyProperties.SAMPLING_SIZE));

			String smoothingProps = properties.getProperty(MyProperties.SMOOTHING_FILTER);
			StringTokenizer sst = new StringTokenizer(smoothingProps, "|");
			// smoothing_filter is "index|size". Index 0 is the median filter and index 1 is the
			// gaussian filter. An empty size leaves no second token.
			smoothingCB.setSelectedIndex(Integer.parseInt(sst.nextToken()));
			smoothingText.setText(sst.hasMoreTokens() ? sst.nextToken() : "");
			
			// Stored as the combo index, 0 or 1.
			colorOnlyCB.setSelectedIndex(Integer.parseInt(properties.getProperty(MyProperties.COLOR_AND_INTENSITY)));

			// Each slot's entry is "checked|name" or, when checked, "checked|name|count", as
			// written by saveProperties.
			for (int i = 0; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
				String props = properties.getProperty(MyProperties.CHECKED_COLORS[i]);
				StringTokenizer st = new StringTokenizer(props, "|");
				// The item listener returns early here because loadingProperties is true, so no
				// dialog opens and no means are reset.
				colorSelection[i].getCheckbox().setSelected(Boolean.parseBoolean(st.nextToken()));
				colorSelection[i].getTextField().setText(st.nextToken());

				// Only a checked slot has a count token and mean-color entries.
				if (colorSelection[i].getCheckbox().isSelected()) {
					int num = Integer.parseInt(st.nextToken());
					int meanR = 0;
					int meanG = 0;
					int meanB = 0;

					// The dialog's list is cleared first, so the loaded means replace those from
					// the current session instead of adding to them.
					colorSelection[i].getDialog().reset();

					for (int j = 0; j < num; j++) {
						props = properties.getProperty(MyProperties.MEAN_COLORS[i] + "[" + j + "]");
						st = new StringTokenizer(props, "|");

						boolean checked = Boolean.parseBoolean(st.nextToken());
						int r = Integer.parseInt(st.nextToken());
						int g = Integer.parseInt(st.nextToken());
						int b = Integer.parseInt(st.nextToken());
						
						float c1 = Float.parseFloat(st.nextToken());
						float c2 = Float.parseFloat(st.nextToken());
						float c3 = Float.parseFloat(st.nextToken());

						// Each entry "checked|r|g|b|c1|c2|c3" becomes one mean color row in the
						// slot's dialog, in the saved order.
						colorSelection[i].getDialog().addMeanColor(checked, r, g, b, c1, c2, c3);

						meanR = meanR + r;
						meanG = meanG + g;
						meanB = meanB + b;
					}

					// The icon shows the integer average of the loaded means. For red values 100
					// and 201, the icon red is 301 / 2 = 150. Without means it shows no color, as
					// after a reset.
					Color c = (num == 0) ? colorSelection[i].getColorPanel().getBackground()
							: new Color(meanR / num, meanG / num, meanB / num);
					/* save color to color chooser icon */
					setColor(c, i, false);
				}
			}
			
			// Filter fields are stored trimmed and may be empty.
			minSizeFilterText.setText(properties.getProperty(MyProperties.MIN_SIZE_FILTER));
			roundnessFilterText.setText(properties.getProperty(MyProperties.ROUNDNESS_FILTER));
			morphoCloseText.setText(properties.getProperty(MyProperties.MORPHO_RADIUS));
			fillHolesCB.setSelected(Boolean.parseBoolean(properties.getProperty(MyProperties.FILL_HOLES)));
			mergeForegroundsCB.setSelected(Boolean.parseBoolean(properties.getProperty(MyProperties.MERGE_FOREGROUNDS)));
			
			String props = properties.getProperty(MyProperties.SPLIT_CELLS);
			StringTokenizer st = new StringTokenizer(props, "|");
			// split_cells is "checked|size|roundness|cut"; the tokenizer skips empty fields, so a
			// missing value leaves the fields after it blank.
			splitCellsCB.setSelected(Boolean.parseBoolean(st.nextToken()));
			// Repaints the border that carries splitCellsCB, so the loaded state is drawn.
			componentBorder.repaint();
			if(st.hasMoreTokens()) {
				splitCellsSizeText.setText(st.nextToken());
			} else {
				splitCellsSizeText.setText("");		
			}
			if(st.hasMoreTokens()) {
				splitCellsRoundnessText.setText(st.nextToken());
			} else {
				splitCellsRoundnessText.setText("");
			}
			if(st.hasMoreTokens()) {
				splitCellsMaxRelativeCutText.setText(st.nextToken());
			} else {
				splitCellsMaxRelativeCutText.setText("");
			}
			// setSelected does not fire splitCellsCB's action listener, so the enabled state is
			// set here.
			splitCellsSizeText.setEnabled(splitCellsCB.isSelected());
			splitCellsRoundnessText.setEnabled(splitCellsCB.isSelected());
			splitCellsMaxRelativeCutText.setEnabled(splitCellsCB.isSelected());
			
			props = properties.getProperty(MyProperties.PIXEL_UNIT);
			st = new StringTokenizer(props, "|");
			// pixel_unit is "unitIndex|length"; an empty length leaves no second token.
			unitCB.setSelectedIndex(Integer.parseInt(st.nextToken()));
			unitText.setText(st.hasMoreTokens() ? st.nextToken() : "");
		}

		loadingProperties = false;
	}

	/**
	 * Writes every setting to a .properties file in the formats loadProperties parses, one key per
	 * setting plus one key per saved mean color.
	 */
	private void saveProperties() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new CustomFileFilter(new String[] { "properties" }, "*.properties"));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();

			String filename = file.getAbsolutePath();
			// "seg" becomes "seg.properties", and "seg.properties" is kept as it is.
			if (!filename.endsWith(".properties")) {
				filename = filename + ".properties";
			}

			MyProperties properties = new MyProperties(filename);

			// A blank sampling size is saved as "0", so loading always gets a digit.
			properties.setProperty(MyProperties.SAMPLING_SIZE,
					(samplingSizeText.getText().trim().equals("") ? "0" : samplingSizeText.getText()));
			
			// For example, a median filter with radius 2 gives "0|2"; with no size it gives "0|",
			// which Load reads as an empty size.
			properties.setProperty(MyProperties.SMOOTHING_FILTER, smoothingCB.getSelectedIndex() + "|" + smoothingText.getText().trim());
			properties.setProperty(MyProperties.COLOR_AND_INTENSITY, colorOnlyCB.getSelectedIndex() + "");

			for (int i = 0; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
				properties.setProperty(MyProperties.CHECKED_COLORS[i], colorSelection[i].getCheckbox()
						.isSelected() + "|" + colorSelection[i].getTextField().getText());
				// Unchecked slots save only "checked|name" and no means.
				if (colorSelection[i].getCheckbox().isSelected()) {
					MeanColor[] mcs = colorSelection[i].getDialog().getMeanColors();

					int j = 0;
					// The loop stops at the end of the array or at the first mean whose checkbox
					// is disabled, and j is then the number of entries written. With three means
					// and the third one disabled, j is 2, entries [0] and [1] are saved, and the
					// count token 2 is added to the slot's entry.
					for (j = 0; j < mcs.length && mcs[j].getCheckBox().isEnabled(); j++) {

						String mcProps = mcs[j].getCheckBox().isSelected() + "";
						mcProps = mcProps + "|" + mcs[j].getColorR() + "";
						mcProps = mcProps + "|" + mcs[j].getColorG() + "";
						mcProps = mcProps + "|" + mcs[j].getColorB() + "";

						mcProps = mcProps + "|" + mcs[j].getC1() + "";
						mcProps = mcProps + "|" + mcs[j].getC2() + "";
						mcProps = mcProps + "|" + mcs[j].getC3() + "";
						
						properties.setProperty(MyProperties.MEAN_COLORS[i] + "[" + j + "]", mcProps);
					}
					/* save number of mean colors */
					properties.setProperty(MyProperties.CHECKED_COLORS[i], colorSelection[i].getCheckbox().isSelected()
							+ "|" + colorSelection[i].getTextField().getText() + "|" + j);
				}
			}
			// Trimmed, so an empty mask field is saved as an empty string.
			properties.setProperty(MyProperties.MIN_SIZE_FILTER, minSizeFilterText.getText().trim());
			properties.setProperty(MyProperties.ROUNDNESS_FILTER, roundnessFilterText.getText().trim());
			properties.setProperty(MyProperties.MORPHO_RADIUS, morphoCloseText.getText().trim());
			properties.setProperty(MyProperties.FILL_HOLES, fillHolesCB.isSelected() + "");
			properties.setProperty(MyProperties.MERGE_FOREGROUNDS, mergeForegroundsCB.isSelected() + "");
			// The checkbox state comes first, then the three split values in the order
			// loadProperties reads them.
			String splitCellsProps = splitCellsCB.isSelected() + "";
			splitCellsProps = splitCellsProps + "|" + splitCellsSizeText.getText().trim();
			splitCellsProps = splitCellsProps + "|" + splitCellsRoundnessText.getText().trim();
			splitCellsProps = splitCellsProps + "|" + splitCellsMaxRelativeCutText.getText().trim();
			properties.setProperty(MyProperties.SPLIT_CELLS, splitCellsProps);
			
			// The unit index comes first and the pixel length after it; the length may be empty.
			String unitProps = unitCB.getSelectedIndex() + "";
			unitProps = unitProps + "|" + unitText.getText().trim();
			properties.setProperty(MyProperties.PIXEL_UNIT, unitProps);

			// Nothing is written until this call, after every key has been set.
			properties.save();
		}
	}

	private JPanel createSmoothingPanel() {
		JPanel smoothingPanel = new JPanel();
		smoothingPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		// Starts on the median filter with an empty size, so no smoothing is applied.
		smoothingCB.setSelectedIndex(0);

		smoothingText.setColumns(3);
		smoothingText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		smoothingText.setText("");
		addFormattedTextListeners(smoothingText);

		smoothingPanel.add(smoothingCB);
		smoothingPanel.add(smoothingText);

		return smoothingPanel;
	}

	/**
	 * Adds an empty focus listener and a caret listener that keeps the caret inside the typed
	 * text.
	 */
	private void addFormattedTextListeners(JFormattedTextField text) {
		text.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});

		text.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				try {
					/* ensure caret to be at the end of text */
					if (text.getCaretPosition() > text.getText().trim().length()) {
						int trimLength = text.getText().trim().length();
						text.setCaretPosition(trimLength);
					}
				} catch (StackOverflowError error) {
				}
			}
		});
	}

	private JPanel createColorOnlyPanel() {
		JPanel colorOnlyPanel = new JPanel();
		colorOnlyPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		// Starts on color and intensity.
		colorOnlyCB.setSelectedIndex(0);
		colorOnlyPanel.add(colorOnlyCB);

		return colorOnlyPanel;
	}

	private JPanel createSelectColorPanel() {
		JPanel selectColorPanel = new JPanel();
		// One grid row per color slot, with foregrounds first.
		selectColorPanel.setLayout(new GridLayout(NUM_FOREGROUNDS + NUM_BACKGROUNDS, 1));

		TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
				"Select Color");
		titledBorder.setTitleJustification(TitledBorder.LEFT);
		selectColorPanel.setBorder(titledBorder);

		for (int i = 0; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
			selectColorPanel.add(createSelectColorSubPanel(i));
		}

		return selectColorPanel;
	}

	/**
	 * Creates a subpanel to select a color
	 */
	private JPanel createSelectColorSubPanel(final int i) {
		/* set some properties */
		String defaultName = "Foreground " + (i + 1);
		/* create ColorSelection */
		colorSelection[i] = new ColorSelection();
		// Slots at or above NUM_FOREGROUNDS are backgrounds: slot 2 gets the name "Background 1"
		// and slot 3 "Background 2".
		if (i >= NUM_FOREGROUNDS) {
			colorSelection[i].setBackground(true);
			defaultName = "Background " + (i - NUM_FOREGROUNDS + 1);
		}

		// A final copy, so the key listener can restore the default name.
		final String textName = defaultName;

		/* create sub panel */
		JPanel panel = new JPanel();

		/* create checkBox */
		JCheckBox cb = new JCheckBox("", false);
		colorSelection[i].setCheckbox(cb);
		// Ticking a box opens its dialog. Unticking clears the dialog's means and resets the
		// swatch to the panel background.
		colorSelection[i].getCheckbox().addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Set by loadProperties so its setSelected calls change only the checkbox state.
				if (loadingProperties) {
					return;
				}

				/* was checkbox checked or unchecked ? */
				AbstractButton abstractButton = (AbstractButton) e.getSource();
				int state = e.getStateChange();

				/* checked */
				if (state == ItemEvent.SELECTED) {
					/* now show a dialog */
					showDialog(colorSelection[i]);
				}

				/* unchecked */
				if (state == ItemEvent.DESELECTED) {
					/* remove means */
					colorSelection[i].getDialog().reset();

					/* reset color */
					colorSelection[i].getColorIcon().setColor(panel.getBackground());
					panel.repaint();
				}
			}
		});

		/* create icon (not yet added) */
		ColorIcon colorIcon = new ColorIcon();
		// The swatch starts in the panel's own background color, so an unsampled slot shows no
		// color.
		colorIcon.setColor(panel.getBackground());

		/* add components to panel */
		panel.add(colorSelection[i].getCheckbox());
		JTextField textField = new JTextField(textName);
		colorSelection[i].setTextField(textField);
		colorSelection[i].getTextField().setColumns(8);
		colorSelection[i].getTextField().addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				/* in case there is no message */
				if (colorSelection[i].getTextField().getText().equals("")) {
					// A cleared name falls back to the default such as "Foreground 1"; the name is
					// then sent to the dialog and to the result panel, which redraws.
					colorSelection[i].getTextField().setText(textName);
				}

				/* set textName in colorSelection */
				colorSelection[i].getDialog().setTextName(colorSelection[i].getTextField().getText());

				/* update text name in dummy result panel */
				result.setTextName(colorSelection[i].getTextField().getText(), i);
				result.updateResult();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		panel.add(colorSelection[i].getTextField());

		final JLabel label = new JLabel(colorIcon);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click on the swatch reopens the dialog unless a dialog is already open.
				if (ImageWindowMouseListener.dialogIsOpen()) {
					return;
				}
				showDialog(colorSelection[i]);
			}
		});
		
		panel.add(label);

		/* create a SelectColorDialog (not yet visible) */
		SelectColorDialog dialog = new SelectColorDialog(this, i, colorSelection[i].getTextField().getText());
		// The dialog receives the frame, so it can call dialogHidden, and the slot index and name
		// at creation time; later edits reach it through setTextName.
		colorSelection[i].setDialog(dialog);

		/* save panel */
		colorSelection[i].setColorPanel(panel);

		/* save icon */
		colorSelection[i].setColorIcon(colorIcon);

		return panel;
	}

	/**
	 * Display a color selection dialog, where user can add color to
	 * colorSelection.
	 */
	private void showDialog(ColorSelection cs) {
		/* set dialog (ImageWindowMouseListener checks if dialog is open) */
		ImageWindowMouseListener.setDialog(cs.getDialog());

		/* show dialog */
		cs.getDialog().setVisible(true);

		/* make all color select boxes unselectable */
		for (int i = 0; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
			// All checkboxes stay disabled until dialogHidden runs, so no second dialog can be
			// opened from a checkbox while one is showing.
			colorSelection[i].getCheckbox().setEnabled(false);
		}
	}

	/**
	 * Will be called if color dialog is closed.
	 */
	public void dialogHidden() {
		/* make all color select boxes selectable */
		for (int i = 0; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
			// Undoes the disabling done by showDialog.
			colorSelection[i].getCheckbox().setEnabled(true);
		}
	}

	private JPanel createResultDummyPanel() {
		JPanel resultDummyPanel = new JPanel();
		resultDummyPanel.setLayout(new BorderLayout());
		// Process sits above the result panel and runs the whole segmentation.
		JButton processButton = new JButton("Process");
		processButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				process();
			}
		});
		resultDummyPanel.add(processButton, BorderLayout.NORTH);
		resultDummyPanel.add(createResultPanel(), BorderLayout.CENTER);

		return resultDummyPanel;
	}

	/**
	 * Performs the segementation process.
	 */
	private void process() {
		/* check if user selected colour to segment */
		boolean showErrorMessage = true;
		// Foregrounds are checked first. If none is ticked, this message is shown; otherwise the
		// background slots are checked and the message changes.
		String errorMessage = "Error. Foreground color not selected...";

		for (int i = 0; i < NUM_FOREGROUNDS; i++) {
			if (colorSelection[i].getCheckbox().isSelected()) {
				/* colour was selected, no error message must be shown */
				showErrorMessage = false;
				break;
			}
		}

		// Reaching here means at least one foreground is ticked. The flag is set again so it only
		// clears if a background is ticked too.
		if (!showErrorMessage) { /* at least one colour was selected */
			showErrorMessage = true;
			errorMessage = "Error. Background color not selected...";

			for (int i = NUM_FOREGROUNDS; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
				if (colorSelection[i].getCheckbox().isSelected()) {
					/* colour was selected, no error message must be shown */
					showErrorMessage = false;
					break;
				}
			}
		}

		if (showErrorMessage) { /* no colour selected */
			// Nothing is processed without both kinds of color.
			IJ.showMessage(errorMessage);
			return;
		}

		/* select image */
		ColSeg_.run();

		/* get LAB image */
		ImagePlus[] impLab = ColSeg_.getImpLabOrig();
		// clone copies the array of image references, so impLabOrig keeps the unsmoothed channels
		// when impLab's elements are replaced.
		ImagePlus[] impLabOrig = impLab.clone();
		
		/* apply smoothing filter if defined */
		if (smoothingText.getText().trim().length() > 0) {
			/* close previously smoothed images */
			impLab[0] = WindowManager.getImage("L1");
			// Closes the smoothed channel windows of an earlier run; clearing changes stops ImageJ
			// from asking whether to save them.
			if (impLab[0] != null) {
				impLab[0].changes = false;
				impLab[0].close();
			}
			
			impLab[1] = WindowManager.getImage("a1");
			if (impLab[1] != null) {
				impLab[1].changes = false;
				impLab[1].close();
			}
			
			impLab[2] = WindowManager.getImage("b1");
			if (impLab[2] != null) {
				impLab[2].changes = false;
				impLab[2].close();
			}
			
			impLab = ColSeg_.getLab("L1", "a1", "b1").clone();
			// getLab stores the smoothed channels in ColSeg_'s array; the original ones go back there
			// for sampling and for a later run without smoothing
			System.arraycopy(impLabOrig, 0, ColSeg_.getImpLabOrig(), 0, impLabOrig.length);

			/* apply smoothing */
			String command = "";
			String param = "";
			// With "2" in the field, index 0 runs "Median..." with "radius=2", and index 1 runs
			// "Gaussian Blur..." with "sigma=2".
			if (smoothingCB.getSelectedIndex() == 0) {
				command = "Median...";
				param = "radius=" + smoothingText.getText();
			}
			if (smoothingCB.getSelectedIndex() == 1) {
				command = "Gaussian Blur...";
				param = "sigma=" + smoothingText.getText();
			}

			// IJ.run acts on the active image, so each channel window is selected before the
			// filter runs on it.
			IJ.selectWindow(impLab[0].getID());
			IJ.run(command, param);
			IJ.selectWindow(impLab[1].getID());
			IJ.run(command, param);
			IJ.selectWindow(impLab[2].getID());
			IJ.run(command, param);
		} else {
			// Without smoothing the original channels are shown; they are hidden again after
			// segmentation.
			impLab[0].show();
			impLab[1].show();
			impLab[2].show();
		}

		/* colour or colour and intensity */
		int colorOnlyCBIndex = colorOnlyCB.getSelectedIndex();

		/* create results image */
		double[][] dist = new double[NUM_FOREGROUNDS + NUM_BACKGROUNDS][];
		// dist holds one null row per color slot; it is passed to Processor.process and then to
		// the post processor.
		segmentedColor = new Processor(colorOnlyCBIndex, impLab, colorSelection).process(dist);

		/* get image dimensions */
		int width = impLab[0].getProcessor().getWidth();
		int height = impLab[0].getProcessor().getHeight();

		/* limit segmentedColor if roi is defined */
		if (ColSeg_.getRoi() != null) {
			// Pixels outside a drawn ROI are set to white before post-processing.
			limitToRoi();
		}

		/* call post processor */
		if (ColSeg_.buildFor.equals(ColSeg_.BUILD_FOR_IMCB)) {
			// The post processor's array replaces segmentedColor and is what is shown and outlined
			// below.
			segmentedColor = new PostProcessorForIMCB().postProcess(dist);
		} else {
			segmentedColor = new PostProcessor().postProcess(dist);
		}

		/* get segmented image */
		ImagePlus impSeg = WindowManager.getImage(SEGMENTED_TITLE);
		// Only one "Segmented" window may exist, since the listener methods look it up by title.
		if (impSeg != null) {
			impSeg.changes = false;
			impSeg.close();
		}

		/* set color image */
		impSeg = NewImage.createFloatImage(SEGMENTED_TITLE, width, height, 1, NewImage.FILL_BLACK);
		// The float image only carries the title; its processor is swapped for a ColorProcessor
		// over segmentedColor.
		impSeg.setProcessor(SEGMENTED_TITLE, new ColorProcessor(width, height, segmentedColor));
		impSeg.show();

		/* hide lab images */
		impLab[0].hide();
		impLab[1].hide();
		// The ROIs are drawn and the listeners attached only after "Segmented" is shown, because
		// those methods look up its window.
		impLab[2].hide();

		/* draw rois */
		drawRois();

		/* add mouse listener for zooming */
		addZoomingListeners();

		/* add window max. listener to copy view */
		addWindowMaximizedListeners();

		/* add window resizing listener to copy view */
		addWindowResizedListeners();
	}

	private void limitToRoi() {
		// Sets every pixel outside the source image's ROI to white in segmentedColor.
		ImagePlus imp = ColSeg_.getImp();
		Roi roi = ColSeg_.getRoi();
		// With no ROI, or with a polygon whose last two points are equal, or one whose bounds are
		// 1 by 1, the array is left unchanged.
		if (roi == null) {
			return;
		}

		/* roi selected? */
		if ((roi.getPolygon().xpoints[roi.getPolygon().npoints - 2] == roi.getPolygon().xpoints[roi
				.getPolygon().npoints - 1])
				&& (roi.getPolygon().ypoints[roi.getPolygon().npoints - 2] == roi.getPolygon().ypoints[roi
						.getPolygon().npoints - 1])) {
			return;
		}

		if (roi.getPolygon().getBounds().width == 1 && roi.getPolygon().getBounds().height == 1) {
			return; // actually no ROI selected
		}

		// Walks the image in row-major order; index row * width + col must match segmentedColor's
		// layout.
		for (int row = 0; row < imp.getHeight(); row++) {
			int offset = row * imp.getWidth();

			for (int col = 0; col < imp.getWidth(); col++) {
				int i = offset + col;

				// For example, with width 100 the pixel at col 5, row 2 is index 205 and turns
				// white if the ROI does not contain (5, 2).
				if (!roi.contains(col, row)) {
					/* pixels outside the roi become white */
					segmentedColor[i] = Color.WHITE.getRGB();
				}
			}
		}
	}

	/**
	 * Draws the result panels.
	 * 
	 */
	private JPanel createResultPanel() {
		/* create panel */
		JPanel resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		TitledBorder titledBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
				"Result");
		titledBorder.setTitleJustification(TitledBorder.LEFT);
		resultPanel.setBorder(titledBorder);

		JLabel resultLabel = new JLabel();
		// Registers the label and the four current slot names with result before the first
		// updateResult.
		result.setResultLabel(resultLabel);

		/* update text names */
		for (int i = 0; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
			result.setTextName(colorSelection[i].getTextField().getText(), i);
		}
		result.updateResult();

		/* add components to panel */
		resultPanel.add(createUnitPanel(), BorderLayout.NORTH);
		resultPanel.add(resultLabel, BorderLayout.CENTER);
		resultPanel.add(createExportPanel(), BorderLayout.SOUTH);

		return resultPanel;
	}

	private JPanel createUnitPanel() {
		JPanel unitPanel = new JPanel();
		unitPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		// Starts in pixel units with the length field disabled; setSelectedIndex in loadProperties
		// fires this listener and sets the field's enabled state.
		unitCB.setSelectedIndex(0);
		unitCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (unitCB.getSelectedIndex() == 0) // in pixel
					{
						unitText.setEnabled(false);
					}
					if (unitCB.getSelectedIndex() == 1) // length of 1 pixel in um
					{
						unitText.setEnabled(true);
					}
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
				}
			}
		});
		unitText.setColumns(3);
		unitText.setFocusLostBehavior(JFormattedTextField.COMMIT);
		unitText.setText("");
		unitText.setEnabled(false);
		addFormattedTextListeners(unitText);

		unitPanel.add(unitCB);
		unitPanel.add(unitText);

		return unitPanel;
	}

	private JPanel createExportPanel() {
		/* create export panel */
		JPanel exportPanel = new JPanel();
		exportPanel.setLayout(new BorderLayout());
		JButton exportButton = new JButton("Export");
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				/* obtain file info of active image */
				FileInfo fi = ColSeg_.getImp().getOriginalFileInfo();

				// The export path is the directory plus file name from the source image's original
				// file info; an image made in memory has none and is exported by title to the home
				// folder.
				result.exportResult((fi == null) ? IJ.getDirectory("home") + ColSeg_.getImp().getTitle()
						: fi.directory + fi.fileName);
			}
		});
		exportPanel.add(exportButton);

		return exportPanel;
	}



	private void addZoomingListeners() {
		// The source canvas gets a listener targeting "Segmented", and the Segmented canvas gets
		// one targeting the source, so zooming carries over in both directions.
		ImageCanvas ic = ColSeg_.getImp().getCanvas(); 
		// this and the methods below first drop the listeners of an earlier Process, whose
		// "Segmented" is closed
		for (MouseListener ml : ic.getMouseListeners()) {
			if (ml instanceof ZoomingListener) ic.removeMouseListener(ml);
		}
		ic.addMouseListener(new ZoomingListener(WindowManager.getImage(SEGMENTED_TITLE)));
		ImageCanvas icSeg = WindowManager.getImage(SEGMENTED_TITLE).getCanvas();
		icSeg.addMouseListener(new ZoomingListener(ColSeg_.getImp()));
	}

	private void addWindowMaximizedListeners() {
		/* listens to an expanded window. In this case the same zoom and center
		 * has be copied to the other window */
		WindowMaximizedListener wml = new WindowMaximizedListener(ColSeg_.getImp(), WindowManager.getImage(SEGMENTED_TITLE));
		// Both windows share one WindowMaximizedListener that holds the two images; stale
		// listeners are removed only from the source window, since "Segmented" was just created.
		ImageWindow iw = ColSeg_.getImp().getWindow();
		for (WindowStateListener wsl : iw.getWindowStateListeners()) {
			if (wsl instanceof WindowMaximizedListener) iw.removeWindowStateListener(wsl);
		}
		iw.addWindowStateListener(wml);
		ImageWindow iwSeg = WindowManager.getImage(SEGMENTED_TITLE).getWindow();
		iwSeg.addWindowStateListener(wml);
	}

	private void addWindowResizedListeners() {
		// Each window gets its own resize listener, built with its own image.
		ImageWindow iw = ColSeg_.getImp().getWindow();
		for (ComponentListener cl : iw.getComponentListeners()) {
			if (cl instanceof WindowResizedListener) iw.removeComponentListener(cl);
		}
		iw.addComponentListener(new WindowResizedListener(ColSeg_.getImp()));
		ImageWindow iwSeg = WindowManager.getImage(SEGMENTED_TITLE).getWindow();
		iwSeg.addComponentListener(new WindowResizedListener(WindowManager
				.getImage(SEGMENTED_TITLE)));
	}

	/**
	 * Sets segmentedColor pixels along the line from (x0, y0) to (x1, y1) using y = m * x + b, one
	 * pixel per column. For (0, 0) to (3, 1), m = 1/3 and the pixels are (0,0), (1,0), (2,1) and
	 * (3,1). When dx is 0, only the start pixel is set.
	 */
	public void lineSimple(int x0, int y0, int x1, int y1, Color color, int[] segmentedColor) {
		int pix = color.getRGB();
		int dx = x1 - x0;
		int dy = y1 - y0;

		// Indexes with the source image width, so segmentedColor must have that row length.
		segmentedColor[y0 * ColSeg_.getImp().getWidth() + x0] = pix;

		if (dx != 0) {
			float m = (float) dy / dx;
			float b = y0 - m * x0;
			dx = (x1 > x0) ? 1 : -1;
			while (x0 != x1) {
				x0 += dx;
				y0 = Math.round(m * x0 + b);
				segmentedColor[y0 * ColSeg_.getImp().getWidth() + x0] = pix;
			}
		}
	}

	private double getArea(Polygon p) {
		int carea = 0;
		// Shoelace formula: each edge adds (x_i + x_{i-1}) * (y_i - y_{i-1}), and the first point
		// pairs with the last. For the square (0,0), (2,0), (2,2), (0,2) the sum is 8, giving area
		// 4.
		for (int i = 0; i < p.npoints; i++) {
			int iminus1 = i - 1;
			if (iminus1 < 0) {
				iminus1 = p.npoints - 1;
			}
			carea += (p.xpoints[i] + p.xpoints[iminus1]) * (p.ypoints[i] - p.ypoints[iminus1]);
		}
		return Math.abs(carea / 2.0);
	}

	private void drawRois() {
		// segClone is a working mask: foreground pixels become blue and result pixels in pure red
		// become -1, the int value of opaque white. segmentedColor itself stays unchanged.
		final int[] segClone = segmentedColor.clone();
		/* treat only foreground */
		for (int j = 0; j < segmentedColor.length; j++) {
			for (int i = 0; i < NUM_FOREGROUNDS + NUM_BACKGROUNDS; i++) {
				// A pixel turns blue only if it matches the swatch of a foreground slot (i below
				// NUM_FOREGROUNDS). The red test does not use i, so it gives the same answer for
				// every slot.
				if (segmentedColor[j] == ColSegFrame.colorSelection[i].getColorIcon().getColor().getRGB()
						&& i < NUM_FOREGROUNDS) {
					segClone[j] = Color.BLUE.getRGB();
				}
				if (segmentedColor[j] == Color.red.getRGB()) {
					segClone[j] = -1;
				}
			}
		}

		/* get binary pic */
		Vector vector =  new PostProcessor().getBinaryPixels(segClone, false);
		// Element 0 is the image used as the ROIs' image, and element 1 is a byte mask; every
		// nonzero mask byte is marked blue as well.
		ImagePlus imp =  (ImagePlus)vector.get(0);
		byte[] segBin = (byte[])vector.get(1);
		for(int j = 0; j < segBin.length; j++) {
			if(segBin[j] != 0) {
				segClone[j] = Color.BLUE.getRGB();
			}
		}

		// Labels 8-connected blue regions; each nonzero value in the matrix names one object.
		ConnectedObjects co =  LabelImage.labelImage(segClone, ColSeg_.getImp().getWidth(), ColSeg_.getImp().getHeight(),
				8, Color.BLUE.getRGB());
		int[][] matrix = co.getMatrix();
		
		// Labels already outlined are kept sorted, because Collections.binarySearch gives correct
		// answers only on a sorted list.
		ArrayList foundLabels = new ArrayList();
		RoiManager rm = RoiManager.getInstance();
		if (rm==null) rm = new RoiManager();
		java.awt.List list = rm.getList();
	    Hashtable hashtable = rm.getROIs();
	    // Empties the ROI Manager's list and table, so it holds only the objects of this run.
	    list.removeAll();
	    hashtable.clear();
	    
		ImagePlus impOrig = ColSeg_.getImp();
		// A new overlay replaces the outlines of an earlier run; show-all makes the manager's ROIs
		// visible on the canvas.
		impOrig.setOverlay(new Overlay());
		impOrig.setActivated();
		impOrig.getCanvas().requestFocus();
		impOrig.getCanvas().setShowAllROIs(true);		
		int count = 0;

		for(int i = 0; i < matrix.length; i++) {
			for(int j = 0; j < matrix[0].length; j++) {
				// The outer index i is the x coordinate (see pixelCount). The first pixel found
				// for a label is its leftmost column and, within that column, its topmost pixel.
				if(matrix[i][j] != 0 && Collections.binarySearch(foundLabels, matrix[i][j]) < 0) { // not yet found one 
					foundLabels.add(matrix[i][j]);
					Collections.sort(foundLabels);
					
					WandForLabelledMatrix w = new WandForLabelledMatrix(matrix);
					w.npoints = 0;
					w.setLabel(matrix[i][j]);
					// The wand traces the border of the region carrying that label, starting at
					// (i, j).
					w.autoOutline(i, j);
					
					PolygonRoi roi = new PolygonRoi(w.xpoints, w.ypoints, w.npoints, imp, Roi.TRACED_ROI);
				    rm.addRoi(roi);
					// The stroke color comes from the result pixel where tracing started: red if
					// it matches foreground slot 0's swatch, green if it matches slot 1's, and
					// otherwise c stays null.
					int pixelCount = j * ColSeg_.getImp().getWidth() + i;
					Color c = null;
					if(segmentedColor[pixelCount] == ColSegFrame.colorSelection[0].getColorIcon().getColor()
							.getRGB()) {
						c = Color.RED;
					}
					if(segmentedColor[pixelCount] == ColSegFrame.colorSelection[1].getColorIcon().getColor()
							.getRGB()) {
						c = Color.GREEN;
					}
					roi.setStrokeColor(c);
					impOrig.getOverlay().add(roi);
					count++;
				}
			}
		}
		// The helper image from getBinaryPixels is hidden; the overlay is then drawn on the source
		// image.
		imp.hide();
		impOrig.draw();
		segmentsDrawn = true;
	}
	
}
