// Stand-in for the value a cloud database transaction works on (a hosted tree database that can't
// be had here): the present value at the place of the transaction, set to the one to write.
package app.cloud;

public class CloudMutableData {

    private Object value;

    CloudMutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
