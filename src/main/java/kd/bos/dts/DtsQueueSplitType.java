/*
 * Names the ways DTS queues can be split; getType matches a name case-insensitively against each
 * constant's name and falls back to account, including for a null name.
 */
package kd.bos.dts;

/**
 * How the DTS queues are split.
 */
public enum DtsQueueSplitType {
	account("account"), businesstype("businesstype"), cloud("cloud"), application("application"), entity("entity");

	private String name;

	DtsQueueSplitType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Unknown names give account.
	 */
	public static DtsQueueSplitType getType(String name) {
		for (DtsQueueSplitType t : values()) {
			if (t.name.equalsIgnoreCase(name)) {
				return t;
			}
		}
		return account;
	}
}
