// Stand-in for the platform's bill tracker: conversion links held in the store as "botp_link" records {srcentity, srcid, tarentity, tarid}, one for each bill converted from another.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemStore;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {
    public static final String LINK = "botp_link";

    /** The bills the given bills were converted from: source entity to source ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : links("tarentity", "tarid", entityNumber, ids)) {
            result.computeIfAbsent(link.getString("srcentity"), k -> new HashSet<>()).add(link.getLong("srcid"));
        }
        return result;
    }

    /** The bills converted from the given bills: target entity to target ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : links("srcentity", "srcid", entityNumber, ids)) {
            result.computeIfAbsent(link.getString("tarentity"), k -> new HashSet<>()).add(link.getLong("tarid"));
        }
        return result;
    }

    /** The bills converted directly from each given bill, by source id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] ids) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (DynamicObject link : links("srcentity", "srcid", entityNumber, ids)) {
            BFRowId rowId = new BFRowId(TableDefine.of(link.getString("tarentity")).getTableId(), link.getLong("tarid"));
            result.computeIfAbsent(link.getLong("srcid"), k -> new ArrayList<>()).add(new BFRow(rowId));
        }
        return result;
    }

    private static List<DynamicObject> links(String entityProp, String idProp, String entityNumber, Long[] ids) {
        Set<Long> wanted = new HashSet<>(Arrays.asList(ids));
        List<DynamicObject> links = new ArrayList<>();
        for (DynamicObject link : MemStore.get().records(LINK)) {
            if (entityNumber.equals(link.getString(entityProp)) && wanted.contains(link.getLong(idProp))) {
                links.add(link);
            }
        }
        return links;
    }
}
