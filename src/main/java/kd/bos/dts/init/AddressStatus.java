/*
 * Holds a destination type, a region and the status of the configs at that address, set once in
 * the constructor and read through getters.
 */
package kd.bos.dts.init;

/**
 * A destination address and the status of its configs.
 */
public class AddressStatus {

	private String destinationtype;
	private String region;
	private String status;

	public AddressStatus(String destinationtype, String region, String status) {
		this.destinationtype = destinationtype;
		this.region = region;
		this.status = status;
	}

	public String getDestinationtype() {
		return destinationtype;
	}

	public String getRegion() {
		return region;
	}

	public String getStatus() {
		return status;
	}
}
