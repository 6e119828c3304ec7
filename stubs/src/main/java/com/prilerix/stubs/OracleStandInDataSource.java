/*
 * All SQL runs on H2 in Oracle mode, so syntax, types and errors follow H2 rather than a real
 * Oracle server.
 */
package com.prilerix.stubs;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in for the MES Oracle database: a DataSource for the Payara JDBC pools that hands every
 * call to H2 (run in MODE=Oracle), except DatabaseMetaData.getDatabaseProductName(), which
 * answers "Oracle" as the backend's Oracle branches expect.
 */
public class OracleStandInDataSource implements DataSource {

    private final JdbcDataSource h2 = new JdbcDataSource();

    public void setURL(String url) {
        h2.setURL(url);
    }

    public void setUser(String user) {
        h2.setUser(user);
    }

    public void setPassword(String password) {
        h2.setPassword(password);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return asOracle(h2.getConnection());
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        return asOracle(h2.getConnection(user, password));
    }

    private static Connection asOracle(Connection connection) {
        return (Connection) Proxy.newProxyInstance(OracleStandInDataSource.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    Object result = forward(connection, method, args);
                    if (!"getMetaData".equals(method.getName())) {
                        return result;
                    }
                    DatabaseMetaData metaData = (DatabaseMetaData) result;
                    return Proxy.newProxyInstance(OracleStandInDataSource.class.getClassLoader(),
                            new Class<?>[] {DatabaseMetaData.class}, (p, m, a) -> {
                                // Only the product name is replaced; the version, the driver name
                                // and the other metadata still report H2, unlike a real Oracle
                                // connection.
                                if ("getDatabaseProductName".equals(m.getName())) {
                                    return "Oracle";
                                }
                                if ("getConnection".equals(m.getName())) {
                                    return proxy;
                                }
                                return forward(metaData, m, a);
                            });
                });
    }

    private static Object forward(Object target, Method method, Object[] args)
            throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return h2.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        h2.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        h2.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return h2.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        throw new SQLException("Not a wrapper for " + type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }
}
