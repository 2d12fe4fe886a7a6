/*
 * Stores permission explanations grouped by priority and later hands back each explanation,
 * highest priority first, with the permissions it still needs to explain. addExplanation and
 * getUnsatisfiedExplanations both lock the same SparseArray, so registration and lookup can run on
 * different threads. A permission name is handed to at most one explanation per lookup.
 */
package com.evrinor.videa.module.core.delegation;

import android.util.Pair;
import android.util.SparseArray;

import com.evrinor.videa.module.core.filter.Filter;
import com.evrinor.videa.module.core.permissions.Explanation;
import com.evrinor.videa.module.core.permissions.Permission;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class PermissionExplanationRegistry {
    /**
     * Keys are priorities; each list keeps explanations of that priority in the order they were
     * added, and duplicates are kept.
     */
    private final SparseArray<List<Pair<Explanation, Set<Permission>>>> explanations = new SparseArray<>();

    public final void addExplanation(final Explanation explanation, final Set<Permission> permissions) {
        synchronized (explanations) {
            List<Pair<Explanation, Set<Permission>>> explanationList = explanations.get(explanation.getPriority());
            if (explanationList == null) {
                explanationList = new LinkedList<>();
                explanations.put(explanation.getPriority(), explanationList);
            }

            explanationList.add(new Pair<>(explanation, permissions));
        }//end block synchronized on explanations
    }

    public final List<Pair<Explanation, Set<Permission>>> getUnsatisfiedExplanations(final Filter<Permission> filter) {
        List<Pair<Explanation, Set<Permission>>> applicableExplanations = new LinkedList<>();
        Set<String> alreadyCoalescedPermissions = new HashSet<>();

        synchronized (explanations) {
            //Highest keys first; a permission is only assigned to the first explanation that contains it.
            for (int index = (explanations.size() - 1); index >= 0; --index) {
                // keyAt returns keys in ascending order, which is why the loop counts indexes
                // down.
                int key = explanations.keyAt(index);

                List<Pair<Explanation, Set<Permission>>> explanationList = explanations.get(key);
                if (explanationList != null && explanationList.size() != 0) {
                    for (Pair<Explanation, Set<Permission>> pair : explanationList) {
                        Set<Permission> filteredPermissions = new HashSet<>();
                        for (Permission permission : pair.second) {
                            // Names are marked as seen even when the filter rejects them, so a
                            // rejected permission is not offered to lower explanations either.
                            // Example: A at priority 10 with CAMERA and MIC, B at priority 5 with
                            // MIC and LOCATION; with a filter rejecting MIC, A gets CAMERA and B
                            // gets LOCATION.
                            if (!alreadyCoalescedPermissions.contains(permission.getName())) {
                                if (filter == null || filter.matches(permission)) {
                                    alreadyCoalescedPermissions.add(permission.getName());
                                    filteredPermissions.add(permission);
                                } else {
                                    alreadyCoalescedPermissions.add(permission.getName());
                                }
                            }
                        }//end iteration over the pair's permissions

                        // Explanations left with no permissions are omitted; the returned pairs
                        // are new objects around the original explanations.
                        if (filteredPermissions.size() > 0) {
                            applicableExplanations.add(new Pair<>(pair.first, filteredPermissions));
                        }
                    }
                }
            }//end iteration over explanation levels
        }//end block synchronized on explanations

        return applicableExplanations;
    }
}
