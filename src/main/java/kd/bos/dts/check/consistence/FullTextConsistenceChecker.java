/*
 * Compares source ids with the document ids of the rule's full-text index, matching ids by their
 * string form. The index name is fixed at construction from the rule's region and mapping rule.
 * Each check queries the engine afresh, and the not-in checks walk the whole index page by page
 * through search-after.
 */
package kd.bos.dts.check.consistence;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.impl.fulltext.mapping.ESFullTextMapper;
import kd.bos.orm.datasync.DestinationTransRule;

import org.elasticsearch.index.query.QueryBuilders;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * Compares an entity's source rows with the documents of its full-text index, by document id.
 */
public class FullTextConsistenceChecker implements ConsistenceChecker {

	private static final String ID = "_id";
	private static final String[] NO_FIELDS = new String[0];
	private static final int PAGE = 1000;

	private final String region;
	private final String index;

	public FullTextConsistenceChecker(DestinationTransRule rule) {
		this.region = rule.getRegion();
		this.index = ESFullTextMapper.getIndexName(rule.getRegion(), rule.getMappingrule());
	}

	@Override
	public long getDiffCount(long sourceCount, String entityNumber) {
		// Counts the whole index with no condition, so the result is negative when the index holds
		// more documents than the source; for example, 100 source rows against 120 documents gives
		// -20.
		return sourceCount - ESAccess.get(region).queryCount(index, ESFullTextMapper.DATA_TYPE, null);
	}

	@Override
	public Set<Object> checkPksExists(String entityNumber, Set<Object> ids, Class<?> idType) {
		Set<Object> missing = new HashSet<>();
		if (ids.isEmpty()) {
			return missing;
		}
		Set<String> found = new HashSet<>();
		// One ids query sized to the number of ids returns every match in a single page. Matches
		// are compared by string, and the original id objects are returned; for example, ids 1, 2,
		// 3 with documents "1" and "3" give 2.
		String[] docIds = ids.stream().map(String::valueOf).toArray(String[]::new);
		ESAccess.get(region).querySearchAfter(index, ESFullTextMapper.DATA_TYPE, NO_FIELDS, QueryBuilders.idsQuery().addIds(docIds), null,
				docIds.length).forEach(row -> found.add(row.get(ID)));
		for (Object id : ids) {
			if (!found.contains(String.valueOf(id))) {
				missing.add(id);
			}
		}
		return missing;
	}

	@Override
	public Set<Object> checkPksNotInWithBitmap(String entityNumber, Roaring64NavigableMap sourceIds) {
		Set<Object> extra = new HashSet<>();
		eachDocId(id -> {
			try {
				long numericId = Long.parseLong(id);
				if (!sourceIds.contains(numericId)) {
					extra.add(numericId);
				}
			} catch (NumberFormatException e) {
				// An id that is not a number cannot be in the bitmap, so it is reported as the
				// string it is.
				extra.add(id);
			}
		});
		return extra;
	}

	@Override
	public Set<Object> checkPksNotIn(String entityNumber, Set<Object> sourceIds, Class<?> idType) {
		Set<String> source = new HashSet<>();
		sourceIds.forEach(id -> source.add(String.valueOf(id)));
		Set<Object> extra = new HashSet<>();
		eachDocId(id -> {
			if (!source.contains(id)) {
				extra.add(id);
			}
		});
		return extra;
	}

	/**
	 * Walks every document id of the index, a page at a time.
	 */
	private void eachDocId(Consumer<String> consumer) {
		Object after = null;
		while (true) {
			List<Map<String, String>> page = ESAccess.get(region).querySearchAfter(index, ESFullTextMapper.DATA_TYPE, NO_FIELDS, null, after, PAGE);
			page.forEach(row -> consumer.accept(row.get(ID)));
			// A short page is the last; 2500 documents take pages of 1000, 1000 and 500, while
			// exactly 2000 need a third, empty query.
			if (page.size() < PAGE) {
				return;
			}
			after = page.get(page.size() - 1).get(ID);
		}
	}
}
