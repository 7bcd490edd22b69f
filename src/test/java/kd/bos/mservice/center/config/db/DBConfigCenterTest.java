package kd.bos.mservice.center.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.config.client.configcenter.ConfigDTO;
import kd.bos.config.client.configcenter.ConfigType;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;

/**
 * The database config center against PostgreSQL (the setting test.db.url, else the README's
 * database), each test in a cluster of its own.
 */
class DBConfigCenterTest {

    static final String URL = System.getProperty("test.db.url",
            "127.0.0.1:5432/mservice?user=mservice&password=mservice&dbtype=PostgreSQL");

    private final String cluster = "t" + System.nanoTime();

    static Map<String, Object> toMap(List<ConfigDTO> dtos) {
        return dtos.stream().collect(Collectors.toMap(ConfigDTO::getKey, ConfigDTO::getValue));
    }

    @Test
    void savedKeysAreReadBack() {
        KConfigCenterSourceSave source = KConfigCenterFactory.getSourceForSave(ConfigType.DB, URL, cluster);
        source.save("app", "prop", new HashMap<>(Map.of("a", "1", "b", "2")));
        assertEquals(Map.of("a", "1", "b", "2"), toMap(source.getData("app", "prop")));
    }
}
