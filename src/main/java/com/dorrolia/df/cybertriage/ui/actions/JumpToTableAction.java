package com.dorrolia.df.cybertriage.ui.actions;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.license.License;
import com.dorrolia.df.cybertriage.license.LicenseManager;
import com.dorrolia.fx.event.ActivateTableViewEvent;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;

/**
 * Action that posts an ActivateTableViewEvent to jump to a table.
 */
public class JumpToTableAction<T> extends Action {

    /**
     * Comes from the key or the event and is read back through getTableId.
     */
    private String tableId;

    /**
     * Constructor.
     *
     * @param actionText String describing the action.
     * @param key Key for the action (to discriminate between right-click menu
     * items)
     * @param threatItemRID RID for the selected item.
     * @param tevent Table Row Item or other object (see ActivateTableViewEvent
     * constructor for details)
     * @param checkLiteMode If true, the action is disabled for LITE licenses.
     */
    public JumpToTableAction(String actionText, ActivateTableViewEvent.Key key, Long threatItemRID, T tevent, boolean checkLiteMode) {
        super(actionText);

        // An icon is set only when the key has a non-blank style class.
        if (StringUtils.isNotBlank(key.getStyleClass())) {
            setGraphic(CSSImageView.withStyleClass(key.getStyleClass()));
        }
        tableId = key.getTableId();

        // The LITE check runs once at construction, so a later license change does not re-enable
        // or disable the action.
        if (checkLiteMode) {
            if (LicenseManager.getInstance().getLicense().getLicenseType() == License.LicenseType.LITE) {
                setDisabled(true);
            }
        }
        setEventHandler(evt -> {
            ActivateTableViewEvent<T> actEvt = new ActivateTableViewEvent<>(key, threatItemRID, tevent, evt);
            GlobalEventManager.get().postEvent(actEvt);
            // The trigger event is consumed so it does not propagate further once the jump is
            // posted.
            evt.consume();
        });
    }

    /**
     * Reposts the given event unchanged each time the action fires. The action has an empty label.
     */
    public JumpToTableAction(ActivateTableViewEvent event) {
        super("");
        tableId = event.getTableId();
        setEventHandler(evt -> {
            GlobalEventManager.get().postEvent(event);
            evt.consume();
        });
    }

    public String getTableId() {
        return tableId;
    }
}
