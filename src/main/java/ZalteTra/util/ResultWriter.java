/*
 * Writes CSV tables and images into the directories Parameters.getPath gives for a key. csvHeader
 * truncates the target file and writes its header row, and csvWrite appends one row to the same
 * file, so the header goes first. writeData and csvFile send rows to the OUTPUT_A table, which is
 * named after the IN_ANALYSIS directory.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.StringJoiner;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ResultWriter {

	/**
	 * Resolves filename against the key's path, or against that path's parent when the path is a
	 * file or does not exist, e.g. a path ending in img.tif resolves in the directory that holds
	 * img.tif.
	 */
	private static File getFile(Key key, String filename) {
		String out = Parameters.getPath(key);
		Path outPath = Paths.get(out);
		// if single file was opened, use parent for output directory
		if (Files.notExists(outPath, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(outPath, LinkOption.NOFOLLOW_LINKS))
			out = outPath.getParent().toString();

		return Paths.get(out, filename).toFile();
	}

	public static void csvHeader(List<String> header, Key key, String filename) {

		boolean append = false; // overwrite an existing file

		try (//@formatter:off
				ICsvListWriter writer = new CsvListWriter(new FileWriter(ResultWriter.getFile(key, filename), append),
						CsvPreference.STANDARD_PREFERENCE);
			//@formatter:on
		){
			writer.writeHeader(header.toArray(new String[header.size()]));

		}
		catch (IOException e) {
			IJ.error("Could not save header of the " + filename + " file!");
		}

	}

	public static void csvWrite(CellProcessor[] processors, List<Object> data, Key key, String filename) {

		// Opens the file in append mode. The processors need one entry for each element of data.
		try (//@formatter:off
				ICsvListWriter writer = new CsvListWriter(new FileWriter(ResultWriter.getFile(key, filename), true),
				CsvPreference.STANDARD_PREFERENCE);
			//@formatter:on
		){
			writer.write(data, processors);

		}
		catch (IOException e) {
			IJ.error("Could not save results to " + filename);
		}

	}

	public static void saveImage(ImagePlus image, Key key, String suffix) {
		ResultWriter.saveImage(image, key, suffix, ImgType.PNG);
	}

	public enum ImgType {
		PNG("png"), TIF("tif");

		private final String type;

		ImgType(String name) {
			this.type = name;
		}

		/**
		 * Returns the file extension that saveImage uses.
		 */
		public String toString() {
			return this.type;
		}

	}

	/**
	 * Names the file from the title, suffix and type, e.g. title "cells", suffix "mask" and PNG
	 * give cells_mask.png, while a null or empty suffix gives cells.png. dir is used as given,
	 * without getFile's fallback to the parent directory.
	 */
	public static void saveImage(ImagePlus image, Key key, String suffix, ImgType type) {

		final String dir = Parameters.getPath(key);
		FileSaver saver = new FileSaver(image);
		String fileName = image.getTitle();
		if (suffix != null && !suffix.isEmpty()) {
			StringJoiner sjName = new StringJoiner("_");
			sjName.add(image.getTitle()).add(suffix);
			fileName = sjName.toString();
		}
		StringJoiner sjFile = new StringJoiner(".");
		sjFile.add(fileName).add(type.toString());

		Path filePath = Paths.get(dir, sjFile.toString());
		// save image as png or tiff
		if (type == ImgType.PNG)
			saver.saveAsPng(filePath.toString());
		else
			saver.saveAsTiff(filePath.toString());

	}
	
	public static void writeData(CellProcessor[] processors, List<Object> data, String prefix) {
		ResultWriter.csvWrite(processors, data, Key.OUTPUT_A, ResultWriter.csvFile(prefix));
	}
	
	

	/**
	 * For example, prefix "analysis" and an IN_ANALYSIS path ending in batch1 give
	 * analysis_batch1.csv.
	 */
	public static String csvFile(String prefix) {
		String dir = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
		StringJoiner sj = new StringJoiner("_");
		sj.add(prefix).add(dir);
		return sj.toString() + ".csv";
	}

}
