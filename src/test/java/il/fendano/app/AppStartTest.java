package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends AppHarness {
    @Test
    public void bridgeShowsServiceState() throws Exception {
        JSONObject state = state();
        assertTrue(state.has("session"));
        assertTrue(state.has("countdown"));
        assertEquals("trial", state.getJSONObject("license").getString("status"));
    }
}
