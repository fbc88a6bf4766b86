/*
 * Pairs an int index with a name in an immutable value: both are fixed at construction and only
 * readable afterwards.
 */
package cool.ms.consumptionmanagerpro;

class NamedIndex {
    private final int index;
    private final String name;

    NamedIndex(int _index, String _name) {
        index = _index;
        name = _name;
    }

    String getName() {
        return name;
    }

    int getIndex() {
        return index;
    }
}
