package biblia.de.estudio.reina.valera;

import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric gives each test a new files folder but keeps static state, so the realm
 * configurations an earlier test built point into that test's folder. reset() drops them; the
 * next PrevalAltare.openRealm builds them again for this test's folder. util.NoteCache, which holds
 * the marks last stored in the user realm, is emptied with them.
 */
public final class TestRealms {

    private TestRealms() {
    }

    public static void reset() throws ReflectiveOperationException {
        Field cache = TratanVerdade.class.getDeclaredField("realmCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field initialized = PrevalAltare.class.getDeclaredField("realmInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Field marks = util.NoteCache.class.getDeclaredField("changes");
        marks.setAccessible(true);
        ((Map<?, ?>) marks.get(util.NoteCache.wderraMisera)).clear();
    }
}
