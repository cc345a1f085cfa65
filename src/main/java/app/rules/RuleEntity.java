/*
 * Holds one row of the rule table in public fields. The DAO reads and writes those fields
 * directly, and RuleManager copies four of them into settings.
 */
package app.rules;

import java.lang.invoke.MethodHandles;

public class RuleEntity {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    public long timestamp;
    public String key;
    public String title;
    public String summary;
    public int position;
    public int switchToProfilePosition;
    public String switchToProfile;
    public int ruleType;
    public String strRuleType;
    public String ruleVal;
    public boolean enabled;
    /**
     * No DAO query or binding includes this field, so it is never stored, and every entity built
     * by getAll keeps 0 here.
     */
    public int changeFlag = 0;

    @Override
    public String toString() {
        // shiftRules logs this text for each rule it moves.
        return "EntityRule{" +
                "timestamp=" + timestamp +
                ", key='" + key + '\'' +
                ", title='" + title + '\'' +
                ", summary='" + summary + '\'' +
                ", position=" + position +
                ", switchToProfilePosition=" + switchToProfilePosition +
                ", switchToProfile='" + switchToProfile + '\'' +
                ", ruleType=" + ruleType +
                ", strRuleType='" + strRuleType + '\'' +
                ", ruleVal='" + ruleVal + '\'' +
                ", enabled=" + enabled +
                ", changeFlag=" + changeFlag +
                '}';
    }
}
