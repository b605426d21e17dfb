package records;

/**
 * One ThingSpeak feed entry: up to eight field values, field1 to field8.
 */
public final class RecordRow {
    public final String[] fields = new String[8];

    public final void put(String value, int fieldIndex) {
        fields[fieldIndex - 1] = value;
    }
}
