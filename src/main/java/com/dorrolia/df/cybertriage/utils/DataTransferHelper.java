package com.dorrolia.df.cybertriage.utils;

import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to handle/ make data transfers reusable and easy 
 */
public class DataTransferHelper {
    private final static Logger _LOGGER = LoggerFactory.getLogger(DataTransferHelper.class);

    /**
     * Reads values from a map and put it in a setter with a default object casting
     * @param <T> type of the value
     * @param field key of the value in the map
     * @param setter receives the value
     * @param defaultValue used when the key is absent
     * @param inputMap map to read from
     */
    @SuppressWarnings("unchecked")
    public static final <T> void mapValue(@Nonnull FieldName field
            , @Nonnull Consumer<T> setter
            , T defaultValue
            , @Nonnull Map<String,Object> inputMap){
        // The unchecked cast is not verified here, so a wrong type usually surfaces in setter as
        // ClassCastException, which is logged, not thrown. The default applies only when the key
        // is absent; a key mapped to null passes null.
        try{
            T value  = (T) inputMap.getOrDefault(field.toString(), defaultValue);
            setter.accept(value);
        }catch(Exception ex){
            getLogger().error("Exception raised. Failed to read value from map. check types. Key {}. default {}, inputMap {}"
                                , field.toString(), defaultValue, inputMap, ex);
        }
    }
    
    // Logger of the calling class, falling back to this class's logger
    private static final Logger getLogger(){
        try{   
            // Index 0 is getLogger, 1 is mapValue, 2 is mapValue's caller. This holds only when
            // getLogger is called directly from a helper invoked by the user class.
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            String klassName = stackTraceElements[2].getClassName();
            Logger LOGGER= LoggerFactory.getLogger(klassName);
            return LOGGER;
        }catch(Throwable t){
            return _LOGGER;
        }
    }
    
    public static final void addLongFieldToMap(Map<String, Object> properties, FieldName fn) {
        // The map must be mutable. "42" and 42 both become 42L, other types are put back
        // unchanged, and an absent or null value leaves the key absent.
        Object inp = properties.remove(fn.toString());
        if(Objects.nonNull(inp)){
            if(inp instanceof String){
                properties.put(fn.toString(), Long.valueOf((String) inp));
            }else if(inp instanceof Number){
                properties.put(fn.toString(), ((Number)inp).longValue());
            }else{
                properties.put(fn.toString(), inp);
            }
        }
    }
    
}
