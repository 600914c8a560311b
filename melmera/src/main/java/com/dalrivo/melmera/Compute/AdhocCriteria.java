/*
 * Criteria class that registerField requires for special column fields; its two shared instances
 * cover equality and a like-style match.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;

public class AdhocCriteria extends SearchCriteria {
    
    
    public static final AdhocCriteria ADHOC_EQUAL_CRITERIA = new AdhocCriteria("=", "=");
    public static final AdhocCriteria ADHOC_LIKE_CRITERIA = new AdhocCriteria("like", "<html>&#8776;</html>");

    public AdhocCriteria(String description, String label) {
        super(description, label);
    }
    
}
