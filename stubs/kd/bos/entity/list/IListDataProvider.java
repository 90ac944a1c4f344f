// Stand-in for the Cosmic platform's IListDataProvider: supplies the rows of a list page by page.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {

    DynamicObjectCollection getData(int start, int limit);

    int getRealCount();
}
