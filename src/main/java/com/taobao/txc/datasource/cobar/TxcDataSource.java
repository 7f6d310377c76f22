/*
 * DataSource wrapper that hands out TxcConnection objects around connections from a Druid or
 * Hikari pool. The pool class is known only at runtime, so its setters and getters are looked up
 * by reflection into Method fields, and calls such as setUrl go through them. The wrapping
 * constructor checks the pool type, caches the methods and opens one connection to record the
 * database product name. The first getConnection then registers the data source with
 * TxcAtomDataSourceHelper under its database name, at most once. Most other DataSource calls pass
 * straight to the pool.
 */
package com.taobao.txc.datasource.cobar;

import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.exception.TxcUnSupportException;
import com.taobao.txc.common.util.drds.DrdsUtil;
import com.taobao.txc.resourcemanager.jdbc.TxcAtomDataSourceHelper;
import com.taobao.txc.resourcemanager.jdbc.TxcDbType;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcDataSource;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

public class TxcDataSource implements ITxcDataSource {
    private final static LoggerWrap logger = LoggerInit.logger;
    private final static String DRUID_DATASOURCE_CLASS = "com.alibaba.druid.pool.DruidDataSource";
    /**
     * Druid is recognised by this substring of the class name, so any class whose name contains it
     * matches. Hikari needs the exact class name.
     */
    private final static String DRUID_DATASOURCE_MARKER = "DruidDataSource";
    private final static String HIKARI_DATASOURCE_CLASS = "com.zaxxer.hikari.HikariDataSource";
    private final DataSource targetDataSource;
    /**
     * volatile so that the double-checked initialisation in getConnection sees, from other
     * threads, a flag set only after init finished.
     */
    private volatile boolean isInit = false;
    private final TxcAtomDataSourceHelper dsHelper = new TxcAtomDataSourceHelper();
    /**
     * Database product name read from connection metadata or set through setDBType, and compared
     * case-insensitively with TxcDbType names.
     */
    private String dbType;
    private String validateQuery = "SELECT 'x'";
    /**
     * DRDS version, cached by isSharding after its first non-blank lookup.
     */
    private String version;
    /**
     * Reflected pool methods, filled by initDruidMethods or initHikariMethods. setDbType stays
     * null for Hikari, so calling setDbType then throws the unsupported-data-source exception.
     */
    private Method setDriverClassName;
    private Method setUrl;
    private Method setUsername;
    private Method setPassword;
    private Method setDbType;
    private Method setValidateQuery;
    private Method getDbName;
    private Method getUserName;

    /**
     * Creates a Druid pool by reflection and applies the default validation query. No connection
     * is opened, so dbType stays null until setDBType is called.
     */
    @Deprecated
    public TxcDataSource() {
        this.targetDataSource = initDruidDataSource();
        initDruidMethods(this.targetDataSource.getClass());
        setValidateQuery(validateQuery);
    }

    /**
     * Throws the unsupported exception for any pool other than Druid or Hikari. It throws
     * RuntimeException if no connection can be opened to read the product name.
     */
    public TxcDataSource(DataSource dataSource) {
        this.targetDataSource = dataSource;
        if (!isSupportedDataSource(dataSource)) {
            throw getUnsupportedDataSourceException();
        }
        initDbType(targetDataSource);
    }

    /**
     * The connection is opened only to read metadata and is closed in finally. A failure on close
     * is only logged.
     */
    private void initDbType(DataSource dataSource) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            this.dbType = conn.getMetaData().getDatabaseProductName();
            logger.info("use datasource type:" + dbType);
        } catch (SQLException exx) {
            logger.error("getConnError", exx.getMessage());
            throw new RuntimeException("get conn error," + exx.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException exx) {
                    logger.error("closeConnError", exx.getMessage());
                }
            }
        }
    }

    private DataSource initDruidDataSource() {
        try {
            Class<?> clz = Class.forName(DRUID_DATASOURCE_CLASS);
            Constructor constructor = clz.getConstructor();
            return (DataSource)constructor.newInstance();
        } catch (Exception ex) {
            String errorMessage = "Failed to loadDefaultDataSource";
            logger.error("Unknown", errorMessage, ex);
            throw new TxcException(errorMessage + " " + ex.getMessage());
        }
    }

    /**
     * A null method means the pool has no matching setter. Reflection failures become
     * TxcException.
     */
    private void invokeSetterMethod(Method method, String param) {
        if (method == null) {
            throw getUnsupportedDataSourceException();
        }
        try {
            method.invoke(targetDataSource, param);
        } catch (Exception ex) {
            String errorMessage = "Failed to " + method;
            logger.error("Unknown", errorMessage, ex);
            throw new TxcException(errorMessage + " " + ex.getMessage());
        }
    }

    private String invokeGetterMethod(Method method) {
        if (method == null) {
            throw getUnsupportedDataSourceException();
        }
        try {
            return (String) method.invoke(targetDataSource);
        } catch (Exception ex) {
            String errorMessage = "Failed to " + method;
            logger.error("Unknown", errorMessage, ex);
            throw new TxcException(errorMessage + " " + ex.getMessage());
        }
    }

    /**
     * Detection also fills the Method fields, so it must run before any delegated setter or getter
     * is used.
     */
    private boolean isSupportedDataSource(DataSource dataSource) {
        Class<?> dataSourceClz = dataSource.getClass();
        if (dataSourceClz.getName().contains(DRUID_DATASOURCE_MARKER)) {
            initDruidMethods(dataSourceClz);
            return true;
        }
        if (HIKARI_DATASOURCE_CLASS.equals(dataSourceClz.getName())) {
            initHikariMethods(dataSourceClz);
            return true;
        }
        return false;
    }

    private void initHikariMethods(Class<?> dataSourceClz) {
        try {
            setDriverClassName = dataSourceClz.getMethod("setDriverClassName", String.class);
            // Hikari names the URL property jdbcUrl and the validation query connectionTestQuery.
            // They fill the same fields as Druid's, so callers need not know which pool is in use.
            setUrl = dataSourceClz.getMethod("setJdbcUrl", String.class);
            setUsername = dataSourceClz.getMethod("setUsername", String.class);
            setPassword = dataSourceClz.getMethod("setPassword", String.class);
            setDbType = null;
            setValidateQuery = dataSourceClz.getMethod("setConnectionTestQuery", String.class);
            getDbName = dataSourceClz.getMethod("getJdbcUrl");
            getUserName = dataSourceClz.getMethod("getUsername");
        } catch (NoSuchMethodException ex) {
            logger.error("Unknown", ex.getMessage());
            throw new TxcException(ex);
        }
    }

    private void initDruidMethods(Class<?> dataSourceClz) {
        try {
            setDriverClassName = dataSourceClz.getMethod("setDriverClassName", String.class);
            setUrl = dataSourceClz.getMethod("setUrl", String.class);
            setUsername = dataSourceClz.getMethod("setUsername", String.class);
            setPassword = dataSourceClz.getMethod("setPassword", String.class);
            setDbType = dataSourceClz.getMethod("setDbType", String.class);
            setValidateQuery = dataSourceClz.getMethod("setValidationQuery", String.class);
            getDbName = dataSourceClz.getMethod("getUrl");
            getUserName = dataSourceClz.getMethod("getUsername");
        } catch (NoSuchMethodException ex) {
            logger.error("Unknown", ex.getMessage());
            throw new TxcException(ex);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Registration with dsHelper happens once, even under concurrent first calls. isInit is
        // set only after init returns, so a failing init is tried again on the next call.
        if (!isInit) {
            synchronized (this) {
                if (!isInit) {
                    String dbName = getDbName();
                    dsHelper.init(this, dbName, null);
                    logger.info("TxcDataSource:[" + dbName + "] init success.");
                    isInit = true;
                }
            }
        }
        // Each call wraps a new connection from the pool and passes this data source along with
        // it.
        return new TxcConnection(targetDataSource.getConnection(), this);
    }

    @Override
    public DataSource getTargetDataSource() throws SQLException {
        return targetDataSource;
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new TxcUnSupportException();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return targetDataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        targetDataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        targetDataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return targetDataSource.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return targetDataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return targetDataSource.isWrapperFor(iface);
    }

    public void setDriverClassName(String driverClass) {
        invokeSetterMethod(setDriverClassName, driverClass);
    }

    public void setUrl(String jdbcUrl) {
        invokeSetterMethod(setUrl, jdbcUrl);
    }

    public void setUsername(String username) {
        invokeSetterMethod(setUsername, username);
    }

    public void setPassword(String password) {
        invokeSetterMethod(setPassword, password);
    }

    public void setDbType(String dbType) {
        invokeSetterMethod(setDbType, dbType);
    }

    @Override
    public String getDBType() {
        return this.dbType;
    }

    @Override
    public void setDBType(String dbType) {
        this.dbType = dbType;
        logger.info("set datasource type:" + dbType);
    }

    @Override
    public String getDbName() {
        String jdbcUrl = invokeGetterMethod(getDbName);
        if (null != getDBType() && getDBType().equalsIgnoreCase(TxcDbType.ORACLE.name())) {
            jdbcUrl += "?userName=";
            jdbcUrl += invokeGetterMethod(getUserName);
        }
        return jdbcUrl;
    }

    @Override
    public String getAppName() {
        // Read from the appName system property, which gives null when it is unset.
        return System.getProperty("appName");
    }

    @Override
    public String getSchemaName() {
        return System.getProperty("schemaName");
    }

    @Override
    public String getGroupKey() {
        return null;
    }

    @Override
    public boolean isSharding() {
        if (TxcDbType.MYSQL.name().equalsIgnoreCase(getDBType())) {
            // 判断是否为Drds instance
            if (StringUtils.isBlank(version)) {
                version = DrdsUtil.getVersion(targetDataSource);
            }
            logger.info("use drds version:" + version);
            return DrdsUtil.isDrdsInstance(version);
        }
        return false;
    }

    public String getValidateQuery() {
        return validateQuery;
    }

    public void setValidateQuery(String validateQuery) {
        // Kept locally and also pushed to the pool, which throws if the pool has no matching
        // setter.
        this.validateQuery = validateQuery;
        invokeSetterMethod(setValidateQuery, validateQuery);
    }

    /**
     * Built lazily and reused, so repeated unsupported calls throw the same instance.
     */
    private TxcException unsupportedDataSourceException = null;
    private TxcException getUnsupportedDataSourceException() {
        if (unsupportedDataSourceException == null) {
            unsupportedDataSourceException = new TxcException("Unsupported DataSource " + targetDataSource.getClass() + ":" + targetDataSource);
        }
        return this.unsupportedDataSourceException;
    }
}
