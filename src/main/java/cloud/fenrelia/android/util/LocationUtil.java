/*
 * Opens the device's map or navigation app at a destination taken from the page address's lat, lng
 * and optional name parameters. If either coordinate is missing, it shows an alert on the page
 * instead.
 */
package cloud.fenrelia.android.util;

import android.content.Intent;
import android.net.Uri;

import cloud.fenrelia.android.entity.AURL;
import cloud.fenrelia.android.page.BasePage;

import java.util.Map;

/**
 * 导航：参数lat、lng为目的地坐标，name为目的地名称
 */
public class LocationUtil {

    public static void StartNav(BasePage page, AURL aurl) {
        Map<String, String> params = aurl.getParams();
        String lat = params.get("lat");
        String lng = params.get("lng");
        String name = params.get("name");
        if (lat == null || lng == null) {
            page.alertDialog("缺少目的地坐标");
            return;
        }
        // The q part repeats the coordinates and adds the URI-encoded name in parentheses. For
        // example, lat 30.5, lng 114.3 and name 公园 give geo:30.5,114.3?q=30.5,114.3(encoded name),
        // and with no name the parentheses are left out.
        String geo = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng + (name == null ? "" : "(" + Uri.encode(name) + ")");
        page.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
    }
}
