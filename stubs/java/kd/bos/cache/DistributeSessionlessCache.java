/*
 * Stand-in for the host platform's distributed cache interface: the members this library calls.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {

    byte[] hget(String key, byte[] field);

    void hmset(String key, Map<byte[], byte[]> fields, int timeoutSeconds);

    void remove(String key);

    void put(String key, String field, String value, long timeout, TimeUnit unit);
}
