/*
 * Declares reading all rows of the rule table, clearing it and counting it.
 */
package app.rules;

import java.util.List;

public interface RuleDao {
    List<RuleEntity> getAll();

    void deleteAll();

    int count();
}
