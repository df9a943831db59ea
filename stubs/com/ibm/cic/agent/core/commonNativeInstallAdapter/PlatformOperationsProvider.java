/*
 * Stand-in for the installer's platform operations provider over the Windows registry, which
 * this machine lacks. The registry is kept in a properties file named by the system property
 * registry.file (default registry.properties in the working directory); each entry is stored as
 * "<view>:<full name>", the view being the access mask, 0 where none is given, and a name
 * ending in a backslash being a key. The current user is an administrator when user.name is root.
 */
package com.ibm.cic.agent.core.commonNativeInstallAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PlatformOperationsProvider implements IPlatformOperationsProvider {

	public static IPlatformOperationsProvider getProvider() {
		return new PlatformOperationsProvider();
	}

	public static boolean isAdministrator() {
		return "root".equals(System.getProperty("user.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isWindowsVista() {
		return "Windows Vista".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isWindows2008Server() {
		return "Windows Server 2008".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static boolean isWindows7() {
		return "Windows 7".equals(System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean regWrite(String keyOrValueName, String value, String type) {
		return regWrite(keyOrValueName, value, type, 0);
	}

	public boolean regWrite(String keyOrValueName, String value, String type, int accessMask) {
		return update(accessMask + ":" + keyOrValueName, value); //$NON-NLS-1$
	}

	public boolean regWrite(String key, String valueName, String value, String type) {
		return regWrite(key, valueName, value, type, 0);
	}

	public boolean regWrite(String key, String valueName, String value, String type, int accessMask) {
		return regWrite(key + "\\" + valueName, value, type, accessMask); //$NON-NLS-1$
	}

	public boolean regDelete(String keyOrValueName) {
		return regDelete(keyOrValueName, 0);
	}

	public boolean regDelete(String keyOrValueName, int accessMask) {
		return update(accessMask + ":" + keyOrValueName, null); //$NON-NLS-1$
	}

	public boolean regDelete(String key, String valueName) {
		return regDelete(key, valueName, 0);
	}

	public boolean regDelete(String key, String valueName, int accessMask) {
		return regDelete(key + "\\" + valueName, accessMask); //$NON-NLS-1$
	}

	/** Stores the value under the entry, or removes the entry when the value is null. */
	private boolean update(String entry, String value) {
		File file = new File(System.getProperty("registry.file", "registry.properties")); //$NON-NLS-1$ //$NON-NLS-2$
		Properties registry = new Properties();
		try {
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					registry.load(in);
				}
			}
			if (value == null) {
				registry.remove(entry);
			} else {
				registry.setProperty(entry, value);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				registry.store(out, null);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
