/*
 * Stand-in for the installer's platform checks: Vista or later is an os.name starting with
 * "Windows" and an os.version of 6 or more.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

public class PlatformOperationsProvider {

	public static boolean isWindowsVistaOrSimilar() {
		return System.getProperty("os.name").startsWith("Windows") //$NON-NLS-1$ //$NON-NLS-2$
				&& Integer.parseInt(System.getProperty("os.version").split("\\.")[0]) >= 6; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
