package kd.bos.dts;

import java.util.List;

/**
 * Writes ready rows to one destination.
 */
public interface OutputIUD {

	void insertTrans(List<RowInfo> rows);

	void deleteTrans(List<RowInfo> rows);
}
