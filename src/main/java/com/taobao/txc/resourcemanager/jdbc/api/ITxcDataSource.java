package com.taobao.txc.resourcemanager.jdbc.api;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Data source wrapper: the pooled target and the names it is registered under.
 */
public interface ITxcDataSource extends DataSource {

    DataSource getTargetDataSource() throws SQLException;

    String getDBType();

    /**
     * The type can be set after construction, so read getDBType on each use rather than caching
     * it.
     */
    void setDBType(String dbType);

    String getDbName();

    String getAppName();

    String getSchemaName();

    String getGroupKey();

    boolean isSharding();
}
