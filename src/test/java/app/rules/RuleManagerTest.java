/*
 * Checks RuleManager against the app's Room database and its settings. One test writes a row
 * straight into the rule table and expects shiftRules to move it into settings-backed rules and
 * leave the table empty. The other test reads the five default rules that a fresh install starts
 * with.
 */
package app.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.welviro.slnksoundstage.room.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import rule.SoundRule;

@RunWith(RobolectricTestRunner.class)
public class RuleManagerTest {

    @Test
    public void shiftRulesMovesTableRowsIntoSettingsAndEmptiesTheTable() {
        SupportSQLiteDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getOpenHelper().getWritableDatabase();
        // The SQL binds its arguments in the order of the column list, so every column of the row
        // gets a value. The string type "Time" goes with ruleType 1.
        db.execSQL("INSERT INTO rule (timestamp, key, position, switchToProfilePosition, switchToProfile,"
                        + " ruleType, strRuleType, ruleVal, enabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{1L, "key_rule_3", 3, 1, "Loud", 1, "Time", "3600000", 1});
        // The row really sits in the table before the shift, so the zero count at the end shows
        // that it was moved rather than never written.
        assertEquals(1, RuleManager.countRules());

        RuleManager.shiftRules();

        // The rule is read back by its key from the settings side, with its enabled flag, target
        // profile, type and value intact.
        SoundRule rule = RuleManager.getRule("key_rule_3");
        assertTrue(rule.enabled);
        assertEquals("Loud", rule.switchToProfile);
        assertEquals(1, rule.ruleType);
        assertEquals("3600000", rule.ruleVal);
        assertEquals(0, RuleManager.countRules());
    }

    @Test
    public void freshInstallHasAChargingRuleAndFourTimeRulesAllOffOnNormal() {
        List<SoundRule> rules = RuleManager.getAllRules();
        assertEquals(5, rules.size());
        for (SoundRule rule : rules) {
            // Only position 1 has type 0, and every other rule has type 1. The counts below
            // confirm this: one rule of type 0, and no enabled rule of type 1.
            assertEquals(rule.position == 1 ? 0 : 1, rule.ruleType);
            assertFalse(rule.enabled);
            assertEquals("Normal", rule.switchToProfile);
        }
        assertEquals(1, RuleManager.getRulesByType(0).size());
        assertTrue(RuleManager.getEnabledRulesByType(1).isEmpty());
    }
}
