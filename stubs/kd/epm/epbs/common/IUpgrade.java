// Stand-in for the EPM base module's IUpgrade: an upgrade step the platform runs once, reporting its outcome.
package kd.epm.epbs.common;

import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IUpgrade {

    EpbsOperationResult excute();
}
