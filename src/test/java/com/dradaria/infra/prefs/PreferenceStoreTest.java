/*
 * Checks PreferenceStore over the Robolectric application. createItem gives a typed item that
 * returns its default until set. A second item made with the same type and key then reads back the
 * stored value. Types outside the supported set are refused with UnsupportedOperationException.
 */
package com.dradaria.infra.prefs;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    /**
     * Every item here shares the store named "test"; check keys each item by its type's simple
     * name, so the types never collide.
     */
    private final PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication(), "test");

    @Test
    public void eachSupportedTypeGivesItsDefaultThenWhatIsSet() {
        check(String.class, "a", "b");
        check(Integer.class, 1, 2);
        check(Float.class, 1.5f, 2.5f);
        check(Long.class, 1L, 2L);
        check(Boolean.class, false, true);
        // HashSet is accepted while TreeSet below is refused, so being a Set is not enough to
        // pass.
        check(HashSet.class, new HashSet<>(Arrays.asList("x")), new HashSet<>(Arrays.asList("y", "z")));
    }

    /**
     * The read goes through a freshly made item, so the value must come back from storage and not
     * from the first item object.
     */
    private <T> void check(Class<T> type, T defaultValue, T value) {
        PreferenceItem<T> item = store.createItem(type, type.getSimpleName(), defaultValue);
        assertEquals(defaultValue, item.get());
        item.set(value);
        assertEquals(value, store.createItem(type, type.getSimpleName(), defaultValue).get());
    }

    @Test
    public void otherTypesAreRefused() {
        try {
            // The raw TreeSet must throw before fail() is reached.
            store.createItem(TreeSet.class, "set", new TreeSet());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
