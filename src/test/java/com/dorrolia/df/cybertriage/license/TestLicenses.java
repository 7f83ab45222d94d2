/*
 * Sets the licence held in LicenseManager's private static license field by reflection, and builds
 * License objects backed by a dynamic proxy. of merges a test's answers over fixed defaults. use
 * swaps a licence in and returns the one it replaced, so a test can put that one back. current
 * calls LicenseManager.getInstance before it touches the field, so the manager exists before its
 * licence is read or set.
 */
package com.dorrolia.df.cybertriage.license;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Licences that a test puts in place through its own call, where the licence check leaves a
 * validated one in LicenseManager. Nothing here makes a key or validates anything.
 */
public final class TestLicenses {

    private TestLicenses() {
    }

    /**
     * A paid stand-alone licence of version 2.0 for one client and one concurrent collection that
     * supports nothing optional; answers override single methods by name, and getKeyValue reads
     * keyValues.
     */
    public static License of(Map<String, ?> answers, Map<String, ?> keyValues) {
        // The defaults go into a mutable HashMap because Map.of is immutable, and putAll must be
        // able to replace them with the test's answers.
        Map<String, Object> all = new HashMap<>(Map.of(
                "getCustomer", "test", "getUser", "test", "getExpirationDate", "", "getVersion", "2.0",
                "getDaysLeft", 30L, "getLicenseId", 1L, "getLicenseType", License.LicenseType.PAID,
                "getLicenseMode", License.LicenseMode.STAND_ALONE, "getMaxClients", 1, "getMaxConcurrentCollections", 1));
        all.putAll(answers);
        return (License) Proxy.newProxyInstance(License.class.getClassLoader(), new Class<?>[]{License.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // getKeyValue is answered from keyValues by its String argument, not from the
                    // answer map.
                    case "getKeyValue" -> keyValues.get((String) args[0]);
                    case "toString" -> "test licence";
                    // A method that is not in the map returns null, except a boolean one, which
                    // defaults to false, since a proxy cannot return null for a primitive boolean.
                    default -> method.getReturnType() == boolean.class
                            ? all.getOrDefault(method.getName(), false) : all.get(method.getName());
                });
    }

    /**
     * Puts the licence in place and returns the one it replaces.
     */
    public static License use(License license) throws ReflectiveOperationException {
        // The previous licence is read through current, so getInstance has run before the field is
        // set.
        License previous = current();
        licenseField().set(null, license);
        return previous;
    }

    public static License current() throws ReflectiveOperationException {
        LicenseManager.getInstance();
        return (License) licenseField().get(null);
    }

    private static Field licenseField() throws NoSuchFieldException {
        // The field is private to LicenseManager, so it is made accessible each time; get and set
        // take null as the target because the field is static.
        Field field = LicenseManager.class.getDeclaredField("license");
        field.setAccessible(true);
        return field;
    }
}
