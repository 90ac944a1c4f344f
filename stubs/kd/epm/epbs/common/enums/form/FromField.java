// Stand-in for the EPM base module's FromField: one field of a form as declared by a form enum.
package kd.epm.epbs.common.enums.form;

public class FromField {

    private final String name;

    public FromField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
