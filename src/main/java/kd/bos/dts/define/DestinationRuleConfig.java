/*
 * Pairs an entity number with the destination rule that syncs it, built through get, and renders
 * the pair as a single display name.
 */
package kd.bos.dts.define;

import java.io.Serializable;

import kd.bos.orm.datasync.DestinationTransRule;

/**
 * An entity together with the destination rule it is synced by.
 */
public class DestinationRuleConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityNumber;
	private DestinationTransRule rule;

	public static DestinationRuleConfig get(String entityNumber, DestinationTransRule rule) {
		DestinationRuleConfig config = new DestinationRuleConfig();
		config.entityNumber = entityNumber;
		config.rule = rule;
		return config;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public DestinationTransRule getRule() {
		return rule;
	}

	/**
	 * For example "bd_material->fulltext:quicksearch:bd_material".
	 */
	public String getShowName() {
		// A rule without a type shows as "null" in the type slot instead of failing, e.g.
		// "bd_material->null:quicksearch:bd_material".
		return entityNumber + "->" + (rule.getType() == null ? null : rule.getType().getName()) + ":" + rule.getRegion() + ":" + rule.getMappingrule();
	}
}
