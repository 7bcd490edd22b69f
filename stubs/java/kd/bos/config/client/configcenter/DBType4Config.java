/*
 * Stand-in for the host platform's list of database kinds a config center database may be; getType()
 * is the dbtype value a database url carries.
 */
package kd.bos.config.client.configcenter;

import kd.bos.db.DBType;

public enum DBType4Config {
    PostgreSQL("PostgreSQL", DBType.PostgreSQL),
    MySQL("MySQL", DBType.MySQL),
    MariaDB("MariaDB", DBType.MariaDB);

    private final String name;
    private final DBType type;

    DBType4Config(String name, DBType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DBType getType() {
        return type;
    }
}
