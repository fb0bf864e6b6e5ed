// Stand-in for the platform's operation service: runs an operation's validators and plug-in on the records,
// or does the plain operations (save, submit, audit, delete...) itself.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class OperationServiceHelper {
    private static final Map<String, Supplier<AbstractTmcBizOppService>> SERVICES = new HashMap<>();
    private static final Map<String, List<Supplier<AbstractValidator>>> VALIDATORS = new HashMap<>();
    private static final Set<String> PLAIN_OPERATIONS = Set.of("save", "banksave", "submit", "unsubmit", "audit", "unaudit", "delete");
    private static final Set<String> BIT_BACK_OPERATIONS = Set.of("bitback", "beibitback");

    /** Registers the plug-in and validators of an operation, as the host's metadata does. */
    public static void register(String entityName, String operateKey, Supplier<AbstractTmcBizOppService> service,
                                List<Supplier<AbstractValidator>> validators) {
        SERVICES.put(entityName + "." + operateKey, service);
        VALIDATORS.put(entityName + "." + operateKey, validators);
    }

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        String key = entityName + "." + operateKey;
        if (SERVICES.containsKey(key)) {
            List<AbstractValidator> validators = new ArrayList<>();
            VALIDATORS.get(key).forEach(v -> validators.add(v.get()));
            return run(entityName, operateKey, dataEntities, option, SERVICES.get(key).get(), validators);
        }
        if (BIT_BACK_OPERATIONS.contains(operateKey)) {
            return bitBack(dataEntities, option);
        }
        return plain(operateKey, entityName, dataEntities, option);
    }

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        if (BIT_BACK_OPERATIONS.contains(operateKey) && rows.length < pks.length) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(String.format("%s: no bill among %s", entityName, java.util.Arrays.toString(pks)));
            return result;
        }
        return executeOperate(operateKey, entityName, rows, option);
    }

    /**
     * A bank bill sends its source bill back: the source bill returns to its maker (billstatus A), marked
     * as sent back with the opinion given (and the entries sent back, where named).
     */
    private static OperationResult bitBack(DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject d : dataEntities) {
            d.set("billstatus", "A");
            d.set("isbitback", "1".equals(option.getVariableValue("isbitback", "")));
            d.set("bitbackopinion", option.getVariableValue("bitbackopinion", null));
            if (option.containsVariable("bitbackentryids")) {
                d.set("bitbackentryids", option.getVariableValue("bitbackentryids"));
            }
            SaveServiceHelper.save(new DynamicObject[]{d});
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }

    /**
     * Runs the validators, then the plug-in on the records that passed them, as the host does: in a transaction
     * (joining an open one); where the plug-in refuses the operation, what the operation wrote is put back.
     */
    public static OperationResult run(String entityName, String operateKey, DynamicObject[] dataEntities, OperateOption option,
                                      AbstractTmcBizOppService service, List<AbstractValidator> validators) {
        try (TXHandle tx = TX.required()) {
            return run(entityName, operateKey, dataEntities, option, service, validators, tx);
        }
    }

    private static OperationResult run(String entityName, String operateKey, DynamicObject[] dataEntities, OperateOption option,
                                       AbstractTmcBizOppService service, List<AbstractValidator> validators, TXHandle tx) {
        OperationResult result = new OperationResult();
        List<DynamicObject> passing = validate(entityName, operateKey, dataEntities, option, validators, result);
        if (service != null && !passing.isEmpty()) {
            DynamicObject[] rows = passing.toArray(new DynamicObject[0]);
            service.initialize(entityName, operateKey, option, result);
            try {
                List<ExtendedDataEntity> extended = new ArrayList<>();
                for (DynamicObject row : rows) {
                    extended.add(new ExtendedDataEntity(row, extended.size(), 0));
                }
                service.beforeProcess(extended);
                service.process(rows);
                hostPart(operateKey, entityName, passing, service.getOperationResult(), option);
                service.beforeCommit(rows);
                service.afterProcess(rows);
            } catch (KDBizException e) {
                // the plug-in refused the operation as a whole: its message on each record, none done
                tx.undo();
                return refuse(service.getOperationResult(), passing, e);
            }
            result = service.getOperationResult();
        } else {
            hostPart(operateKey, entityName, passing, result, option);
        }
        Set<Object> failed = new LinkedHashSet<>();
        for (IOperateInfo info : result.getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                failed.add(info.getPkValue());
            }
        }
        if (result.getSuccessPkIds().isEmpty()) {
            for (DynamicObject d : passing) {
                if (!failed.contains(d.getPkValue())) {
                    result.getSuccessPkIds().add(d.getPkValue());
                }
            }
        }
        return result;
    }

    /**
     * Runs the validators in turn, each on the records the ones before it let pass; their messages go to the result
     * (a warning alone refuses no record). Returns the records that passed them all.
     */
    public static List<DynamicObject> validate(String entityName, String operateKey, DynamicObject[] dataEntities,
                                               OperateOption option, List<AbstractValidator> validators, OperationResult result) {
        List<DynamicObject> passing = new ArrayList<>(List.of(dataEntities));
        for (AbstractValidator validator : validators) {
            ExtendedDataEntity[] extended = new ExtendedDataEntity[passing.size()];
            for (int i = 0; i < extended.length; i++) {
                extended[i] = new ExtendedDataEntity(passing.get(i), i, 0);
            }
            validator.setDataEntities(extended);
            validator.setOperateKey(operateKey);
            validator.setEntityKey(entityName);
            validator.setOption(option);
            try {
                validator.validate();
            } catch (KDBizException e) {
                // a check that throws refuses the operation: its message on each record it was given
                refuse(result, passing, e);
                return new ArrayList<>();
            }
            Set<Object> refused = new LinkedHashSet<>();
            for (OperateErrorInfo info : validator.getErrors()) {
                result.addErrorInfo(info);
                if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                    refused.add(info.getPkValue());
                }
            }
            passing.removeIf(d -> refused.contains(d.getPkValue()));
        }
        return passing;
    }

    private static OperationResult refuse(OperationResult result, List<DynamicObject> rows, KDBizException e) {
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        for (DynamicObject d : rows) {
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, d.getPkValue());
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
        }
        return result;
    }

    /** The first field of "$operations" "entity.save" "mustinput" that the record leaves empty, or null. */
    private static String missingField(String entityName, DynamicObject d) {
        Object fields = EntityMetadataCache.getDataEntityOperate(entityName, "save").get("mustinput");
        if (fields instanceof List) {
            for (Object field : (List<?>) fields) {
                Object value = d.get(String.valueOf(field));
                if (value == null || value.toString().trim().isEmpty()
                        || value instanceof DynamicObject && DynamicObject.toLong(value) == 0L) {
                    return String.valueOf(field);
                }
            }
        }
        return null;
    }

    /** The host's own work of a plain operation (save, submit, audit, delete...) on the records no plug-in refused. */
    private static void hostPart(String operateKey, String entityName, List<DynamicObject> rows, OperationResult result, OperateOption option) {
        if (!PLAIN_OPERATIONS.contains(operateKey)) {
            return;
        }
        Set<Object> refused = new LinkedHashSet<>();
        for (IOperateInfo info : result.getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                refused.add(info.getPkValue());
            }
        }
        List<DynamicObject> done = new ArrayList<>(rows);
        done.removeIf(d -> refused.contains(d.getPkValue()));
        plain(operateKey, entityName, done.toArray(new DynamicObject[0]), option);
    }

    /**
     * The operations that the host does by itself: status moves and saves (also "banksave", the save of downloaded
     * details, and "fileimport", the save of an imported statement file), deletes, and a log of any other.
     */
    private static OperationResult plain(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject d : dataEntities) {
            switch (operateKey) {
                case "delete":
                    MemStore.get().delete(entityName, d.getPkValue());
                    break;
                case "submit":
                    d.set("billstatus", "B");
                    SaveServiceHelper.save(new DynamicObject[]{d});
                    break;
                case "audit":
                    d.set("billstatus", "C");
                    SaveServiceHelper.save(new DynamicObject[]{d});
                    break;
                case "unaudit":
                case "unsubmit":
                    d.set("billstatus", "A");
                    SaveServiceHelper.save(new DynamicObject[]{d});
                    break;
                case "banksave":
                    SaveServiceHelper.save(new DynamicObject[]{d});
                    break;
                case "fileimport":
                    StatementImport.fill(entityName, d, option);
                    SaveServiceHelper.save(new DynamicObject[]{d});
                    break;
                case "save":
                    String missing = missingField(entityName, d);
                    if (missing != null) {
                        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, d.getPkValue());
                        info.setMessage(String.format("%s of %s must be entered.", missing, entityName));
                        result.addErrorInfo(info);
                        continue;
                    }
                    if (d.getDataEntityType().getProperty("billstatus") != null && d.getString("billstatus").isEmpty()) {
                        d.set("billstatus", "A");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{d});
                    ConvertServiceHelper.afterSave(d);
                    break;
                default:
                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("op_log");
                    log.set("entity", entityName);
                    log.set("operation", operateKey);
                    log.set("billid", d.getPkValue());
                    SaveServiceHelper.save(new DynamicObject[]{log});
            }
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }
}
