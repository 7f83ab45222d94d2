/*
 * Flags processes, startup items and scheduled-task actions whose command lines disable, delete or
 * resize volume shadow copies or delete the backup catalog. The program's file name is looked up
 * in a fixed table. The table holds, for each program, an ordered list of rules, and each rule is
 * a set of key phrases plus an analysis result type. The arguments are normalized and searched for
 * the phrases. The first rule that matches adds one NOTABLE analysis result to the item. The
 * module keeps no state between items, and its startUp and shutdown do nothing.
 */
package com.dorrolia.df.cybertriage.pipeline.modules;

import com.dorrolia.df.cybertriage.core.datamodel.CTScore;
import com.dorrolia.df.cybertriage.core.items.AnalysisResultsManager;
import com.dorrolia.df.cybertriage.core.items.type.Action;
import com.dorrolia.df.cybertriage.core.items.type.CTAnalysisResult;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.core.items.type.CTStartupItems;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.pipeline.Context;
import com.dorrolia.df.cybertriage.pipeline.Result;
import com.dorrolia.df.cybertriage.pipeline.exception.ModuleInitializeException;
import com.dorrolia.df.cybertriage.utils.ArgsUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataChangeOrDeleteDetectionModule implements com.dorrolia.df.cybertriage.pipeline.Module{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DataChangeOrDeleteDetectionModule.class.getName());   
    
    @Override
    public void startUp(Context context) throws ModuleInitializeException {
    }

    @Override
    public Result process(ThreatItem threatItem) {
        // Each supported item type supplies a file name and optional arguments. Items of any other
        // type, or items without arguments, are left unchanged.
        if (threatItem instanceof CTProcessInstance) {
            CTProcessInstance processInstance = (CTProcessInstance) threatItem;
            String fileName = processInstance.getFileName();
            // The file name must equal a table key exactly, because the lookup is a plain string
            // set lookup. Arguments are needed because matching runs on them.
            if (getExeFileNames().contains(fileName) && processInstance.getArguments().isPresent()) {
                // The boolean result only stops the scan early. Every path through process returns
                // SUCCESS whether or not a result was added.
                if (checkProgramArgsAndApplyAnalysisResults(fileName, processInstance.getArguments().get(), processInstance)) {
                    return Result.SUCCESS;
                }
            }
        } else if (threatItem instanceof CTStartupItems) {
            CTStartupItems startupItem = (CTStartupItems) threatItem;
            String fileName = startupItem.getFileName();
            if (getExeFileNames().contains(fileName) && startupItem.getArguments().isPresent()) {
                if (checkProgramArgsAndApplyAnalysisResults(fileName, startupItem.getArguments().get(), startupItem)) {
                    return Result.SUCCESS;
                }
            }
        } else if (threatItem instanceof CTScheduledTasks) {
            CTScheduledTasks scheduledTask = (CTScheduledTasks) threatItem;
            // A scheduled task is checked action by action, in list order.
            if (scheduledTask.getActions().isPresent()) {
                List<Action> actions = scheduledTask.getActions().get();
                for (Action action : actions) {
                    String fileName = action.getFileName();
                    if (getExeFileNames().contains(fileName) && action.getArguments().isPresent()) {
                        // The first matching action adds one result to the task and ends the scan,
                        // so later actions of the same task are not checked even if they would
                        // match.
                        if (checkProgramArgsAndApplyAnalysisResults(fileName, action.getArguments().get(), scheduledTask)) {
                            return Result.SUCCESS;
                        }
                    }
                }
            }
        }
        return Result.SUCCESS;
    }


    /**
     * Adds at most one analysis result, using the matched rule's type, its score and its
     * description, which is empty for every rule in the table. It returns whether a result was
     * added so callers can stop.
     */
    private boolean checkProgramArgsAndApplyAnalysisResults(String fileName, String arguments, ThreatItem item) {
        Optional<ProgramArgAnalysisResultMetaData> metaDataMatch = checkProgramArgs(fileName, arguments);
        if (metaDataMatch.isPresent()) {
            AnalysisResultsManager.getInstance().addAnalysisResultToThreatItem(item, metaDataMatch.get().analysisResultType, metaDataMatch.get().score, metaDataMatch.get().analysisResultDesc);
            return true;
        }
        return false;
    }


    /**
     * Given program name and arguments, check list of metadata
     * which holds imp strings for specific programs and returns
     * a metadata object back.
     * 
     * @param fileName Process name
     * @param arguments Arguments
     * @return <code>ProgramArgAnalysisResultMetaData</code> which is required to addd any analysis artfiact
     */
    Optional<ProgramArgAnalysisResultMetaData> checkProgramArgs(String fileName, String arguments){
        // Precondition: the file name must be a table key, because the map gives null for unknown
        // names and the loop would then fail. Every caller in process checks getExeFileNames
        // first.
        List<ProgramArgAnalysisResultMetaData> metaDatalist = getExeCommandMapping().get(fileName);
        // Rules are tried in table order and the first match wins. For example, if a cmd.exe
        // command line holds both a shadow-delete phrase and a catalog-delete phrase, only
        // VOLUME_SHADOW_DELETED is added, because that rule comes before the catalog rule.
        for (ProgramArgAnalysisResultMetaData programArgAnalysisResultMetaData : metaDatalist) {
            if (programArgAnalysisResultMetaData.isArgumentsPresent(arguments)) {
                return Optional.of(programArgAnalysisResultMetaData);
            }
        }
        
        // No phrase from any of the program's rules occurs in the normalized arguments.
        return Optional.empty();        
    }
    

    
    @Override
    public void shutdown() {
    }
    
    
    /**
     * The key set of the fixed table: the only program file names this module inspects.
     */
    Set<String> getExeFileNames(){
        return EXE_ARG_MAPPING.keySet();
    }
    
    
    /**
     * Returns the same fixed table that checkProgramArgs reads its rules from.
     */
    Map<String, List<ProgramArgAnalysisResultMetaData>> getExeCommandMapping(){
        return EXE_ARG_MAPPING;
    }

    
       
    //class to store metadata about arguments and analysis object details
    static class ProgramArgAnalysisResultMetaData{
        /**
         * Key phrases; a match on any one of them is enough for this rule.
         */
        final List<String> arguments;
        final CTAnalysisResult.CTAnalysisResultType analysisResultType;
        final String analysisResultDesc;
        /**
         * Every rule uses the same NOTABLE score, whatever its result type.
         */
        final CTScore score = CTScore.NOTABLE;
        
        ProgramArgAnalysisResultMetaData(List<String> arguments, CTAnalysisResult.CTAnalysisResultType analysisResultType, String analysisResultDesc) {
            this.arguments = arguments;
            this.analysisResultType = analysisResultType;
            this.analysisResultDesc = analysisResultDesc;
        }
        
        
        /**
         * Does a plain substring test of each phrase against the normalized arguments. The phrases
         * are written without spaces, and the ones for cmd.exe and powershell.exe include the
         * inner program's name, so matching only works if normalization puts the input into that
         * same form. For example, if a cmd.exe argument string normalizes to text containing
         * "vssadmin.exedeleteshadow", the VOLUME_SHADOW_DELETED rule matches.
         */
        boolean isArgumentsPresent(String inpArgs){
            //normalize the input arguments before matching
            String _inpArgs = ArgsUtil.normalizeArgs(inpArgs);
            
            // Phrases are tried in list order, and the method returns on the first one found.
            for (String argString : this.arguments) {
                if (_inpArgs.contains(argString)) {
                    return true;
                }
            }
            
            return false;
        }
    }
    
    
    /**
     * Map of programs to its metadata details. metadata will have the key phrases
     * we want to look for in the program arguments, so if any of the key phrases
     * match then that is bad and applicable analysis result will be added
     */
    final Map<String, List<ProgramArgAnalysisResultMetaData>> EXE_ARG_MAPPING = 
        ImmutableMap.<String, List<ProgramArgAnalysisResultMetaData>>builder()
                    .put("sc.exe", 
                            ImmutableList.of(
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("configvssstart=disabled"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_DISABLED, 
                                            ""))                            
                    )
                    .put("cmd.exe", 
                            ImmutableList.of(
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("sc.execonfigvssstart=disabled","scconfigvssstart=disabled"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_DISABLED, 
                                            ""), 
                                    
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("vssadmin.exedeleteshadow","vssadmindeleteshadow", "wmic.exeshadowcopydelete","wmicshadowcopydelete"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_DELETED, 
                                            ""),                                    
                                    
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("vssadmin.exeresizeshadowstorage", "vssadminresizeshadowstorage"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_STORAGE_SIZE_CHANGED, 
                                            ""),    
                                    
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("wbadmin.exedeletecatalog", "wbadmindeletecatalog"), 
                                            CTAnalysisResult.CTAnalysisResultType.BACKUP_CATALOG_DELETED, 
                                            "")                                    
                            )
                    )
                    .put("powershell.exe", 
                            ImmutableList.of(
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("sc.execonfigvssstart=disabled","scconfigvssstart=disabled"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_DISABLED, 
                                            ""),                                    
                            
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("vssadmin.exedeleteshadow","vssadmindeleteshadow", "wmic.exeshadowcopydelete","wmicshadowcopydelete"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_DELETED, 
                                            ""),                                    
                                    
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("vssadmin.exeresizeshadowstorage", "vssadminresizeshadowstorage"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_STORAGE_SIZE_CHANGED, 
                                            ""),  
                                    
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("wbadmin.exedeletecatalog", "wbadmindeletecatalog"), 
                                            CTAnalysisResult.CTAnalysisResultType.BACKUP_CATALOG_DELETED, 
                                            "")                                    
                            )
                    )
                    .put("vssadmin.exe", 
                            ImmutableList.of(
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("deleteshadow","deleteshadowstorage"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_DELETED, 
                                            ""),                                    
                                    
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("resizeshadowstorage"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_STORAGE_SIZE_CHANGED, 
                                            "")
                            )
                    )
                    .put("wbadmin.exe", 
                            ImmutableList.of(
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("deletecatalog"), 
                                            CTAnalysisResult.CTAnalysisResultType.BACKUP_CATALOG_DELETED, 
                                            "")
                            )
                    )
                    .put("wmic.exe", 
                            ImmutableList.of(
                                    new ProgramArgAnalysisResultMetaData(
                                            ImmutableList.of("shadowcopydelete"), 
                                            CTAnalysisResult.CTAnalysisResultType.VOLUME_SHADOW_DELETED, 
                                            "")                                    
                            )
                    )
                    .build();
}
