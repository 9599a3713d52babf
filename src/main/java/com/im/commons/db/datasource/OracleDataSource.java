package com.im.commons.db.datasource;

/**
 * A data source for Oracle's JDBC driver. The driver itself is not a dependency of this library:
 * the program that uses it puts it on the class path.
 */
public class OracleDataSource extends BaseDataSource {

    /**
     * Only the driver is preset; URL, credentials and schema stay unset.
     */
    public OracleDataSource() {
        setDriverClassName("oracle.jdbc.OracleDriver");
    }
}
