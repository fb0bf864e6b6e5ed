/*
 * Mutable result holder with a url, an open type, a message and one more string. The class comment
 * maps open type 0 to the preview form, 1 to opening the url, and 2 to showing the message.
 */
package kd.tmc.bei.common.constants;

/**
 * 联查回单的返回结果：openType 0 打开预览表单，1 直接打开url，2 提示信息
 */
public class ResultRpc {
    private String url;
    /**
     * Defaults to 0, the preview form, when no setter is called.
     */
    private int openType;
    private String msg;
    private String spStr;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSpStr() {
        return spStr;
    }

    public void setSpStr(String spStr) {
        this.spStr = spStr;
    }
}
