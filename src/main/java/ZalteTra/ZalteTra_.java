/*
 * Opens a Swing window with one text field per setting, filled from the ImageJ preferences, and
 * buttons for analysis, validation and training. Each button first goes through start, which
 * copies every field back into the preferences, parses pixel size and islet threshold into
 * Parameters and disables the button; a value that does not parse shows an error and starts
 * nothing. Analysis and validation run an AVProcessor on the event thread. Training runs on a new
 * thread, which enables its button again when it ends.
 */
package ZalteTra;

import ij.IJ;
import ij.WindowManager;
import ij.plugin.PlugIn;

import inputprocessor.AVProcessor;
import inputprocessor.Processor;

import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The plugin's start: one window with the settings that the runs read and a button per job.
 * The values are kept in the ImageJ preferences through Parameters.
 */
public class ZalteTra_ implements PlugIn {

	/**
	 * KEYS and LABELS are parallel arrays: the field at index i is saved under KEYS[i] and
	 * captioned LABELS[i], so both must keep the same order and length.
	 */
	private static final Key[] KEYS = { Key.IN_ANALYSIS, Key.IN_EVAL, Key.GT_DIR, Key.IN_TRAINING, Key.CLASSIFIER_NAME,
			Key.OUTPUT_A, Key.PIXSIZE, Key.THRDIAM, Key.OPERATOR };
	private static final String[] LABELS = { "Analysis images (folder or file)", "Validation images", "Label images",
			"Training images", "Classifier file", "Output folder", "Pixel size [µm]", "Islet size > [µm]", "Operator" };

	private final Map<Key, JTextField> fields = new EnumMap<>(Key.class);

	@Override
	public void run(String arg) {
		// Seeds the two numeric preferences with the Parameters defaults on first use, so these
		// fields open with numbers that start can parse, not empty text.
		if (Parameters.getPath(Key.PIXSIZE).isEmpty()) Parameters.setPath(Key.PIXSIZE, String.valueOf(Parameters.dXpixNorm));
		if (Parameters.getPath(Key.THRDIAM).isEmpty()) Parameters.setPath(Key.THRDIAM, String.valueOf(Parameters.thrDiam));

		JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
		for (int i = 0; i < KEYS.length; i++) {
			JTextField field = new JTextField(Parameters.getPath(KEYS[i]), 40);
			fields.put(KEYS[i], field);
			panel.add(new JLabel(LABELS[i]));
			panel.add(field);
		}
		JButton analyze = new JButton("Analyze");
		JButton validate = new JButton("Validate");
		JButton train = new JButton("Train");
		analyze.addActionListener(e -> {
			if (start(analyze)) new AVProcessor(RunningMode.ANALYSIS, analyze).run();
		});
		validate.addActionListener(e -> {
			if (start(validate)) new AVProcessor(RunningMode.VALIDATION, validate).run();
		});
		train.addActionListener(e -> {
			// Training runs off the event thread, so the window stays responsive; train enables
			// the button in its finally block whether it succeeds, finds no images or throws.
			if (start(train)) new Thread(() -> train(train)).start();
		});
		panel.add(analyze);
		panel.add(validate);
		panel.add(train);

		JFrame frame = new JFrame("ZalteTra " + StrDefs.VERSION);
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
		WindowManager.addWindow(frame);
	}

	/**
	 * Takes the window's values and disables the button; the job enables it again.
	 */
	private boolean start(JButton button) {
		// Every field is stored, trimmed, before parsing, so the preferences keep the typed text
		// even when parsing fails and the button stays enabled; for example "2,5" as pixel size is
		// saved, then throws NumberFormatException.
		fields.forEach((key, field) -> Parameters.setPath(key, field.getText().trim()));
		try {
			Parameters.dXpixNorm = Double.parseDouble(Parameters.getPath(Key.PIXSIZE));
			Parameters.thrDiam = Double.parseDouble(Parameters.getPath(Key.THRDIAM));
		} catch (NumberFormatException e) {
			IJ.error("Pixel size and islet size must be numbers");
			return false;
		}
		Parameters.operator = Parameters.getPath(Key.OPERATOR);
		button.setEnabled(false);
		return true;
	}

	private void train(JButton button) {
		try {
			// train returns false when no image is read; any exception is only logged, never
			// rethrown.
			if (new Processor(RunningMode.TRAINING).train())
				IJ.showMessage("Classifier saved to " + Parameters.getPath(Key.CLASSIFIER_NAME));
			else
				IJ.error("No images found");
		} catch (Exception e) {
			IJ.log("Training stopped: " + e);
		} finally {
			button.setEnabled(true);
		}
	}
}
