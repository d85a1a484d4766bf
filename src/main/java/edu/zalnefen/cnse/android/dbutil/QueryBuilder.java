package edu.zalnefen.cnse.android.dbutil;

/** Assists in building database queries. */
public class QueryBuilder {

    /**
     * Joins two data tables together: fromTableName kindOfJoin toTableName ON fromTablesIdColumn =
     * toTablesIdColumn WHERE optionalConstraints.
     */
    public static String buildJoinQuery(String selectedTableColumns, String kindOfJoin, String fromTableName,
            String toTableName, String fromTablesIdColumn, String toTablesIdColumn, String optionalConstraints) {
        // Parts are concatenated verbatim and WHERE is always emitted, so optionalConstraints must
        // hold a condition, such as "1" to match every row.
        String query = "SELECT " + selectedTableColumns + " FROM " + fromTableName + " " + kindOfJoin + " "
                + toTableName + " ON " + fromTablesIdColumn + " = " + toTablesIdColumn + " WHERE " + optionalConstraints;
        return query;
    }
}
