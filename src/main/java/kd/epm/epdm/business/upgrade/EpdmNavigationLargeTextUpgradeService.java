/*
 * Points the shared large-text upgrade base class at one classpath file list and supplies the
 * class loader to read it with.
 */
package kd.epm.epdm.business.upgrade;

import kd.epm.epbs.business.upgrade.AbstractLargeTextUpgradeService;
import kd.epm.epbs.common.annotation.SDKMsService;

@SDKMsService
public class EpdmNavigationLargeTextUpgradeService extends AbstractLargeTextUpgradeService {

    public static final String FILE_LIST_PATH = "epml/preinsdata/xml/kd_1.5_epdm_nav_larget_text_20250826192050.txt";

    @Override
    public String getFileListPath() {
        return FILE_LIST_PATH;
    }

    /**
     * Returning this class's own loader means a resource lookup through it searches the classpath
     * that loaded this class.
     */
    @Override
    public ClassLoader getClassLoader() {
        return EpdmNavigationLargeTextUpgradeService.class.getClassLoader();
    }
}
