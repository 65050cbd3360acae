/*
 * Records one change to one event field as old and new values with an ADDED, REMOVED or MODIFIED
 * type. It converts maps from Field to lists of changes to and from JSON through one shared
 * Jackson ObjectMapper. The first static block registers JodaModule and builds the Map<Field,
 * List<Mod>> type that fromJson reads with. The second registers handlers that write a Field as
 * its name and read a name back through Field.lookup, both as values and as map keys. Fields
 * register themselves by name when constructed, so lookup finds only the predefined constants.
 */
package com.teltario.sitd.pkgevent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdKeyDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class Mod<T> {

    /**
     * Shared by every call. Jackson's ObjectMapper may be used from several threads once
     * configured, and all configuration happens in the static blocks.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static JavaType javaType;

    static {
        mapper.registerModule(new JodaModule());
        // Built once, so fromJson gives Jackson the element type Mod instead of reading entries as
        // plain maps.
        javaType = TypeFactory.defaultInstance().constructType(new TypeReference<Map<Field, List<Mod>>>() {
        });
    }

    static {
        SimpleModule mod = new SimpleModule("Field", new Version(0, 1, 0, null, null, null));
        mod.addDeserializer(Field.class, new StdDeserializer<Field>(Field.class) {

            @Override
            public Field deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException, JsonProcessingException {

                // An unregistered name gives null rather than an error, so unknown fields read
                // back as null.
                return Field.lookup(jsonParser.getText());
            }
        });
        mod.addSerializer(new StdSerializer<Field>(Field.class) {

            @Override
            public void serialize(Field value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
                // Writes only the name, which lookup maps back to the same constant.
                jgen.writeString(value.name);

            }
        });

        mod.addKeyDeserializer(Field.class, new StdKeyDeserializer(Field.class) {

            @Override
            protected Object _parse(String key, DeserializationContext ctxt) throws Exception {
                return Field.lookup(key);
            }

        });
        mod.addKeySerializer(Field.class, new JsonSerializer<Field>() {

            @Override
            public void serialize(Field value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
                jgen.writeFieldName(value.name);
            }

        });

        mapper.registerModule(mod);
    }

    public static enum Type {
        ADDED, REMOVED, MODIFIED
    }

    /**
     * value could be any type.
     */
    public final T oldValue;

    /**
     * value could be any type.
     */
    public final T newValue;

    /**
     * value could only be the predefined, though.
     */
    public final Field<T> field;
    public final Type type;

    public Mod(Field<T> f, T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.field = f;
        // Derives the type from which values are present: both gives MODIFIED, only new gives
        // ADDED, only old gives REMOVED. For example, (TITLE, null, "x") is ADDED.
        type = newValue != null ? (oldValue != null ? Type.MODIFIED : Type.ADDED) : (oldValue != null ? Type.REMOVED : null);

        // Both values null gives no type, so construction fails.
        if (type == null) {

            throw new IllegalArgumentException("old value and new value cannot both be null!");
        }
    }

    @SuppressWarnings("unchecked")
    @JsonCreator
    public Mod(@JsonProperty("field") Field<T> field, @JsonProperty("oldValue") T oldValue, @JsonProperty("newValue") T newValue, @JsonProperty("type") Type type) {
        super();
        this.field = field;
        // JodaModule writes a LocalDate as [year, month, day]. Each value is checked on its own,
        // so either may be null.
        if (oldValue instanceof ArrayList) {
            // The list must hold at least three Integers, read as year, month and day; a shorter
            // list throws IndexOutOfBoundsException.
            ArrayList<Integer> old = (ArrayList<Integer>) oldValue;
            this.oldValue = (T) new LocalDate(old.get(0), old.get(1), old.get(2));
        } else {
            this.oldValue = oldValue;
        }
        if (newValue instanceof ArrayList) {
            ArrayList<Integer> date = (ArrayList<Integer>) newValue;
            this.newValue = (T) new LocalDate(date.get(0), date.get(1), date.get(2));
        } else {
            this.newValue = newValue;
        }
        this.type = type;
    }

    public static class Field<T> {
        /**
         * Declared above the constants so it already exists when their constructors call put.
         * Placed below them, it would still be null during their initialization.
         */
        private static HashMap<String, Field> reg = new HashMap<String, Field>();
        public static Field<String> TITLE = new Field<String>("title");
        public static Field<Long> START_TIME = new Field<Long>("start_time");
        public static Field<Long> END_TIME = new Field<Long>("end_time");
        public static Field<String> LOCATION = new Field<String>("location");
        public static Field<String> DESCRIPTION = new Field<String>("description");
        public static Field<String> ATTENDEE = new Field<String>("attendee");
        public static Field<LocalDate> START_DATE = new Field<LocalDate>("start_date");
        public static Field<LocalDate> END_DATE = new Field<LocalDate>("end_date");

        public final String name;

        /**
         * Returns null for names never registered. The raw Field return type leaves the cast to
         * callers.
         */
        public static Field lookup(String name) {
            return reg.get(name);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Private, so only the constants above register themselves. A second Field with the same
         * name would replace the first in reg.
         */
        private Field(String name) {
            this.name = name;
            reg.put(name, this);
        }
    }

    public static String toJson(Map<Field, List> m) {
        try {
            // Jackson's checked processing errors are rethrown wrapped in RuntimeException.
            return mapper.writeValueAsString(m);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<Field, List> fromJson(String s) {
        try {
            // Reads with the prebuilt javaType, so list entries come back as Mod through its
            // @JsonCreator constructor. IO and parse errors are rethrown wrapped in
            // RuntimeException.
            return mapper.readValue(s, javaType);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
