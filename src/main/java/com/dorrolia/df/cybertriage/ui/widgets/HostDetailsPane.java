/*
 * Shows details for one host address: its host name, the IP addresses mapped to it, a geolocation,
 * a high-flux note and WHOIS text. A caller sets the host supplier, reads and raises the repaint
 * flag, and builds the paint service through the WidgetLifecycle methods. Each paint run blanks
 * the fields, then works out the host's name and mapped IP list on the worker thread. It posts the
 * labels, then runs the WHOIS lookup and posts its result last. When the supplier yields no host,
 * only the title changes, to a not-found message.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.api.services.model.HostIPMapping;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult.CTAnalysisResultType;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.utils.DNSUtils;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.sleuthkit.datamodel.HostAddress.HostAddressType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostDetailsPane extends VBox implements InterComponentEventSubscriber, WidgetLifecycle<CTHostAddress> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostDetailsPane.class.getName());
    @FXML
    private Label titleText;
    @FXML
    private Label hostNameLabel;
    @FXML
    private Label ipLabel;
    @FXML
    private TextArea hostDetailsTextArea;
    @FXML
    private Label countryLabel;
    @FXML
    private Label isHighFluxLabel;

    /**
     * Must be set before a paint run executes, since call() invokes it without a null check.
     */
    private Supplier<Optional<CTHostAddress>> hostItemSupplier;

    @FXML
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'HostDetailsPane.fxml'.";
        assert hostNameLabel != null : "fx:id=\"hostNameLabel\" was not injected: check your FXML file 'HostDetailsPane.fxml'.";
        assert ipLabel != null : "fx:id=\"ipLabel\" was not injected: check your FXML file 'HostDetailsPane.fxml'.";
        assert hostDetailsTextArea != null : "fx:id=\"hostDetailsTextArea\" was not injected: check your FXML file 'HostDetailsPane.fxml'.";
        assert countryLabel != null : "fx:id=\"countryLable\" was not injected: check your FXML file 'HostDetailsPane.fxml'.";
        assert isHighFluxLabel != null : "fx:id=\"isHighFluxLabel\" was not injected: check your FXML file 'HostDetailsPane.fxml'.";

    }
    // Whether the pane needs to be repainted
    private AtomicBoolean repaint = new AtomicBoolean(true);

    /**
     * Standard load procedure
     */
    public HostDetailsPane() {
        // Loading with this pane as root and controller runs initialize after injection; a failed
        // load is logged and the pane is still constructed.
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("HostDetailsPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("HostDetailsPane fxml load failed.", exception);
        }
    }

    @Override
    public AtomicBoolean shouldRepaint() {
        // The same flag object is returned every time, so reset calls are visible to whoever holds
        // it.
        return repaint;
    }

    // Service that repopulates the host details
    private volatile Service<Void> paintService;

    @Override
    public Service<Void> getPaintService() {
        // Null until initPaintService is first called.
        return this.paintService;
    }

    @Override
    public Service<Void> initPaintService() {
        // Every call builds a new unstarted service and replaces the stored one without cancelling
        // the previous one.
        paintService = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        // clear out the data first
                        FXUtils.executeOnFxThread(() -> {
                            // titleText is not blanked here because both branches below set it.
                            hostDetailsTextArea.setText("");
                            hostNameLabel.setText("");
                            isHighFluxLabel.setText("");
                            ipLabel.setText("");
                            countryLabel.setText("");
                        });

                        if (hostItemSupplier.get().isPresent()) {
                            CTHostAddress host = hostItemSupplier.get().get();

                            // The mapping is looked up by the host's collection id and record id;
                            // its entries are record ids, resolved below through CachedHosts.
                            HostIPMapping ipMapping = SessionItemsManager.getInstance().
                                    getHostToIPAddressMapping(host.getCollectionId(), host.getRecordId());

                            // A name is shown only for HOSTNAME addresses; for IP addresses the
                            // text goes to the IP label through the fallback below.
                            String hostName = host.getAddressType() == HostAddressType.HOSTNAME ? host.getRemoteHostName() : "";
                            String mappedIpAddrList = ipMapping.getIpHostAddresses().stream()
                                    .map(ipId -> CachedHosts.get().getItemByRID(host.getCollectionId(), ipId)
                                    .map(CTHostAddress::getRemoteHostName).orElse(""))
                                    .collect(Collectors.joining(", "));
                            // Without usable mapped text, an IPV4 or IPV6 host shows its own
                            // address and any other type shows nothing; an IPV4 host with no
                            // mapping entries shows its remote name, because joining zero entries
                            // gives an empty string.
                            String ipAddrList = StringUtils.isNotBlank(mappedIpAddrList) ? mappedIpAddrList
                                    : host.getAddressType() == HostAddressType.IPV4
                                    || host.getAddressType() == HostAddressType.IPV6 ? host.getRemoteHostName() : "";

                            FXUtils.executeOnFxThread(() -> {
                                // A cancelled run, replaced by the paint of another host, posts nothing.
                                if (isCancelled()) {
                                    return;
                                }
                                // The title, name, IP list and country are set together in one
                                // posted action, after the worker thread has computed the name and
                                // IP text.
                                titleText.setText("Host information details for " + host.getItemName());
                                hostNameLabel.setText(hostName);
                                ipLabel.setText(ipAddrList);
                                countryLabel.setText(host.lookupGeoLocation());
                                // Stays blank unless a HOST_HIGHFLUX result has a description
                                // starting with "Possible high flux domain"; the first such
                                // description is shown.
                                isHighFluxLabel.setText("");
                                host.getAnalysisResults().stream()
                                        .filter(cat -> cat.getType().equals(CTAnalysisResultType.HOST_HIGHFLUX)
                                        && cat.getDescription().startsWith("Possible high flux domain"))
                                        .findFirst().ifPresent(cat -> isHighFluxLabel.setText(cat.getDescription()));
                            });

                            // The WHOIS lookup runs on the worker thread after the labels are
                            // posted, so the labels appear without waiting for it. A lookup that
                            // cannot be interrupted still ends after a cancel, so its text is
                            // posted only if this run was not cancelled meanwhile.
                            String result = DNSUtils.doWhoisLookupForDomain(host.getRemoteHostName());
                            FXUtils.executeOnFxThread(() -> {
                                if (!isCancelled()) {
                                    hostDetailsTextArea.setText(result);
                                }
                            });
                        } else {
                            // The other fields stay blank from the clear at the start of the run.
                            FXUtils.executeOnFxThread(() -> {
                                titleText.setText("No host information details found.");
                            });
                        }
                        return null;
                    }

                    @Override
                    protected void failed() {
                        // Failures, including exceptions from the mapping or WHOIS lookups, are
                        // only logged; any labels already posted stay as they are.
                        LOGGER.error("Error during fx task Execution ", getException());
                    }
                };
            }
        };
        return paintService;
    }

    @Override
    public void reset() {
        // Raises the flag without touching any displayed fields.
        repaint.set(true);
    }

    @Override
    public void setSupplier(Supplier<Optional<CTHostAddress>> supplier) {
        // Only stores the supplier; it is first called when a paint run executes.
        this.hostItemSupplier = supplier;
    }
}
