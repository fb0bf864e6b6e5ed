package kd.tmc.bei.business;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.example.Start;

/** Runs the start on a test data file and reads its output. */
public class StartRunner {

    /**
     * Args are kind, class, target and data path, followed by the options unchanged. A path
     * starting with "/", such as one from onFreePort, is used as it stands. Any other path is read
     * under src/test/resources/data.
     */
    public static JSONObject run(String kind, String className, String target, String dataFile, String... options) throws Exception {
        String[] args = new String[4 + options.length];
        args[0] = kind;
        args[1] = className;
        args[2] = target;
        args[3] = dataFile.startsWith("/") ? dataFile : "src/test/resources/data/" + dataFile;
        System.arraycopy(options, 0, args, 4, options.length);
        return Start.run(args);
    }

    /** Runs a schedule task of the start on a test data file, with its "NAME=VALUE" parameters. */
    public static JSONObject runTask(String className, String dataFile, String... params) throws Exception {
        // Each parameter takes a "--param" pair, so two parameters give 3 + 4 = 7 args.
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

    /**
     * A copy of a data file with its port 18731 set to a free port of this machine, for the image system
     * stand-in; returns its absolute path and puts the port into port[0].
     */
    public static String onFreePort(String dataFile, int[] port) throws Exception {
        // below the range the system gives out for outgoing connections, so none takes the port meanwhile
        for (port[0] = 0; port[0] == 0; ) {
            // Candidates run from 20000 to 31999.
            int candidate = 20000 + new Random().nextInt(12000);
            // Binding only probes the port: try-with-resources closes the socket again. A failed
            // bind means the port is in use.
            try (ServerSocket socket = new ServerSocket(candidate, 1, InetAddress.getLoopbackAddress())) {
                port[0] = candidate;
            } catch (IOException e) {
                // taken: try another
            }
        }
        String text = new String(Files.readAllBytes(Paths.get("src/test/resources/data", dataFile)), StandardCharsets.UTF_8);
        // Each call writes its own temp file under target/test-data, so runs on different ports do
        // not overwrite each other.
        Path copy = Files.createTempFile(Files.createDirectories(Paths.get("target", "test-data")), "port", ".json");
        // Only ":18731/" with its colon and slash is replaced, so the number elsewhere in the text
        // stays.
        Files.write(copy, text.replace(":18731/", ":" + port[0] + "/").getBytes(StandardCharsets.UTF_8));
        return copy.toAbsolutePath().toString();
    }

    /** The error message raised on a record, or null. */
    public static String error(JSONObject out, long pk) {
        // Throws if the output has no result or no errors array. Returns the first error whose pk
        // matches.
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
        // Null both for an entity the run left untouched and for a deleted record, which is stored
        // as a key with a null value.
        return records == null ? null : records.getJSONObject(String.valueOf(pk));
    }
}
