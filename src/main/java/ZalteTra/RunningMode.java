package ZalteTra;

/**
 * key() is the input folder of the mode.
 */
public enum RunningMode {
	ANALYSIS (Key.IN_ANALYSIS),
	VALIDATION (Key.IN_EVAL),
	TRAINING (Key.IN_TRAINING);

	private final Key key;

	private RunningMode(Key key) {
		this.key = key;
	}

	public Key key() {
		return key;
	}
}
