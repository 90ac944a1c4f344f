// Stand-in for the Cosmic platform's BasedataEntityType: a basedata type with number and name properties.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        // Fixed here; the platform takes the number property from the entity's metadata.
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }

}
