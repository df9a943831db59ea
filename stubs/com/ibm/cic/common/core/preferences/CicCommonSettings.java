/*
 * Stand-in for the installer's common settings: the beta property is the system property
 * cic.beta, empty when unset.
 */
package com.ibm.cic.common.core.preferences;

public class CicCommonSettings {

	public static String getBetaProperty() {
		return System.getProperty("cic.beta", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
