/*
 * Checks that ParamReader reads the global zaltetra_params.txt in the ImageJ folder and a local
 * one in the input folder, with local values winning, including float rows.
 */
package ZalteTra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParamReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void localFileOverridesTheGlobalOneAndFloatRowsAreRead() throws Exception {
		File global = new File(IJ.getDirectory("imagej"), "zaltetra_params.txt");
		File input = tmp.newFolder("input");
		// The global file sets dropBlue, saveNormalized and Potts 0.3; the local file overrides
		// saveNormalized with n and Potts with 0.25. dropBlue therefore comes only from the global
		// file, so the expected values are true, false and 0.25.
		Files.write(global.toPath(),
				"Parameter,Value\ndropBlue,y\nsaveNormalized,true\ngcPottsWeight,0.3\nunknown,y\n".getBytes());
		Files.write(new File(input, "zaltetra_params.txt").toPath(),
				"Parameter,Value\nsaveNormalized,n\ngcPottsWeight,0.25\n".getBytes());
		Parameters.setPath(Key.IN_ANALYSIS, input.getPath());
		// The Parameters fields are static and shared with other tests, so they are saved here and
		// restored in finally, where the global file is also deleted.
		boolean dropBlue = Parameters.dropBlue, saveNormalized = Parameters.saveNormalized;
		float potts = Parameters.gcPottsWeight;
		try {
			ParamReader.readParams(Key.IN_ANALYSIS);
			assertTrue(Parameters.dropBlue);
			assertFalse(Parameters.saveNormalized);
			assertEquals(0.25f, Parameters.gcPottsWeight, 0);
		} finally {
			global.delete();
			Parameters.dropBlue = dropBlue;
			Parameters.saveNormalized = saveNormalized;
			Parameters.gcPottsWeight = potts;
		}
	}
}
