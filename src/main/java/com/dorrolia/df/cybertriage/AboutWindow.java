/*
 * An About panel that builds itself from AboutWindow.fxml, acting as both the layout root and its
 * own controller. Once loading has injected the @FXML fields, initialize fills the labels from the
 * branding banner, the version info and the current license. It also attaches handlers that pass
 * the logo, web link and support email to the desktop browser or mail client. Failures to load the
 * layout or to open a link are logged rather than thrown, so the window still appears, possibly
 * empty.
 */
package com.dorrolia.df.cybertriage;

import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.df.cybertriage.utils.CTHostIDGenerationUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.StringJoiner;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutWindow extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(AboutWindow.class);

    private static final URI SUPPORT_URL = URI.create("http://www.product.example/");
    private static final URI SUPPORT_EMAIL_URL = URI.create("mailto:helpdesk@vendor.example");
    private static final URI BASIS_URL = URI.create("http://www.vendor.example/");

    @FXML
    private ImageView banner;

    @FXML
    private ImageView basisLogo;

    @FXML
    private Label expirationLabel;

    @FXML
    private Label hostIDLbl;

    @FXML
    private Label licensedToLabel;

    @FXML
    private Hyperlink supportEmail;

    @FXML
    private Label versionLabel;

    @FXML
    private Hyperlink webLink;

    /**
     * FXMLLoader calls this after it has injected the fields, so it runs inside the constructor's
     * load call; the asserts only fire when assertions are enabled with -ea.
     */
    @FXML
    void initialize() {
        assert banner != null : "fx:id=\"banner\" was not injected: check your FXML file 'AboutWindow.fxml'.";
        assert basisLogo != null : "fx:id=\"basisLogo\" was not injected: check your FXML file 'AboutWindow.fxml'.";
        assert expirationLabel != null : "fx:id=\"expirationLabel\" was not injected: check your FXML file 'AboutWindow.fxml'.";
        assert hostIDLbl != null : "fx:id=\"hostIDLbl\" was not injected: check your FXML file 'AboutWindow.fxml'.";
        assert licensedToLabel != null : "fx:id=\"licensedToLabel\" was not injected: check your FXML file 'AboutWindow.fxml'.";
        assert supportEmail != null : "fx:id=\"supportEmail\" was not injected: check your FXML file 'AboutWindow.fxml'.";
        assert versionLabel != null : "fx:id=\"versionLabel\" was not injected: check your FXML file 'AboutWindow.fxml'.";
        assert webLink != null : "fx:id=\"webLink\" was not injected: check your FXML file 'AboutWindow.fxml'.";

        banner.setImage(Branding.getBanner());
        String commithash = VersionInfo.getCommitShortHash();
        // Shows the version followed by the short commit hash in parentheses; for example, version
        // 3.1 with hash a1b2c3 gives "3.1 (a1b2c3)".
        versionLabel.setText(VersionInfo.getAppVersion().toString() + " (" + commithash + ")");
        // Only development builds reveal the generated license host ID; every other build type
        // leaves the label empty.
        hostIDLbl.setText(VersionInfo.getBuildType() == VersionInfo.BuildType.DEVELOPMENT ?
                "License Host ID: " + CTHostIDGenerationUtil.generateLicenseHostID() : "");

        // Joins whichever of user and customer are non-null and non-empty: both give "user,
        // customer", one gives just that value, and neither gives an empty label.
        StringJoiner sj = new StringJoiner(", ");

        if (Objects.nonNull(LicenseManager.getInstance().getLicense().getUser()) &&
                !LicenseManager.getInstance().getLicense().getUser().isEmpty())
            sj.add(LicenseManager.getInstance().getLicense().getUser());

        if (Objects.nonNull(LicenseManager.getInstance().getLicense().getCustomer()) &&
                !LicenseManager.getInstance().getLicense().getCustomer().isEmpty())
            sj.add(LicenseManager.getInstance().getLicense().getCustomer());

        String customer = sj.toString();
        licensedToLabel.setText(sj.toString());

        expirationLabel.setText(LicenseManager.getInstance().getLicense().getExpirationDate());

        // Clicking the logo opens BASIS_URL in the default browser; an IOException is logged and
        // the click does nothing more.
        basisLogo.setOnMouseClicked((MouseEvent event) -> {
            try {
                Desktop.getDesktop().browse(BASIS_URL);
            } catch (IOException ex) {
                LOGGER.error("Error on mouse click event", ex);
            }
        });

        webLink.setOnAction((ActionEvent event) -> {
            try {
                Desktop.getDesktop().browse(SUPPORT_URL);
            } catch (IOException ex) {
                LOGGER.error("Error on action event", ex);
            }
        });

        supportEmail.setOnAction((ActionEvent event) -> {
            try {
                Desktop desktop = java.awt.Desktop.getDesktop ();
                // The mail action is checked first, so on desktops without mail support the link
                // silently does nothing.
                if (desktop.isSupported (java.awt.Desktop.Action.MAIL)) {
                    desktop.mail (SUPPORT_EMAIL_URL);
                }
            } catch (IOException ex) {
                LOGGER.error("Error on action event", ex);
            }
        });
    }

    /**
     * setRoot and setController must come before load, because the FXML root element is filled
     * into this VBox and the fx:id fields and initialize are bound to this instance; if load
     * fails, the error is only logged and the panel stays empty.
     */
    public AboutWindow() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("AboutWindow.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("Error on load", exception);
        }
    }

}
