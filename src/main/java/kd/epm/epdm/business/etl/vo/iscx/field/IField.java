/*
 * Contract for fields that fill themselves from one DynamicObject row.
 */
package kd.epm.epdm.business.etl.vo.iscx.field;

import kd.bos.dataentity.entity.DynamicObject;

public interface IField {
    IField init(DynamicObject obj);
}
