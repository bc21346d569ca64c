package adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdServerTest {
    private AdServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = new AdServer(new File("stubs/adserver/data"));
        base = server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void unreadCountFollowsRegisteredReads() throws Exception {
        String userId = call("recommend_la1_login?udid=dev1&user_id=", null).getString("user_id");
        String l11 = "recommend_l11_app_read_checkallread?udid=dev1&ad_model=1&ad_location=menu";
        assertEquals(4, call(l11, null).getInt("unread_count"));

        call("recommend_l12_app_read_regustread?user_id=" + userId, "ad_type=3&ad_id_list%5B%5D=301");

        assertEquals(3, call(l11, null).getInt("unread_count"));
        assertEquals("301", server.requests("recommend_l12_app_read_regustread").get(0).get("ad_id_list[]"));
    }

    @Test
    public void destinationRefusesUnknownCountryAndSetsTheAdList() throws Exception {
        JSONObject refused = call("destination_d1_regist", "country_code=ZZ&system=ad&udid=dev2");
        assertFalse(refused.getBoolean("status"));
        assertEquals("unknown country_code: ZZ", refused.getString("message"));

        assertEquals("100000000", call("destination_d1_regist", "country_code=US&system=ad&user_id=7").getString("error_code"));
        JSONArray ads = call("recommend_l14_app_data_for_display?user_id=7", null).getJSONArray("list");
        assertEquals(2, ads.length());
        assertEquals("US", ads.getJSONObject(0).getString("country_code"));
    }

    private JSONObject call(String endpoint, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + endpoint).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
