/*
 * Writes the per-islet CSV through ResultWriter into the output folder: writeHeader starts the
 * file, and saveIsletData then appends one image's islets per call. Rows are filtered by diameter
 * and numbered per image.
 */
package ZalteTra.util;

import ZalteTra.IsletsTable;
import ZalteTra.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * Per-islet results: one row per islet above the threshold diameter.
 */
public class IsletCSV {

	private static String PREFIX = "islets";

	private static String[] ISLET_HEADER = { "Image", "Islet", "Area [µm²]", "Diameter [µm]", "Major [µm]", "Minor [µm]",
			"Volume (Prolate) [IE]", "Volume (Sphere) [IE]" };

	/**
	 * Truncates the islet CSV, so call it before saveIsletData.
	 */
	public static void writeHeader() {
		ResultWriter.csvHeader(Arrays.asList(ISLET_HEADER), Key.OUTPUT_A, ResultWriter.csvFile(PREFIX));
	}

	public static void saveIsletData(String label, IsletsTable rt, double thrDiam) {
		CellProcessor[] cProc = new CellProcessor[ISLET_HEADER.length];
		// Every column uses Optional, so a null value becomes an empty cell instead of an error.
		Arrays.fill(cProc, new Optional());
		// Islets are numbered from 1 on each call and only kept rows are counted, so there are no
		// gaps; for example diameters 40, 60 and 120 with a threshold of 50 give islets 1 and 2.
		int islet = 0;
		for (int row = 0; row < rt.size(); row++) {
			// The comparison is strict, so an islet exactly at thrDiam is left out.
			if (rt.getDiam(row) > thrDiam) {
				// Values are added in the order of ISLET_HEADER and must stay aligned with it
				// column by column.
				List<Object> data = new ArrayList<>();
				data.add(label);
				data.add(++islet);
				data.add(rt.getValue("Area", row));
				data.add(rt.getDiam(row));
				data.add(rt.getValue("Major", row));
				data.add(rt.getValue("Minor", row));
				data.add(rt.getValue(IsletsTable.IEQ_PROLATE, row));
				data.add(rt.getValue(IsletsTable.IEQ_SPHERE, row));
				ResultWriter.writeData(cProc, data, PREFIX);
			}
		}
	}
}
