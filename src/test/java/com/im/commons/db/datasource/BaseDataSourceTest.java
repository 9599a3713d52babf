/*
 * Checks canGetConnection against in-memory H2 and an Oracle source without its driver, expecting
 * false, not an exception, on failure.
 */
package com.im.commons.db.datasource;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BaseDataSourceTest {

    @Test
    void connectionPropertiesReachTheDriverAndFailuresAnswerFalse() {
        BaseDataSource ds = new BaseDataSource();
        ds.setDriverClassName("org.h2.Driver");
        ds.setUrl("jdbc:h2:mem:props");
        assertTrue(ds.canGetConnection());

        Properties props = new Properties();
        // H2 runs INIT on connect, so the failure shows schemaProperties reach the driver.
        props.setProperty("INIT", "SELECT * FROM NO_SUCH_TABLE");
        ds.setSchemaProperties(props);
        assertFalse(ds.canGetConnection(), "H2 runs the INIT property and fails");

        assertFalse(new OracleDataSource().canGetConnection(), "no Oracle driver on the class path");
    }
}
