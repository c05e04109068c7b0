package com.ibm.rsar.team.build.engine;

public class CopyRight {

	/**
	 * Kept as a compile-time constant string so the notice is embedded in the class.
	 */
	public static final transient String IBMCopyRight = "\ufffd Copyright IBM Corp. 2009, 2017. All rights reserved."; //$NON-NLS-1$

}
