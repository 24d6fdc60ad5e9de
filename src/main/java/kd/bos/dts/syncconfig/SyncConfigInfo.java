/*
 * Serializable value holder for one sync config, handed between the DTS services: RetryService and
 * RetryStroage read its fid, entity number and destination settings, Oplog writes rows keyed by
 * fid and entity number, and SyncConfigCompareInfo extends it. Setters store values unchecked, so
 * any field may be null except fid, which defaults to 0.
 */
package kd.bos.dts.syncconfig;

import java.io.Serializable;

import kd.bos.orm.datasync.ConfigureItemStatus;

/**
 * One sync config: what entity goes to which destination, with which fields.
 */
public class SyncConfigInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row id of the config; Oplog and RetryStroage store it as fconfigid.
	 */
	private long fid;
	private String entitynumber;
	private String businessType;
	/**
	 * Kept as a string; callers turn it into a DestinationType with DestinationType.getType.
	 */
	private String destinationtype;
	/**
	 * Used both to pick the destination checker and to build the destination rule.
	 */
	private String region;
	private String mappingrule;
	/**
	 * The config's own fields, as kept in fentityfields.
	 */
	private String entityfields;
	/**
	 * Every field to transfer: the config's fields and its dynamic fields ("*" for all).
	 */
	private String configgedEntityfields;
	private String dynEntityfields;
	private ConfigureItemStatus status;

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getDestinationtype() {
		return destinationtype;
	}

	public void setDestinationtype(String destinationtype) {
		this.destinationtype = destinationtype;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getMappingrule() {
		return mappingrule;
	}

	public void setMappingrule(String mappingrule) {
		this.mappingrule = mappingrule;
	}

	public String getEntityfields() {
		return entityfields;
	}

	public void setEntityfields(String entityfields) {
		this.entityfields = entityfields;
	}

	public String getConfiggedEntityfields() {
		return configgedEntityfields;
	}

	public void setConfiggedEntityfields(String configgedEntityfields) {
		this.configgedEntityfields = configgedEntityfields;
	}

	public String getDynEntityfields() {
		return dynEntityfields;
	}

	public void setDynEntityfields(String dynEntityfields) {
		this.dynEntityfields = dynEntityfields;
	}

	public ConfigureItemStatus getStatus() {
		return status;
	}

	public void setStatus(ConfigureItemStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Shows configgedEntityfields, not entityfields or dynEntityfields, so the logged fields
		// are the full transfer set.
		return "{fid:" + fid + ",entity:" + entitynumber + ",businessType:" + businessType + ",destination:" + destinationtype
				+ ",region:" + region + ",mappingrule:" + mappingrule + ",fields:" + configgedEntityfields + ",status:" + status + "}";
	}
}
