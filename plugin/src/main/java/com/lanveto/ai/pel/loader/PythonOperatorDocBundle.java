/*
 * Supplies one documentation entry for a Python operator, requiring a non-empty key and name and
 * filling in the texts so the synopsis and description are never blank.
 */
package com.lanveto.ai.pel.loader;

import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.documentation.OperatorDocBundle;
import com.solrevex.tools.documentation.OperatorDocumentation;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class PythonOperatorDocBundle extends OperatorDocBundle {

    private final OperatorDocumentation documentation;

    PythonOperatorDocBundle(String key, String name, List<String> tags, String synopsis, String description) {
        OperatorDocumentation newDoc = new OperatorDocumentation(
                ValidationUtilV2.requireNonEmptyString(key, "key"));
        newDoc.setName(ValidationUtilV2.requireNonEmptyString(name, "name"));
        String desc = StringUtils.trimToEmpty(description);
        String syn = StringUtils.trimToEmpty(synopsis);

        // The trimmed texts stand in for each other, and when both are blank the operator name is
        // used for both.
        if (desc.isEmpty() && !syn.isEmpty()) {
            desc = syn;
        } else if (!desc.isEmpty() && syn.isEmpty()) {
            syn = desc;
        } else if (desc.isEmpty() && syn.isEmpty()) {
            desc = name;
            syn = name;
        }
        newDoc.setShortName(name);
        newDoc.setTags(tags);
        newDoc.setSynopsis(syn);
        newDoc.setDocumentation(desc);
        documentation = newDoc;
    }

    @Override
    protected Object handleGetObject(String key) {
        return documentation;
    }

}
