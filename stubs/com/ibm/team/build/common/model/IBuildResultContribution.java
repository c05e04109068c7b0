/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.common.model;

import com.ibm.team.repository.common.IContent;

/**
 * Something that a participant attaches to a build result.
 */
public interface IBuildResultContribution {

    String ARTIFACT_EXTENDED_CONTRIBUTION_ID = "com.ibm.team.build.common.model.IBuildResultContribution.artifact"; //$NON-NLS-1$

    String PROPERTY_NAME_FILE_NAME = "com.ibm.team.build.common.model.IBuildResultContribution.fileName"; //$NON-NLS-1$

    void setExtendedContributionTypeId(String typeId);

    void setExtendedContributionData(IContent data);

    void setExtendedContributionProperty(String name, String value);

    void setImpactsPrimaryResult(boolean impactsPrimaryResult);

    void setComponentName(String componentName);

    void setLabel(String label);

    void setStatus(BuildStatus status);

    String getExtendedContributionTypeId();

    IContent getExtendedContributionData();

    String getExtendedContributionProperty(String name);

    boolean isImpactsPrimaryResult();

    String getComponentName();

    String getLabel();

    BuildStatus getStatus();
}
