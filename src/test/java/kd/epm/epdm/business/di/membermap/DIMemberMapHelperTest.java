/*
 * Runs one member map through DIMemberMapHelper from save to delete, using the map seeded by
 * MemberMapSeed. The test queries it back, builds the source range tree, reads its rules and makes
 * version 2. It then checks that version 1 remains and finally deletes the map. The order matters:
 * the new version is built from the map with its queried ranges set, and the delete runs last so
 * it must remove both versions.
 */
package kd.epm.epdm.business.di.membermap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;
import kd.epm.epdm.business.di.MemberMapSeed;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.SrcRange;

class DIMemberMapHelperTest extends HostTest {

    @Test
    void memberMapIsSavedQueriedVersionedAndDeleted() {
        DIMemberMapHelper helper = DIMemberMapHelper.get();
        SrcRange child = MemberMapSeed.saveSimpleMap();

        MemberMap map = helper.queryMemberMap(MemberMapSeed.MAP_ID);
        assertEquals("MM900", map.getNumber());
        assertEquals(1, map.getVersion());
        assertEquals(List.of("faccount"), map.getTarModel().getFields());
        // The history entity holds one row per saved version; it has one now and two after
        // versioning.
        assertEquals(1, QueryServiceHelper.query("epdm_dimembermap_his", "version", null).size());

        List<SrcRange> ranges = helper.querySrcRanges(MemberMapSeed.MAP_ID, null);
        // The three preset ranges come before the range the seed adds, so get(3) is that range.
        assertEquals(List.of("Public", "Olap", "Table", "acct"), ranges.stream().map(SrcRange::getNumber).collect(Collectors.toList()));
        SrcRange acct = ranges.get(3);
        assertEquals(List.of("account"), acct.getSrcfield());
        // The root's children follow the same order, so index 2 is the Table node and its only
        // child is the seeded range, whose node id is its id as a string.
        TreeNode root = helper.createSrcRangeTree(ranges);
        TreeNode tableNode = root.getChildren().get(2);
        assertEquals(String.valueOf(child.getId()), tableNode.getChildren().get(0).getId());

        List<DynamicObject> rules = helper.loadGroupmap(List.of(child.getId()));
        assertEquals(1, rules.size());
        assertEquals("6001", rules.get(0).getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));

        // a new version copies the ranges and their rules under new ids; version 1 stays
        map.setAllSrcRanges(ranges);
        helper.genNewVersionMemberMap(map);
        // Clearing the thread cache makes the next query read the stored map, so it sees version
        // 2.
        ThreadCache.clear(); // the next request
        assertEquals(2, helper.queryMemberMap(MemberMapSeed.MAP_ID).getVersion());
        List<SrcRange> v2 = helper.querySrcRanges(MemberMapSeed.MAP_ID, 2, null);
        assertEquals(4, v2.size());
        SrcRange acct2 = v2.stream().filter(r -> "acct".equals(r.getNumber())).findFirst().get();
        // The copied range has a new id, and its parent is the id of version 2's own Table range.
        assertNotEquals(child.getId(), acct2.getId());
        assertEquals(v2.stream().filter(r -> "Table".equals(r.getNumber())).findFirst().get().getId(), acct2.getParent());
        List<DynamicObject> rules2 = helper.loadGroupmap(List.of(acct2.getId()));
        assertEquals("1001", rules2.get(0).getDynamicObjectCollection("isgroupsrcmapentry").get(0).getString("srcmembnumber"));
        // Version 1 keeps its four ranges, and the first rule set stays under the original range
        // id.
        assertEquals(4, helper.querySrcRanges(MemberMapSeed.MAP_ID, 1, null).size());
        assertTrue(helper.hasGroupmap(List.of(child.getId())));
        assertEquals(2, QueryServiceHelper.query("epdm_dimembermap_his", "version", null).size());

        // Deleting removes the map, the ranges of both versions, the rules under both range ids
        // and all history rows.
        helper.deleteMemberMap(List.of(MemberMapSeed.MAP_ID));
        assertFalse(QueryServiceHelper.exists("epdm_dimembermap", MemberMapSeed.MAP_ID));
        assertTrue(QueryServiceHelper.query("epdm_disrcrange", "id", null).isEmpty());
        assertFalse(helper.hasGroupmap(List.of(child.getId(), acct2.getId())));
        assertTrue(QueryServiceHelper.query("epdm_dimembermap_his", "id", null).isEmpty());
    }
}
