/*
 * Stand-in for the host platform's extension registry. An extension of a type is registered in
 * the setting "extension.<type's class name>.<key>", whose value names the implementing class.
 */
package kd.bos.extension;

import java.lang.reflect.Constructor;

import kd.bos.util.SystemProperties;

public class ExtensionFactory<T> {
    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    public boolean existsExtension(String key) {
        return className(key) != null;
    }

    public T getExtension(String key) throws ReflectiveOperationException {
        Constructor<?> constructor = Class.forName(className(key)).getDeclaredConstructor();
        constructor.setAccessible(true);
        return type.cast(constructor.newInstance());
    }

    private String className(String key) {
        return SystemProperties.getWithEnv("extension." + type.getName() + "." + key);
    }
}
