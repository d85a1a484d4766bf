/*
 * SQL type strings for column definitions; KEY and AUTOKEY also carry the primary-key clause,
 * AUTOKEY with autoincrement.
 */
package edu.zalnefen.cnse.android.dbutil;

/** Common column types. */
public interface ColumnType {

    String TEXT = "TEXT";
    String INTEGER = "INTEGER";
    String FLOAT = "FLOAT";
    String REAL = "REAL";
    String DOUBLE = "DOUBLE";
    String LONG = "LONG";
    String KEY = "TEXT PRIMARY KEY";
    String AUTOKEY = "INTEGER PRIMARY KEY AUTOINCREMENT";
}
