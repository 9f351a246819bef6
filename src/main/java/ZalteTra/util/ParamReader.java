/*
 * Sets the static fields of Parameters from up to two zaltetra_params.txt files. readParams checks
 * the ImageJ directory and then the directory Parameters.getPath gives for the key, and passes
 * each file that exists to parseParams. parseParams reads the rows through the readProcessors
 * chain and assigns each recognised name to its field, so a name in the local file overwrites the
 * global value, and a name absent from both keeps its prior value. Each file's read ends by
 * logging the current settings.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

/**
 * Loads run options from "zaltetra_params.txt" files, each a CSV with a header row and one
 * Parameter/Value pair per row.
 */
public class ParamReader {

	/**
	 * Row processors: the first column must be non-empty and the second is parsed as a float when
	 * it is a number, else as a boolean, so every row needs exactly these two columns.
	 */
	private static CellProcessor[] readProcessors() {
		CellProcessor[] procs = new CellProcessor[] {
				new NotNull(),
				new ParseValue()
		};

		return procs;
	}

	/**
	 * Turns text into a Float when Float.parseFloat accepts it and otherwise hands the text to
	 * ParseBool. The float test comes first, so "0" or "1" become Float, and a flag written that
	 * way fails the (boolean) cast in parseParams; flags need words.
	 */
	private static class ParseValue extends CellProcessorAdaptor {
		@Override
		public <T> T execute(Object value, CsvContext context) {
			try {
				return next.execute(Float.parseFloat(value.toString()), context);
			} catch (NumberFormatException e) {
				return next.execute(new ParseBool().execute(value, context), context);
			}
		}
	}

	/**
	 * Processors for writing rows: the name must be non-null, and a Boolean value is written as
	 * "y" or "n".
	 */
	private static CellProcessor[] writeProcessors() {
		CellProcessor[] procs = new CellProcessor[] {
				new NotNull(),
				new FmtBool("y", "n")
		};

		return procs;
	}

	/**
	 * Builds one row map keyed by the first two header names, e.g. header {Parameter, Value} with
	 * "dropBlue" and true gives {Parameter=dropBlue, Value=true}.
	 */
	private static Map<String, Object> paramBool(String[] header, String descriptor, boolean param) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(header[0], descriptor);
		map.put(header[1], param);

		return map;
	}

	private static void parseParams(Path path) {

		// Surrounding spaces are kept only inside quotes, so an unquoted cell such as " 0.5 " is
		// read as "0.5".
		try (//@formatter:off
			ICsvMapReader reader = new CsvMapReader(new FileReader(path.toFile()),
						new CsvPreference.Builder(CsvPreference.EXCEL_PREFERENCE).surroundingSpacesNeedQuotes(true).build());
				//@formatter:on
		){
			// getHeader(true) consumes the first line and its names become the map keys, so the
			// columns must be titled exactly "Parameter" and "Value" for the lookups below.
			final String[] header = reader.getHeader(true);
			CellProcessor[] proc = ParamReader.readProcessors();

			Map<String, Object> paramMap;
			while ((paramMap = reader.read(header, proc)) != null) {
				// The file's names do not always match the field names: "useProbMaps" sets
				// useProbMap and "useEdges" sets edges. The casts need a Boolean for flags and a
				// Float for the gc weights.
				if (paramMap.get("Parameter").equals("prenormalized"))
					Parameters.prenormalized = (boolean) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("showNormalized"))
					Parameters.showNormalized = (boolean) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("dropBlue"))
					Parameters.dropBlue = (boolean) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("saveProbabs")) {
					Parameters.saveProbabs = (boolean) paramMap.get("Value");
					IJ.log("saveProbabs: " + Parameters.saveProbabs);
				}
				else if (paramMap.get("Parameter").equals("resizeBeforeNormalization"))
					Parameters.resizeBeforeNormalization = (boolean) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("saveNormalized"))
					Parameters.saveNormalized = (boolean) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("useProbMaps"))
					Parameters.useProbMap = (boolean) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("gcEdgeWeight"))
					Parameters.gcEdgeWeight = (float) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("gcDataWeight"))
					Parameters.gcDataWeight = (float) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("gcPottsWeight"))
					Parameters.gcPottsWeight = (float) paramMap.get("Value");
				else if (paramMap.get("Parameter").equals("useEdges"))
					Parameters.edges = (boolean) paramMap.get("Value");
				else
					IJ.log("Parameter " + paramMap.get("Parameter") + " not recognized");
			}

			IJ.log("prenormalized: " + Parameters.prenormalized);
			IJ.log("showNormalized: " + Parameters.showNormalized);
			IJ.log("dropBlue: " + Parameters.dropBlue);
			IJ.log("resizeBeforeNormalization: " + Parameters.resizeBeforeNormalization);
			IJ.log("saveNormalized: " + Parameters.saveNormalized);
			IJ.log("useProbMaps: " + Parameters.useProbMap);
			IJ.log("gcEdgeWeight: " + Parameters.gcEdgeWeight);
			IJ.log("gcDataWeight: " + Parameters.gcDataWeight);
			IJ.log("gcPottsWeight: " + Parameters.gcPottsWeight);
			IJ.log("useEdges: " + Parameters.edges);

		}
		catch (IOException e) {
			// Rows applied before the failure keep their effect.
			IJ.error("Error reading Fiji.app/zaltetra_params.txt");
		}
	}

	public static void readParams(Key key) {

		String ijPath = IJ.getDirectory("imagej");
		IJ.log(ijPath);

		// read global params file
		Path global = Paths.get(ijPath, "zaltetra_params.txt");
		// A file is parsed only if it exists, and a missing file leaves the fields unchanged
		// without an error.
		if (Files.exists(global, LinkOption.NOFOLLOW_LINKS)) {
			IJ.log("global zaltetra_params.txt found");
			ParamReader.parseParams(global);
		}

		// read local params file
		Path local = Paths.get(Parameters.getPath(key), "zaltetra_params.txt");
		if (Files.exists(local, LinkOption.NOFOLLOW_LINKS)) {
			IJ.log(local + ":");
			IJ.log("local zaltetra_params.txt found");
			ParamReader.parseParams(local);
		}
	}
}
