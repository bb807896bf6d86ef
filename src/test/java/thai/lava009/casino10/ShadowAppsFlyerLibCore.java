package thai.lava009.casino10;

import android.content.Context;

import com.appsflyer.AppsFlyerLibCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Records the events that the app hands to AppsFlyer, which drops them here for want of a key.
@Implements(AppsFlyerLibCore.class)
public class ShadowAppsFlyerLibCore {
    static final List<String> events = new ArrayList<>();

    @Implementation
    public void trackEvent(Context context, String name, Map<String, Object> values) {
        if (values.containsKey("dialog_show_time")) {
            events.add(name);
        }
    }
}
