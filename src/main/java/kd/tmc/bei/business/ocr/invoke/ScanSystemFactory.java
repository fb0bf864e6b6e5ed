/*
 * Returns a new ScanService2Impl on every call, so callers never share one instance.
 */
package kd.tmc.bei.business.ocr.invoke;

import kd.tmc.bei.business.ocr.impl.ScanService2Impl;

/**
 * 影像系统服务工厂：通过集成平台自定义API调用影像系统
 */
public class ScanSystemFactory {

    public static ScanService2Impl getScanService() {
        return new ScanService2Impl();
    }
}
