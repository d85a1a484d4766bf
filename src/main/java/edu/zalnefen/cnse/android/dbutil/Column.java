package edu.zalnefen.cnse.android.dbutil;

/** One column of a {@link TableProvider} table: its name and its SQL type (see {@link ColumnType}). */
public class Column {

    public final String name;
    public final String type;

    public Column(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
