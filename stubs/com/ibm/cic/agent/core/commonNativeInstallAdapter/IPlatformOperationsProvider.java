/*
 * Stand-in for the installer's platform operations interface, which no registry serves: the
 * members that RegisterUninstall calls. PlatformOperationsProvider implements it.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

public interface IPlatformOperationsProvider {

	boolean regWrite(String keyOrValueName, String value, String type);

	boolean regWrite(String keyOrValueName, String value, String type, int accessMask);

	boolean regWrite(String key, String valueName, String value, String type);

	boolean regWrite(String key, String valueName, String value, String type, int accessMask);

	boolean regDelete(String keyOrValueName);

	boolean regDelete(String keyOrValueName, int accessMask);

	boolean regDelete(String key, String valueName);

	boolean regDelete(String key, String valueName, int accessMask);
}
