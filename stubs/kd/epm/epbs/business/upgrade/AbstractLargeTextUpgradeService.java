// Stand-in for the EPBS large-text upgrade: reads the subclass's list resource and writes each listed text into a record.
// List format (UTF-8): one line per text, "entity,id,field,file" (file relative to the list's folder); blank and '#' lines skipped.
// The record (created when missing) gets the file's whole text in the field.
package kd.epm.epbs.business.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractLargeTextUpgradeService implements IUpgrade {

    /** The class path of the list resource. */
    public abstract String getFileListPath();

    /** The class loader the resources are read with. */
    public abstract ClassLoader getClassLoader();

    @Override
    public EpbsOperationResult excute() {
        String listPath = getFileListPath();
        String list;
        try {
            list = read(listPath);
        } catch (IOException e) {
            return EpbsOperationResult.fail("404", e.getMessage());
        }
        String folder = listPath.contains("/") ? listPath.substring(0, listPath.lastIndexOf('/') + 1) : "";
        List<String> applied = new ArrayList<>();
        for (String line : list.split("\\R")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] parts = l.split(",", 4);
            if (parts.length < 4) {
                return EpbsOperationResult.fail("400", "bad line in " + listPath + ": " + l);
            }
            String entity = parts[0].trim();
            long id = Long.parseLong(parts[1].trim());
            String field = parts[2].trim();
            String text;
            try {
                text = read(folder + parts[3].trim());
            } catch (IOException e) {
                return EpbsOperationResult.fail("404", e.getMessage());
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(entity);
                row.set("id", id);
            }
            row.set(field, text);
            SaveServiceHelper.save(new DynamicObject[]{row});
            applied.add(entity + "." + id + "." + field);
        }
        return EpbsOperationResult.success(applied);
    }

    private String read(String path) throws IOException {
        try (InputStream in = getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("resource not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
