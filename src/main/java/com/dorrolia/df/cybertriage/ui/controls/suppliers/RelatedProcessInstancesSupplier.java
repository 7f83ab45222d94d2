/*
 * Builds suppliers that look up the process instances related to whichever threat item was last
 * set on the outer object, and pair them with a display title. get() and getAll() each return a
 * new PagedSupplier. Every call to its get() reads the shared selected item at that moment and
 * picks a query by the item's runtime type. It then runs one or more process-instance queries
 * against the item's collection, using that supplier's current limit and offset. The result is
 * always a present Optional pairing a readable title with the matched instances; on errors it
 * holds an error message and an empty list.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.model.ProcessQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTListeningPort;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessGroup;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.OwnedByProcess;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.UserThreatItemBase;
import com.dorrolia.df.cybertriage.core.items.type.WithActions;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.ui.widgets.ProcessTable;
import com.dorrolia.df.cybertriage.utils.TimestampUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process instances for one threat item.
 */
public class RelatedProcessInstancesSupplier {

    private final static Logger LOGGER = LoggerFactory.getLogger(RelatedProcessInstancesSupplier.class.getName());


    /**
     * Shared by every PagedSupplier made from this instance, and each of their get() calls reads
     * it afresh, so changing it redirects suppliers already handed out; null makes get() return a
     * prompt to select an item.
     */
    private ThreatItem selectedThreatItem;

    public RelatedProcessInstancesSupplier() {
    }


    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }
    
    /**
     * Returns a fresh supplier in shortcut mode: a process instance, or a port or connection owned
     * by a process, is answered with just that process instead of a query, and other items are
     * queried as usual.
     */
    public Supplier<Optional<Pair<String, List<CTProcessInstance>>>> get(){
        return new PagedSupplier(false);
    }
    
    /**
     * Returns a fresh supplier that always runs a query, so a selected process instance yields the
     * stored instances matching its path and arguments rather than only itself.
     */
    public Supplier<Optional<Pair<String, List<CTProcessInstance>>>> getAll(){
        return new PagedSupplier(true);
    }
    
    /**
     * Keeps its own paging state, so separate suppliers can page independently while sharing the
     * outer selected item.
     */
    public class PagedSupplier implements Supplier<Optional<Pair<String, List<CTProcessInstance>>>> {

        /**
         * False turns on the single-process shortcut in get(); the initial true is always replaced
         * by the constructor argument.
         */
        private boolean includeAll = true;
        public PagedSupplier(boolean includeAll) {
            this.includeAll = includeAll;
        }
        
        
          /**
         * Given a selected ThreatItem, get the Path and Arguments to query for the processes.
         * 
         * @param selectedItem selected ThreatItem
         * 
         * @return List of Triples(Path, Arguments, UserAccountId(optional)) to query for the processes.
         * 
         * Note: For CTUser, we return all process instances running under the given 
         * userId (simply by returning empty string as path and arguments to the query).
         */
        private List<Triple<String,String, Long>> getQueryItems(ThreatItem selectedItem) {
            // Each triple becomes one query in get(): a null account id leaves the account
            // unconstrained, while -1 is passed through as an account id. Types not handled below
            // give an empty list, so get() runs no query and reports "No processes found for "
            // with an empty description.
            List<Triple<String,String, Long>> pathArgsUser = new ArrayList<>();
            if(selectedItem instanceof CTProcessInstance) {
                String searchPath = ((CTProcessInstance)selectedItem).getPath();
                // Missing arguments become the empty string, so the query and the description both
                // treat the process as having no arguments.
                String searchArgs = ((CTProcessInstance)selectedItem).getArguments().orElse("");
                Long searchOsAccountId = null;
                pathArgsUser.add(Triple.of(searchPath, searchArgs, searchOsAccountId));
            } else if ((selectedItem instanceof CTUser)) {
                // For a user, return all processes that ran from the user.
                String searchPath = "";
                String searchArgs = "";
                Long searchOsAccountId = ((CTUser)selectedItem).getOsAccountId();
                pathArgsUser.add(Triple.of(searchPath, searchArgs, searchOsAccountId));
            }
            else if(selectedItem instanceof FileCorrelatedThreat) {
                // An item with present actions yields one triple per action, each using that
                // action's own path and arguments; an item without actions support, or with an
                // empty actions Optional, falls back to its own path.
                if((selectedItem instanceof WithActions) && 
                        (((WithActions)selectedItem).getActions().isPresent())) {
                    ((WithActions)selectedItem).getActions().ifPresent(actions -> {
                        actions.forEach(action -> {
                            Long osacctId = -1L;// No results by default
                            if(selectedItem instanceof UserThreatItemBase 
                                    && ((UserThreatItemBase)selectedItem).getUser().isPresent()) {
                                // The user is cast to CTUser to read its OS account id; when no
                                // user is present, the -1 set above stays.
                                osacctId = ((CTUser)((UserThreatItemBase)selectedItem).getUser().get()).getOsAccountId();
                            }
                            pathArgsUser.add(Triple.of(action.getPath(), action.getArguments().orElse(""), osacctId));
                        });
                    });
                } else {
                    // A blank path adds nothing, so such an item produces no query at all.
                    if(StringUtils.isNotBlank(((FileCorrelatedThreat)selectedItem).getPath())) {
                        pathArgsUser.add(Triple.of(((FileCorrelatedThreat)selectedItem).getPath(), "", -1L));
                    }
                }
            }
            else if((selectedItem instanceof CTListeningPort) || (selectedItem instanceof CTActiveConnection)) {
                // A port or connection with no owning process adds no triple.
                if(((OwnedByProcess)selectedItem).getProcess().isPresent()) {
                    CTProcessInstance pr = ((OwnedByProcess)selectedItem).getProcess().get();
                    String searchPath = pr.getPath();
                    String searchArgs = pr.getArguments().orElse("");
                    Long searchOsAccountId = null;
                    pathArgsUser.add(Triple.of(searchPath, searchArgs, searchOsAccountId));
            }
            }

            return pathArgsUser;
        }

        /**
         * Page size and start row applied to every query in the next get(). In the multi-query
         * branch each triple gets the full limit, so two triples can return up to 2000 rows
         * together at the default of 1000.
         */
        private Long limit = 1000L;
        private Long offset = 0L;
        
        @Override
        public Optional<Pair<String, List<CTProcessInstance>>> get() {
            List<CTProcessInstance> list = new ArrayList<>();

            // Checked before the try, so a missing selection yields the prompt rather than the
            // error message.
            if (selectedThreatItem == null) {
                return Optional.of(new Pair<>("Please select an item to view processes.", list));
            }
            String description = "";
            try {
                
                // Shortcut mode returns the process directly, with a title naming it and no query;
                // if no process is found here, control falls through to the regular lookups below.
                if (!includeAll) {
                    // add process to list.
                    CTProcessInstance pr = null;
                    if (selectedThreatItem instanceof CTProcessInstance) {
                        pr = (CTProcessInstance) selectedThreatItem;
                    }
                    if ((selectedThreatItem instanceof CTListeningPort) || (selectedThreatItem instanceof CTActiveConnection)) {
                        if (((OwnedByProcess) selectedThreatItem).getProcess().isPresent()) {

                            pr = ((OwnedByProcess) selectedThreatItem).getProcess().get();
                        }
                    }
                    
                    if (pr != null) {
                        return Optional.of(new Pair<>(String.format("Details for process %s", pr.getItemName()), List.of(pr)));
                    }
                }
                
                // Type checks run in this order, so an item matching an earlier branch never
                // reaches a later one; the final branch handles every remaining type through
                // getQueryItems.
                Long collectionId = selectedThreatItem.getCollectionId();
                if (selectedThreatItem instanceof CTProcessGroup) {
                    CTProcessGroup procGroup = (CTProcessGroup) selectedThreatItem;
                    Optional<ProcessTable.GroupByOption> grpOpt = procGroup.getGroupByOption();

                    // Set description on what is the grouping option
                    if (grpOpt.isPresent()) {
                        // Only the description depends on the grouping option; an unlisted or
                        // absent option leaves the description empty while the query still runs.
                        switch (grpOpt.get()) {
                            case EXE_ARG_USR:
                                // Blank values are shown as "none", e.g. blank arguments and blank
                                // user info give "exe: <normalized exe path>, arguments: none and
                                // user: none."
                                description = "exe: %s, arguments: %s and user: %s.".formatted(
                                        procGroup.getExePathNormalized(),
                                        StringUtils.isBlank(procGroup.getArguments().orElse("")) ? "none" : procGroup.getArguments().get(),
                                        StringUtils.isBlank(procGroup.getUserInfo()) ? "none" : procGroup.getUserInfo());
                                break;
                            case EXE_ARG:
                                description = "exe: %s and arguments: %s.".formatted(
                                        procGroup.getExePathNormalized(),
                                        StringUtils.isBlank(procGroup.getArguments().orElse("")) ? "none" : procGroup.getArguments().get());
                                break;
                            case EXE:
                                description = "exe: %s.".formatted(
                                        procGroup.getExePathNormalized());
                                break;
                            default:
                        }
                    }
                    // query processes satisfying the group criteria.
                    ProcessQueryConstraints constraints = procGroup.getQueryConstraints().orElse(new ProcessQueryConstraints());
                    // The group's stored constraints, or fresh ones when it has none, receive this
                    // supplier's paging before the query.
                    constraints.setLimit(limit);
                    constraints.setOffset(offset);
                    list = SessionItemsManager.getInstance().getProcessInstance(collectionId, new ProcessQueryConstraints.JSONParamAdaptor(constraints));
                } else if (selectedThreatItem instanceof CTFile) {
                    // get processes whose dll loaded from the given file path.
                    CTFile ctFile = (CTFile) selectedThreatItem;
                    String path = ctFile.getPath();
                    description = "path: " + path;
                    ProcessQueryConstraints constraints = new ProcessQueryConstraints();
                    // Unlike the generic branch below, the path is set here without lower-casing.
                    constraints.setPathNormalized(path);
                    constraints.setLimit(limit);
                    constraints.setOffset(offset);
                    constraints.setMatchDLLPath(true);
                    list = SessionItemsManager.getInstance().getProcessInstance(collectionId, new ProcessQueryConstraints.JSONParamAdaptor(constraints));
                } else if (selectedThreatItem instanceof CTUser) {
                    CTUser ctUser = ((CTUser) selectedThreatItem);
                    description = "user " + ctUser.getUserInfo();
                    ProcessQueryConstraints constraints = new ProcessQueryConstraints();
                    // Filters only by the user's OS account id, so every process of that user in
                    // the collection is a candidate, up to the limit.
                    constraints.setOsAccountObjectId(ctUser.getOsAccountId());
                    constraints.setLimit(limit);
                    constraints.setOffset(offset);
                    list = SessionItemsManager.getInstance().getProcessInstance(collectionId, new ProcessQueryConstraints.JSONParamAdaptor(constraints));
                } else if (selectedThreatItem instanceof CTLogonSession) {
                    // Sessions that are outgoing, failed or lack a local user skip the query
                    // entirely, leaving an empty list and description, so the title is just "No
                    // processes found for ".
                    CTLogonSession logonSession = (CTLogonSession) selectedThreatItem;
                    java.util.Optional<CTUser> oUser = logonSession.getLocalUser();
                    // Query only if user is present, incoming  and it is not a login failure
                    if (oUser.isPresent()
                            && !logonSession.isLoginFailure()
                            && logonSession.getDirection() == RelativeDirection.INCOMING) {
                        description = "user: "+oUser.get().getItemName();
                        ProcessQueryConstraints constraints = new ProcessQueryConstraints();
                        constraints.setOsAccountObjectId(oUser.get().getOsAccountId());
                        ZonedDateTime startTime = ((CTLogonSession) selectedThreatItem).getStartTime();
                        
                        // Each bound is optional and set independently in epoch milliseconds; a
                        // session with only a start time is bounded below only, and its
                        // description gains just the start part.
                        if(Objects.nonNull(startTime)) {
                            description += " and start : " + TimestampUtil.formatForDisplay(startTime);
                            constraints.setTimeLowerBound(startTime.toInstant().toEpochMilli());
                        }
                        
                        ZonedDateTime endTime = ((CTLogonSession) selectedThreatItem).getEndTime();
                        if(Objects.nonNull(endTime)) {
                            description += " and end: "+TimestampUtil.formatForDisplay(endTime);
                            constraints.setTimeUpperBound(endTime.toInstant().toEpochMilli());
                        }
                        constraints.setLimit(limit);
                        constraints.setOffset(offset);

                        list = SessionItemsManager.getInstance().getProcessInstance(collectionId, new ProcessQueryConstraints.JSONParamAdaptor(constraints));
                    }
                } else {
                     // For other items, return processes matching for the item.
                     // Multiple queries are made based on the triple(path, arguments, userid) returned by getQueryItems method.
                    List<Triple<String,String, Long>> triples = this.getQueryItems(selectedThreatItem);
                    for(Triple<String,String, Long> triple : triples) {
                        ProcessQueryConstraints constraints = new ProcessQueryConstraints();
                        // The path is lower-cased with an English locale for the query, while the
                        // description below keeps the original case; e.g. the triple
                        // ("C:\Tools\a.exe", "", null) queries path "c:\tools\a.exe" with empty
                        // arguments and no account filter.
                        constraints.setPathNormalized(triple.getLeft().toLowerCase(Locale.ENGLISH));
                        constraints.setArguments((String)triple.getMiddle());
                        // Only a null account id skips the account filter; -1 is applied as a real
                        // constraint.
                        if (triple.getRight() != null) {
                            constraints.setOsAccountObjectId(triple.getRight());
                        }
                        constraints.setLimit(limit);
                        constraints.setOffset(offset);

                        List<CTProcessInstance> _list = SessionItemsManager.getInstance().getProcessInstance(collectionId, new ProcessQueryConstraints.JSONParamAdaptor(constraints));
                        // Note : we do not look for uniqueness for the list. it is possible to get duplicates.
                        list.addAll(_list);
                    }
                    // Joins one fragment per triple with commas, e.g. "path: X, path: Y and
                    // arguments: -k"; an empty triple list gives an empty description.
                    description = triples.stream().map(t -> {
                        String path = t.getLeft();
                        String args = t.getMiddle();
                        if (StringUtils.isBlank(args)) {
                            return String.format("path: %s", path);
                        }
                        return String.format("path: %s and arguments: %s", path, args);
                    }).collect(Collectors.joining(", "));
                }

                // The title depends only on whether any row came back, e.g. an empty result with
                // description "path: X" gives "No processes found for path: X".
                String title = list.size() > 0 ? "Processes for " : "No processes found for ";

                return Optional.of(new Pair<>(title + description, list));

            } catch (Throwable ex) {
                // Any Throwable from the lookups is logged and turned into a present Optional with
                // a fixed message and a new empty list, so callers get neither an exception nor an
                // empty Optional from here.
                LOGGER.error("Error looking up process instances", ex);
                return Optional.of(new Pair<>("An Error occurred while looking up processes", new ArrayList<>()));
            }
        }

 
        /**
         * Takes effect on the next get() call and applies to every query that call makes.
         */
        public void setOffset(Long offset) {
            this.offset = offset;
        }

        public void setLimit(Long limit) {
            this.limit = limit;
        }

        /**
         * Reads the outer object's current selection, so it reflects any change made after this
         * supplier was created.
         */
        public ThreatItem getSelectedThreatItem() {
            return selectedThreatItem;
        }
       
    }
}
