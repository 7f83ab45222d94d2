/*
 * JavaFX controller for a dialog that shows an untrusted certificate chain and lets the user
 * accept it. setCertificateChain stores the chain. initialize, run by the FXML loader, wires two
 * selection listeners, builds the hierarchy tree if the chain is already set, and calls reset to
 * fill the summary from the first certificate. Selecting a certificate rebuilds the fields tree
 * for it, and selecting a field shows its value in the text area. Confirm hands the whole chain to
 * KeyStoreManager and closes the window; cancel only closes it.
 */
package com.dorrolia.df.cybertriage.httpclient.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class CertificateController {

    @FXML
    private Label certInfo;

    @FXML
    private Label certDescription;

    @FXML
    private Label issuedTo;

    @FXML
    private Label issuedBy;

    @FXML
    private Label validFrom;

    @FXML
    private Label validTo;

    @FXML
    private Label md5Label;

    @FXML
    private Label sha1Label;

    @FXML
    private TreeView<X509CertificateAdapter> certHierarchy;

    @FXML
    private TextArea certValue;

    @FXML
    private TreeView<X509CertificateValueAdapter> certFields;

    @FXML
    private Button confirmButton;

    @FXML
    private Button cancelButton;

    /**
     * Own copy of the chain, used for the summary labels and for saving; stays null until
     * setCertificateChain receives a non-null array.
     */
    private X509Certificate[] certs;

    /**
     * Work list consumed by getCertTree; it is empty once the hierarchy has been built.
     */
    private LinkedList<X509Certificate> chain;

    private MessageDigest sha1Digest;

    private MessageDigest md5digest;

    /**
     * The hierarchy is built only if setCertificateChain ran before this method, since chain is
     * otherwise still null here.
     */
    @FXML
        // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert issuedTo != null : "fx:id=\"issuedTo\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert issuedBy != null : "fx:id=\"issuedBy\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert validFrom != null : "fx:id=\"validFrom\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert validTo != null : "fx:id=\"validTo\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert md5Label != null : "fx:id=\"md5Label\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert sha1Label != null : "fx:id=\"sha1Label\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert certHierarchy != null : "fx:id=\"certHierarchy\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert certValue != null : "fx:id=\"certValue\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert certFields != null : "fx:id=\"certFields\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert confirmButton != null : "fx:id=\"confirmButton\" was not injected: check your FXML file 'Certificate.fxml'.";
        assert cancelButton != null : "fx:id=\"cancelButton\" was not injected: check your FXML file 'Certificate.fxml'.";

        // A monospaced font keeps the hex dumps from toHexString aligned in columns.
        certValue.setFont(Font.font("Monospaced", 11));

        // Each new selection in the hierarchy replaces the whole fields tree with one built for
        // that certificate.
        certHierarchy.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) (Observable o) -> {
                    X509CertificateAdapter adapter = certHierarchy.getSelectionModel().getSelectedItem().getValue();
                    // Now construct the certfields tree based on the certificate in the adapter
                    certFields.setRoot(buildCertFieldsTree(adapter));

                });

        certFields.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) (Observable o) -> {
            // When nothing is selected the text area is emptied rather than left showing an
            // earlier value.
            if (null != certFields.getSelectionModel().getSelectedItem()) {
                //Retrieve the formatted certificate field
                X509CertificateValueAdapter adapter = certFields.getSelectionModel().getSelectedItem().getValue();
                certValue.setText(adapter.getValue());
            } else {
                certValue.setText("");
            }

        });

        if (null != chain) {
            certHierarchy.setRoot(getCertTree(chain, null));
        }
        this.reset();
    }

    @FXML
    public void cancelWindow(ActionEvent event) {
        closeWindow();
    }

    /**
     * Saves every certificate of the chain, not only the first; reset enables this button only
     * when a chain is present.
     */
    @FXML
    public void confirmSecurityException(ActionEvent event) {
        KeyStoreManager.getInstance().saveCertificates(certs);
        closeWindow();
    }

    public void closeWindow() {
        // The stage is found through the cancel button's scene, so both buttons close the dialog's
        // own window.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Fills the summary from certs[0]; without a chain it shows an error text and disables confirm
     * so nothing can be saved. It can be called again to refill the labels from the current chain.
     */
    public void reset() {
        if (null != certs) {
            certInfo.setText("Certificate Information");
            certDescription.setText("This CA Root certificate is not trusted. To enable trust, "
                    + "install this certificate in the Trusted Root Certification Authorities store.");

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            // Always use the first certificate to fill in the details
            X509Certificate rootCert = certs[0];
            // Both digests are recreated on each call and fed the certificate's DER encoding,
            // giving its MD5 and SHA-1 fingerprints.
            try {
                sha1Digest = MessageDigest.getInstance("SHA1");
                md5digest = MessageDigest.getInstance("MD5");

                // Now update the digest value
                sha1Digest.update(rootCert.getEncoded());
                md5digest.update(rootCert.getEncoded());
            } catch (NoSuchAlgorithmException | CertificateEncodingException e) {

            }

            issuedTo.setText(getCN(rootCert.getSubjectDN().getName()));
            issuedBy.setText(getCN(rootCert.getIssuerDN().getName()));
            validFrom.setText(sdf.format(rootCert.getNotBefore()));
            validTo.setText(sdf.format(rootCert.getNotAfter()));
            // Fingerprints are printed as uppercase hex with a space after each byte, all on one
            // line; a digest starting with bytes 0x0A and 0xFF shows as "0A FF ...".
            md5Label.setText(toHexString(md5digest.digest(), false));
            sha1Label.setText(toHexString(sha1Digest.digest(), false));
            confirmButton.setDisable(false);
        } else {
            certInfo.setText("Certificate Error");
            certDescription.setText("Unable to retrieve the certificate automatically.");
            confirmButton.setDisable(true);
        }
    }

    // Each certificate taken from the chain becomes the parent of the previous one,
    // so the last certificate of the chain ends up as the root of the tree
    private TreeItem<X509CertificateAdapter> getCertTree(LinkedList<X509Certificate> certs, TreeItem<X509CertificateAdapter> item) {
        // On the first call an empty list returns the null item, which leaves the hierarchy
        // without a root.
        if (certs.isEmpty()) {
            return item;
        } else {
            // poll removes the head, so the list is spent after one build and cannot feed a second
            // tree.
            TreeItem<X509CertificateAdapter> cItem = new TreeItem(new X509CertificateAdapter(certs.poll()));
            cItem.setExpanded(true);
            if (!Objects.isNull(item)) {
                cItem.getChildren().add(item);
            }
            return getCertTree(certs, cItem);
        }
    }

    private static final char[] HEXDIGITS = "0123456789ABCDEF".toCharArray();

    private ObservableList<X509CertificateValueAdapter> data = FXCollections.observableArrayList();

    /**
     * Wraps a certificate for the hierarchy tree; the default tree cell shows toString, so each
     * node displays the subject's common name.
     */
    public static class X509CertificateAdapter {

        final X509Certificate cert;

        public X509CertificateAdapter(X509Certificate cert) {
            this.cert = cert;
        }

        @Override
        public String toString() {
            return getCN(cert.getSubjectDN().getName());
        }
    }

    /**
     * Simple value Adapter.
     */
    public static class X509CertificateValueAdapter {

        /**
         * key is the label shown in the fields tree through toString; value is the text that
         * getValue hands to the text area.
         */
        final SimpleStringProperty key;
        final SimpleStringProperty value;
        final String stringValue;

        /**
         * Keeps a third string apart from the displayed value; the two-argument constructor uses
         * the same text for both.
         */
        X509CertificateValueAdapter(String key, String value, String stringValue) {
            this.key = new SimpleStringProperty(key);
            this.value = new SimpleStringProperty(value);

            this.stringValue = stringValue;
        }

        X509CertificateValueAdapter(String key, String value) {
            this(key, value, value);
        }

        public String getKey() {
            return key.get();
        }

        public String getValue() {
            return value.get();
        }

        @Override
        public String toString() {
            return key.get();
        }

    }

    /**
     * Null input is ignored and leaves any earlier chain in place. certs gets its own array, so
     * later writes to the caller's array don't reach it, and chain is a separate list for
     * getCertTree to consume.
     */
    public void setCertificateChain(X509Certificate[] certs) {
        if (null != certs) {
            this.certs = certs.clone();
            chain = new LinkedList<>(Arrays.asList(certs));
        }
    }

    /**
     * Takes the text after the first "CN=". Example: "CN=Example CA, O=Org" gives "Example CA"; a
     * quoted value such as CN="A, B",O=X stops at the closing quote and keeps the comma, giving A,
     * B. With no comma after the CN, the whole remainder is returned.
     */
    private static String getCN(String inp) {
        //The format is CN="\"Example PAC Proxy\" PAC-Server",O="ExampleCompany""
        String cnString = "";
        String cnPartString = inp.substring(inp.indexOf("CN=") + 3);
        cnString = cnPartString;
        int endIndex = 0;
        //If the first character is quote - needs special handling
        if (cnPartString.charAt(0) == '"') {
            endIndex = cnPartString.indexOf("\"", 1);
            cnString = cnPartString.substring(1, endIndex);
        } else {
            //find the first comma
            if (cnPartString.contains(",")) {
                endIndex = cnPartString.indexOf(",");
                cnString = cnPartString.substring(0, endIndex);
            }
        }
        return cnString;
    }

    private static String toHexString(byte[] bytes, boolean isDelimited) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        int i = 0;
        for (int b : bytes) {
            // Masking undoes sign extension: byte -1 becomes int -1, and & 0xff turns it into 255,
            // which prints as "FF".
            b &= 0xff;
            sb.append(HEXDIGITS[b >> 4]);
            sb.append(HEXDIGITS[b & 15]);
            sb.append(' ');
            i++;
            // With isDelimited, a newline follows every 16th byte, so 32 bytes give two lines of
            // 16.
            if (i % 16 == 0 && isDelimited) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Builds the "Certificate" subtree: basic fields first, then an Extensions node whose children
     * depend on which extensions the certificate carries.
     */
    private TreeItem<X509CertificateValueAdapter> getCertificate(X509Certificate cert) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        TreeItem<X509CertificateValueAdapter> certificate = new TreeItem(new X509CertificateValueAdapter("Certificate", ""));
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Certificate Signature Algorithm", cert.getSigAlgName())));
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Version", String.valueOf(cert.getVersion()))));
        // Uppercase hex serial, with the regex inserting a space before each pair after the first
        // two characters: 0A1B2C becomes 0A 1B 2C. toString(16) drops leading zeros, so with an
        // odd length the last group has three characters, as in A1 B2C.
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Serial number",
                cert.getSerialNumber().toString(16).toUpperCase(Locale.ENGLISH).replaceAll("(?<=..)(..)", " $1"))));
        // Labelled "Issuer" with the issuer's common name as its value; the full DN, with commas
        // turned into newlines, goes in as the third argument.
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Issuer", getCN(cert.getIssuerDN().toString()), cert.getIssuerDN().toString().replace(",", "\n"))));
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Valid From", sdf.format(cert.getNotBefore()))));
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Valid To", sdf.format(cert.getNotAfter()))));
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Subject", getCN(cert.getSubjectDN().toString()),
                cert.getSubjectDN().toString().replace(",", "\n"))));
        certificate.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Public Key", cert.getPublicKey().getAlgorithm(),
                toHexString(cert.getPublicKey().getEncoded(), true))));
        // Extensions
        TreeItem<X509CertificateValueAdapter> ext = new TreeItem(new X509CertificateValueAdapter("Extensions", ""));
        certificate.getChildren().add(ext);
        try {
            // getBasicConstraints returns a negative number for a certificate that is not a CA,
            // and that selects the first text.
            ext.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Certificate Basic Constraints",
                    "Critical\n "
                    + (cert.getBasicConstraints() < 0 ? "Is not a Certificate Authority"
                            : ("Is a Certificate Authority. \n Maximum number of intermediate CAs:"
                            + (cert.getBasicConstraints() > 0 ? "Unlimited" : "0"))))));
            // Each of these extension nodes is added only when its getter returns non-null, that
            // is, when the extension is present.
            if (null != cert.getKeyUsage()) {
                ext.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Certificate Key Usage", "Critical \n"
                        + decodeKeyUsage(cert.getKeyUsage()))));
            }

            if (null != cert.getExtendedKeyUsage()) {
                ext.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Extended Key Usage", "Not Critical \n"
                        + cert.getExtendedKeyUsage().stream().collect(Collectors.joining("\n")))));
            }

            // Each alternative name arrives as a list of type and value and becomes one line
            // through decodeAltNames.
            if (null != cert.getSubjectAlternativeNames()) {
                ext.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Subject Alt Namee", "Not Critical \n"
                        + cert.getSubjectAlternativeNames().stream().map(i -> decodeAltNames(i)).collect(Collectors.joining("\n")))));
            }

        } catch (CertificateParsingException e) {

        }

        return certificate;
    }

    /**
     * Matches the type by its string form, so an Integer 2 selects DNSName; a list with fewer than
     * two entries, or an unknown type, gives an empty string.
     */
    private static String decodeAltNames(List<?> name) {
        if (name.size() < 2) {
            return "";
        }
        if (name.get(0).toString().equals("0")) {
            return "OtherName: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("1")) {
            return "Rfc822Name: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("2")) {
            return "DNSName: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("3")) {
            return "X400Address: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("4")) {
            return "DirectoryName: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("5")) {
            return "EdiPartyName: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("6")) {
            return "UniformResourceIdentifier: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("7")) {
            return "IPAddress: " + name.get(1).toString();
        } else if (name.get(0).toString().equals("8")) {
            return "RegisteredID: " + name.get(1).toString();
        }

        return "";
    }

    /**
     * Writes the name of each set usage bit on its own line, in bit order; an array with fewer
     * than eight entries yields an empty string.
     */
    private static String decodeKeyUsage(boolean[] keyusage) {
        StringBuilder builder = new StringBuilder();
        if (keyusage.length < 8) {
            return "";
        }
        if (keyusage[0]) {
            builder.append("DigitalSignature");
            builder.append("\n");
        }
        if (keyusage[1]) {
            builder.append("NonRepudiation");
            builder.append("\n");
        }
        if (keyusage[2]) {
            builder.append("KeyEncipherment");
            builder.append("\n");
        }
        if (keyusage[3]) {
            builder.append("DataEncipherment");
            builder.append("\n");
        }
        if (keyusage[4]) {
            builder.append("KeyAgreement");
            builder.append("\n");
        }
        if (keyusage[5]) {
            builder.append("KeyCertSign");
            builder.append("\n");
        }
        if (keyusage[6]) {
            builder.append("CRLSign");
            builder.append("\n");
        }
        if (keyusage[7]) {
            builder.append("EncipherOnly");
            builder.append("\n");
        }
        if (keyusage[8]) {

            builder.append("DecipherOnly");
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * The root is labelled with the certificate's common name and expanded. Below it come the full
     * Certificate subtree, the signature algorithm, and the signature as hex with 16 bytes per
     * line.
     */
    private TreeItem<X509CertificateValueAdapter> buildCertFieldsTree(X509CertificateAdapter adapter) {
        TreeItem<X509CertificateValueAdapter> root = new TreeItem(new X509CertificateValueAdapter(adapter.toString(), ""));
        root.setExpanded(true);
        root.getChildren().add(getCertificate(adapter.cert));
        root.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Certificate Signature Algorithm", adapter.cert.getSigAlgName())));
        root.getChildren().add(new TreeItem(new X509CertificateValueAdapter("Certificate Signature Value", toHexString(adapter.cert.getSignature(), true))));
        return root;
    }

}
