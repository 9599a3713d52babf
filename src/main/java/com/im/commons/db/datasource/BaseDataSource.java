/*
 * Holds JDBC connection settings as plain bean properties and tests them by opening a single
 * connection. canGetConnection copies schemaProperties into a new Properties object and adds the
 * user and password. It then loads the driver class by name and asks DriverManager for a
 * connection, which it closes straight away. Schema and catalog are only stored here.
 */
package com.im.commons.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A JDBC data source: the driver class, URL and credentials, and the schema, catalog and connection
 * properties that are handed to the driver.
 */
public class BaseDataSource {

    private static final Logger LOG = Logger.getLogger(BaseDataSource.class.getName());

    private String driverClassName;
    /**
     * Starts as an empty string rather than null, so the log message never shows "null" for an
     * unset URL.
     */
    private String url = "";
    private String username;
    private String password;
    private String schema;
    private String catalog;
    /**
     * Extra properties passed to the driver on connect; null means none.
     */
    private Properties schemaProperties;

    /**
     * Opens a connection with the current settings and closes it again.
     *
     * @return whether the connection could be opened
     */
    public boolean canGetConnection() {
        // A new Properties object on each call, so the user and password are never written into
        // schemaProperties.
        Properties info = new Properties();
        if (schemaProperties != null) {
            info.putAll(schemaProperties);
        }
        // Set after putAll, so they override any "user" or "password" key in schemaProperties; a
        // null value leaves such a key as it is.
        if (username != null) {
            info.setProperty("user", username);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        try {
            // With a null driver class name this throws NullPointerException, which the
            // RuntimeException branch turns into false.
            Class.forName(driverClassName);
            // Try-with-resources closes the connection at once; only whether it could be opened
            // matters.
            try (Connection connection = DriverManager.getConnection(url, info)) {
                return true;
            }
        } catch (ClassNotFoundException | SQLException | RuntimeException ex) {
            LOG.log(Level.FINE, "Cannot connect to " + url, ex);
            return false;
        }
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public Properties getSchemaProperties() {
        return schemaProperties;
    }

    public void setSchemaProperties(Properties schemaProperties) {
        this.schemaProperties = schemaProperties;
    }
}
