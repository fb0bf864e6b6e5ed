/*
 * Shared database route named "tmc", built once when the class loads.
 */
package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

/**
 * 银企数据库路由
 */
public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");
}
