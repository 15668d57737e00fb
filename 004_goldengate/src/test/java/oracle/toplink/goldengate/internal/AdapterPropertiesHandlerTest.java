package oracle.toplink.goldengate.internal;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class AdapterPropertiesHandlerTest {

    @After
    public void clear() {
        System.clearProperty("toplink.goldengate.on-error");
    }

    @Test
    public void onErrorComesFromTheGivenPropertiesThenTheSystemPropertiesThenTheDefault() {
        assertEquals(OnError.Refresh, AdapterPropertiesHandler.getSystemPropertyValueOrDefault("toplink.goldengate.on-error"));
        System.setProperty("toplink.goldengate.on-error", "evict");
        assertEquals(OnError.Evict, AdapterPropertiesHandler.getSystemPropertyValueOrDefault("toplink.goldengate.on-error"));
        assertEquals(OnError.Ignore, AdapterPropertiesHandler.getPropertyValueOrDefault("toplink.goldengate.on-error",
            Collections.singletonMap("toplink.goldengate.on-error", "IGNORE")));
        System.setProperty("toplink.goldengate.on-error", "Retry");
        try {
            AdapterPropertiesHandler.getSystemPropertyValueOrDefault("toplink.goldengate.on-error");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
