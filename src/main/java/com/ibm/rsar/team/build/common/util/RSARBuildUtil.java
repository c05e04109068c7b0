package com.ibm.rsar.team.build.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

/**
 * Helpers shared by the build participant and the build definition editors.
 */
public class RSARBuildUtil {

    /**
     * Obtains the ids of the analysis elements from the rule-list property.
     * @param ruleString the comma-separated list of element ids
     * @return the trimmed ids, without empty ones
     */
    public Collection<String> getElementIds(final String ruleString) {
        Collection<String> ids = new ArrayList<String>(10);
        // A null ruleString throws NullPointerException. Empty and blank entries are dropped and
        // duplicates kept: " a, ,b,a" gives [a, b, a].
        StringTokenizer tokenizer = new StringTokenizer(ruleString, ","); //$NON-NLS-1$
        while (tokenizer.hasMoreTokens()) {
            String id = tokenizer.nextToken().trim();
            if (id.length() > 0) {
                ids.add(id);
            }
        }
        return ids;
    }
}
