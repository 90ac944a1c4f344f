/*
 * Publishes two status messages for one ETL task and data stream to the ETL callback queue. It
 * checks that the registered consumer acknowledges each message and keeps a single running-status
 * record up to date. A running message creates the record. A success message for the same task and
 * stream updates that record instead of adding one, and also writes its state to the application
 * cache keyed by stream id.
 */
package kd.epm.epdm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epdm.business.HostTest;

/** The isc data flow engine's status messages, delivered to the consumer registered for the ETL callback queue. */
class EtlCallbackConsumerTest extends HostTest {

    private static final String QUEUE = "epm.epdm.etl_callback";

    @Test
    void etlStatusRelaySavesTheRunningStatusOfTheTask() {
        long taskId = save("epdm_etl_task", "number", "T01", "tartype", "multids").getLong("id");
        long streamId = save("iscx_data_stream", "number", "S01").getLong("id");
        // The publisher's registry is expected to route this queue to EtlCallbackConsumer.
        assertEquals("kd.epm.epdm.business.mq.EtlCallbackConsumer", MQCommonPublisher.registrations().get(QUEUE));

        String first = MQCommonPublisher.publish(QUEUE,
                map("trigger_id", taskId, "stream_id", streamId, "state", "R", "trigger_number", "EPM_T01"));
        assertEquals(MQCommonPublisher.ACKED, MQCommonPublisher.ackState(first));
        // load is called with no filter and returns an array; wrapping it in List.of lets the test
        // check that exactly one record exists across all tasks.
        List<DynamicObject> runs = List.of(BusinessDataServiceHelper.load("epdm_etl_running_status", "task,deployid,status,state,statustext_tag", null));
        assertEquals(1, runs.size());
        DynamicObject run = runs.get(0);
        assertEquals(taskId, run.getDynamicObject("task").getLong("id"));
        assertEquals(streamId, run.getDynamicObject("deployid").getLong("id"));
        // A running message with state R gives status 3, with state R kept as received.
        assertEquals("3", run.getString("status"));
        assertEquals("R", run.getString("state"));

        // the run succeeds: the same record is completed; a multidimensional target still has its follow-up to do
        String second = MQCommonPublisher.publish(QUEUE,
                map("trigger_id", taskId, "stream_id", streamId, "state", "S", "trigger_number", "EPM_T01"));
        assertEquals(MQCommonPublisher.ACKED, MQCommonPublisher.ackState(second));
        runs = List.of(BusinessDataServiceHelper.load("epdm_etl_running_status", "task,status,state,statustext_tag,endtime", null));
        assertEquals(1, runs.size());
        run = runs.get(0);
        // Success S moves status to 4 and state to S1, while the raw message with its S state is
        // kept in statustext_tag.
        assertEquals("4", run.getString("status"));
        assertEquals("S1", run.getString("state"));
        assertEquals(true, run.getString("statustext_tag").contains("\"state\":\"S\""));
        assertEquals("S1", AppCacheServiceHelper.getString("epdm_etl_running_status:" + streamId));
    }
}
