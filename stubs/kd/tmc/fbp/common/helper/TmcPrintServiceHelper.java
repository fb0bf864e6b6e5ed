// Stand-in for the base library's print helper: the print templates of a form and their print preview.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

public class TmcPrintServiceHelper {

    /** The enabled templates of the old engine for the form, each with the records to print. */
    public static Map<String, List<Long>> getTemplateForm(String pageId, String formId, String pkId, Long[] pkIds) {
        Map<String, List<Long>> templates = new LinkedHashMap<>();
        for (DynamicObject template : BusinessDataServiceHelper.load("bos_manageprinttpl", "number,engine",
                new QFilter[]{new QFilter("billformid", "=", formId), new QFilter("enable", "=", true)})) {
            if (!"new".equals(template.getString("engine"))) {
                templates.put(template.getString("number"), Arrays.asList(pkIds));
            }
        }
        return templates;
    }

    public static String printPreview(String pageId, String formId, String templateNumber, Long[] pkIds) {
        return PrintServiceHelper.createPdfUrl(pageId, formId, templateNumber, pkIds);
    }
}
