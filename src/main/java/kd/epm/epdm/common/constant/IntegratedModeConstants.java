/*
 * Names the events passed between the integrated design page and its front-end component: two
 * request events and one pushed response.
 */
package kd.epm.epdm.common.constant;

/**
 * 一体化设计页与前端组件之间的事件
 */
public class IntegratedModeConstants {

    private IntegratedModeConstants() {
    }

    /**
     * 前端请求的事件
     */
    public enum RequestType {
        EVENT_TREE_INIT,
        EVENT_QUERY_TABLE_INFO
    }

    /**
     * 后台推送的事件
     */
    public enum ResponseType {
        DATA_INIT
    }
}
