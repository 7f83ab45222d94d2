/*
 * A tab panel that shows information related to one user: a details tab plus local logins, inbound
 * and outbound remote logins, and network shares, each tab holding its own child pane. The child
 * panes are built before the FXML load, whose initialize() places them into the tabs.
 * setSupplier() fetches the related-data provider once and hands each child pane its own supplier
 * from it, or empty suppliers when there is none. paint() rereads the provider, updates the title
 * and tab enablement, then paints and selects the details tab; other tabs are painted when they
 * become selected.
 */
package com.dorrolia.df.cybertriage.ui.controls;

import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.data.DataProvider;
import com.dorrolia.df.cybertriage.ui.controls.suppliers.RelatedUserDataSupplier;
import com.dorrolia.df.cybertriage.ui.widgets.AbstractTabControlWidgetLifeCycle;
import com.dorrolia.df.cybertriage.ui.widgets.DetailsViewPane;
import com.dorrolia.df.cybertriage.ui.widgets.LoginEventsPane;
import com.dorrolia.df.cybertriage.ui.widgets.NetworkSharesPane;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Service;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserControl extends AbstractTabControlWidgetLifeCycle<RelatedUserDataSupplier.RelatedUserDataSupplierProvider> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserControl.class.getName());

    private final AvailableContextMenu availableContextMenu;
    private final DetailsViewPane userDetails = new DetailsViewPane(false);

    private final LoginEventsPane localLoginEvents;
    private final LoginEventsPane remoteLoginEventsInbound;
    private final LoginEventsPane remoteLoginEventsOutbound;
    private final NetworkSharesPane networkSharesPane;

    private DataProvider dataprovider;

    private Supplier<Optional<RelatedUserDataSupplier.RelatedUserDataSupplierProvider>> userDataSupplierProvider;

    /**
     * The panes must be assigned before fxmlLoader.load(), because load() calls initialize(),
     * which sets them as tab content; a load failure is only logged. The three login panes share
     * the context menu and differ by direction and by the boolean flag, which is true only for the
     * local one.
     */
    public UserControl(AvailableContextMenu availableContextMenu) {
        this.availableContextMenu = availableContextMenu;

        localLoginEvents = new LoginEventsPane(availableContextMenu, RelativeDirection.INCOMING, true);
        remoteLoginEventsInbound = new LoginEventsPane(availableContextMenu, RelativeDirection.INCOMING, false);
        remoteLoginEventsOutbound = new LoginEventsPane(availableContextMenu, RelativeDirection.OUTGOING, false);
        
        networkSharesPane = new NetworkSharesPane(availableContextMenu);

        //FXML Load
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UserControl.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            LOGGER.error("UserControl fxml load failed.", exception);
        }
    }

    /**
     * Default context menu for callers that pass none.
     */
    public UserControl(){
        this(new AvailableContextMenu(false, true, true));
    }

    @FXML
    private Label titleText;

    @FXML // fx:id="userTabPane"
    private TabPane userTabPane;

    @FXML
    private Tab userDetailsTab;

    @FXML
    private Tab localLoginEventsTab;

    @FXML
    private Tab remoteLoginEventsInboundTab;

    @FXML
    private Tab remoteLoginEventsOutboundTab;

    @FXML
    private Tab networkSharesTab;

    @FXML
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'UserControl.fxml'.";
        assert userTabPane != null : "fx:id=\"userTabPane\" was not injected: check your FXML file 'UserControl.fxml'.";
        assert userDetailsTab != null : "fx:id=\"userDetailsTab\" was not injected: check your FXML file 'UserControl.fxml'.";
        assert localLoginEventsTab != null : "fx:id=\"localLoginEventsTab\" was not injected: check your FXML file 'UserControl.fxml'.";
        assert remoteLoginEventsInboundTab != null : "fx:id=\"remoteLoginEventsInboundTab\" was not injected: check your FXML file 'UserControl.fxml'.";
        assert remoteLoginEventsOutboundTab != null : "fx:id=\"remoteLoginEventsOutboundTab\" was not injected: check your FXML file 'UserControl.fxml'.";
        assert networkSharesTab != null : "fx:id=\"networkSharesTab\" was not injected: check your FXML file 'UserControl.fxml'.";

        userDetailsTab.setContent(userDetails);
        localLoginEventsTab.setContent(localLoginEvents);
        remoteLoginEventsInboundTab.setContent(remoteLoginEventsInbound);
        remoteLoginEventsOutboundTab.setContent(remoteLoginEventsOutbound);
        networkSharesTab.setContent(networkSharesPane);
        
        // Runs after all five setContent calls, so every tab has content to receive the style
        // class.
        userTabPane.getTabs().forEach(tab -> tab.getContent().getStyleClass().add("tab-content-widget"));

        // Painting is lazy per tab: a tab's pane is painted when the selection moves to it.
        userTabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (ov, oldTab, newTab) -> paintTab(newTab));

        titleText.setText("Related information for User.");
    }

    /**
     * setSupplier() must have been called first, or userDataSupplierProvider is null. Tabs are
     * enabled only when both a provider and a user are present; otherwise disableTabs() is used.
     */
    @Override
    public void paint() {
        Optional<RelatedUserDataSupplier.RelatedUserDataSupplierProvider> provider = userDataSupplierProvider.get();
        if (provider.isPresent()) {
            // Raw cast: the Optional from the user supplier is treated as holding a CTUser.
            Optional<CTUser> user = (Optional) provider.get().getUserSupplier().get();
            if (user.isPresent()) {
                // The title text is set through FXUtils.executeOnFxThread, while the tabs are
                // enabled on the calling thread.
                FXUtils.executeOnFxThread(() -> titleText.setText("Related information for local user " + user.get().getUserInfo()));
                //enable all tabs
                userTabPane.getTabs().forEach(tab -> tab.setDisable(false));
            } else {
                disableTabs();
            }
        } else {
            disableTabs();
        }
        //paint and select the details tab.
        paintTab(userDetailsTab);
        getTabPane().getSelectionModel().select(userDetailsTab);
    }

    @Override
    public TabPane getTabPane() {
        return userTabPane;
    }

    @Override
    public Service<Void> getPaintService() {
        return null;
    }

    @Override
    public Service<Void> initPaintService() {
        return null;
    }

    @Override
    public void setSupplier(Supplier<Optional<RelatedUserDataSupplier.RelatedUserDataSupplierProvider>> userDataSupplierProvider) {
        this.userDataSupplierProvider = userDataSupplierProvider;
        Optional<RelatedUserDataSupplier.RelatedUserDataSupplierProvider> provider = userDataSupplierProvider.get();
        if (provider.isPresent()) {
            // Each call rereads the user supplier and returns the user's detail values. Any
            // exception while reading them yields an empty Optional, so the details pane shows
            // nothing instead of failing.
            userDetails.setSupplier(() -> ((Optional<CTUser>) provider.get().getUserSupplier().get())
                    .flatMap(threatItem -> {
                        try {
                            return Optional.of(threatItem.getThreatItemDetails().values());
                        } catch (Exception ex) {
                            return Optional.empty();
                        }
                    }));

            localLoginEvents.setSupplier(provider.get().getLocalLogonEventsSupplier());
            remoteLoginEventsInbound.setSupplier(provider.get().getRemoteLogonInboundEventsSupplier());
            remoteLoginEventsOutbound.setSupplier(provider.get().getRemoteLogonOutboundEventsSupplier());
            networkSharesPane.setSupplier(provider.get().getMountedDrivesSupplier());
        } else {
            // Empty suppliers keep every child pane callable when no provider exists.
            userDetails.setSupplier(() -> Optional.empty());
            localLoginEvents.setSupplier(Optional::empty);
            remoteLoginEventsInbound.setSupplier(Optional::empty);
            remoteLoginEventsOutbound.setSupplier(Optional::empty);
            networkSharesPane.setSupplier(Optional::empty);
        }
    }
    
    /**
     * Only the three login panes receive the data provider; the network shares and details panes
     * do not.
     */
    public void updateDataprovider(DataProvider dataprovider){
        this.dataprovider = dataprovider;
        remoteLoginEventsInbound.updateDataprovider(dataprovider);
        localLoginEvents.updateDataprovider(dataprovider);
        remoteLoginEventsOutbound.updateDataprovider(dataprovider);
    }
}
