// Part of the stand-in ad server (see AdServer): the small HTML pages it answers, built from the ad
// data, whose links use the valdelix://ext-app:80/ scheme the SDK's web view clients handle.
package adserver;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class AdPages {
    private AdPages() {
    }

    /** L2 (recommend) and R3 (reward) list: one row per ad, tapped through /send (click log, then L5 or L6). */
    static String list(AdServer server, List<JSONObject> ads, Map<String, String> p, JSONObject settings, boolean unknown, String user) throws JSONException {
        Set<String> installedAdIds = values(p, "install_ad_id_list");
        Set<String> installedAppliIds = values(p, "appli_id_list");
        String impressionId = server.newImpressionId();
        String adModel = p.getOrDefault("ad_model", "");
        String adLocation = p.getOrDefault("ad_location", "");
        StringBuilder rows = new StringBuilder(button(AdServer.EXT + "close", "Close"));
        int number = 0;
        for (JSONObject ad : ads) {
            if (installedAppliIds.contains(ad.getString("appli_id"))) {
                continue;
            }
            number++;
            boolean installed = installedAdIds.contains(String.valueOf(ad.getInt("ad_id")));
            String image = image(ad);
            String creativeId = image.substring(image.lastIndexOf('/') + 1);
            String query = "&ad_id_from=" + settings.getString("ad_id") + "&ad_id_to=" + ad.getInt("ad_id") + "&is_sdk=1"
                    + "&ad_type=" + ad.getInt("ad_type") + "&ad_model=" + adModel + "&system=ad&impression_id=" + impressionId
                    + "&ad_location=" + adLocation + "&appli_id_to=" + ad.getString("appli_id") + "&creative_id=" + creativeId
                    + "&display_number=" + number + "&incentive_type=" + ad.getString("incentive_type") + "&install_flg=" + (installed ? 1 : 0)
                    + (unknown ? "&country_code=" + ad.getString("country_code") + "&user_id=" + user : "")
                    + "&default_package=" + ad.getString("default_package");
            String send = AdServer.EXT + "send?url="
                    + AdServer.encode(server.url(installed ? "recommend_l6_app_start_app" : "recommend_l5_app_click_regist", unknown))
                    + "&suburl=" + AdServer.encode(server.url("analysis_an3_click_regist", unknown)) + AdServer.encode(query);
            rows.append("<a href=\"").append(esc(send)).append("\"><img src=\"").append(esc(image)).append("\"> ")
                    .append(ad.getString("title")).append("</a>");
            if (ad.has("movie_url")) {
                String movie = ad.getString("movie_url") + "&impression_id=" + impressionId + "&ad_model=" + adModel
                        + "&ad_location=" + adLocation + "&creative_id=" + creativeId + "&display_number=" + number
                        + "&install_flg=" + (installed ? 1 : 0);
                rows.append(button(movie, "Play"));
            }
        }
        return html("Apps", rows.toString());
    }

    /** L5 (click) and L6 (start) page: goes on to the ad's store link, which opens the app if installed, else the store. */
    static String store(JSONObject ad, Map<String, String> p, JSONObject settings) throws JSONException {
        String link = AdServer.EXT + AdServer.encode(ad.getString("store_url")) + "?default_package=" + ad.getString("default_package")
                + "&launch_class=" + ad.getString("launch_class") + "&ad_id_from=" + p.getOrDefault("ad_id_from", settings.getString("ad_id"))
                + "&country_code=" + ad.getString("country_code") + "&category_id=" + ad.getString("category_id")
                + "&ad_type=" + p.getOrDefault("ad_type", String.valueOf(ad.getInt("ad_type")));
        return html(ad.getString("title"), "<p>" + ad.getString("title") + "</p>" + button(link, "Get")
                + "<script>location.replace(\"" + link + "\");</script>");
    }

    /** L16 movie end page: the ad's end image, and repeat, store and close links. */
    static String movieEnd(JSONObject ad) throws JSONException {
        String image = ad.has("movie_end_img_url_list") ? ad.getJSONArray("movie_end_img_url_list").getString(0) : image(ad);
        return html(ad.getString("title"), "<img class=\"wide\" src=\"" + esc(image) + "\"><p>" + ad.getString("title") + "</p>"
                + button(AdServer.EXT + "repeat", "Replay") + button(AdServer.EXT + "store", "Get") + button(AdServer.EXT + "close", "Close"));
    }

    private static String image(JSONObject ad) throws JSONException {
        for (String key : new String[] {"banner_icon_url_list", "banner_url_list", "interstitial_banner_url_list"}) {
            if (ad.has(key)) {
                return ad.getJSONArray(key).getString(0);
            }
        }
        return "";
    }

    private static Set<String> values(Map<String, String> p, String prefix) {
        Set<String> set = new HashSet<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                set.add(e.getValue());
            }
        }
        return set;
    }

    private static String button(String href, String word) {
        return "<a class=\"button\" href=\"" + esc(href) + "\">" + word + "</a>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title><style>body{margin:0;font:16px sans-serif}a{display:block;padding:8px;color:#000}"
                + ".button{margin:4px;background:#37474f;color:#fff;text-align:center}img{width:48px;vertical-align:middle}"
                + ".wide{width:100%}</style></head><body>" + body + "</body></html>";
    }
}
