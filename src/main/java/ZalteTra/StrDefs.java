package ZalteTra;

/**
 * Texts shown to the user and written to the result files.
 */
public class StrDefs {
	public static final String VERSION = "1.0";
	public static final String ANALYSIS_PREFIX = "ricordi";
	public static final String FINISHED_A = "Analysis finished";
	public static final String FINISHED_V = "Validation finished";
	public static final String RGB_GT_WARN1 = "Label image ";
	public static final String RGB_GT_WARN2 = " is not an 8-bit grey image";
	public static final String INCORRECT_LABEL_COUNT = "The number of images does not match the number of label images";
}
