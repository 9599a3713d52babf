/*
 * Provides a Swing form that edits a BaseDataSource's JDBC URL, user name, password, schema,
 * catalog and an encryption checkbox. setObject must be called before anything else: it binds the
 * data source, sets isOracle from the class name (which turns on an upper-case schema, a schema
 * that follows the user name, and the checkbox), loads a remembered URL from module preferences
 * and fills the fields. Each edit in the five text fields goes through one shared document
 * listener, which fires "modified" and re-runs isDataValid. isDataValid records the outcome in
 * currentError. applyChanges writes the fields back and, when canGetConnection() is true, stores
 * the URL under the driver class.
 */
package com.im.commons.db.ui;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.ui.beans.DFCustomizer;
import com.im.commons.ui.beans.DocumentAdapter;

import java.awt.event.FocusEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Acts as a DFCustomizer panel whose state lives in the Swing fields until applyChanges copies it
 * into the bound data source; most methods dereference dataSource, so they need setObject to have
 * run.
 */
public class BaseDataSourceCustomizer extends JPanel implements DFCustomizer {

    /**
     * Prefix of the preference key; the driver class name is appended, so each driver class keeps
     * one remembered URL, e.g. "recent_url_x.y.Driver".
     */
    private static final String RECENT_URL_PREFERENCE_PREFIX = "recent_url_";
    private static final Logger LOG = Logger.getLogger(BaseDataSourceCustomizer.class.getName());
 
    private BaseDataSource dataSource;
    /**
     * Message from the last validation; null means the last isDataValid call passed or cleared it,
     * and the document listener compares against null to detect a change in validity.
     */
    private String currentError;
    private DocumentListener documentListener;
    /**
     * True only while the shared document listener is running, so isDataValid clears an old error
     * only when called from a field edit, not when called directly.
     */
    private boolean changeFromTypedChar;
    
    /**
     * Set in setObject from the data source's simple class name; controls the schema filter, the
     * username mirroring, the checkbox and setEncryptionProperties.
     */
    private boolean isOracle = false;
    private final UppercaseDocumentFilter docFilter = new UppercaseDocumentFilter();
    private final UsernameListener usrListener = new UsernameListener();
    private javax.swing.JCheckBox encryptConnectionCB;
    protected javax.swing.JLabel lblCatalog;
    protected javax.swing.JLabel lblJdbcUrl;
    protected javax.swing.JLabel lblPassword;
    protected javax.swing.JLabel lblSchema;
    protected javax.swing.JLabel lblUsername;
    protected javax.swing.JTextField txtCatalog;
    protected javax.swing.JTextField txtJdbcUrl;
    protected javax.swing.JPasswordField txtPassword;
    protected javax.swing.JTextField txtSchema;
    protected javax.swing.JTextField txtUsername;

    /**
     * Creates new form BaseDataSourceCustomizer.
     */
    public BaseDataSourceCustomizer() {
        // The fields must exist before listeners can be attached to their documents.
        initComponents();
        // All five fields share the one listener that registerDocumentListener creates lazily.
        registerDocumentListener(txtJdbcUrl);
        registerDocumentListener(txtUsername);
        registerDocumentListener(txtPassword);
        registerDocumentListener(txtCatalog);
        registerDocumentListener(txtSchema);
    }

    // Customizer implementation ---------------------------------------------
    @Override
    public void setObject(Object bean) {
        // A null bean also fails the instanceof test and is reported as "null".
        if (!(bean instanceof BaseDataSource)) {
            throw new IllegalArgumentException("Invalid bean: " + (bean == null ? "null" : bean.getClass().getName()));
        }
        dataSource = (BaseDataSource) bean;
        isOracle = dataSource.getClass().getSimpleName().startsWith("Oracle");
        if (isOracle && "".equals(txtSchema.getText())) {
            txtSchema.setText(txtUsername.getText());
        }
        if (isOracle) {
            ((AbstractDocument) txtSchema.getDocument()).setDocumentFilter(docFilter);
            // From here on, a username edit copies the user name into the schema field while that
            // field is visible.
            txtUsername.getDocument().addDocumentListener(usrListener);
        } else {
            ((AbstractDocument) txtSchema.getDocument()).setDocumentFilter(null);
            txtUsername.getDocument().removeDocumentListener(usrListener);
        }

        // set URL; try to load last-used value for given driver  
        Preferences prefs = NbPreferences.forModule(BaseDataSourceCustomizer.class);
        // The stored URL for this driver class takes precedence over the data source's own URL,
        // which is used only when no preference exists.
        String url = prefs.get(RECENT_URL_PREFERENCE_PREFIX + dataSource.getDriverClassName(),
                dataSource.getUrl() /* default to current if nothing is found */);
        txtJdbcUrl.setText(url);

        txtUsername.setText(dataSource.getUsername());
        txtPassword.setText(dataSource.getPassword());

        // The schema and catalog rows are shown only if bean introspection of the concrete data
        // source class finds a property of that name.
        boolean enable = isPropertyAvailable("schema");
        lblSchema.setVisible(enable);
        txtSchema.setVisible(enable);
        txtSchema.setText(dataSource.getSchema());

        enable = isPropertyAvailable("catalog");
        lblCatalog.setVisible(enable);
        txtCatalog.setVisible(enable);
        txtCatalog.setText(dataSource.getCatalog());

        Properties schemaProperties = dataSource.getSchemaProperties();
        // The box starts ticked when the encryption key is already in the schema properties,
        // whether or not it ends up visible.
        encryptConnectionCB.setSelected(schemaProperties != null && schemaProperties.containsKey("oracle.net.encryption_client"));
        // show the checkbox for encrypted connections only where supported
        if (supportsEncryptedConnection()) {
            encryptConnectionCB.setVisible(true);
        } else {
            encryptConnectionCB.setVisible(false);
        }
    }

    @Override
    public void applyChanges(DFEnvironmentRW env) {
        // The URL is trimmed, and an empty or unchanged URL leaves the data source's URL as it
        // was.
        String url = txtJdbcUrl.getText().trim();
        if (!"".equals(url) && !dataSource.getUrl().equals(url)) {
            dataSource.setUrl(url);
        }
        char pw[] = txtPassword.getPassword();
        // Empty password and user name become null through getText, e.g. a password of "  " trims
        // to "" and is stored as null.
        dataSource.setPassword(getText(new String(pw).trim()));
        dataSource.setUsername(getText(txtUsername.getText().trim()));
        // Hidden rows are skipped, so schema or catalog values the form does not show are kept.
        if (txtSchema.isVisible()) {
            dataSource.setSchema(txtSchema.getText().trim());
        }
        if (txtCatalog.isVisible()) {
            dataSource.setCatalog(txtCatalog.getText().trim());
        }

        // Three outcomes: visible and ticked adds the four encryption keys; visible and unticked
        // removes the same four keys; hidden leaves the properties untouched.
        if (encryptConnectionCB.isVisible() && encryptConnectionCB.isSelected()) {
            setEncryptionProperties(dataSource);
        } else if (encryptConnectionCB.isVisible() && dataSource.getSchemaProperties() != null) {
            dataSource.getSchemaProperties().keySet().removeAll(Arrays.asList("oracle.net.encryption_client",
                    "oracle.net.encryption_types_client", "oracle.net.crypto_checksum_client", "oracle.net.crypto_checksum_types_client"));
        }

        // Runs after all setters so the URL that is stored is the one just applied.
        storeLastSuccessfulConnectionURL(dataSource);
        Arrays.fill(pw, '0');
    }

    /**
     * Maps an empty string to null and returns anything else unchanged; callers trim first.
     */
    private String getText(String s) {
        return "".equals(s) ? null : s;
    }

    /**
     * Subclasses may override this to show the checkbox for other drivers; setObject reads it to
     * set the checkbox's visibility.
     */
    protected boolean supportsEncryptedConnection() {
        return isOracle;
    }

    @VisibleForTesting
    public void setEncryptionProperties(BaseDataSource dataSource) {
        if (isOracle) {
            // only Oracle drivers get encryption properties
            Properties schemaProperties = dataSource.getSchemaProperties();
            // Creates and attaches a Properties object when the data source has none, so the four
            // setProperty calls below always have a target.
            if (schemaProperties == null) {
                schemaProperties = new Properties();
                dataSource.setSchemaProperties(schemaProperties);
            }

            schemaProperties.setProperty("oracle.net.encryption_client", "REQUIRED");
            schemaProperties.setProperty("oracle.net.encryption_types_client", "( AES256, AES192, AES128 )");
            schemaProperties.setProperty("oracle.net.crypto_checksum_client", "REQUIRED");
            schemaProperties.setProperty("oracle.net.crypto_checksum_types_client", "( SHA512, SHA384, SHA256 )");
        }
    }

    /**
     * Always false; changes are reported through the "modified" property event from the document
     * listener instead.
     */
    @Override
    public boolean isModified() {
        // Modification is indicated by an event, cannot be queried actively.
        return false;
    }

    /**
     * Stores the message that getErrorMessage returns and notifies listeners; with null as the old
     * value the event is fired even when the same message repeats.
     */
    protected void setErrorMessage(String msg) {
        currentError = msg;
        firePropertyChange("errorMessage", null, msg);
    }

    /**
     * Checks in this order and stops at the first failure: empty URL, URL that java.net.URI cannot
     * parse, empty visible schema, password given without a user name.
     */
    @Override
    public boolean isDataValid() {
        String jdbcUrlString = txtJdbcUrl.getText();
        String username = txtUsername.getText().trim();
        // The password is only tested for emptiness, so the array is overwritten at once, once the
        // trimmed String copy exists.
        final char pw[] = txtPassword.getPassword();
        final String pws = new String(pw).trim();
        Arrays.fill(pw, '0');

        // The URL is not trimmed here, so a URL of only spaces passes this test and is then
        // rejected by URI parsing, since spaces are illegal in a URI.
        if (jdbcUrlString != null && !"".equals(jdbcUrlString)) {
            try {
                new URI(jdbcUrlString);
            } catch (URISyntaxException ex) {
                setErrorMessage(NbBundle.getMessage(BaseDataSourceCustomizer.class, "ERR_DatabaseInvalidUrl"));
                return false;
            }
            // An empty visible schema field is an error; a hidden schema row is never required.
            if (txtSchema.isVisible() && getText(txtSchema.getText()) == null) {
                setErrorMessage(NbBundle.getMessage(BaseDataSourceCustomizer.class, "ERR_DatabaseSchemaNameRequired"));
                return false;
            }
            if (pws != null && !"".equals(pws)
                    && (username == null || "".equals(username))) {
                setErrorMessage(NbBundle.getMessage(BaseDataSourceCustomizer.class, "ERR_DatabasePasswordWithoutUser"));
                return false;
            }
            // Clearing happens only for edits, so a direct call that passes keeps any message set
            // earlier.
            if (changeFromTypedChar) {
                setErrorMessage(null);
            }
            return true;
        } else {
            setErrorMessage(NbBundle.getMessage(BaseDataSourceCustomizer.class, "ERR_DatabaseEmptyUrl"));
            return false;
        }
    }

    @Override
    public DFLockable getLockable() {
        // No lock object is provided; callers get null.
        return null;
    }

    @Override
    public String getErrorMessage() {
        return currentError;
    }

    @Override
    public void cancelChanges() {
    }

    @Override
    public void applyChanges() {
        // Delegates with a null environment, which the other overload does not read.
        applyChanges(null);
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    /**
     * Uses the java.beans Introspector on the concrete class, so a property counts as present when
     * it has a getter or setter following bean naming or is listed by an explicit BeanInfo;
     * introspection errors are logged at FINE and count as absent.
     */
    protected boolean isPropertyAvailable(String property) {
        try {
            BeanInfo bi = Introspector.getBeanInfo(dataSource.getClass());
            for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                if (property.equals(pd.getName())) {
                    return true;
                }
            }
            return false;
        } catch (IntrospectionException ex) {
            LOG.log(Level.FINE, null, ex);
            return false;
        }
    }

    /**
     * Final because the constructor calls it; the listener is built on first use and the same
     * instance is added to every field passed in.
     */
    protected final void registerDocumentListener(JTextField field) {
        if (documentListener == null) {
            documentListener = new DocumentAdapter() {

                @Override
                public void change(DocumentEvent e) {
                    // Set for the whole handler and reset in finally, so an exception from a
                    // listener cannot leave the flag set.
                    changeFromTypedChar = true;
                    try {
                        // Validity before the edit is read from currentError before isDataValid
                        // replaces it; e.g. valid before, then the URL is cleared, gives true !=
                        // false and "dataValid" is fired.
                        boolean oldValid = currentError == null;
                        firePropertyChange("modified", null, Boolean.TRUE);
                        if (oldValid != isDataValid()) {
                            // Both values are null, so the event carries no state and only tells
                            // listeners to query isDataValid again.
                            firePropertyChange("dataValid", null, null);
                        }
                    } finally {
                        changeFromTypedChar = false;
                    }
                }
            };
        }
        Document document = field.getDocument();
        document.addDocumentListener(documentListener);
    }

    private void storeLastSuccessfulConnectionURL(BaseDataSource dataSource) {
        // The URL is remembered only when canGetConnection() is true, so a URL for which it
        // returns false does not replace the stored one.
        if (dataSource.canGetConnection()) {
            final Preferences prefs = NbPreferences.forModule(BaseDataSourceCustomizer.class);
            prefs.put(RECENT_URL_PREFERENCE_PREFIX + dataSource.getDriverClassName(), dataSource.getUrl());
            // try to flush preferences
            try {
                // sync pushes the preference to its backing store now; failure is logged as a
                // warning and does not stop applyChanges.
                prefs.sync();
            } catch (BackingStoreException ex) {
                LOG.log(Level.WARNING, "Error saving last used URL to preferences: {0}", ex.getLocalizedMessage());
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Field order here does not matter for layout; GroupLayout below sets the visual order.
        lblJdbcUrl = new javax.swing.JLabel();
        txtJdbcUrl = new javax.swing.JTextField();
        lblUsername = new javax.swing.JLabel();
        txtUsername = new javax.swing.JTextField();
        lblPassword = new javax.swing.JLabel();
        txtPassword = new javax.swing.JPasswordField();
        lblSchema = new javax.swing.JLabel();
        txtSchema = new javax.swing.JTextField();
        lblCatalog = new javax.swing.JLabel();
        txtCatalog = new javax.swing.JTextField();
        encryptConnectionCB = new javax.swing.JCheckBox();

        lblJdbcUrl.setLabelFor(txtJdbcUrl);
        lblJdbcUrl.setText(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabaseURL")); // NOI18N

        // Component names let code find fields with getName; the schema and catalog fields get
        // none.
        txtJdbcUrl.setName("txtUrl"); // NOI18N

        lblUsername.setLabelFor(txtUsername);
        lblUsername.setText(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabaseUser")); // NOI18N

        txtUsername.setName("txtUsername"); // NOI18N

        lblPassword.setLabelFor(txtPassword);
        lblPassword.setText(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabasePassword")); // NOI18N

        txtPassword.setName("txtPassword"); // NOI18N

        lblSchema.setLabelFor(txtSchema);
        lblSchema.setText(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabaseSchema")); // NOI18N

        lblCatalog.setLabelFor(txtCatalog);
        lblCatalog.setText(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabaseCatalog")); // NOI18N

        encryptConnectionCB.setText(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_encryptedConnectionCB")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        // Horizontally there is a label column and a field column; text fields start at 317 pixels
        // wide and can grow up to Short.MAX_VALUE as the panel widens.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblPassword)
                    .addComponent(lblUsername)
                    .addComponent(lblJdbcUrl)
                    .addComponent(lblSchema)
                    .addComponent(lblCatalog))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(encryptConnectionCB)
                    .addComponent(txtJdbcUrl, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
                    .addComponent(txtUsername, javax.swing.GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
                    .addComponent(txtPassword, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
                    .addComponent(txtSchema, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE)
                    .addComponent(txtCatalog, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 317, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the rows run URL, user, password, checkbox, schema, catalog, with a 1-pixel
        // gap below the checkbox and free space left at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblJdbcUrl)
                    .addComponent(txtJdbcUrl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblUsername)
                    .addComponent(txtUsername, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPassword)
                    .addComponent(txtPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(encryptConnectionCB)
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSchema)
                    .addComponent(txtSchema, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCatalog)
                    .addComponent(txtCatalog, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        txtJdbcUrl.getAccessibleContext().setAccessibleName(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabaseURL")); // NOI18N
        txtJdbcUrl.getAccessibleContext().setAccessibleDescription(""); // NOI18N
        txtUsername.getAccessibleContext().setAccessibleName(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabaseUser")); // NOI18N
        txtUsername.getAccessibleContext().setAccessibleDescription(""); // NOI18N
        txtPassword.getAccessibleContext().setAccessibleName(NbBundle.getMessage(BaseDataSourceCustomizer.class, "LBL_DatabasePassword")); // NOI18N
        txtPassword.getAccessibleContext().setAccessibleDescription(""); // NOI18N
    }// </editor-fold>

    /**
     * Keeps the schema equal to the user name after every edit, but only while the schema row is
     * visible; setObject attaches it to the username document only when isOracle is set.
     */
    private class UsernameListener implements DocumentListener {

        @Override
        public void removeUpdate(DocumentEvent e) {
            userNameChanged();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            userNameChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            userNameChanged();
        }

        /**
         * Each event copies the whole username text, so deleting characters shortens the schema
         * too; with the upper-case filter, typing "abc" shows "ABC" in the schema.
         */
        private void userNameChanged() {
            if (txtSchema.isVisible()) {
                txtSchema.setText(txtUsername.getText());
            }
        }
    }

    /**
     * Upper-cases text as it enters the schema document, using the default locale; typing and
     * setText are both converted before they are stored.
     */
    private class UppercaseDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            // Insertions pass through with the same offset and attributes, only with the text
            // upper-cased.
            fb.insertString(offset, text.toUpperCase(), attr);
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            // setText(null) reaches here with null text
            fb.replace(offset, length, text == null ? null : text.toUpperCase(), attrs);
        }
    }
}
