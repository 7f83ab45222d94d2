/*
 * Shows mounted-drive items in a TableView that is both its own FXML root and controller, with one
 * column for each item's name. Callers install a list supplier with setSupplier, then
 * initPaintService creates a TableUpdateService that reads data through it. The repaint flag and
 * the thread counter are handed to, or shared with, that service.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.ui.widgets.context.AvailableContextMenu;
import com.dorrolia.df.cybertriage.utils.TableUpdateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Service;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkSharesPane extends TableView<CTMountedDrive> implements WidgetLifecycle<List<CTMountedDrive>> {

  private static final Logger LOGGER = LoggerFactory.getLogger(NetworkSharesPane.class);

  private final AvailableContextMenu availableContextMenu ;
  @FXML
  private TableView<CTMountedDrive> networksharesTable;

  @FXML
  private TableColumn<CTMountedDrive, String> nameColumn;

  /**
   * The same counter is passed to every TableUpdateService this pane creates, so successive
   * services share one count.
   */
  private final AtomicInteger updateServiceThreadCount = new AtomicInteger(0);

    /**
     * Starts true so the first paint is requested, and reset sets it back to true. shouldRepaint
     * exposes this same instance so callers can read or clear it atomically.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

  private Supplier<Optional<List<CTMountedDrive>>> listSupplier;

  /**
   * Declared volatile so a service assigned on one thread is visible to others. It stays null
   * until initPaintService runs.
   */
  private volatile Service<Void> paintService;

  @FXML
    //This is code is called by JavaFX framework automatically during controller instantiation
    void initialize() {
      assert networksharesTable != null :
              "fx:id=\"networksharesTable\" was not injected: check your FXML file 'NetworkSharesPane.fxml'.";
      assert nameColumn != null :
              "fx:id=\"nameColumn\" was not injected: check your FXML file 'NetworkSharesPane.fxml'.";

      nameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getItemName()));
  }

  public NetworkSharesPane(AvailableContextMenu availableContextMenu) {
    this.availableContextMenu = availableContextMenu;
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("NetworkSharesPane.fxml"));
    // setRoot(this) makes this pane the FXML root element instead of a newly created node.
    fxmlLoader.setRoot(this);
    fxmlLoader.setController(this);
    try {
      fxmlLoader.load();
    } catch (IOException exception) {
      LOGGER.error("LoginEventsPane fxml load failed.", exception);
    }
  }

  public NetworkSharesPane() {
    this(new AvailableContextMenu(false,true,true));
  }

  @Override
  public void reset() {
    repaint.set(true);
  }

  @Override
  public void setSupplier(
      Supplier<Optional<List<CTMountedDrive>>> supplier
  ) {
    listSupplier = supplier;
  }

  @Override
  public AtomicBoolean shouldRepaint() {
    return repaint;
  }

  @Override
  public Service<Void> getPaintService() {
    return paintService;
  }

  @Override
  public Service<Void> initPaintService() {
    // The supplier calls listSupplier.get() on each read and turns an absent result into an empty
    // list. setSupplier must therefore have been called before the service asks for data.
    paintService = new TableUpdateService<>(this, updateServiceThreadCount, new Supplier<List<CTMountedDrive>>() {
      @Override
      public List<CTMountedDrive> get() {
        if (listSupplier.get().isPresent()) {
          return listSupplier.get().get();
        } else {
          return new ArrayList<>();
        }
      }
    });
    return paintService;
  }
}
