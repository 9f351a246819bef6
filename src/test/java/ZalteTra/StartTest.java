/*
 * Checks that plugins.config registers ZalteTra_ under Plugins and that running it opens a frame
 * with Analyze, Validate and Train in that order.
 */
package ZalteTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartTest {

	@Test
	public void thePluginsMenuEntryOpensTheWindow() throws Exception {
		try (InputStream config = getClass().getResourceAsStream("/plugins.config")) {
			String line = new Scanner(config).nextLine();
			// Only the first line of plugins.config is checked.
			assertTrue(line.startsWith("Plugins,") && line.endsWith(", ZalteTra.ZalteTra_"));
		}
		// run builds Swing components, so it is called on the event thread; invokeAndWait returns
		// once the frame exists.
		SwingUtilities.invokeAndWait(() -> new ZalteTra_().run(""));
		JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().startsWith("ZalteTra")).findFirst().get();
		List<String> buttons = new ArrayList<>();
		// Component 0 of the content pane is the settings panel; its children are label and field
		// pairs followed by the buttons, and only the buttons are collected.
		for (Component c : ((java.awt.Container) frame.getContentPane().getComponent(0)).getComponents())
			if (c instanceof JButton) buttons.add(((JButton) c).getText());
		assertEquals(Arrays.asList("Analyze", "Validate", "Train"), buttons);
		frame.dispose();
	}
}
