// Stand-in for the platform's parameters for showing a form, serializable to JSON for the client.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private String parentPageId;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public static String toJsonString(FormShowParameter parameter) {
        return JSON.toJSONString(parameter);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Always null in this stub, which lacks the platform's setter.
     */
    public String getAppId() {
        return appId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
