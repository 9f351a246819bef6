package ZalteTra.util;

/**
 * A folder of images or a single image file.
 */
public class DataAccess {

	private final String path;

	public DataAccess(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
