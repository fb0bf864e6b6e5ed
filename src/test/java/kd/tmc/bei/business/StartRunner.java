package kd.tmc.bei.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.example.Start;

/** Runs the start on a test data file and reads its output. */
public class StartRunner {

    public static JSONObject run(String kind, String className, String target, String dataFile, String... options) throws Exception {
        String[] args = new String[4 + options.length];
        args[0] = kind;
        args[1] = className;
        args[2] = target;
        args[3] = "src/test/resources/data/" + dataFile;
        System.arraycopy(options, 0, args, 4, options.length);
        return Start.run(args);
    }

    /** Runs a schedule task of the start on a test data file, with its "NAME=VALUE" parameters. */
    public static JSONObject runTask(String className, String dataFile, String... params) throws Exception {
        String[] args = new String[3 + 2 * params.length];
        args[0] = "task";
        args[1] = className;
        args[2] = "src/test/resources/data/" + dataFile;
        for (int i = 0; i < params.length; i++) {
            args[3 + 2 * i] = "--param";
            args[4 + 2 * i] = params[i];
        }
        return Start.run(args);
    }

    /** The error message raised on a record, or null. */
    public static String error(JSONObject out, long pk) {
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        for (int i = 0; i < errors.size(); i++) {
            if (errors.getJSONObject(i).getLongValue("pk") == pk) {
                return errors.getJSONObject(i).getString("message");
            }
        }
        return null;
    }

    public static boolean passed(JSONObject out, long pk) {
        return out.getJSONObject("result").getJSONArray("successPkIds").contains(pk);
    }

    /** A record as it stands after the run, where the run changed it. */
    public static JSONObject changed(JSONObject out, String entity, long pk) {
        JSONObject records = out.getJSONObject("changed").getJSONObject(entity);
        return records == null ? null : records.getJSONObject(String.valueOf(pk));
    }
}
