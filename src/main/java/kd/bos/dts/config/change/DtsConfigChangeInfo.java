/*
 * Carries one config change to listeners: the account and tenant it happened in, the business
 * type, the entity and the app id. Values are set once in the constructor and have no setters;
 * DtsConfigChangeNotifier fills the first two from the request context.
 */
package kd.bos.dts.config.change;

/**
 * A sync config change of one entity in one account.
 */
public class DtsConfigChangeInfo {

	private String accountId;
	private String tenantId;
	private String businessType;
	private String entityName;
	private String appid;

	public DtsConfigChangeInfo(String accountId, String tenantId, String businessType, String entityName, String appid) {
		this.accountId = accountId;
		this.tenantId = tenantId;
		this.businessType = businessType;
		this.entityName = entityName;
		this.appid = appid;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getBusinessType() {
		return businessType;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getAppid() {
		return appid;
	}
}
