package kd.tmc.bei.example;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.apache.commons.codec.digest.DigestUtils;

import imagesystem.ImageSystemServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.MemStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.gateway.MemBank;

/**
 * The start: does the host's part. Loads a data file into the store, calls one class of the project
 * and prints the result and the records that changed, as JSON.
 *
 * <pre>
 * op       SERVICE   ENTITY DATA [--op KEY] [--validators A,B] [--ids 1,2] [--var NAME=VALUE]... [--new]
 * validate VALIDATOR ENTITY DATA [--op KEY] [--ids 1,2] [--var NAME=VALUE]... [--new]
 * task     TASK      DATA [--param NAME=VALUE]...   (a VALUE "[1,2]" is a list of ids)
 * convert  PLUGIN    DATA (the "$convert" section: {"source": E, "target": E, "records": [targets], "links": {"targetId": [sourceIds]}})
 * call     CLASS     METHOD DATA [ARG]... [--with ARG...]   (an ARG is JSON, read as the declared type, a whole number
 *                    untyped as Long; "@entity" or "@entity:1,2" loads records, also as a value inside JSON; --with: the
 *                    arguments of the constructor; a form view is a list view {"billFormId": E, "pageCache": {..}}, so
 *                    is an event's source given so; a void method prints its arguments and the constructor's after it)
 * </pre>
 * A class name may leave out the leading "kd.tmc.bei.business.".
 */
public class Start {

    /** How the JSON arguments are read: as the types declared, records by "@entity:id", whole numbers untyped as Long. */
    private static final ParserConfig ARGS = new ParserConfig();

    static {
        // a record inside a result prints as its values
        SerializeConfig.getGlobalInstance().put(DynamicObject.class,
                (ObjectSerializer) (serializer, object, fieldName, fieldType, features) -> serializer.write(MemStore.toJson(object)));
        // a list view prints as it is given: its entity and its page cache
        SerializeConfig.getGlobalInstance().put(ListView.class, (ObjectSerializer) (serializer, object, fieldName, fieldType, features) ->
                serializer.write(new JSONObject(true).fluentPut("billFormId", ((ListView) object).getBillFormId())
                        .fluentPut("pageCache", ((ListView) object).pageCacheValues())));
        // a record inside a JSON argument: "@entity:id"
        ARGS.putDeserializer(DynamicObject.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                // The reference comes as a JSON string. A JSON null gives null and loads nothing.
                Object ref = parser.parse();
                // Goes through argument as "@entity:id", so the text must start with "@". With no
                // matching record the field is null.
                return ref == null ? null : (T) argument(ref.toString(), DynamicObject.class, type);
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LITERAL_STRING;
            }
        });
        // a value where no type is declared: a whole number is a Long, as the store's ids are, also a map's key;
        // an event's source {"billFormId": E} is a list view
        ARGS.putDeserializer(Object.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                // longs turns every Integer in the parsed value, nested ones too, into a Long.
                Object value = longs(parser.parse(fieldName));
                // A colon after the value means it was a map key. A numeric key string becomes a
                // Long so it matches the store's ids. The pattern allows at most 18 digits, which
                // always fits a long: "-42" becomes -42L, while "007" and "1.5" stay strings.
                if (value instanceof String && parser.lexer.token() == JSONToken.COLON && ((String) value).matches("0|-?[1-9]\\d{0,17}")) {
                    return (T) Long.valueOf((String) value);
                }
                // Only a value under the key "source" that carries "billFormId" becomes a list
                // view; any other object stays a JSONObject.
                if ("source".equals(fieldName) && value instanceof JSONObject && ((JSONObject) value).containsKey("billFormId")) {
                    return (T) JSON.parseObject(value.toString(), ListView.class, ARGS);
                }
                return (T) value;
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        });
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: op|validate|task|convert|call CLASS ... DATA.json [options]");
            System.exit(2);
        }
        // DisableCircularReferenceDetect prints a repeated object in full rather than as "$ref".
        // WriteMapNullValue keeps null entries, which is how "changed" marks a deleted record.
        System.out.println(JSON.toJSONString(run(args), SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.WriteMapNullValue));
    }

    /** Runs one call as main does and returns what it prints. */
    public static JSONObject run(String... args) throws Exception {
        String kind = args[0];
        Class<?> type = Class.forName(className(args[1]));
        // Task and convert take only CLASS and DATA, so the data file is the third argument; the
        // other kinds have an entity or a method name before it.
        int dataIndex = "task".equals(kind) || "convert".equals(kind) ? 2 : 3;
        // Order matters: the store is reset and loaded, the bank is seeded, then the context and
        // the operations are set up, all before any record is loaded for the call. OrderedField
        // keeps the file's key order.
        MemStore store = MemStore.reset();
        store.load(JSON.parseObject(Files.readString(Paths.get(args[dataIndex])), Feature.OrderedField));
        MemBank.seed(store);
        context(store);
        operations(store);
        Map<String, List<String>> options = options(Arrays.copyOfRange(args, dataIndex + 1, args.length));
        // the records an operation or a validator is handed, taken out of the store with --new, before the snapshot
        DynamicObject[] rows = "op".equals(kind) || "validate".equals(kind) ? records(args[2], options) : null;
        OperateOption option = operateOption(options);
        // The snapshot is taken after --new has taken the rows out of the store, so when the call
        // saves them they are reported as added.
        JSONObject before = store.dump();
        // Stopped in finally, so a call that throws does not leave it running.
        ImageSystemServer imageSystem = ImageSystemServer.start(store.section("imagesystem"));
        Object result;
        try {
            result = toJson(switch (kind) {
                // The operation key defaults to "op" when --op is not given.
                case "op" -> OperationServiceHelper.run(args[2], option(options, "op", "op"), rows, option,
                        (AbstractTmcBizOppService) newInstance(type), validators(options));
                case "validate" -> validate((AbstractValidator) newInstance(type), args[2], rows, option(options, "op", "op"), option);
                case "task" -> task((AbstractTask) newInstance(type), options);
                case "convert" -> convert((AbstractConvertPlugIn) newInstance(type));
                // The method gets everything after DATA, including --with and the constructor's
                // arguments.
                case "call" -> call(type, args[2], Arrays.asList(args).subList(dataIndex + 1, args.length));
                default -> throw new IllegalArgumentException("unknown kind " + kind);
            });
        } finally {
            if (imageSystem != null) {
                imageSystem.stop();
            }
        }
        // Only op and validate report variables. This relies on the result being the JSON object
        // that toJson makes of an OperationResult.
        if (rows != null) {
            // the option's variables that the run set (or changed) for the one that called it
            Map<String, String> given = operateOption(options).getVariables();
            JSONObject variables = new JSONObject(true);
            option.getVariables().forEach((name, value) -> {
                if (!Objects.equals(value, given.get(name))) {
                    variables.put(name, value);
                }
            });
            ((JSONObject) result).put("variables", variables);
        }
        JSONObject out = new JSONObject(true);
        out.put("result", result);
        // A second dump, compared with the snapshot taken before the call.
        out.put("changed", changes(before, store.dump()));
        return out;
    }

    private static String className(String name) {
        // "opservice.X" becomes "kd.tmc.bei.business.opservice.X"; a name starting with "kd." is
        // used as it is.
        return name.startsWith("kd.") ? name : "kd.tmc.bei.business." + name;
    }

    private static void context(MemStore store) {
        RequestContext ctx = new RequestContext();
        // The context section and its "user" and "org" keys are optional; a missing one leaves the
        // RequestContext's own value.
        if (store.section("context") instanceof JSONObject) {
            JSONObject c = (JSONObject) store.section("context");
            if (c.containsKey("user")) {
                ctx.setCurrUserId(c.getLongValue("user"));
            }
            if (c.containsKey("org")) {
                ctx.setOrgId(c.getLongValue("org"));
            }
        }
        RequestContext.set(ctx);
    }

    /** Registers the operations that the data file names: {"entity.opkey": {"service": C, "validators": [V]}};
     *  an operation given without a service only describes its parameters. */
    private static void operations(MemStore store) throws ClassNotFoundException {
        // Without an operations section nothing is registered.
        if (!(store.section("operations") instanceof JSONObject)) {
            return;
        }
        for (Map.Entry<String, Object> e : ((JSONObject) store.section("operations")).entrySet()) {
            JSONObject def = (JSONObject) e.getValue();
            // An entry without "service" registers nothing.
            if (def.getString("service") == null) {
                continue;
            }
            // Classes are resolved now, so a wrong name fails before the call runs. Each supplier
            // call makes a fresh service or validator.
            Class<?> service = Class.forName(className(def.getString("service")));
            List<Supplier<AbstractValidator>> validators = new ArrayList<>();
            for (Object v : def.getJSONArray("validators") == null ? new JSONArray() : def.getJSONArray("validators")) {
                Class<?> vt = Class.forName(className(v.toString()));
                validators.add(() -> (AbstractValidator) newInstance(vt));
            }
            // The key splits at its last dot: "bei_bankpaybill.pay" gives entity "bei_bankpaybill"
            // and key "pay". A key without a dot throws StringIndexOutOfBoundsException.
            int dot = e.getKey().lastIndexOf('.');
            OperationServiceHelper.register(e.getKey().substring(0, dot), e.getKey().substring(dot + 1),
                    () -> (AbstractTmcBizOppService) newInstance(service), validators);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            // Only a no-argument constructor is used. Any reflective failure becomes an
            // IllegalStateException.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> options(String[] args) {
        Map<String, List<String>> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                // A "--name" at the end or before another "--" is a flag valued "true"; otherwise
                // it takes the next argument. ["--new", "--ids", "1,2"] gives new=[true] and
                // ids=[1,2]. Repeated names collect into one list, and words not starting with
                // "--" are skipped.
                boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
                options.computeIfAbsent(args[i].substring(2), k -> new ArrayList<>()).add(flag ? "true" : args[++i]);
            }
        }
        return options;
    }

    private static String option(Map<String, List<String>> options, String name, String defaultValue) {
        List<String> values = options.get(name);
        // Only the first value counts when an option repeats.
        return values == null ? defaultValue : values.get(0);
    }

    private static OperateOption operateOption(Map<String, List<String>> options) {
        OperateOption option = OperateOption.create();
        for (String var : options.getOrDefault("var", new ArrayList<>())) {
            // Splits at the first '=', so a value may contain '='. A --var without '=' throws
            // StringIndexOutOfBoundsException.
            int eq = var.indexOf('=');
            option.setVariableValue(var.substring(0, eq), var.substring(eq + 1));
        }
        return option;
    }

    /**
     * The records handed to an operation: those named by --ids, else all of the entity; with --new handed over as
     * new ones, not yet saved (as an import does).
     */
    private static DynamicObject[] records(String entity, Map<String, List<String>> options) {
        String ids = option(options, "ids", null);
        // Without --ids every record of the entity is taken. Ids are trimmed and parsed as Long,
        // so "1, 2" gives [1L, 2L] and a non-number throws NumberFormatException.
        Object[] pks = ids == null ? MemStore.get().records(entity).stream().map(DynamicObject::getPkValue).toArray()
                : Arrays.stream(ids.split(",")).map(s -> Long.parseLong(s.trim())).toArray();
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        // Deleting the rows and clearing the from-database flag makes a later save insert them as
        // new records.
        if (options.containsKey("new")) {
            for (DynamicObject row : rows) {
                MemStore.get().delete(entity, row.getPkValue());
                row.getDataEntityState().setFromDatabase(false);
            }
        }
        return rows;
    }

    private static List<AbstractValidator> validators(Map<String, List<String>> options) throws ClassNotFoundException {
        List<AbstractValidator> validators = new ArrayList<>();
        // An absent option splits into [""]. Blank names are skipped, so "A,,B" gives two
        // validators.
        for (String name : option(options, "validators", "").split(",")) {
            if (!name.isBlank()) {
                validators.add((AbstractValidator) newInstance(Class.forName(className(name.trim()))));
            }
        }
        return validators;
    }

    /** Runs a validator alone: the records it lets pass are those done. */
    private static Object validate(AbstractValidator validator, String entity, DynamicObject[] rows, String op, OperateOption option) {
        OperationResult result = new OperationResult();
        // Every row the validator lets through is recorded as a success.
        OperationServiceHelper.validate(entity, op, rows, option, List.of(validator), result)
                .forEach(row -> result.getSuccessPkIds().add(row.getPkValue()));
        return result;
    }

    private static Object task(AbstractTask task, Map<String, List<String>> options) {
        Map<String, Object> params = new HashMap<>();
        for (String p : options.getOrDefault("param", new ArrayList<>())) {
            int eq = p.indexOf('=');
            String value = p.substring(eq + 1);
            // a JSON array of ids is handed over as a list of ids
            params.put(p.substring(0, eq), value.startsWith("[") ? JSON.parseArray(value, Long.class) : value);
        }
        task.execute(RequestContext.get(), params);
        // The task's effect shows only under "changed".
        return "done";
    }

    private static Object call(Class<?> type, String method, List<String> all) throws Exception {
        int with = all.indexOf("--with");
        // Arguments before --with go to the method, those after it to the constructor.
        List<String> args = with < 0 ? all : all.subList(0, with);
        for (Method m : type.getMethods()) {
            // Overloads are told apart only by their count; with two matches, whichever getMethods
            // lists first is used.
            if (m.getName().equals(method) && m.getParameterCount() == args.size()) {
                List<Object> withValues = new ArrayList<>();
                // A static method needs no instance, and --with is then ignored.
                Object target = Modifier.isStatic(m.getModifiers()) ? null
                        : with < 0 ? newInstance(type) : construct(type, all.subList(with + 1, all.size()), withValues);
                Object[] values = new Object[args.size()];
                Type[] types = m.getGenericParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    values[i] = argument(args.get(i), m.getParameterTypes()[i], types[i]);
                }
                Object value = m.invoke(target, values);
                // The arguments are serialized after the call, so changes the method made to them
                // show.
                if (m.getReturnType() == void.class) {
                    // a method that returns nothing shows its work on what it was handed: its arguments, then the constructor's
                    JSONArray handed = new JSONArray();
                    for (Object v : values) {
                        handed.add(toJson(v));
                    }
                    for (Object v : withValues) {
                        handed.add(toJson(v));
                    }
                    return handed;
                }
                return value;
            }
        }
        throw new IllegalArgumentException("no method " + method + " with " + args.size() + " arguments in " + type);
    }

    /** A new instance by the constructor that takes the JSON arguments given; puts them into values. */
    private static Object construct(Class<?> type, List<String> args, List<Object> values) throws Exception {
        for (Constructor<?> c : type.getConstructors()) {
            // The first public constructor with the right count is used.
            if (c.getParameterCount() == args.size()) {
                for (int i = 0; i < args.size(); i++) {
                    // The values are collected before the constructor runs, so the caller's list
                    // holds the very objects the instance was built with.
                    values.add(argument(args.get(i), c.getParameterTypes()[i], c.getGenericParameterTypes()[i]));
                }
                return c.newInstance(values.toArray());
            }
        }
        throw new IllegalArgumentException("no constructor with " + args.size() + " arguments in " + type);
    }

    /**
     * Runs the plug-in's events on the "$convert" target records, new ones, each with its linked source
     * records as "ConvertSource", then saves them and one "botp_link" record a link.
     */
    private static Object convert(AbstractConvertPlugIn plugIn) {
        MemStore store = MemStore.get();
        JSONObject def = (JSONObject) store.section("convert");
        MainEntityType src = EntityMetadataCache.getDataEntityType(def.getString("source"));
        MainEntityType tgt = EntityMetadataCache.getDataEntityType(def.getString("target"));
        plugIn.initialize(src, tgt);
        // The target records are loaded so they can be found by id, then each linked one is taken
        // out and marked new so the final save inserts it. Targets with no entry under "links"
        // stay in the store and show as added.
        store.load(new JSONObject().fluentPut(tgt.getName(), def.getJSONArray("records")));
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> links = new ArrayList<>();
        for (String id : def.getJSONObject("links").keySet()) {
            DynamicObject target = store.find(tgt.getName(), id);
            store.delete(tgt.getName(), id);
            target.getDataEntityState().setFromDatabase(false);
            List<DynamicObject> sources = new ArrayList<>();
            for (Object sourceId : def.getJSONObject("links").getJSONArray(id)) {
                // One source record and one botp_link per source id.
                sources.add(BusinessDataServiceHelper.loadSingle(sourceId, src));
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_link");
                link.set("srcentity", src.getName());
                link.set("srcid", DynamicObject.toLong(sourceId));
                link.set("tarentity", tgt.getName());
                link.set("tarid", target.getPkValue());
                links.add(link);
            }
            // The index is the target's position among the converted targets: 0, 1, and so on.
            ExtendedDataEntity extended = new ExtendedDataEntity(target, targets.size(), 0);
            extended.putValue("ConvertSource", sources);
            set.add(tgt.getName(), extended);
            targets.add(target);
        }
        Map<String, IDataEntityProperty> fields = new HashMap<>();
        src.getProperties().forEach(p -> fields.put(p.getName(), p));
        plugIn.afterConvert(new AfterConvertEventArgs(set, fields));
        // Targets are saved before their links.
        SaveServiceHelper.save(targets);
        SaveServiceHelper.save(links);
        return targets.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** A JSON argument, or records: "@entity" all, "@entity:1,2" those ids. */
    private static Object argument(String text, Class<?> type, Type generic) {
        if (text.startsWith("@")) {
            // The limit of 2 keeps everything after the first ':' as the id list.
            String[] parts = text.substring(1).split(":", 2);
            Map<String, List<String>> opts = new HashMap<>();
            if (parts.length > 1) {
                opts.put("ids", List.of(parts[1]));
            }
            DynamicObject[] rows = records(parts[0], opts);
            if (type == DynamicObject.class) {
                // A single record takes the first one found, or null when none match.
                return rows.length == 0 ? null : rows[0];
            }
            if (type == DynamicObjectCollection.class) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.addAll(Arrays.asList(rows));
                return collection;
            }
            // An array parameter gets DynamicObject[]; any other type gets a mutable ArrayList.
            return type.isArray() ? rows : new ArrayList<>(Arrays.asList(rows));
        }
        if (type == IFormView.class) {
            // the view a list plug-in works on: a list view, {"billFormId": "bei_transdetail", "pageCache": {"key": "value"}}
            return JSON.parseObject(text, ListView.class, ARGS);
        }
        Object value = JSON.parseObject(text, generic, ARGS);
        // A bean with no public no-argument constructor was made through one of its constructors.
        // Its setters are then called for every key present, so values the constructor did not
        // take are set too.
        if (value != null && text.trim().startsWith("{") && !Map.class.isAssignableFrom(type)
                && Arrays.stream(type.getConstructors()).noneMatch(c -> c.getParameterCount() == 0)) {
            // a bean made by its constructor: the other values through its setters
            JSONObject json = JSON.parseObject(text);
            try {
                for (PropertyDescriptor p : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                    if (p.getWriteMethod() != null && json.containsKey(p.getName())) {
                        // Each value is written back to JSON and read as the setter's declared
                        // parameter type.
                        Object v = JSON.parseObject(JSON.toJSONString(json.get(p.getName())), p.getWriteMethod().getGenericParameterTypes()[0], ARGS);
                        p.getWriteMethod().invoke(value, v);
                    }
                }
            } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    /** Whole numbers of an untyped JSON value as Long. */
    private static Object longs(Object value) {
        // Only Integers change; Long, BigDecimal and strings stay as they are. Arrays and objects
        // are rewritten in place.
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONArray) {
            ((JSONArray) value).replaceAll(Start::longs);
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).replaceAll((key, v) -> longs(v));
        }
        return value;
    }

    static Object toJson(Object value) throws IOException {
        // Flattened to success, message, successPkIds and errors, with each error's level as a
        // string.
        if (value instanceof OperationResult) {
            OperationResult r = (OperationResult) value;
            JSONArray errors = new JSONArray();
            for (IOperateInfo info : r.getAllErrorInfo()) {
                errors.add(new JSONObject(true).fluentPut("pk", info.getPkValue()).fluentPut("level", String.valueOf(info.getLevel()))
                        .fluentPut("message", info.getMessage()));
            }
            return new JSONObject(true).fluentPut("success", r.isSuccess()).fluentPut("message", r.getMessage())
                    .fluentPut("successPkIds", r.getSuccessPkIds()).fluentPut("errors", errors);
        }
        // The stream is read fully and closed; only its size and MD5 hex are shown.
        if (value instanceof InputStream) {
            try (InputStream in = (InputStream) value) {
                byte[] bytes = in.readAllBytes();
                return new JSONObject(true).fluentPut("size", bytes.length).fluentPut("md5", DigestUtils.md5Hex(bytes));
            }
        }
        // Anything else is round-tripped through JSON, using the record and list view serializers
        // registered above.
        return JSON.parse(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }

    /** The records added, changed or deleted: {entity: {id: record, or null where deleted}}. */
    private static JSONObject changes(JSONObject before, JSONObject after) {
        JSONObject changed = new JSONObject(true);
        // An entity that exists only in the earlier snapshot is not reported.
        for (String entity : after.keySet()) {
            JSONObject was = before.getJSONObject(entity) == null ? new JSONObject() : before.getJSONObject(entity);
            JSONObject now = after.getJSONObject(entity);
            JSONObject diff = new JSONObject(true);
            for (String id : now.keySet()) {
                // Compared by their JSON text, so a change in key order also counts as a change.
                if (!JSON.toJSONString(now.get(id)).equals(JSON.toJSONString(was.get(id)))) {
                    diff.put(id, now.get(id));
                }
            }
            for (String id : was.keySet()) {
                if (!now.containsKey(id)) {
                    diff.put(id, null);
                }
            }
            // Entities without differences are left out.
            if (!diff.isEmpty()) {
                changed.put(entity, diff);
            }
        }
        return changed;
    }
}
