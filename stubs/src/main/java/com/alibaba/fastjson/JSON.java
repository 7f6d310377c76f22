/*
 * Stand-in for fastjson's com.alibaba.fastjson.JSON, handing the JSON work to Jackson. Written: public
 * fields and bean properties, nulls left out, dates as epoch milliseconds (or "yyyy-MM-dd HH:mm:ss"
 * with WriteDateUseDateFormat), @JSONField(serialize = false) fields/getters skipped, serializers in
 * SerializeConfig.globalInstance used. Read: single quotes and unquoted names accepted, unknown
 * properties ignored, a public field preferred to a setter of the same name, objects and arrays
 * untyped as JSONObject/JSONArray.
 */
package com.alibaba.fastjson;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.Serializers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public abstract class JSON {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static volatile ObjectMapper mapper;
    private static volatile int registered = -1;

    /**
     * Of the features, only WriteDateUseDateFormat and UseSingleQuotes change the output here;
     * others, such as WriteMapNullValue, are ignored, while fastjson applies them (that one writes
     * null fields).
     */
    public static String toJSONString(Object object, SerializerFeature... features) {
        ObjectWriter writer = mapper().writer();
        boolean singleQuotes = false;
        for (SerializerFeature f : features) {
            if (f == SerializerFeature.WriteDateUseDateFormat) {
                writer = writer.with(new SimpleDateFormat(DATE_FORMAT));
            } else if (f == SerializerFeature.UseSingleQuotes) {
                singleQuotes = true;
            }
        }
        try {
            String json = writer.writeValueAsString(object);
            return singleQuotes ? toSingleQuotes(json) : json;
        } catch (JsonProcessingException e) {
            // toJSONString, parseObject and parseArray report failures as IllegalStateException,
            // whereas fastjson throws its own JSONException.
            throw new IllegalStateException("toJSONString error: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String text, Class<T> clazz) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            if (clazz == Map.class || clazz == JSONObject.class) {
                return (T) untyped(mapper().readTree(text));
            }
            return mapper().readValue(text, clazz);
        } catch (IOException e) {
            throw new IllegalStateException("parseObject error: " + e.getMessage(), e);
        }
    }

    public static JSONArray parseArray(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return (JSONArray) untyped(mapper().readTree(text));
        } catch (IOException | ClassCastException e) {
            throw new IllegalStateException("parseArray error: " + e.getMessage(), e);
        }
    }

    private static Object untyped(JsonNode node) {
        if (node.isObject()) {
            JSONObject obj = new JSONObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                obj.put(e.getKey(), untyped(e.getValue()));
            }
            return obj;
        }
        if (node.isArray()) {
            JSONArray array = new JSONArray();
            for (JsonNode n : node) {
                array.add(untyped(n));
            }
            return array;
        }
        // Decimal numbers come back as Double here, while fastjson's default parser features give
        // BigDecimal.
        return mapper().convertValue(node, Object.class);
    }

    /**
     * Rewrites Jackson's double-quoted output with single quotes, escaping quotes inside strings.
     */
    private static String toSingleQuotes(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (!inString) {
                inString = c == '"';
                sb.append(inString ? '\'' : c);
            } else if (c == '\\') {
                char next = json.charAt(++i);
                if (next == '"') {
                    sb.append('"');
                } else {
                    sb.append(c).append(next);
                }
            } else if (c == '"') {
                sb.append('\'');
                inString = false;
            } else {
                sb.append(c == '\'' ? "\\'" : String.valueOf(c));
            }
        }
        return sb.toString();
    }

    /**
     * The mapper, built again when a serializer was added to SerializeConfig.globalInstance
     * (Jackson caches the serializer it finds for a type).
     */
    private static ObjectMapper mapper() {
        int size = SerializeConfig.globalInstance.size();
        if (mapper == null || registered != size) {
            synchronized (JSON.class) {
                ObjectMapper m = new ObjectMapper();
                m.setAnnotationIntrospector(new FastjsonIntrospector());
                m.setSerializerFactory(BeanSerializerFactory.instance.withAdditionalSerializers(new CustomSerializers()));
                m.setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL));
                m.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
                m.disable(SerializationFeature.FAIL_ON_SELF_REFERENCES);
                // A self-reference is written as null, whereas fastjson by default writes a $ref
                // reference to the object.
                m.enable(SerializationFeature.WRITE_SELF_REFERENCES_AS_NULL);
                m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                m.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
                m.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
                m.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
                m.setConfig(m.getDeserializationConfig().with(new SimpleDateFormat(DATE_FORMAT)));
                mapper = m;
                registered = size;
            }
        }
        return mapper;
    }

    /**
     * Maps @JSONField(serialize = false) to "ignored", and lets a public field win over setters
     * of the same property (a setter is ignored, the field named explicitly).
     */
    private static class FastjsonIntrospector extends JacksonAnnotationIntrospector {
        @Override
        public boolean hasIgnoreMarker(AnnotatedMember m) {
            JSONField f = _findAnnotation(m, JSONField.class);
            if (f != null && !f.serialize()) {
                return true;
            }
            if (m instanceof AnnotatedMethod && ((AnnotatedMethod) m).getParameterCount() == 1
                    && m.getName().length() > 3 && m.getName().startsWith("set")) {
                String name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
                try {
                    Field field = m.getDeclaringClass().getField(name);
                    if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                        return true;
                    }
                } catch (NoSuchFieldException e) {
                    // no such public field: the setter is used
                }
            }
            return super.hasIgnoreMarker(m);
        }

        @Override
        public PropertyName findNameForSerialization(Annotated a) {
            return publicField(a) ? PropertyName.USE_DEFAULT : super.findNameForSerialization(a);
        }

        @Override
        public PropertyName findNameForDeserialization(Annotated a) {
            return publicField(a) ? PropertyName.USE_DEFAULT : super.findNameForDeserialization(a);
        }

        private static boolean publicField(Annotated a) {
            return a instanceof AnnotatedField && Modifier.isPublic(((AnnotatedField) a).getModifiers())
                    && a.getAnnotation(JSONField.class) == null;
        }
    }

    /**
     * Serializers registered in SerializeConfig.globalInstance, and dates as fastjson writes them.
     */
    private static class CustomSerializers extends Serializers.Base {
        @Override
        public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type, BeanDescription beanDesc) {
            final ObjectSerializer custom = SerializeConfig.globalInstance.get(type.getRawClass());
            if (custom != null) {
                return new JsonSerializer<Object>() {
                    @Override
                    public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                        JSONSerializer serializer = new JSONSerializer(new SerializeWriter());
                        custom.write(serializer, value, gen.getOutputContext().getCurrentName(), value.getClass(), 0);
                        gen.writeRawValue(serializer.out.toString());
                    }
                };
            }
            if (Date.class.isAssignableFrom(type.getRawClass())) {
                return new JsonSerializer<Date>() {
                    @Override
                    public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                        if (provider.isEnabled(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)) {
                            gen.writeNumber(value.getTime());
                        } else {
                            gen.writeString(new SimpleDateFormat(DATE_FORMAT).format(value));
                        }
                    }
                };
            }
            return null;
        }
    }
}
