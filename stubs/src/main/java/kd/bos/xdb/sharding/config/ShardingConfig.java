// Stand-in for the Kingdee Cosmic platform: whether an entity's table is sharded (its metadata says "sharding": true).
package kd.bos.xdb.sharding.config;

import kd.bos.host.Meta;

public class ShardingConfig {
    public static boolean isShardingEntity(String entityNumber) {
        return Meta.exists(entityNumber) && Meta.get(entityNumber).getJson().getBooleanValue("sharding");
    }
}
