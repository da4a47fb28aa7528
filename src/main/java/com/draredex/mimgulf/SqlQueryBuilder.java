/*
 * Builds SQL statement strings by joining caller-supplied fragments. Column definitions or
 * assignments are joined with commas, and WHERE conditions are joined with operators. Nothing is
 * quoted or escaped: tableName and every fragment are inserted exactly as given. In the WHERE
 * clauses of update, delete and select, the operator before condition i is opList[i-1] when it
 * exists, otherwise AND.
 */
package com.draredex.mimgulf;

import java.util.List;

public class SqlQueryBuilder {

    public SqlQueryBuilder() {

    }

    /**
     * e.g. table t with ["a INTEGER", "b TEXT"] gives "CREATE TABLE IF NOT EXISTS t (a INTEGER,b
     * TEXT);".
     */
    public String createTableSql(String tableName, List<String> colList) {
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
        for (int i = 0; i < colList.size(); i++) {
            if (i > 0)
                sql += ",";
            sql += colList.get(i);
        }
        return sql += ");";
    }

    public String updateSql(String tableName, List<String> colList,
                            List<String> whereList, List<String> opList) {
        // colList entries must be whole assignments such as "a=1", since no "=" is added here.
        String sql = "UPDATE  " + tableName + " SET ";
        for (int i = 0; i < colList.size(); i++) {
            if (i > 0)
                sql += ",";
            sql += colList.get(i);
        }
        if (whereList.size() > 0) {
            sql += " WHERE ";
            for (int i = 0; i < whereList.size(); i++) {
                // e.g. conditions [x=1, y=2, z=3] with ops [OR] give "x=1 OR y=2 AND z=3".
                if (i > 0)
                    if (opList.size() >= i)
                        sql += " " + opList.get(i - 1) + " ";
                    else
                        sql += " AND ";
                sql += whereList.get(i);
            }
        }
        return sql += ";";
    }

    public String deleteSql(String tableName, List<String> whereList,
                            List<String> opList) {
        // An empty whereList gives a DELETE with no WHERE, which removes every row when run.
        String sql = "DELETE FROM " + tableName + " ";
        if (whereList.size() > 0)
            sql += " WHERE ";
        for (int i = 0; i < whereList.size(); i++) {
            if (i > 0)
                if (opList.size() >= i)
                    sql += " " + opList.get(i - 1) + " ";
                else
                    sql += " AND ";
            sql += whereList.get(i);
        }
        return sql += ";";
    }

    public String selectSql(String tableName, List<String> colList,
                            List<String> whereList, List<String> opList) {
        String sql = "SELECT ";
        for (int i = 0; i < colList.size(); i++) {
            if (i > 0)
                sql += ",";
            sql += colList.get(i);
        }
        sql += " FROM " + tableName;
        if (whereList.size() > 0) {
            sql += " WHERE ";
            for (int i = 0; i < whereList.size(); i++) {
                if (i > 0)
                    if (opList.size() >= i)
                        sql += " " + opList.get(i - 1) + " ";
                    else
                        sql += " AND ";
                sql += whereList.get(i);
            }
        }
        return sql += " ;";
    }

}
