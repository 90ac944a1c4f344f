/*
 * Contract for integration outputs: run the output, report merging, and list new idnew values.
 */
package kd.epm.epdm.business.di.output;

import java.util.List;

public interface DIIOutput {
    /**
     * 输出数据
     */
    void output();

    /**
     * 是否合并
     */
    boolean isMerge();

    /**
     * 获取新数据的idnew
     */
    List<String> getIdNews();
}
