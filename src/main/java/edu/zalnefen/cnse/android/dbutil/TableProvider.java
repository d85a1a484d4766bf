/*
 * Describes one table by its name, columns and provider path, and derives from them the content
 * URI, the row-id path, a CREATE TABLE statement and a ContentValues map. Columns are used in
 * array order throughout.
 */
package edu.zalnefen.cnse.android.dbutil;

import android.content.ContentValues;
import android.net.Uri;

/** Describes a database table exposed through a content provider. */
public class TableProvider {

    public final String authority;
    public final String tableName;
    public final Column[] columns;
    public final String path;
    public final String idPath;
    public final Uri uri;

    public final static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";

    public TableProvider(String auth, String name, Column[] columns, String path) {
        this.authority = auth;
        this.tableName = name;
        this.columns = columns;
        this.path = path;
        this.idPath = path + "/#";
        this.uri = Uri.parse("content://" + auth + "/" + path);
    }

    public String getSqlCreateTable() {
        String sqlCreateTable = SQL_CREATE_TABLE + tableName + " (";
        for (Column c : columns) {
            sqlCreateTable += c.name + " " + c.type + ", ";
        }
        // Cuts the ", " left after the last column, so columns id KEY and n TEXT in table t give
        // "CREATE TABLE IF NOT EXISTS t (id TEXT PRIMARY KEY, n TEXT)".
        sqlCreateTable = sqlCreateTable.substring(0, sqlCreateTable.length() - 2) + ")";
        return sqlCreateTable;
    }

    @Override
    public String toString() {
        String out = "table name: " + tableName + "\n";
        out += "columns: \n";
        for (Column c : columns) {
            out += "\t" + c.name + " " + c.type + "\n";
        }
        out += "path: " + path + "\n";
        out += "id path: " + idPath + "\n";

        return out;
    }

    public ContentValues getContentValues(Object[] objects) {
        ContentValues values = new ContentValues();
        int j = 0;
        // i and j rise together, so objects[i] fills columns[i + 1] and columns[0] is never used;
        // columns must hold at least one more entry than objects. Each object must be the boxed
        // type its column declares or the cast throws, and a column of any other type, such as
        // KEY, gets no entry.
        for (int i = 0; i < objects.length; i = ++j) {
            if (this.columns[j + 1].type.equals(ColumnType.DOUBLE))
                values.put(this.columns[j + 1].name, (Double) objects[i]);
            else if (this.columns[j + 1].type.equals(ColumnType.FLOAT)
                    || this.columns[j + 1].type.equals(ColumnType.REAL))
                values.put(this.columns[j + 1].name, (Float) objects[i]);
            else if (this.columns[j + 1].type.equals(ColumnType.INTEGER))
                values.put(this.columns[j + 1].name, (Integer) objects[i]);
            else if (this.columns[j + 1].type.equals(ColumnType.LONG))
                values.put(this.columns[j + 1].name, (Long) objects[i]);
            else if (this.columns[j + 1].type.equals(ColumnType.TEXT))
                values.put(this.columns[j + 1].name, (String) objects[i]);
        }

        return values;
    }
}
