/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.engine;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;

/**
 * The result of one build, kept in memory: its activities and contributions.
 */
public class BuildResult implements IBuildResultHandle {

    /** An activity of the build: id, label, the id of its parent (or null), and whether it completed. */
    public static class Activity {
        public final String id;
        public final String label;
        public final String parentId;
        public boolean completed;

        Activity(String id, String label, String parentId) {
            this.id = id;
            this.label = label;
            this.parentId = parentId;
        }
    }

    private final List<Activity> activities = new ArrayList<Activity>();
    private final List<IBuildResultContribution> contributions = new ArrayList<IBuildResultContribution>();

    public synchronized String startActivity(String label, String parentId) {
        Activity activity = new Activity(String.valueOf(activities.size() + 1), label, parentId);
        activities.add(activity);
        return activity.id;
    }

    public synchronized void completeActivity(String activityId) {
        for (Activity activity : activities) {
            if (activity.id.equals(activityId)) {
                activity.completed = true;
            }
        }
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public List<IBuildResultContribution> getContributions() {
        return contributions;
    }
}
