package ZalteTra;

import ZalteTra.util.DataAccess;

import ij.Prefs;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Settings of a run. Paths and the window's values are kept in the ImageJ preferences under
 * zaltetra.key; the flags below are the defaults that ImgReaderWorker and zaltetra_params.txt
 * change.
 */
public class Parameters {

	// Ricordi diameter bins of 50 µm, the last one open; IsletParameters holds IEQ factors for 15
	public static List<String> ricBins = Arrays.asList("0-50", "50-100", "100-150", "150-200", "200-250",
			"250-300", "300-350", ">350");
	public static int ricordiNBins = ricBins.size();
	public static int ricordiBinWidth = 50;
	public static int ricordiOffset = 0;
	public static int[] isletX = IntStream.range(0, ricordiNBins).map(i -> ricordiOffset + i * ricordiBinWidth).toArray();

	public static double thrDiam = 50; // µm
	public static double dXpixNorm = 1; // µm per pixel
	public static double optMagnif = 1;
	public static String note = "";
	public static String operator = "";

	public static double bgRadius = 50; // pixels
	public static int imgBorder = 0;
	public static int subSampling = 2;
	public static boolean lightBackground = true;

	public static boolean useClassifier = true;
	public static boolean useGC = true;
	public static boolean useProbMap = false;
	public static boolean prenormalized = false;
	public static boolean showNormalized = false;
	public static boolean dropBlue = false;
	public static boolean saveProbabs = false;
	public static boolean saveNormalized = false;
	public static boolean resizeBeforeNormalization = false;
	public static boolean edges = false;
	public static boolean test = false;
	public static boolean invertedFlow = false;
	public static boolean gtFromImageName = false;

	public static float gcDataWeight = 1.0f;
	public static float gcPottsWeight = 0.2f;
	public static float gcEdgeWeight = 0.5f;

	private static final String PREFIX = "zaltetra.";

	public static String getPath(Key key) {
		return Prefs.get(PREFIX + key, "");
	}

	public static void setPath(Key key, String value) {
		Prefs.set(PREFIX + key, value);
	}

	public static DataAccess getData(Key key) {
		return new DataAccess(getPath(key));
	}
}
