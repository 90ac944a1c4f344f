package kd.epm.epdm.business.di.ctx;

/**
 * 源数据集合
 * List<IRow>
 */
public interface IDataSet<T> extends Iterable<T> {
}
