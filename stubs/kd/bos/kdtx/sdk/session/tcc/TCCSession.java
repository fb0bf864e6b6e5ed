// Stand-in for the platform's TCC session, run in process: each Try hands the parameter to the branch service kd.bos.servicehelper.apps.<app>.<Service> (an instance with Try, confirm and cancel taking the parameter); commit confirms the branches tried, rollback cancels them in reverse order (a branch whose Try threw too); both release the session's locks.
package kd.bos.kdtx.sdk.session.tcc;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

public class TCCSession {
    private final List<Object[]> tried = new ArrayList<>();
    private final List<String> locked = new ArrayList<>();

    public void lock(List<String> ids) {
        TxCheckUtil.lock(ids);
        locked.addAll(ids);
    }

    public void Try(String cloudId, String appId, String serviceName, CommonParam param, String branchScene) {
        String className = "kd.bos.servicehelper.apps." + appId + "." + serviceName;
        Object branch;
        try {
            branch = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no stand-in for the TCC service " + appId + "." + serviceName);
        }
        tried.add(new Object[]{branch, param});
        call(branch, "Try", param);
    }

    public void commit() {
        try {
            for (Object[] branch : tried) {
                call(branch[0], "confirm", (CommonParam) branch[1]);
            }
        } finally {
            release();
        }
    }

    public void rollback() {
        try {
            for (int i = tried.size() - 1; i >= 0; i--) {
                call(tried.get(i)[0], "cancel", (CommonParam) tried.get(i)[1]);
            }
        } finally {
            release();
        }
    }

    private void release() {
        TxCheckUtil.unlock(locked);
        locked.clear();
        tried.clear();
    }

    private static void call(Object branch, String method, CommonParam param) {
        try {
            branch.getClass().getMethod(method, CommonParam.class).invoke(branch, param);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }
}
