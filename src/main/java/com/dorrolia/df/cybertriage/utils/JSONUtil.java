/*
 * Converts JSON text into plain Java collections and back. The public string methods check the
 * first token, then hand the open parser to the private recursive toList and toMap. These call
 * each other for nested arrays and objects, and each consumes tokens up to its own matching close.
 * Objects become insertion-ordered maps, booleans become Boolean, whole numbers Long, fractions
 * BigDecimal and strings String, while JSON nulls and other tokens are skipped. Serialization back
 * to text uses Jackson's ObjectMapper.
 */
package com.dorrolia.df.cybertriage.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtil.class);

    // Convert Json response to Java List Array.
    public static List<Object> toList(String jsonString) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        try (JsonParser jsonParser = jsonFactory.createParser(jsonString)) {
            // Anything other than an array at the top level is rejected with IllegalStateException
            // rather than IOException; this includes an empty string, which yields no first token.
            if (jsonParser.nextToken() != JsonToken.START_ARRAY) {
                throw new IllegalStateException("Expected content to be an array");
            }
            return toList(jsonParser);
        }
    }

    /**
     * Converts JSON string to Map.
     *
     * @param jsonString
     *
     * @return Map representation of the Json object.
     *
     * @throws IOException
     */
    public static Map<String, Object> toMap(String jsonString) throws IOException {
        // Blank or null input gives an immutable empty map, so callers must not add to the result
        // in that case.
        if (StringUtils.isBlank(jsonString)) {
            return Collections.EMPTY_MAP;
        }

        JsonFactory jsonFactory = new JsonFactory();
        try (JsonParser jsonParser = jsonFactory.createParser(jsonString)) {
            if (jsonParser.nextToken() != JsonToken.START_OBJECT) {
                throw new IllegalStateException("Expected content to be an object. found " + jsonString);
            }
            return toMap(jsonParser);
        }
    }

    private static List<Object> toList(JsonParser jsonParser) throws IOException {
        List<Object> theList = new ArrayList<>();
        // Entered with the parser on START_ARRAY. Each pass advances one token, and the recursive
        // calls read nested containers in full, so the next END_ARRAY seen belongs to this array.
        // VALUE_NULL falls to default and is dropped, so [1,null] gives [1].
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            switch (jsonParser.currentToken()) {
                case VALUE_FALSE:
                    theList.add(new Boolean(false));
                    break;
                case VALUE_TRUE:
                    theList.add(new Boolean(true));
                    break;
                case VALUE_STRING:
                    theList.add(jsonParser.getValueAsString());
                    break;
                case VALUE_NUMBER_FLOAT:
                    theList.add(jsonParser.getDecimalValue());
                    break;
                case VALUE_NUMBER_INT:
                    theList.add(jsonParser.getLongValue());
                    break;
                case START_OBJECT:
                    theList.add(toMap(jsonParser));
                    break;
                case START_ARRAY:
                    theList.add(toList(jsonParser));
                    break;
                default:
                    break;
            }
        }
        return theList;
    }

    private static Map<String, Object> toMap(JsonParser jsonParser) throws IOException {
        Map<String, Object> objMap = new LinkedHashMap<>();
        // nextToken lands on a FIELD_NAME and nextValue then moves to its value, so currentName
        // still gives the key. A null value is skipped, leaving the key absent, and a repeated key
        // keeps the later value.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            JsonToken token = jsonParser.nextValue();

            switch (token) {
                case VALUE_FALSE:
                    objMap.put(jsonParser.currentName(), false);
                    break;
                case VALUE_TRUE:
                    objMap.put(jsonParser.currentName(), true);
                    break;
                case VALUE_STRING:
                    objMap.put(jsonParser.currentName(), jsonParser.getValueAsString());
                    break;
                case VALUE_NUMBER_FLOAT:
                    objMap.put(jsonParser.currentName(), jsonParser.getDecimalValue());
                    break;
                case VALUE_NUMBER_INT:
                    objMap.put(jsonParser.currentName(), jsonParser.getLongValue());
                    break;
                case START_OBJECT:
                    objMap.put(jsonParser.currentName(), toMap(jsonParser));
                    break;
                case START_ARRAY:
                    objMap.put(jsonParser.currentName(), toList(jsonParser));
                    break;
                default:
                    break;
            }
        }
        return objMap;
    }

    /**
     * Converts map into Json string.
     *
     * @param inp Value map to convert into JSON
     *
     * @return returns the json string.
     */
    public static String toString(Map<String, Object> inp) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(inp);
            return json;
        } catch (JsonProcessingException e) {
            // On a serialization failure this falls back to Map.toString, which is not JSON; for
            // example, it returns {a=1}.
            return inp.toString();
        }
    }
}
