package kd.bos.dts.init;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dts.RowInfo;

/**
 * One batch of an import, sent on and read again where it is applied.
 */
public abstract class AbstractRowGenerator implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hands the batch's rows to the consumer.
	 */
	public abstract void consumDatas(Consumer<List<RowInfo>> consumer);

	public abstract void clear();
}
