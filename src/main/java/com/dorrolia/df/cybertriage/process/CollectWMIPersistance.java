/*
 * Runs an external WMI persistence tool, whose path comes from the runtime config, against a
 * folder and turns the tool's JSON output into scheduled-task style records. The Builder supplies
 * the Windows version and the folder, which the private constructor places after -t and -p. A
 * process executor is expected to run getCommand() and then call the parser from getOutputParser()
 * with the exit code, error lines and output lines. That parser fills errorDetails,
 * warningMessages and wmiOutputList, so the getters only hold results after the parser has run.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.items.type.CTScheduledTasks;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to run the WMI persistence collection tool.
 * This command collects WMI persistence from given data folder.
 */
public class CollectWMIPersistance extends AbstractCommandImpl{
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectWMIPersistance.class);
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("command_log"); //NON-NLS
    private final List<String> command = new ArrayList<>();
    private final String COLLECTWMIPERSISTANCE_FILEPATH = LocalRuntimeConfigMgr.getRuntimeConfig().getWMIExePath();
    private static final String WMI_NAMESPACE = "namespace";
    private static final String CREATOR_SID = "creatorsid";
    private static final String FILTER_QUERY = "query";
    private static final String CONSUMER_NAME = "name";
    private static final String COMMAND_LINE_TEMPLATE = "commandlinetemplate";
    private static final String DEFAULT_WMI_ACTIONPATH = "/windows/system32/wbem/scrcons.exe"; //Default path if action is script text
    private static final String SCRIPT_TEXT = "scripttext";
    private static final String SCRIPT_FILENAME = "scriptfilename";
    private static final String EXECUTABLE_PATH = "executablepath";
    private static final String BINDING = "binding";
    private static final String FILTER = "filter";
    private static final String CONSUMER = "consumer";
    private static final String CONSUMER_CLASS = "class";

    /**
     * Set only when the tool exits with code 1 and reported error lines; stays null otherwise.
     */
    private String errorDetails;
    /**
     * Set when the tool exits with code 0 but still wrote error lines; output parsing continues in
     * that case.
     */
    private String warningMessages;

    public String getErrorDetails(){
        return errorDetails;
    }

    public String getWarningMessages(){
        return warningMessages;
    }

    /**
     * Returns an unmodifiable snapshot of the records gathered so far; records keep accumulating
     * if the parser runs more than once on this instance.
     */
    public List<Map<String, Object>> getWmiOutputList(){
        return List.copyOf(wmiOutputList);
    }

    @Override
    public Logger getCommandLogger() {
        return CMD_LOGGER;
    }

    @Override
    public Logger getClassLogger() {
        return LOGGER;
    }

    @Override
    public List<String> getCommand() {
        return List.copyOf(command);
    }

    /**
     * Instance field initializers, including the tool path read from LocalRuntimeConfigMgr, run
     * before this body, so the path is ready as the first element. Both builder values are
     * expected to be set, because a null element would make List.copyOf in getCommand throw
     * NullPointerException.
     */
    private CollectWMIPersistance(Builder builder){
        command.add(COLLECTWMIPERSISTANCE_FILEPATH);
        command.add("-t");
        command.add(builder.windowsVersion);
        command.add("-p");
        command.add(builder.folderPath);
    }

    public ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> getOutputParser(){
        return outputParser;
    }


    public static class Builder{
        private String windowsVersion;
        private String folderPath;

        public Builder windowsVersion(String value){
            this.windowsVersion = value;
            return this;
        }

        /**
         * Sets the folder the tool scans, which is passed after -p.
         */
        public Builder filePath(String value){
            this.folderPath = value;
            return this;
        }

        public CollectWMIPersistance build(){
            return new CollectWMIPersistance(this);
        }
    }

    ObjectMapper mapper = new ObjectMapper();
    private List<Map<String, Object>> wmiOutputList = new ArrayList<>();

    /**
     * post processor to handle output or error received from process execution
     */
    private final ManagedProcessExecutor.PostProcessor<Integer, List<String>, List<String>> outputParser = (exitCd, errors, output) ->{

         // Exit code 1 with error text counts as failure: the message is kept and the output is
         // not parsed. Exit code 1 without error text, or any other code, still falls through to
         // output parsing.
         if (exitCd == 1 && errors.isPresent()) {
             errorDetails = getFormattedErrorMessage(errors.get());
             return;
         }else if(exitCd == 0){
             if(errors.isPresent()){
                 warningMessages = getFormattedErrorMessage(errors.get());
             }
         }
         if (output.isPresent()) {
            // Output lines are joined with spaces so that a JSON array printed over several lines
            // is parsed as one document.
            String jsonString = output.get().stream().collect(Collectors.joining(" "));
            // Empty output means nothing was reported, and wmiOutputList is left unchanged.
            if(StringUtils.isEmpty(jsonString)){
                return;
            }
            try {
                // Expects a JSON array of objects. A parse failure throws before any record is
                // built, so this output adds no partial records.
                List<Map<String, Object>> maps = mapper.readValue(jsonString,
                        new TypeReference<List<Map<String, Object>>>(){}
                );

                // Each object becomes at most one record; the return statements inside this lambda
                // skip only the current object.
                maps.forEach(map ->{
                    //Translate the map for our use
                    Map<String, Object> wmiOutput = new HashMap<>();
                    wmiOutput.put(FieldName.SUB_TYPE.toString(), CTScheduledTasks.TriggeredTaskType.WMI_ACTION.toString()); //Add type as WMI_ACTION.

                    // Copying into TreeMaps ordered by CASE_INSENSITIVE_ORDER lets the lowercase
                    // key constants match keys such as Consumer or ScriptText in any letter case.
                    Map<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    caseInsensitiveMap.putAll(map);

                    // A missing consumer, filter or binding section becomes an empty map, so the
                    // later containsKey checks fail instead of throwing; a section that is not a
                    // JSON object fails the Map cast.
                    Map<String, Object> consumerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    Map<String, Object> filterMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    Map<String, Object> bindingMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    //create case insensitive maps for consumer, filter and binding
                    consumerMap.putAll((Map)Objects.requireNonNullElse(caseInsensitiveMap.get(CONSUMER), Map.of()));
                    filterMap.putAll((Map)Objects.requireNonNullElse(caseInsensitiveMap.get(FILTER), Map.of()));
                    bindingMap.putAll((Map)Objects.requireNonNullElse(caseInsensitiveMap.get(BINDING), Map.of()));

                    List<Map<String, String>> actions = new ArrayList<>();
                    Map<String, String> action = new HashMap<>();
                    // Only the first matching source builds the action, checked in this order:
                    // script text, script file name, executable path, command line template.
                    // Script text has no file of its own, so the recorded path is the default
                    // script host.
                    if(consumerMap.containsKey(SCRIPT_TEXT) && StringUtils.isNotEmpty(String.valueOf(consumerMap.get(SCRIPT_TEXT)))){
                        action.put(FieldName.SCRIPT_TEXT.toString(), String.valueOf(consumerMap.get(SCRIPT_TEXT)));
                        action.put(FieldName.PATH.toString(), DEFAULT_WMI_ACTIONPATH);
                        actions.add(action);
                    }
                    else if(consumerMap.containsKey(SCRIPT_FILENAME) && StringUtils.isNotEmpty(String.valueOf(consumerMap.get(SCRIPT_FILENAME)))){
                        action.put(FieldName.PATH.toString(), String.valueOf(consumerMap.get(SCRIPT_FILENAME)));
                        actions.add(action);
                    }

                    else if(consumerMap.containsKey(EXECUTABLE_PATH) && StringUtils.isNotEmpty(String.valueOf(consumerMap.get(EXECUTABLE_PATH)))){
                        action.put(FieldName.PATH.toString(), String.valueOf(consumerMap.get(EXECUTABLE_PATH)));

                        // When an executable path exists, the command line template only supplies
                        // the arguments, and the executable path stays the path.
                        if(consumerMap.containsKey(COMMAND_LINE_TEMPLATE) && StringUtils.isNotEmpty(String.valueOf(consumerMap.get(COMMAND_LINE_TEMPLATE)))){
                            action.put(FieldName.ARGUMENTS.toString(), String.valueOf(consumerMap.get(COMMAND_LINE_TEMPLATE)));
                        }
                        actions.add(action);
                    }

                    else if(consumerMap.containsKey(COMMAND_LINE_TEMPLATE) && StringUtils.isNotEmpty(String.valueOf(consumerMap.get(COMMAND_LINE_TEMPLATE)))){
                        //Always, first token is exe and second token is argument
                        String commandLineTemplate = String.valueOf(consumerMap.get(COMMAND_LINE_TEMPLATE));
                        // Example: for "C:\Tools\a b.exe" -x the second quote is at index 17,
                        // substring gives "C:\Tools\a b.exe with its leading quote, strip removes
                        // that quote, and the arguments become -x after trimming.
                        if(commandLineTemplate.startsWith("\"")){
                            //Contains double quotes for exe part
                            int secondQuote = commandLineTemplate.indexOf('"', commandLineTemplate.indexOf('"') + 1);
                            String path = commandLineTemplate.substring(0, secondQuote);
                            action.put(FieldName.PATH.toString(), StringUtils.strip(path, "\""));
                            action.put(FieldName.ARGUMENTS.toString(), commandLineTemplate.substring(secondQuote + 1).trim());
                        }
                        else{
                            // This splits at the first space, e.g. "a.exe -x -y" gives path
                            // a.exe and arguments "-x -y".
                            String[] pathArgs = commandLineTemplate.split(" ", 2);
                            action.put(FieldName.PATH.toString(), pathArgs[0]);
                            // A template without a space has no arguments, so ARGUMENTS is left
                            // out.
                            if(pathArgs.length > 1){
                                action.put(FieldName.ARGUMENTS.toString(), pathArgs[1]);
                            }
                        }
                        actions.add(action);
                    }
                    wmiOutput.put(FieldName.ACTIONS.toString(), actions);

                    if(actions.isEmpty()){ //Neither script text, script file name, executable path nor command line template
                        return;
                    }
                    
                    //Add the state information. If binding exists then state is enabled else disabled. 
                    if(bindingMap.isEmpty()){
                        wmiOutput.put(FieldName.STATE.toString(), "disabled"); //NON-NLS
                    }
                    else{
                        wmiOutput.put(FieldName.STATE.toString(), "enabled"); //NON-NLS
                    }
                    wmiOutput.put(FieldName.DESCRIPTION.toString(), ""); //No description

                    // The fields below are added only when their key is present, so code reading a
                    // record must allow NAME, TRIGGERS, USER_SID and CONSUMER_TYPE to be absent.
                    if(consumerMap.containsKey(CONSUMER_NAME)){ //Use consumer name
                        wmiOutput.put(FieldName.NAME.toString(),String.valueOf(consumerMap.get(CONSUMER_NAME)));
                    }


                    if(filterMap.containsKey(FILTER_QUERY)){ //Add the query as filter
                        wmiOutput.put(FieldName.TRIGGERS.toString(),String.valueOf(filterMap.get(FILTER_QUERY)));
                    }

                    // Source info always marks the source type as File and carries the top-level
                    // namespace when one is given.
                    Map<String, String> sourceInfo = new HashMap<>();
                    sourceInfo.put(FieldName.SOURCE_TYPE.toString(), "File");
                    if(caseInsensitiveMap.containsKey(WMI_NAMESPACE)){
                       sourceInfo.put(FieldName.WMI_NAMESPACE.toString(), String.valueOf(caseInsensitiveMap.get(WMI_NAMESPACE)));
                    }
                    wmiOutput.put(FieldName.SOURCE_INFO.toString(), sourceInfo);

                    // The creator SID comes from the binding section, not from the consumer.
                    if(bindingMap.containsKey(CREATOR_SID)){
                        wmiOutput.put(FieldName.USER_SID.toString(), String.valueOf(bindingMap.get(CREATOR_SID)));
                    }

                    if(consumerMap.containsKey(CONSUMER_CLASS)){
                        wmiOutput.put(FieldName.CONSUMER_TYPE.toString(), String.valueOf(consumerMap.get(CONSUMER_CLASS)));
                     }

                    // Records go into the shared list that getWmiOutputList copies.
                    wmiOutputList.add(wmiOutput);
                });
            } catch (IOException ex) {
                // Parse errors are only logged and errorDetails is not set, so callers see an
                // unchanged result list.
                LOGGER.error("Error while parsing wmi output", ex); //NON-NLS
            }

        }
    };

}
