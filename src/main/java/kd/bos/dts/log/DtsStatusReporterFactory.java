package kd.bos.dts.log;

/**
 * Gives the reporter of config change steps.
 */
public class DtsStatusReporterFactory {

	private static final DtsStatusReporter REPORTER = new DtsStatusReporter();

	public static DtsStatusReporter get() {
		return REPORTER;
	}
}
