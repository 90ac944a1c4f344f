/*
 * Covers the calls that leave this module: a batch that drains organisation task nodes from a
 * deque on a thread pool and runs each through the remote check service, plus the CM and
 * collection task services. The first test lets each node's callback send a check request built by
 * checkParam, then reads the summary records it produced. The second builds a small CM member tree
 * and a mapping table. It then queries common parents and members, pushes and backs out adjustment
 * entries, lists process members, and creates and runs collection tasks.
 */
package kd.epm.epdm.business.check.servicehelper;

import static kd.epm.epdm.business.check.CheckScene.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.HostStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.check.CheckScene;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.factory.msservice.ICheckMsService;
import kd.epm.epdm.business.check.model.orgstruct.BalanceOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.orgstruct.MemberTreeNode;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

/** Organisation task nodes run in parallel, each through the remote check service; the other remote check calls. */
class CheckCommonServiceHelperTest extends HostTest {

    @Test
    void orgTaskGraphRunsRemoteChecks() {
        // The A-B pair has a 100 debit against a 60 credit, a gap of 40; the A-C pair has 40
        // against 40, no gap.
        CheckScene scene = CheckScene.intr(true);
        scene.voucher("A", "B", "1122", "100", "0");
        scene.voucher("B", "A", "2202", "0", "60");
        scene.voucher("A", "C", "1122", "40", "0");
        scene.voucher("C", "A", "2202", "0", "40");
        Pair<Long, String> tmpl = Pair.onePair(scene.tmplId, "CT1");
        // There are two nodes, each with two organisation pairs and both under template CT1; A
        // appears in both.
        Deque<BalanceOrgOrientGraphTaskNode> nodes = new ArrayDeque<>(List.of(
                new BalanceOrgOrientGraphTaskNode(List.of(Pair.onePair(1L, "A"), Pair.onePair(2L, "B")), tmpl),
                new BalanceOrgOrientGraphTaskNode(List.of(Pair.onePair(1L, "A"), Pair.onePair(3L, "C")), tmpl)));
        // These are synchronized lists because the callbacks and progress updates can come from
        // pool threads.
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());

        // The callback casts each node back and stores the JSON answer. progress::add records
        // counts as they grow, and its last value is the total.
        int done = CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(EpmlThreadPoolDefEnum.EPML_CHECK_COMMON, nodes,
                node -> results.add(CheckMsServiceHelper.invokeCheckService(checkParam(scene, (BalanceOrgOrientGraphTaskNode) node))),
                progress::add, null);

        assertEquals(4, done);                       // the org pairs of all nodes
        // The batch removes every node from the deque it was given.
        assertTrue(nodes.isEmpty());
        assertEquals(4, progress.get(progress.size() - 1));
        // There is one answer per node, each with success true.
        assertEquals(2, results.size());
        results.forEach(r -> assertTrue(JSON.parseObject(r).getBooleanValue("success"), r));
        // Collectors.toMap throws on a repeated key, so a second summary record for AB or AC would
        // fail here before the comparison.
        Map<String, String> diffs = QueryServiceHelper.query(CheckScene.SUM, "fentity,flcp,diffamount", null).stream()
                .collect(Collectors.toMap(s -> s.getString("fentity") + s.getString("flcp"),
                        s -> s.getBigDecimal("diffamount").stripTrailingZeros().toPlainString()));
        assertEquals(Map.of("AB", "40", "AC", "0"), diffs);   // each pair checked once: my amount plus the opposite's
        assertEquals(0, CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(new ArrayDeque<>(), n -> { }));
    }

    @Test
    void remoteCmAndTaskCalls() {
        HostStore.reference("bcm_entitymembertree", "model", "epbs_model");
        long model = save("epbs_model", "number", "CM01").getLong("id");
        // The tree has G at the root, saved with parent 0, A and B under G, and A1 under A, all in
        // model CM01.
        long g = member("G", 0L, model);
        long a = member("A", g, model);
        member("B", g, model);
        member("A1", a, model);
        QueryMemberDTO query = new QueryMemberDTO();
        query.setModelNum("CM01");

        // the lowest common parent of organisation pairs in the CM structure (where their eliminations go)
        Map<String, Map<String, MemberTreeNode>> parents = CheckCommonFactory.getMsService(AppTypeEnum.CM)
                .invokeQueryMinCommonParentEntity(query, List.of(Pair.onePair("A1", "B"), Pair.onePair("A1", "A"), Pair.onePair("A", "X")));
        // A1 and B meet at G, while A1 and its own parent A meet at A itself.
        assertEquals("G", parents.get("A1").get("B").getNumber());
        assertEquals("A", parents.get("A1").get("A").getNumber());
        // The pair with X, which is no member, leaves no entry, so only A1 appears as a key.
        assertEquals(Set.of("A1"), parents.keySet());
        // The parsed member answer holds four entries, matching the four saved members.
        assertEquals(4, JSON.parseObject(CheckMsServiceHelper.invokeQueryCMEntityMember(JSON.toJSONString(query))).size());

        // adjustment entries pushed from the mapping table: one a balanced entry of a model organisation; then backed out
        sql("cm", "create table t_elimmap (ffnumber_t varchar(20), ffelimid_t bigint, fbelongorg_t varchar(20), faccount_t varchar(20),"
                + " fdebit_t decimal(18,2), fcredit_t decimal(18,2), ffid_s bigint)",
                "insert into t_elimmap values ('E1', 7, 'A', '1122', 100, 0, 1), ('E1', 7, 'A', '2202', 0, 100, 2),"
                + " ('E2', 8, 'X', '1122', 5, 0, 3), ('E3', 9, 'B', '1122', 5, 0, 4)");
        ICheckMsService cm = CheckCommonFactory.getMsService(AppTypeEnum.CM);
        // Groups E1, E2 and E3 are pushed from table t_elimmap on route cm with batch B1 and
        // process EIRpt. The result counts successes and lists error messages.
        Map<String, Object> pushed = cm.invokePushAdjustEntry(query, map("table", "t_elimmap", "dbroute", "cm",
                "groupkeys", Set.of("E1", "E2", "E3"), "fbatchno", "B1", "process", "EIRpt"));
        assertEquals(1, pushed.get("successCount"));
        assertEquals(2, ((List<?>) pushed.get("errorMsg")).size(), String.valueOf(pushed.get("errorMsg")));   // X not a member, E3 unbalanced
        // The pushed entry is found by its batch number B1.
        DynamicObject entry = BusinessDataServiceHelper.loadSingle("bcm_adjustentry", "number,entity,process,entryentity.account",
                new QFilter[]{new QFilter("batchno", "=", "B1")});
        assertEquals("E1/A/EIRpt", entry.getString("number") + "/" + entry.getString("entity") + "/" + entry.getString("process"));
        // Its lines keep the accounts of the mapping rows in the order 1122 then 2202.
        assertEquals(List.of("1122", "2202"), entry.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("account")).collect(Collectors.toList()));
        // Backing out batch B1 returns the pushed entry's id and removes it. A second attempt
        // finds nothing to back out and reports failure.
        OperationResult back = cm.invokeBackAdjustEntry(query, map("fbatchno", "B1"));
        assertEquals(List.of(entry.getPkValue()), back.getSuccessPkIds());
        assertFalse(QueryServiceHelper.exists("bcm_adjustentry", new QFilter[0]));
        assertFalse(cm.invokeBackAdjustEntry(query, map("fbatchno", "B1")).isSuccess());

        // the process members of the CM model
        HostStore.reference("bcm_processmembertree", "model", "epbs_model");
        save("bcm_processmembertree", "number", "IRpt", "model", model);
        save("bcm_processmembertree", "number", "EIRpt", "model", model);
        // ADJ belongs to a different model id, so only IRpt and EIRpt of CM01 come back, in save
        // order.
        save("bcm_processmembertree", "number", "ADJ", "model", model + 100);
        assertEquals(List.of("IRpt", "EIRpt"), cm.invokeQueryProcssMember(query));

        // collection tasks: created by parameters; running a missing one answers with an error instead of throwing
        EPDMDataResponse<Long> created = CheckMsServiceHelper.invokeCreateEtlTask(Map.of("number", "ELT1", "name", "抵销推送"));
        // Code 200 marks success, and the data is the new task's id, which is matched against the
        // only stored task.
        assertEquals(200, created.getCode());
        DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task", "id,number,status", null);
        assertEquals((long) created.getData(), task.getLong("id"));
        // A second create with number ELT1 and no name answers 500 instead of throwing.
        assertEquals(500, CheckMsServiceHelper.invokeCreateEtlTask(Map.of("number", "ELT1")).getCode());
        // Running task -1, which does not exist, answers 500 with a message that contains the id.
        EPDMDataResponse<Object> run = CheckMsServiceHelper.invokeRunningEtlTask2(-1L, Map.of(), "r");
        assertEquals(500, run.getCode());
        assertTrue(run.getMessage().contains("-1"), run.getMessage());
    }

    private static long member(String number, long parent, long model) {
        // The number doubles as the member name.
        return save("bcm_entitymembertree", "number", number, "name", number, "parent", parent, "model", model).getLong("id");
    }

    /**
     * The check request sends the scene as (id, S1), the period as (id, number), the node's
     * template, and the node's organisation pairs as both the my and the opposite lists.
     */
    private static String checkParam(CheckScene scene, BalanceOrgOrientGraphTaskNode node) {
        JSONObject json = new JSONObject();
        json.put("checkScenario", Pair.onePair(scene.sceneId, "S1"));
        json.put("period", Pair.onePair(scene.period.getLong("id"), scene.period.getString("number")));
        json.put("checkTmplList", List.of(node.getCheckTpml()));
        json.put("myOrgList", node.getOrgPairList());
        json.put("opOrgList", node.getOrgPairList());
        return json.toJSONString();
    }
}
