/*
 * Turns each reported config step into one row of account, config, operation, status, message and
 * timestamp columns and saves it to the index named by StoreageHelper; the three public methods
 * differ only in which columns they fill, leaving the rest null.
 */
package kd.bos.dts.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.elasticsearch.api.ESStorage;
import kd.bos.elasticsearch.request.ESColumn;
import kd.bos.elasticsearch.request.ESRow;
import kd.bos.id.IDService;

/**
 * Writes the steps of config changes to the DTS log index. A report that cannot be written is only
 * logged, so it never stops the change itself.
 */
public class DtsStatusReporter {

	public void confInitReport(DestinationRuleConfig config, String operation, DtsStatusType status) {
		// A null config gives a null config column; the status column holds the enum constant's
		// name.
		report(config == null ? null : config.getShowName(), operation, status.name(), null);
	}

	public void confInitReportError(Exception e, DestinationRuleConfig config) {
		// Status is always "ERROR"; the message column takes the exception's message, which can be
		// null.
		report(config == null ? null : config.getShowName(), null, "ERROR", e.getMessage());
	}

	public void confInitFoundReport(List<String> configs, DtsStatusType status) {
		// No single config here: the list goes to the message column in List.toString form, e.g.
		// "[a, b]".
		report(null, null, status.name(), configs.toString());
	}

	private void report(String config, String operation, String status, String message) {
		try {
			List<ESColumn> columns = new ArrayList<>();
			RequestContext rc = RequestContext.get();
			// Without a request context on the thread the account column stays null.
			columns.add(new ESColumn("account", rc == null ? null : rc.getAccountId()));
			columns.add(new ESColumn("config", config));
			columns.add(new ESColumn("operation", operation));
			columns.add(new ESColumn("status", status));
			columns.add(new ESColumn("message", message));
			columns.add(new ESColumn("dts_timestap", System.currentTimeMillis()));
			// A fresh long id per report, so reporting the same step twice gives two rows.
			ESRow row = new ESRow(new ESColumn("id", IDService.get().genLongId()), columns);
			ESStorage.create(StoreageHelper.getRestClient().getLowLevelClient()).save(StoreageHelper.indexName,
					StoreageHelper.indexType, Collections.singletonList(row));
		} catch (Exception e) {
			// Any failure while building or saving ends here and is not rethrown.
			ExceptionLogger.log(DtsStatusReporter.class, "dts status report error: " + status + " " + config, e);
		}
	}
}
