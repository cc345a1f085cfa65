/*
 * Checks how ProfileManager picks a profile from enabled rules held in settings. Time rules and a
 * charging rule are written, then checkAndApplyCorrectProfile runs and the current profile is read
 * back after settle. The tests expect the latest time rule already passed to win, and a charging
 * rule to win over it only while the battery reports charging.
 */
package app.soundprofile;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;

import android.os.BatteryManager;
import android.util.Pair;

import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class ProfileManagerTest {

    /**
     * Writes the three settings a rule is read from: its target profile, its time in milliseconds
     * as a string, and its enabled flag set to true.
     */
    private static void rule(int n, String profile, long time) {
        settings().putString("key_rule_" + n + "_profile", profile);
        settings().putString("key_rule_" + n + "_value", String.valueOf(time));
        settings().putBoolean("key_rule_" + n + "_enabled", true);
    }

    private static String check(boolean powerConnect) {
        ProfileManager.checkAndApplyCorrectProfile(powerConnect, new Pair<>(false, false));
        settle();
        return settings().getCurrentProfile();
    }

    @Test
    public void theLatestRuleTimePassedTodayIsChosen() {
        rule(4, "Loud", at(14, 0));
        // With only the 14:00 rule in place the profile stays Normal, so that rule is expected not
        // to count at this point.
        assertEquals("Normal", check(false));
        rule(2, "Silent", at(9, 0));
        rule(3, "Soft", at(11, 0));
        // Of the rules at 9:00 and 11:00, the later one, Soft, is chosen, and the title for 10
        // names that rule and its formatted time.
        assertEquals("Soft", check(false));
        // The source is 1 after a time rule wins; the charging test below expects 0 after the
        // charging rule wins.
        assertEquals(1, settings().getProfileSource());
        assertEquals("Profile: Soft at " + AppUtils.formatTime(at(11, 0)), title(10));
    }

    @Test
    public void whileChargingTheChargingRuleComesFirst() {
        rule(1, "Loud", 0);
        rule(3, "Soft", at(11, 0));
        // The power flag alone does not apply the charging rule. Loud wins only once the battery
        // also reports charging, and without the flag Soft is back.
        assertEquals("Soft", check(true));
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Loud", check(true));
        assertEquals(0, settings().getProfileSource());
        assertEquals("Soft", check(false));
    }
}
