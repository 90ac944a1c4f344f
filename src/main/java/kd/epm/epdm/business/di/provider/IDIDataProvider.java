package kd.epm.epdm.business.di.provider;

import kd.bos.algo.DataSet;

/**
 * 集成源数据提供者
 *
 * @param <T> 源数据集合类型
 */
public interface IDIDataProvider<T> {

    /**
     * 加载本批次的源数据，按主键排序，便于分批处理时按偏移截取
     */
    DataSet loadDataSet();
}
