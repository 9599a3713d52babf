/*
 * Drives BaseDataSourceCustomizer through its text fields as typing would. It checks what the
 * customizer loads from a data source, which error message each bad entry gets, and what
 * applyChanges and cancelChanges write back. It also checks the URL remembered per driver and the
 * Oracle-only behaviour: an upper-cased schema and the encryption check box. Each test starts from
 * a fresh panel with the preferences node for the customizer's package cleared, so a URL
 * remembered in one test cannot appear in another.
 */
package com.im.commons.db.ui;

import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.OracleDataSource;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.util.NbBundle;

import static org.junit.jupiter.api.Assertions.*;

class BaseDataSourceCustomizerTest {

    private final BaseDataSourceCustomizer panel = new BaseDataSourceCustomizer();

    @BeforeEach
    void forgetRememberedUrls() throws BackingStoreException {
        // Removes stored keys from the package node so a URL remembered by an earlier test cannot
        // replace the one being loaded.
        Preferences.userNodeForPackage(BaseDataSourceCustomizer.class).clear();
    }

    /**
     * Every field is set so the load test can check each one comes back.
     */
    private static BaseDataSource h2(String url) {
        BaseDataSource ds = new BaseDataSource();
        ds.setDriverClassName("org.h2.Driver");
        ds.setUrl(url);
        ds.setUsername("sa");
        ds.setPassword("secret");
        ds.setSchema("PUBLIC");
        ds.setCatalog("CAT");
        return ds;
    }

    /**
     * Expected messages come from the customizer's own bundle, so the tests don't hard-code text.
     */
    private static String message(String key) {
        return NbBundle.getMessage(BaseDataSourceCustomizer.class, key);
    }

    /**
     * Returns the first JCheckBox among the panel's direct children, taken to be the encryption
     * box, and fails the test if there is none.
     */
    private static JCheckBox encryptionCheckBox(BaseDataSourceCustomizer panel) {
        for (Component c : panel.getComponents()) {
            if (c instanceof JCheckBox) {
                return (JCheckBox) c;
            }
        }
        throw new AssertionError("no check box");
    }

    @Test
    void loadShowsTheDataSourceAndRefusesOtherBeans() {
        panel.setObject(h2("jdbc:h2:mem:load"));

        assertEquals("jdbc:h2:mem:load", panel.txtJdbcUrl.getText());
        assertEquals("sa", panel.txtUsername.getText());
        assertEquals("secret", new String(panel.txtPassword.getPassword()));
        assertEquals("PUBLIC", panel.txtSchema.getText());
        assertEquals("CAT", panel.txtCatalog.getText());
        assertFalse(encryptionCheckBox(panel).isVisible());

        // Anything that is not a BaseDataSource, null included, is rejected.
        assertThrows(IllegalArgumentException.class, () -> panel.setObject("jdbc:h2:mem:load"));
        assertThrows(IllegalArgumentException.class, () -> panel.setObject(null));
    }

    @Test
    void typingIsCheckedWithOneMessageForEachFault() {
        panel.setObject(h2("jdbc:h2:mem:check"));
        List<PropertyChangeEvent> events = new ArrayList<>();
        panel.addPropertyChangeListener(events::add);

        // Each setText fires document events, so the message is expected to update with no further
        // call.
        panel.txtJdbcUrl.setText("");
        assertFalse(panel.isDataValid());
        assertEquals(message("ERR_DatabaseEmptyUrl"), panel.getErrorMessage());

        // A space inside the URL makes it invalid rather than empty.
        panel.txtJdbcUrl.setText("jdbc:h2:mem:two words");
        assertEquals(message("ERR_DatabaseInvalidUrl"), panel.getErrorMessage());

        panel.txtJdbcUrl.setText("jdbc:h2:mem:check");
        panel.txtSchema.setText("");
        assertEquals(message("ERR_DatabaseSchemaNameRequired"), panel.getErrorMessage());

        panel.txtSchema.setText("PUBLIC");
        // Password "secret" is still set, so an empty user gives the password-without-user
        // message.
        panel.txtUsername.setText("");
        assertEquals(message("ERR_DatabasePasswordWithoutUser"), panel.getErrorMessage());
        assertFalse(panel.isDataValid());

        panel.txtUsername.setText("sa");
        assertNull(panel.getErrorMessage());
        assertTrue(panel.isDataValid());

        // Distinct names, so containsAll asks only that each of the three properties fired at
        // least once.
        List<String> names = events.stream().map(PropertyChangeEvent::getPropertyName).distinct().toList();
        assertTrue(names.containsAll(List.of("modified", "dataValid", "errorMessage")), names.toString());
        assertTrue(events.stream().anyMatch(e -> "errorMessage".equals(e.getPropertyName())
                && message("ERR_DatabaseEmptyUrl").equals(e.getNewValue())));
    }

    @Test
    void applyWritesTheEditsAndCancelLeavesTheDataSource() {
        BaseDataSource ds = h2("jdbc:h2:mem:apply");
        panel.setObject(ds);
        panel.txtJdbcUrl.setText("jdbc:h2:mem:applied");
        // A blank user and empty password are expected to be applied as null, and " OTHER " as
        // "OTHER"; cancelChanges first must leave the source untouched.
        panel.txtUsername.setText(" ");
        panel.txtPassword.setText("");
        panel.txtSchema.setText(" OTHER ");
        panel.txtCatalog.setText("CAT2");
        panel.cancelChanges();
        assertEquals("jdbc:h2:mem:apply", ds.getUrl());
        assertEquals("sa", ds.getUsername());

        panel.applyChanges();
        assertEquals("jdbc:h2:mem:applied", ds.getUrl());
        assertNull(ds.getUsername());
        assertNull(ds.getPassword());
        assertEquals("OTHER", ds.getSchema());
        assertEquals("CAT2", ds.getCatalog());

        // With an empty URL, applyChanges with a null environment must leave the applied URL in
        // place.
        panel.txtJdbcUrl.setText("");
        panel.applyChanges(null);
        assertEquals("jdbc:h2:mem:applied", ds.getUrl());
    }

    @Test
    void theLastUrlThatConnectsIsOfferedForItsDriver() {
        // The applied in-memory H2 URL connects, so a new customizer for org.h2.Driver is expected
        // to show it instead of the source's own URL.
        panel.setObject(h2("jdbc:h2:mem:first"));
        panel.txtJdbcUrl.setText("jdbc:h2:mem:remembered");
        panel.applyChanges();

        BaseDataSourceCustomizer next = new BaseDataSourceCustomizer();
        next.setObject(h2("jdbc:h2:mem:own"));
        assertEquals("jdbc:h2:mem:remembered", next.txtJdbcUrl.getText());

        // A different driver class has nothing remembered, so its own URL shows.
        BaseDataSource otherDriver = h2("jdbc:other:own");
        otherDriver.setDriverClassName("org.example.OtherDriver");
        next.setObject(otherDriver);
        assertEquals("jdbc:other:own", next.txtJdbcUrl.getText());

        next.setObject(h2("jdbc:h2:mem:own"));
        // This URL is applied but is not expected to connect, so the earlier remembered URL stays.
        next.txtJdbcUrl.setText("jdbc:h2:nowhere:unknown");
        next.applyChanges();
        next.setObject(h2("jdbc:h2:mem:own"));
        assertEquals("jdbc:h2:mem:remembered", next.txtJdbcUrl.getText());
    }

    @Test
    void oracleSchemaFollowsTheUserInUpperCaseAndEncryptionIsAdded() {
        OracleDataSource ds = new OracleDataSource();
        panel.setObject(ds);
        // Shown only for Oracle; the H2 load test expects it hidden.
        assertTrue(encryptionCheckBox(panel).isVisible());

        panel.txtJdbcUrl.setText("jdbc:oracle:thin:@//localhost:1521/XE");
        // Typing the user "scott" is expected to fill the schema with "SCOTT".
        panel.txtUsername.setText("scott");
        assertEquals("SCOTT", panel.txtSchema.getText());
        encryptionCheckBox(panel).setSelected(true);
        panel.applyChanges();

        assertEquals("SCOTT", ds.getSchema());
        Properties props = ds.getSchemaProperties();
        assertEquals("REQUIRED", props.getProperty("oracle.net.encryption_client"));
        assertEquals("( AES256, AES192, AES128 )", props.getProperty("oracle.net.encryption_types_client"));
        assertEquals("REQUIRED", props.getProperty("oracle.net.crypto_checksum_client"));
        assertEquals("( SHA512, SHA384, SHA256 )", props.getProperty("oracle.net.crypto_checksum_types_client"));

        // An unrelated key is added, then the encryption box is unticked on a fresh customizer.
        // Only the four encryption keys should go, leaving exactly this entry, which Map.of
        // compares with since Properties is a Map.
        props.setProperty("oracle.net.tns_admin", "/tns");
        BaseDataSourceCustomizer again = new BaseDataSourceCustomizer();
        again.setObject(ds);
        JCheckBox box = encryptionCheckBox(again);
        assertTrue(box.isSelected());
        box.setSelected(false);
        again.applyChanges();
        assertEquals(Map.of("oracle.net.tns_admin", "/tns"), ds.getSchemaProperties());
    }

    @Test
    void otherDataSourcesKeepTheirCaseAndGetNoEncryption() {
        BaseDataSource ds = h2("jdbc:h2:mem:plain");
        panel.setObject(ds);
        // For a non-Oracle source the schema is not rewritten from the user and keeps its case.
        panel.txtUsername.setText("scott");
        panel.txtSchema.setText("lower");
        assertEquals("lower", panel.txtSchema.getText());

        encryptionCheckBox(panel).setSelected(true);
        panel.applyChanges();
        // Even called directly, setEncryptionProperties adds nothing to a non-Oracle source, whose
        // schemaProperties stays null.
        panel.setEncryptionProperties(ds);
        assertNull(ds.getSchemaProperties());
    }
}
