// Stand-in for the EPBS data engine's builder of multidimensional stream specs: the stream input and its transfers.
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;

public class MDDQueryJobConfig extends JobConfig {

    private static final long serialVersionUID = 1L;

    /** The stream input keeps the given map, so parameters added to it later travel with the source. */
    public MddStreamInputSourceEntity buildInputSource(Map<String, Object> params) {
        MddStreamInputSourceEntity source = new MddStreamInputSourceEntity();
        source.setNumber(ID.genStringId());
        source.setParams(params);
        return source;
    }

    public TransferEntityV2 buildTransfer(TransferTypeEnum type, String func, Map<String, Object> express, String parent,
                                          RowMetaEntity[] rowMeta) {
        TransferEntityV2 transfer = new TransferEntityV2();
        String number = ID.genStringId();
        transfer.setType(type);
        transfer.setFunc(func);
        transfer.setNumber(number);
        transfer.setLongnumber(number);
        transfer.setExpress(express);
        transfer.setParent(parent == null ? new HashSet<>() : new HashSet<>(Collections.singletonList(parent)));
        transfer.setRowMeta(rowMeta);
        return transfer;
    }
}
