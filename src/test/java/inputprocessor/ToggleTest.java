/*
 * Runs a full analysis on four synthetic RGB images and then drives the result window through its
 * mouse listeners. A right click on a slice excludes it or includes it again, which changes the
 * outline colour, the histogram file name, the CSV flag and the histogram data. A left click hides
 * the outlines. The run and every click execute on the Swing event thread through invokeAndWait.
 * The test waits for the run to re-enable the button before it touches the image.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Discs;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import ij.gui.Roi;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToggleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rightClickTogglesTheImageAndLeftClickTheOutlines() throws Exception {
		Parameters.setPath(Key.CLASSIFIER_NAME, Discs.classifier());
		File out = tmp.newFolder("out");
		File run = tmp.newFolder("run");
		Discs.settings(out);
		Parameters.setPath(Key.IN_ANALYSIS, run.getPath());
		Discs.save(Discs.rgb("a0", 20), run); // no islet, so no row
		Discs.save(Discs.rgb("a1", 21, new double[] { 50, 50, 32 }), run); // 80 µm
		Discs.save(Discs.rgb("a2", 22, new double[] { 80, 60, 70 }), run); // 175 µm
		Discs.save(Discs.rgb("a3", 23, new double[] { 100, 60, 50 }), run); // 125 µm

		// The button starts disabled; the polling loop below treats its re-enabling as the end of
		// the background work.
		JButton button = new JButton("Analyze");
		button.setEnabled(false);
		AVProcessor[] proc = new AVProcessor[1];
		SwingUtilities.invokeAndWait(() -> {
			proc[0] = new AVProcessor(RunningMode.ANALYSIS, button);
			proc[0].run();
		});
		// One islet falls in each of three bins, from the 80, 175 and 125 µm discs. Excluding a2
		// later empties the fourth bin, so that bin holds the 175 µm islet.
		assertArrayEquals(new int[] { 0, 1, 1, 1, 0, 0, 0, 0 }, proc[0].getHistogramData());
		while (!button.isEnabled()) Thread.sleep(50);
		// An empty task queued after the button changes lets every event already on the event
		// thread finish before the image is read.
		SwingUtilities.invokeAndWait(() -> {});

		IsletPlus img = proc[0].img;
		// Slice 3 is a2, which matches the a2 file names checked below.
		img.setSlice(3);
		click(img, img.mouseToggleValid, MouseEvent.BUTTON3);
		for (Roi roi : img.getOverlay().toArray())
			assertEquals(roi.getPosition() == 3 ? Color.BLACK : Color.GREEN, roi.getStrokeColor());
		assertTrue(new File(out, "run_a2_histogram_excl.png").exists());
		assertFalse(new File(out, "run_a2_histogram.png").exists());
		List<String> rows = Files.readAllLines(new File(out, "ricordi_run.csv").toPath());
		// The CSV has four lines, and a0 adds none. The a2 line carries the n flag once a2 is
		// excluded.
		assertEquals(4, rows.size());
		assertTrue(rows.get(3).startsWith("a2,") && rows.get(3).contains(",n,"));
		assertArrayEquals(new int[] { 0, 1, 1, 0, 0, 0, 0, 0 }, proc[0].getHistogramData());

		// A second right click restores a2, so the plain histogram file appears and the fourth bin
		// counts the islet again.
		click(img, img.mouseToggleValid, MouseEvent.BUTTON3);
		assertTrue(new File(out, "run_a2_histogram.png").exists());
		assertArrayEquals(new int[] { 0, 1, 1, 1, 0, 0, 0, 0 }, proc[0].getHistogramData());

		click(img, img.mouseSwitchContours, MouseEvent.BUTTON1);
		assertTrue(img.getHideOverlay());
		for (Frame frame : Frame.getFrames())
			if (frame.getTitle().startsWith("Summary"))
				assertEquals("closing a chart leaves ImageJ running", JFrame.DISPOSE_ON_CLOSE, ((JFrame) frame).getDefaultCloseOperation());
	}

	/**
	 * Builds a single click at (10, 10) on the canvas with the given button. It hands the click
	 * directly to the listener on the event thread and waits until the listener returns.
	 */
	private static void click(IsletPlus img, java.awt.event.MouseListener listener, int button) throws Exception {
		MouseEvent e = new MouseEvent(img.getCanvas(), MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false, button);
		SwingUtilities.invokeAndWait(() -> listener.mouseClicked(e));
	}
}
