/*
 * Carries a sync config together with what comparing it to its snapshot found: the operation to
 * apply, the new fields and an inner id, which Oplog.error writes as the task id.
 * getDestinationEntityConfig rebuilds the destination rule from the inherited settings and looks
 * up the DestinationRuleConfig of the entity number.
 */
package kd.bos.dts.syncconfig;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;

/**
 * A sync config that differs from its snapshot, with the operation that applies the difference.
 */
public class SyncConfigCompareInfo extends SyncConfigInfo {

	private static final long serialVersionUID = 1L;

	private OperationType operationStates;
	/**
	 * Configured fields that the snapshot lacks.
	 */
	private String configgedNewEntityFileds;
	private boolean newAllFields;
	private String innerId;

	public OperationType getOperationStates() {
		return operationStates;
	}

	public void setOperationStates(OperationType operationStates) {
		this.operationStates = operationStates;
	}

	public String getConfiggedNewEntityFileds() {
		return configgedNewEntityFileds;
	}

	public void setConfiggedNewEntityFileds(String configgedNewEntityFileds) {
		this.configgedNewEntityFileds = configgedNewEntityFileds;
	}

	public boolean isNewAllFields() {
		return newAllFields;
	}

	public void setNewAllFields(boolean newAllFields) {
		this.newAllFields = newAllFields;
	}

	public String getInnerId() {
		return innerId;
	}

	public void setInnerId(String innerId) {
		this.innerId = innerId;
	}

	public DestinationRuleConfig getDestinationEntityConfig() {
		DestinationTransRule rule = new DestinationTransRule();
		// The same four settings RetryService copies into its rule, so both describe one
		// destination alike.
		rule.setType(DestinationType.getType(getDestinationtype()));
		rule.setRegion(getRegion());
		rule.setMappingrule(getMappingrule());
		rule.setBusinessType(getBusinessType());
		return DestinationRuleConfig.get(getEntitynumber(), rule);
	}

	@Override
	public String toString() {
		// The parent's toString is nested under config, so one line shows operation, new fields
		// and the full config.
		return "{operation:" + operationStates + ",newFields:" + configgedNewEntityFileds + ",config:" + super.toString() + "}";
	}
}
