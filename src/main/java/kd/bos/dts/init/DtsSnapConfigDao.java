/*
 * Keeps each sync config's last applied state in a snapshot table and its status on the live
 * config row. getDtsConfigChanged compares the enabled live configs with the snapshot and marks
 * each difference as INSERT, UPDATE or DELETE. Once a change is applied, update rewrites or drops
 * the snapshot row, so the same change is not found again. Status moves between working and
 * suspend through setStatus, suspend, resume and suspendOnlineException. readConfigs maps rows
 * from both tables into one compare object, joining the field lists and lower-casing them so that
 * comparisons ignore case, spacing and order.
 */
package kd.bos.dts.init;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;

/**
 * The snapshot of each sync config as last applied (t_dts_snapconfig), compared with the live
 * configs (t_dts_datasyncconfig). The status of a config is kept on the live row. Every write runs
 * in its own transaction, so that it is seen at once and stays when the caller fails.
 */
public class DtsSnapConfigDao {

	public static final DtsSnapConfigDao instance = new DtsSnapConfigDao();

	/**
	 * These are the snapshot columns in insert order. update binds these eight plus fmodifytime,
	 * so its nine placeholders must follow this list.
	 */
	private static final String COLUMNS = "fid, fentitynumber, fbusinesstype, fdestinationtype, fregion, fmappingrule, fentityfields, fdynentityfields";

	/**
	 * The LEFT JOIN keeps a snapshot whose live config row is gone. Its fstatus then reads null,
	 * and readConfigs leaves the status null.
	 */
	private static final String SNAP_SQL = "SELECT s.fid, s.fentitynumber, s.fbusinesstype, s.fdestinationtype, s.fregion, s.fmappingrule, s.fentityfields, s.fdynentityfields, c.fstatus, c.fenable FROM t_dts_snapconfig s LEFT JOIN t_dts_datasyncconfig c ON c.fid = s.fid";

	private static final String CONFIG_SQL = "SELECT fid, fentitynumber, fbusinesstype, fdestinationtype, fregion, fmappingrule, fentityfields, fdynentityfields, fstatus, fenable FROM t_dts_datasyncconfig c WHERE fenable = '1'";

	/**
	 * Each value is bound twice, once for the IS NULL test and once for the match, so a null
	 * argument drops that condition. The params array in getDtsConfigChanged pairs the values in
	 * this order.
	 */
	private static final String FILTER = " AND (? IS NULL OR c.fentitynumber = ?) AND (? IS NULL OR c.fdestinationtype = ?) AND (? IS NULL OR c.fregion = ?) AND (? IS NULL OR c.fmappingrule = ?)";

	/**
	 * Uses the same value pairs as FILTER, but against the snapshot alias, and opens the WHERE
	 * clause that SNAP_SQL lacks.
	 */
	private static final String SNAP_FILTER = " WHERE (? IS NULL OR s.fentitynumber = ?) AND (? IS NULL OR s.fdestinationtype = ?) AND (? IS NULL OR s.fregion = ?) AND (? IS NULL OR s.fmappingrule = ?)";

	/**
	 * An enabled config with no snapshot is an INSERT, one whose fields differ from its snapshot an
	 * UPDATE, and a snapshot whose config is disabled or gone a DELETE. Null filters match any.
	 */
	public List<SyncConfigCompareInfo> getDtsConfigChanged(String entityNumber, String destType, String region, String mappingRule) {
		Object[] params = new Object[] { entityNumber, entityNumber, destType, destType, region, region, mappingRule, mappingRule };
		List<SyncConfigCompareInfo> configs = DB.query(DBRoute.basedata, CONFIG_SQL + FILTER, params, rs -> readConfigs(rs));
		// The snapshot side is not limited to enabled configs. A snapshot whose config was
		// disabled therefore stays in snapMap and falls out as a DELETE.
		List<SyncConfigCompareInfo> snaps = DB.query(DBRoute.basedata, SNAP_SQL + SNAP_FILTER, params, rs -> readConfigs(rs));
		Map<Long, SyncConfigCompareInfo> snapMap = new HashMap<>();
		snaps.forEach(s -> snapMap.put(s.getFid(), s));
		List<SyncConfigCompareInfo> changed = new ArrayList<>();
		for (SyncConfigCompareInfo config : configs) {
			// Uses remove rather than get, so that only snapshots with no enabled config are left
			// for the DELETE loop.
			SyncConfigCompareInfo snap = snapMap.remove(config.getFid());
			Set<String> fields = splitFields(config.getConfiggedEntityfields());
			if (snap == null) {
				config.setOperationStates(OperationType.INSERT);
				config.setConfiggedNewEntityFileds(config.getConfiggedEntityfields());
				config.setNewAllFields(true);
				changed.add(config);
			} else {
				Set<String> snapFields = splitFields(snap.getConfiggedEntityfields());
				// The sets are compared after trim and lower-case, so "A, b" against "b,a" is no
				// change. Only the field lists are compared here.
				if (!fields.equals(snapFields)) {
					// Example: config a,b,c over snapshot a,b gives new fields c and newAllFields
					// false. Config * over snapshot a,b gives the new field *, which equals the
					// whole set, so newAllFields is true. A config that only lost fields gets an
					// empty new-field list.
					Set<String> newFields = new LinkedHashSet<>(fields);
					newFields.removeAll(snapFields);
					config.setOperationStates(OperationType.UPDATE);
					config.setConfiggedNewEntityFileds(String.join(",", newFields));
					config.setNewAllFields(newFields.equals(fields));
					changed.add(config);
				}
			}
		}
		// What is left of the snapshot has no enabled config any more.
		for (SyncConfigCompareInfo snap : snapMap.values()) {
			snap.setOperationStates(OperationType.DELETE);
			changed.add(snap);
		}
		return changed;
	}

	/**
	 * Makes the snapshot match the applied change, and sets the config working; a DELETE drops the
	 * snapshot.
	 */
	public void update(SyncConfigCompareInfo compare) {
		// Deleting and then inserting in one new transaction rewrites the row whether or not it
		// existed, and the status change below commits with it. A DELETE leaves the live row's
		// status as it was.
		try (TXHandle h = TX.requiresNew()) {
			DB.execute(DBRoute.basedata, "DELETE FROM t_dts_snapconfig WHERE fid = ?", new Object[] { compare.getFid() });
			if (compare.getOperationStates() != OperationType.DELETE) {
				// The raw field columns are stored rather than the joined list, so a later
				// readConfigs rebuilds the joined list the same way it does for the live row.
				DB.execute(DBRoute.basedata, "INSERT INTO t_dts_snapconfig (" + COLUMNS + ", fmodifytime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { compare.getFid(), compare.getEntitynumber(), compare.getBusinessType(), compare.getDestinationtype(),
								compare.getRegion(), compare.getMappingrule(), compare.getEntityfields(), compare.getDynEntityfields(),
								new Timestamp(System.currentTimeMillis()) });
				setStatus(compare.getFid(), ConfigureItemStatus.working);
			}
		}
	}

	public void updateStatus(SyncConfigInfo config, ConfigureItemStatus status) {
		try (TXHandle h = TX.requiresNew()) {
			setStatus(config.getFid(), status);
		}
	}

	private void setStatus(long fid, ConfigureItemStatus status) {
		DB.execute(DBRoute.basedata, "UPDATE t_dts_datasyncconfig SET fstatus = ? WHERE fid = ?", new Object[] { status.getName(), fid });
	}

	public SyncConfigInfo getConfigInfo(long fid) {
		// Returns null when the fid has no snapshot. The status comes from the live row and is
		// null when that row is gone.
		List<SyncConfigCompareInfo> ls = DB.query(DBRoute.basedata, SNAP_SQL + " WHERE s.fid = ?", new Object[] { fid }, rs -> readConfigs(rs));
		return ls.isEmpty() ? null : ls.get(0);
	}

	public SyncConfigInfo getConfigInfo(String entityNumber, DestinationTransRule rule) {
		// Null rule values act as wildcards through SNAP_FILTER. When several rows match, the
		// first row returned is used, and the query sets no order.
		List<SyncConfigCompareInfo> ls = DB.query(DBRoute.basedata, SNAP_SQL + SNAP_FILTER, new Object[] { entityNumber, entityNumber,
				rule.getType().getName(), rule.getType().getName(), rule.getRegion(), rule.getRegion(), rule.getMappingrule(),
				rule.getMappingrule() }, rs -> readConfigs(rs));
		return ls.isEmpty() ? null : ls.get(0);
	}

	/**
	 * The applied configs keyed by fid.
	 */
	public Map<String, SyncConfigInfo> getConfigItems() {
		List<SyncConfigCompareInfo> ls = DB.query(DBRoute.basedata, SNAP_SQL, new Object[0], rs -> readConfigs(rs));
		Map<String, SyncConfigInfo> items = new HashMap<>();
		// The keys are the fid written as a decimal string.
		ls.forEach(v -> items.put(String.valueOf(v.getFid()), v));
		return items;
	}

	public List<AddressStatus> getDestinationInfoForWork() {
		// DISTINCT runs over type, region and status, so an address with both working and
		// suspended configs appears once per status. Only enabled configs that also have a
		// snapshot count.
		return DB.query(DBRoute.basedata,
				"SELECT DISTINCT c.fdestinationtype, c.fregion, c.fstatus FROM t_dts_datasyncconfig c INNER JOIN t_dts_snapconfig s ON s.fid = c.fid WHERE c.fenable = '1' AND c.fstatus IN (?, ?)",
				new Object[] { ConfigureItemStatus.working.getName(), ConfigureItemStatus.suspend.getName() }, rs -> {
					List<AddressStatus> ls = new ArrayList<>();
					while (rs.next()) {
						ls.add(new AddressStatus(rs.getString(1), rs.getString(2), rs.getString(3)));
					}
					return ls;
				});
	}

	/**
	 * Suspends the working configs of an address.
	 */
	public void suspend(String destType, String region) {
		try (TXHandle h = TX.requiresNew()) {
			// Only rows in working move, and rows in other statuses keep theirs, so a repeated
			// call changes nothing.
			DB.execute(DBRoute.basedata, "UPDATE t_dts_datasyncconfig SET fstatus = ? WHERE fdestinationtype = ? AND fregion = ? AND fstatus = ?",
					new Object[] { ConfigureItemStatus.suspend.getName(), destType, region, ConfigureItemStatus.working.getName() });
		}
	}

	/**
	 * Resumes the suspended configs of an address, except those in notResume.
	 */
	public void resume(String destType, String region, List<Long> notResume) {
		List<Object> params = new ArrayList<>(Arrays.asList(ConfigureItemStatus.working.getName(), destType, region, ConfigureItemStatus.suspend.getName()));
		StringBuilder sql = new StringBuilder("UPDATE t_dts_datasyncconfig SET fstatus = ? WHERE fdestinationtype = ? AND fregion = ? AND fstatus = ?");
		if (notResume != null && !notResume.isEmpty()) {
			// Adds one placeholder per excluded fid. Example: [7, 9] appends NOT IN (?,?), and
			// params grow from four to six. A null or empty list resumes every suspended config of
			// the address.
			sql.append(" AND fid NOT IN (").append(String.join(",", Collections.nCopies(notResume.size(), "?"))).append(")");
			params.addAll(notResume);
		}
		try (TXHandle h = TX.requiresNew()) {
			DB.execute(DBRoute.basedata, sql.toString(), params.toArray());
		}
	}

	/**
	 * Suspends the working config of an entity whose online sync failed.
	 */
	public void suspendOnlineException(String entityNumber, DestinationTransRule rule) {
		try (TXHandle h = TX.requiresNew()) {
			// Every rule value is matched with =, so unlike in SNAP_FILTER a null value is no
			// wildcard and in SQL matches no row.
			DB.execute(DBRoute.basedata,
					"UPDATE t_dts_datasyncconfig SET fstatus = ? WHERE fentitynumber = ? AND fdestinationtype = ? AND fregion = ? AND fmappingrule = ? AND fstatus = ?",
					new Object[] { ConfigureItemStatus.suspend.getName(), entityNumber, rule.getType().getName(), rule.getRegion(),
							rule.getMappingrule(), ConfigureItemStatus.working.getName() });
		}
	}

	/**
	 * Deletes the oplog rows older than dts.monitor.log.day days (default 7).
	 */
	public void deleteDataSyncLog() {
		// A property value that is not an integer makes parseInt throw before anything is deleted.
		int days = Integer.parseInt(System.getProperty("dts.monitor.log.day", "7"));
		// Example: with days 7, today's local midnight gives midnight seven days ago, and rows
		// created at or before that instant are removed.
		Timestamp before = new Timestamp(DateUtil.addDay(DateUtil.getNowDayBegin(), -days).getTime());
		try (TXHandle h = TX.requiresNew()) {
			DB.execute(DBRoute.basedata, "DELETE FROM t_dts_oplog WHERE fcreatetime <= ?", new Object[] { before });
		}
	}

	private static List<SyncConfigCompareInfo> readConfigs(ResultSet rs) throws SQLException {
		List<SyncConfigCompareInfo> ls = new ArrayList<>();
		while (rs.next()) {
			SyncConfigCompareInfo info = new SyncConfigCompareInfo();
			// Columns are read by label, so this serves SNAP_SQL and CONFIG_SQL alike. fenable is
			// selected but never read.
			info.setFid(rs.getLong("fid"));
			info.setEntitynumber(rs.getString("fentitynumber"));
			info.setBusinessType(rs.getString("fbusinesstype"));
			info.setDestinationtype(rs.getString("fdestinationtype"));
			info.setRegion(rs.getString("fregion"));
			info.setMappingrule(rs.getString("fmappingrule"));
			info.setEntityfields(rs.getString("fentityfields"));
			info.setDynEntityfields(rs.getString("fdynentityfields"));
			// This joined list, not the raw columns, is what getDtsConfigChanged compares.
			info.setConfiggedEntityfields(joinFields(info.getEntityfields(), info.getDynEntityfields()));
			String status = rs.getString("fstatus");
			info.setStatus(status == null ? null : ConfigureItemStatus.getStatus(status));
			ls.add(info);
		}
		return ls;
	}

	/**
	 * The config's fields and its dynamic fields; "*" when either is all.
	 */
	private static String joinFields(String fields, String dynFields) {
		// Example: "a,B" and "c" give "a,b,c", while "a" and "*" give "*". A field that appears in
		// both lists is kept once.
		Set<String> all = splitFields(fields);
		all.addAll(splitFields(dynFields));
		return all.contains("*") ? "*" : String.join(",", all);
	}

	private static Set<String> splitFields(String fields) {
		// A null list gives an empty set. Blank items from stray commas are dropped, and each item
		// is trimmed and lower-cased.
		Set<String> set = new LinkedHashSet<>();
		if (fields != null) {
			for (String f : fields.split(",")) {
				if (!f.trim().isEmpty()) {
					set.add(f.trim().toLowerCase());
				}
			}
		}
		return set;
	}
}
