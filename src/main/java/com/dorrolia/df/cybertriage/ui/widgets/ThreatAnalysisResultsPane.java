/*
 * Builds a JavaFX pane that loads its layout from FXML, with itself as root and controller, and
 * fills a grid with one row per analysis result of a threat item. The caller passes in a supplier
 * with setSupplier, then calls initPaintService and starts the returned service. Each task run
 * resets the scroll position, reads the supplier, and schedules the grid rebuild on the FX thread.
 * Results are sorted by descending score ordinal, then by analysis type name. The repaint flag and
 * the current service are shared with callers through shouldRepaint and getPaintService.
 */
package com.dorrolia.df.cybertriage.ui.widgets;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.ui.models.DetailNameValuePair;
import com.dorrolia.fx.event.InterComponentEventSubscriber;
import com.dorrolia.fx.utils.FXUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatAnalysisResultsPane<T extends ThreatItem> extends VBox implements InterComponentEventSubscriber, WidgetLifecycle<T>{

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreatAnalysisResultsPane.class.getName());

    @FXML // fx:id="titleText"
    private Label titleText; // Value injected by FXMLLoader

    @FXML // fx:id="scrollContainerPane"
    private ScrollPane scrollContainerPane; // Value injected by FXMLLoader

    @FXML // fx:id="detailGrid"
    private GridPane detailGrid; // Value injected by FXMLLoader

    /**
     * Must be set before a paint task runs, because call() invokes get() on it without a null
     * check; an empty Optional disables the pane and clears the grid.
     */
    private Supplier<Optional<T>> threatItemSupplier;

    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert titleText != null : "fx:id=\"titleText\" was not injected: check your FXML file 'ThreatAnalysisResultsPane.fxml'.";
        assert detailGrid != null : "fx:id=\"detailGrid\" was not injected: check your FXML file 'ThreatDetailPane.fxml'.";

        titleText.setText("Results from analysis techniques applied to this item:");
    }

    /**
     * Starts true so the first paint is wanted; shouldRepaint hands out this same instance, so
     * callers can read and change it in place.
     */
    private AtomicBoolean repaint = new AtomicBoolean(true);

    /**
     * Volatile so a service created by initPaintService on one thread is seen by getPaintService
     * on another.
     */
    private volatile Service<Void> paintService;

    public ThreatAnalysisResultsPane() {
        // The resource is resolved relative to this class's package; root and controller are set
        // before load() so the FXML root binds to this VBox and the @FXML fields are filled.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ThreatAnalysisResultsPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {

            fxmlLoader.load();
        } catch (IOException exception) {
            // Failure is only logged, leaving the injected fields null, so a later paint would
            // fail on them.
            LOGGER.error("ThreatDetailPane fxml load failed.", exception);
        }
    }

    @Override
    public AtomicBoolean shouldRepaint() {
    	return repaint;
    }
    
    @Override
    public Service<Void> getPaintService(){
    	// Returns null until initPaintService has run at least once.
    	return paintService;
    }
    
    @Override
    public Service<Void> initPaintService(){
        // Each call replaces the stored service; createTask builds a new Task on every start
        // because a Task can run only once.
        paintService = new Service<Void>() {
            @Override 
            protected Task<Void> createTask() {
                return new Task<Void>() {
                	
                	@Override
                	protected void failed() {
                		// Runs on the FX thread after call() throws; it only logs and leaves the
                		// grid as it was.
                		LOGGER.error("Error during fx task Execution ",getException());                		
                	}
                	
                    @Override 
                    protected Void call() throws Exception { 
                    	
                        // call() runs off the FX thread, so every scene-graph change is passed to
                        // executeOnFxThread; this returns the view to the top-left before new
                        // content arrives.
                        FXUtils.executeOnFxThread(() -> {
                            scrollContainerPane.setVvalue(scrollContainerPane.getVmin());
                            scrollContainerPane.setHvalue(scrollContainerPane.getHmin());
                        });
                    	
                    	if(isCancelled()) { return null; }
                    	
                    	// The supplier is invoked once here and again on the next line; the item
                    	// that is shown comes from the second call.
                    	if(threatItemSupplier.get().isPresent()) {
                    		final T threatItem = threatItemSupplier.get().get();
 
                    		if(isCancelled()) { return null; }
                    		
	                        FXUtils.executeOnFxThread(() -> {         
	                        	
	                        	// Checked again inside the runnable because the task can be
	                        	// cancelled between scheduling and execution on the FX thread.
	                        	if(!isCancelled()) {
			                          detailGrid.getChildren().clear();	
			                          // The header takes row 0, so result rows start at index 1.
			                          detailGrid.addRow(0, getHederRow());
			                          
			                          if(threatItem != null){
			                              setDisable(false);
			                              int i =1;
			                              // The comparator subtracts c1's score ordinal from c2's,
			                              // which puts higher ordinals first; for example,
			                              // ordinals 2 and 0 give -2, so the ordinal-2 result
			                              // comes first. Equal ordinals fall back to ascending
			                              // type-name order. Each result becomes a pair named by
			                              // its type, valued with its description and the result
			                              // itself, and styled by its score.
			                              List<DetailNameValuePair<Pair<String,CTAnalysisResult>>> analysisResultsSorted = threatItem.getAnalysisResults().stream()
			                                  .sorted((c1, c2)->(c2.getScore().ordinal() - c1.getScore().ordinal() == 0)?c1.getAnalysisResultType().name().compareTo(c2.getAnalysisResultType().name()):c2.getScore().ordinal() - c1.getScore().ordinal())
			                                  .map((CTAnalysisResult ar)->new DetailNameValuePair.Bldr<Pair<String,CTAnalysisResult>>().labelName(ar.getAnalysisResultType().name()).value(new Pair<>(ar.getDescription(),ar) ).labelStyleClassName(ar.getScore().getStyleClass()).bld()).collect(Collectors.toList());
			      
			                              // Add one row per analysis result, highest score first.
			                              
			                              for (DetailNameValuePair<Pair<String,CTAnalysisResult>> detail : analysisResultsSorted) {

			                            	  // The cells follow the header order: type
			                            	  // description with an icon styled by score,
			                            	  // conclusion description, significance, priority,
			                            	  // justification, configuration, then the type name.
			                            	  // Any missing value, including a null from
			                            	  // capitalize, becomes an empty string.
			                            	  detailGrid.addRow(i++, 
			                            			  new Label(detail.getValue().map(p->p.getValue().getAnalysisResultType().getDescription()).map(StringUtils::capitalize).orElse(""), CSSImageView.withStyleClass(detail.getNameStyleClass()))
			                            			  , new ValueLabel(detail.getValue().map(p->p.getValue().getConclusion().map(con -> con.getDescription()).orElse("")).map(StringUtils::capitalize).orElse(""))
			                            			  , new ValueLabel(detail.getValue().map(p->p.getValue().getScore().getSignificance().toString()).map(StringUtils::capitalize).orElse(""))
			                            			  , new ValueLabel(detail.getValue().map(p->p.getValue().getScore().getPriority().toString()).map(StringUtils::capitalize).orElse(""))
			                            			  , new ValueLabel(detail.getValue().map(p->p.getValue().getJustification()).map(StringUtils::capitalize).orElse(""))
			                            			  , new ValueLabel(detail.getValue().map(p->p.getValue().getConfiguration()).map(StringUtils::capitalize).orElse(""))
			                            			  , new ValueLabel(detail.getName())
			                            			  );
			                              }

			                              //Ensure row constraints are still appropriate
			                              RowConstraints row = new RowConstraints(24, USE_COMPUTED_SIZE, Double.MAX_VALUE, Priority.ALWAYS, VPos.TOP, true);
			                              // After the loop, i equals the result count plus one, so
			                              // the header also gets a constraint; three results give
			                              // i = 4 and four constraints. Each row is at least 24
			                              // high, fills its height, grows, and aligns to the top.
			                              detailGrid.getRowConstraints().setAll(Collections.nCopies(i, row));

			                          }else {
			                              FXUtils.executeOnFxThread(() ->{
			                                  setDisable(true);              		
			                                  detailGrid.getChildren().clear();
			                              });
			                              
			                          }
	                        	}
	                        });
		                                                  
                    	}else {
                    		
	                        // If the supplier has no item, the pane is disabled and the grid is
	                        // emptied on the FX thread.
	                        FXUtils.executeOnFxThread(() ->{
	                            setDisable(true);
	                            detailGrid.getChildren().clear();
	                        });
	                        
                    	}
                        
                        // Void tasks must return null.
                        return null;
                    } 
                };
            }            
        };
        
        return paintService;
    }

	@Override
    public void setSupplier(Supplier<Optional<T>> supplier) {        
		// The supplier is read each time a task runs, so a later paint picks up whatever item it
		// currently yields.
		this.threatItemSupplier = supplier;
    }
    
    @Override
    public void reset() {
        // Only marks the pane for repainting; the grid contents stay until the next paint runs.
        repaint.set(true);
    }
    
    /**
     * The seven headers must stay in the same order as the cells added per row in
     * initPaintService.
     */
    public Node[] getHederRow() {
        
        Node[] headerNodes = new Node[7];
        
        Label details = new Label("Analysis Description");
        details.getStyleClass().add("grid-header-label");
        headerNodes[0] = details;    
          
        Label conclusion = new Label("Conclusion");
        conclusion.getStyleClass().add("grid-header-label");
        headerNodes[1] = conclusion;    
          
        Label score = new Label("Significance");
        score.getStyleClass().add("grid-header-label");
        headerNodes[2] = score;    
        
        Label confidence = new Label("Priority");
        confidence.getStyleClass().add("grid-header-label");
        headerNodes[3] = confidence;
        
        Label justification = new Label("Justification");
        justification.getStyleClass().add("grid-header-label");
        headerNodes[4] = justification;
          
        Label configuration = new Label("Configuration");
        configuration.getStyleClass().add("grid-header-label");
        headerNodes[5] = configuration;
        
        Label analysisType = new Label("Name");
        analysisType.getStyleClass().add("grid-header-label");
        headerNodes[6] = analysisType;

        return headerNodes;
        
    }
    
    /**
     * A wrapping label with a hand cursor, an aqua glow on hover, and click-to-copy of its text.
     */
    private static class ValueLabel extends Label {

        private ValueLabel() {
            configure();
        }

        public ValueLabel(String text) {
            super(text);
            configure();
        }

        public ValueLabel(String text, Node graphic) {
            super(text, graphic);
            configure();
        }

        private void configure() {

            setTooltip(new Tooltip("click to copy"));

            setWrapText(true);

            setCursor(Cursor.HAND);

            setOnMouseEntered(event -> setEffect(new DropShadow(3, Color.AQUA)));
            setOnMouseExited(event -> setEffect(null));
            setOnMouseClicked(event -> copy());

            // The menu caption captures the text at construction time, which the text-taking
            // constructors set before configure runs; copy itself reads the current text.
            setContextMenu(new ContextMenu(new MenuItem("Copy: " + getText()) {
                {
                    setOnAction(event -> copy());
                }
            }));
        }

        /**
         * Replaces the whole system clipboard content with the label's text as a plain string.
         */
        private void copy() {
            ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(getText());
            Clipboard.getSystemClipboard().setContent(clipboardContent);
        }
    }  
}
