/*
 * Writes per-image result rows to the analysis CSV. The column list is the fixed header followed
 * by the bin names in Parameters.ricBins. csvCellProcessors gives one processor per column, and
 * csvData fills a row in the same order from an ImageTable row. writeHeader truncates the file, so
 * it runs before the saveHistogramData calls, which append.
 */
package ZalteTra.util;

import ZalteTra.ImageTable;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class RicordiCSV {

	/**
	 * Fourteen fixed columns. csvData adds its values in this order: ten up to the end of the
	 * branch and four after it.
	 */
	private static String[] RICORDI_HEADER = { "Image", "Date", "Time", "Valid", "ZalteTra version", "Classifier", "Note", "Pixel size [µm]", "Note",
			"Operator", "Islet size>µm", "Islet number", "Volume (Prolate) [IE]", "Volume (Sphere) [IE]" };

	private static List<String> header() {

		final List<String> ricHeader = Parameters.ricBins;
			final List<String> header = Stream
					.concat(Arrays.stream(RicordiCSV.RICORDI_HEADER), ricHeader.stream())
					.collect(Collectors.toList());

		return header;
	}

	private static CellProcessor[] csvCellProcessors() {
		// One processor per column. Optional lets null cells through, also before the formatters of
		// columns 1, 2 and 3, which are set by position.
		CellProcessor[] processor = new CellProcessor[RicordiCSV.header().size()];
		for (int i = 0; i < processor.length; i++)
			processor[i] = new Optional();

		processor[1] = new Optional(new FmtDate("dd.MM.yyyy"));
		processor[2] = new Optional(new FmtDate("HH:mm"));
		processor[3] = new Optional(new FmtBool("y", "n"));

		return processor;
	}

	private static List<Object> csvData(String title, ImageTable rt, int row) {

		final List<Object> list = new ArrayList<>();
		list.add(title);
		// A "Total valid" row fills the nine columns from Date to Operator with null, and Optional
		// writes these as empty cells.
		if (!title.equals("Total valid")) {
			// One Date fills both columns, and processors 1 and 2 print its day and its clock
			// time.
			Date date = new Date();
			list.add(date);
			list.add(date);
			list.add(rt.isValid(row));
			list.add(StrDefs.VERSION); // ZalteTra version
			if (Parameters.useClassifier)
				list.add(Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString()); // classifier
				else
					list.add(null);
			list.add(Parameters.note); // note

			list.add(Parameters.dXpixNorm);
			list.add(Parameters.note); // note 2
			list.add(Parameters.operator); // operator
		}
		else {
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
			list.add(null);
		}
		list.add(Parameters.thrDiam);
		// Math.round gives a whole count, e.g. 12.0 becomes 12.
		list.add(Math.round(rt.getValue(ImageTable.RT_ISLET_NO, row)));
		list.add(rt.getValue(ImageTable.IEQ_PROLATE_TOT, row));
		list.add(rt.getValue(ImageTable.IEQ_SPHERE_TOT, row));

		final List<String> ricHeader = Parameters.ricBins;

		// Bin values follow ricBins order, which matches the header columns after the fixed ones.
		for (String bin: ricHeader)
			list.add(rt.getValue(bin, row));

		return list;
	}

	public static void saveHistogramData(String label, ImageTable rt) {

		final CellProcessor[] cProc = RicordiCSV.csvCellProcessors();
		// Writes only the last row, the image just added.
		final List<Object> data = RicordiCSV.csvData(label, rt, rt.size() - 1);
		ResultWriter.writeData(cProc, data, StrDefs.ANALYSIS_PREFIX);
	}

	public static void saveHistogramData(String[] labels, ImageTable rt) {

		final CellProcessor[] cProc = RicordiCSV.csvCellProcessors();
		// Every row is an image. Valid rows are written before invalid ones, and labels is indexed
		// by row.
		final int rows = rt.getCounter();

		for (int row = 0; row < rows; row++)
			if (rt.isValid(row)) {
				List<Object> data = csvData(labels[row], rt, row);
				ResultWriter.writeData(cProc, data, StrDefs.ANALYSIS_PREFIX);
		}
		for (int row = 0; row < rows; row++)
			if (!rt.isValid(row)) {
				List<Object> data = csvData(labels[row], rt, row);
				ResultWriter.writeData(cProc, data, StrDefs.ANALYSIS_PREFIX);
			}
	}

	/**
	 * Overwrites any existing file, so rows written before this call are lost.
	 */
	public static void writeHeader() {
		ResultWriter.csvHeader(RicordiCSV.header(), Key.OUTPUT_A, ResultWriter.csvFile(StrDefs.ANALYSIS_PREFIX));
	}
}
