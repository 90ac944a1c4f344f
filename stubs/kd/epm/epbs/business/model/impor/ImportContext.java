// Stand-in for the EPBS Excel import context: the template's columns (position -> Header(field key, shown name, hint)),
// its name, where the header row is and how many rows may be imported.
package kd.epm.epbs.business.model.impor;

import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public abstract class ImportContext<T> {

    private int limit = 10000;

    public int getLimit() {
        return limit;
    }

    /** The 0-based row of the column names (title and notes come before it). */
    public int getHeaderRowIndex() {
        return FileImportUtils.HEADER_ROW;
    }

    public abstract String getTemplateName();

    /** The columns by position ("0", "1", ...); each Header carries the field key (columnNum), shown name and hint. */
    protected abstract Map<String, Header> getDefaultHeaderData();

    /** The sheet layout of the template (for download) or of the file read (isImport). */
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity entity = new ImportEntity();
        entity.setSheetName(getTemplateName());
        entity.setSheetTitle(getTemplateName());
        Map<String, Header> headers = getDefaultHeaderData();
        entity.setSheetHeaderMap(headers);
        entity.setSheetNotes(headers.values().stream().filter(h -> h.getComment() != null && !h.getComment().isEmpty())
                .map(h -> h.getName() + ": " + h.getComment()).collect(Collectors.joining("  ")));
        return entity;
    }

    /** Host-internal: the layout the handler reads and writes. */
    ImportEntity templateData(boolean isImport) {
        return createTemplateData(isImport);
    }
}
