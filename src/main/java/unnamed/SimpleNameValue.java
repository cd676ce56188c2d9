/*
 * Immutable NameValue holding a name and value fixed at construction, the element type FormCommand
 * encodes into request parameters.
 */
package unnamed;

public final class SimpleNameValue implements NameValue {
    private final String name;
    private final String value;

    public SimpleNameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return this.value;
    }
}
