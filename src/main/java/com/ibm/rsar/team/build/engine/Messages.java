/*
 * Exposes localized text as public static String fields that Eclipse NLS fills from a properties
 * bundle when the class is first loaded, matching each field to the bundle key of the same name.
 */
package com.ibm.rsar.team.build.engine;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	  /**
	   * Base name of the bundle, resolved to messages properties files in this package; renaming a
	   * field means renaming its key there too.
	   */
	  private static final String BUNDLE_NAME = "com.ibm.rsar.team.build.engine.messages"; //$NON-NLS-1$

	  public static String RSARbuild_activity_started;

	  public static String RSARbuild_setting_up;

	  public static String RSARbuild_running_rules;

	  public static String RSARbuild_reporting;

	  public static String RSARbuild_completed;

	  public static String RSARbuild_problem;

	  public static String RSARbuild_problem_element_null;

	  public static String RSARbuild_problem_property;

	  public static String RSARbuild_problem_include_not_found;
	  
	  public static String RSARbuild_problem_existing_project;
	  
	  public static String RSARBuild_problem_invalid_rule;
	  
	  public static String RSARBuild_problem_invalid_parameter;
	  
	  public static String RSARbuild_problem_no_analysis_elements;

	  public static String RSARbuild_time;

	  public static String RSARbuild_results_name;

	  public static String RSARbuild_results_label;

	static {
	  // initialize resource bundle
	  NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; callers use only its static fields.
	 */
	private Messages()
	{
	}

}
