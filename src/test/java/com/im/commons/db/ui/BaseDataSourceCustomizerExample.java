/*
 * Runs a data source through BaseDataSourceCustomizer the way a host dialog would, inside a modal
 * OK/Cancel JOptionPane. The source is an in-memory H2 one, or an OracleDataSource when the first
 * argument is "oracle". Depending on the button pressed and isDataValid, it then cancels, applies
 * and prints the resulting settings, or prints the error message.
 */
package com.im.commons.db.ui;

import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.OracleDataSource;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The library's start: does a host dialog's part for an H2 data source, or an Oracle one when the first
 * argument is {@code oracle}. The README gives the command that runs it.
 */
public class BaseDataSourceCustomizerExample {

    public static void main(String[] args) throws Exception {
        BaseDataSource dataSource;
        // The length check comes first so that running with no arguments cannot index past the
        // array.
        if (args.length > 0 && "oracle".equals(args[0])) {
            dataSource = new OracleDataSource();
        } else {
            dataSource = new BaseDataSource();
            dataSource.setDriverClassName("org.h2.Driver");
            dataSource.setUrl("jdbc:h2:mem:example");
        }
        // invokeAndWait runs the dialog on the event dispatch thread and blocks main until it is
        // handled, so System.exit runs afterwards.
        SwingUtilities.invokeAndWait(() -> {
            BaseDataSourceCustomizer customizer = new BaseDataSourceCustomizer();
            customizer.setObject(dataSource);
            customizer.addPropertyChangeListener("errorMessage",
                    e -> System.out.println("errorMessage: " + e.getNewValue()));
            int answer = JOptionPane.showConfirmDialog(null, customizer, "Data source",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Any answer but OK, including closing the window, counts as cancel.
            if (answer != JOptionPane.OK_OPTION) {
                customizer.cancelChanges();
                System.out.println("Cancelled: nothing was changed.");
            } else if (customizer.isDataValid()) {
                customizer.applyChanges();
                System.out.println("url: " + dataSource.getUrl());
                System.out.println("username: " + dataSource.getUsername());
                System.out.println("password: " + dataSource.getPassword());
                System.out.println("schema: " + dataSource.getSchema());
                System.out.println("catalog: " + dataSource.getCatalog());
                System.out.println("schemaProperties: " + dataSource.getSchemaProperties());
                System.out.println("canGetConnection: " + dataSource.canGetConnection());
            } else {
                System.out.println("Not applied: " + customizer.getErrorMessage());
            }
        });
        // Ends the process explicitly, since Swing's threads may otherwise keep the JVM running.
        System.exit(0);
    }
}
