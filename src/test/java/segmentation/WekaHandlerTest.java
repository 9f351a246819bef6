/*
 * Runs WekaHandler's main in a separate headless JVM with the test classpath and expects exit code
 * 0. The working directory holds data/classifier-HSV-RF as an uncompressed copy of the trained
 * classifier and data/img/test_image.jpg as the image to score.
 */
package segmentation;

import static org.junit.Assert.assertEquals;

import ZalteTra.Discs;

import ij.io.FileSaver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WekaHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainComputesTheProbabilitiesOfTheTestImage() throws Exception {
		File data = tmp.newFolder("data");
		new File(data, "img").mkdir();
		// Train writes gzip when the name ends in .gz; main reads a plain file
		try (java.io.InputStream in = new java.util.zip.GZIPInputStream(Files.newInputStream(Paths.get(Discs.classifier())))) {
			Files.copy(in, new File(data, "classifier-HSV-RF").toPath());
		}
		new FileSaver(Discs.rgb("test_image", 5, new double[] { 60, 60, 50 })).saveAsJpeg(new File(data, "img/test_image.jpg").getPath());
		// inheritIO sends the child's output to the test console, and waitFor blocks until the
		// child exits.
		Process main = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true", WekaHandler.class.getName())
				.directory(tmp.getRoot()).inheritIO().start();
		assertEquals(0, main.waitFor());
	}
}
