/*
 * Writes or removes a Windows uninstall registry key, choosing the machine-wide or per-user hive
 * from whether the current user is an administrator. run must call init first, because init fills
 * the shared provider, isAdmin and rootEntry fields that every later step reads. The install path
 * first deletes the key in the registry view not matching the OS architecture, then writes three
 * values and, for administrators on newer Windows, flags the uninstaller to run elevated;
 * uninstall reverses both. Each registry call tries an access-mask overload and falls back to an
 * older signature when the provider lacks it.
 */
package com.ibm.cic.agent.win32.registerUninstall;

import com.ibm.cic.agent.core.commonNativeInstallAdapter.IPlatformOperationsProvider;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.PlatformOperationsProvider;
import com.ibm.cic.common.core.preferences.CicCommonSettings;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
public class RegisterUninstall {

	private static final String UNINSTALL_REGISTRY_ENTRY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\IBM Installation Manager"; //$NON-NLS-1$
	private static final String USAGE = "Usage: <install/uninstall> <UninstallString> <NonAdminDisplayPrefix> <DisplayName>"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.ibm.cic.agent.im.win32.registerUninstall"; //$NON-NLS-1$
	private static final String HKLM_ROOT_ENTRY = "HKLM\\"; //$NON-NLS-1$
	private static final String HKCU_ROOT_ENTRY = "HKCU\\"; //$NON-NLS-1$

	private IPlatformOperationsProvider provider;
	private String rootEntry;
	/**
	 * Stays true until init replaces it with the detected value; the string builders below depend
	 * on that having happened.
	 */
	private boolean isAdmin = true;

	public void run(String[] args) throws CoreException {
		init();

		// error always throws, so a wrong argument count never reaches the array reads below.
		if (args.length != 4) {
			error(USAGE);
		}

		String phase = args[0];
		String uninstallString = createUninstallString(args[1]);
		String nonAdminDisplayNamePrefix = createNonAdminDisplayNamePrefix(args[2]);
		String displayName = args[3];
		// A 64-bit OS gets the 64-bit registry view and any other architecture the 32-bit view;
		// cleanUnusedUninstallRegistryEntry picks the opposite one.
		int accessMask = Platform.getOSArch().equals("x86_64") ? getAccessMask64() : getAccessMask32();
		if (phase.equals("install")) { //$NON-NLS-1$
			cleanUnusedUninstallRegistryEntry();
			install(uninstallString, nonAdminDisplayNamePrefix, displayName, accessMask);
		} else if (phase.equals("uninstall")) { //$NON-NLS-1$
			uninstall(uninstallString, accessMask);
		} else {
			error(USAGE);
		}
	}

	/**
	 * remove the uninstall registry entry which is not used (32bit on 64bit OS or
	 * 64bit on 32 bit OS).
	 * 
	 * @throws CoreException
	 */
	private void cleanUnusedUninstallRegistryEntry() throws CoreException {
		// Inverse of the choice in run, so on x86_64 this removes the 32-bit view's copy of the
		// key.
		int accessMask = Platform.getOSArch().equals("x86_64") ? getAccessMask32() : getAccessMask64();
		removeUninstallRegistryEntry(accessMask);
	}

	private int getAccessMask32() {
		return 512; // KEY_WOW64_32KEY
	}

	private int getAccessMask64() {
		return 256; // KEY_WOW64_64KEY
	}

	private String createNonAdminDisplayNamePrefix(String prefix) {
		if (!isAdmin) {
			// Non-administrators get the prefix plus a space, e.g. "User" becomes "User ", so
			// their DisplayName differs from an administrator's.
			return new StringBuilder(String.valueOf(prefix)).append(' ').toString();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	private String createUninstallString(String uninstallDir) {
		if (isAdmin) {
			return new StringBuilder(String.valueOf(uninstallDir)).append("uninstall.exe").toString(); //$NON-NLS-1$
		} else {
			return new StringBuilder(String.valueOf(uninstallDir)).append("userinst.exe").toString(); //$NON-NLS-1$
		}
	}

	private void install(String uninstallString, String nonAdminDisplayNamePrefix, String displayName, int accessMask) throws CoreException {
		String uninstallKeyName = getUninstallRegistryKeyName();
		// The path is wrapped in double quotes, so a directory containing spaces stays one
		// command.
		regWrite(new StringBuilder(uninstallKeyName).append("UninstallString").toString(), new StringBuilder(QUOT) //$NON-NLS-1$
				.append(uninstallString).append(QUOT).toString(), null, accessMask);
		regWrite(new StringBuilder(uninstallKeyName).append("DisplayName").toString(), //$NON-NLS-1$
				new StringBuilder(nonAdminDisplayNamePrefix).append(displayName).append(getBetaProperty()) .toString(), null, accessMask);
		// NoModify is written as a DWORD of 1; the other two values pass a null type.
		regWrite(new StringBuilder(uninstallKeyName).append("NoModify").toString(), "1", "reg_dword", accessMask); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// set launcher to run as admin
		setRunAsAdmin(uninstallString, true);
	}

	private void uninstall(String uninstallString, int accessMask) throws CoreException {
		removeUninstallRegistryEntry(accessMask);
		setRunAsAdmin(uninstallString, false);
	}

	private void removeUninstallRegistryEntry(int accessMask) throws CoreException {
		String keyName = getUninstallRegistryKeyName();
		// Values are deleted before the key itself, and any failed delete throws, skipping the
		// remaining steps.
		regDelete(new StringBuilder(keyName).append("UninstallString").toString(), accessMask); //$NON-NLS-1$
		regDelete(new StringBuilder(keyName).append("DisplayName").toString(), accessMask); //$NON-NLS-1$
		regDelete(new StringBuilder(keyName).append("NoModify").toString(), accessMask); //$NON-NLS-1$
		regDelete(keyName, accessMask);
	}

	private String getUninstallRegistryKeyName() {
		// With beta property "Beta" the key ends in "IBM Installation Manager Beta\"; the trailing
		// backslash lets callers append value names directly.
		return new StringBuilder(UNINSTALL_REGISTRY_ENTRY).append(getBetaProperty()).append("\\").toString();
	}

	private void regWrite(String subKeyOrValueName, String value, String type, int accessMask) throws CoreException {
		String keyOrValueName = new StringBuilder(rootEntry).append(subKeyOrValueName).toString();
		boolean result = false;
		try {
			// A mask of zero or less selects the overload without a registry-view argument.
			if (accessMask > 0) {
				result = provider.regWrite(keyOrValueName, value, type, accessMask);
			} else {
				result = provider.regWrite(keyOrValueName, value, type);
			}
			if (!result) {
				error(new StringBuilder("Unable to write to registry entry: ").append(keyOrValueName).toString()); //$NON-NLS-1$
			}
		} catch (NoSuchMethodError e) {
			try {
				if (!provider.regWrite(keyOrValueName, value, type)) {
					error(new StringBuilder("Unable to write to registry entry: ").append(keyOrValueName).toString()); //$NON-NLS-1$
				}
			} catch (NoSuchMethodError ee) {
				// neither variant is available, ignore
			}
		}
	}

	private void regDelete(String subKeyOrValueName, int accessMask) throws CoreException {
		String keyOrValueName = new StringBuilder(rootEntry).append(subKeyOrValueName).toString();
		boolean result = false;
		try {
			// Same mask rule and fallback chain as regWrite.
			if (accessMask > 0) {
				result = provider.regDelete(keyOrValueName, accessMask);
			} else {
				result = provider.regDelete(keyOrValueName);
			}
			if (!result) {
				error(new StringBuilder("Unable to delete registry entry: ").append(keyOrValueName).toString()); //$NON-NLS-1$
			}
		} catch (NoSuchMethodError e) {
			try {
				if (!provider.regDelete(keyOrValueName)) {
					error(new StringBuilder("Unable to delete to registry entry: ").append(keyOrValueName).toString());
				}
			} catch (NoSuchMethodError ee) {
				// neither variant is available, ignore
			}
		}

	}

	private void init() throws CoreException {
		provider = PlatformOperationsProvider.getProvider();
		// A missing provider aborts the run before any registry access.
		if (provider == null) {
			error("Unable to retrieve platform operations provider"); //$NON-NLS-1$
		}
		isAdmin = this.isAdministrator();
		// All uninstall-key paths are prefixed with this root, so administrators write under HKLM
		// and others under HKCU.
		rootEntry = isAdmin ? HKLM_ROOT_ENTRY : HKCU_ROOT_ENTRY;
	}

	private boolean isAdministrator() {
		try {
			return PlatformOperationsProvider.isAdministrator();
		} catch (NoSuchMethodError e) {
			// fall back to probing write access to HKCR
			if (!provider.regWrite("HKCR\\CLSID\\{59C0D127-E176-4187-B0C1-AB5A20A9B066}\\", "", null)) //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			if (!provider.regDelete("HKCR\\CLSID\\{59C0D127-E176-4187-B0C1-AB5A20A9B066}\\")) //$NON-NLS-1$
				return false;
		} catch (NoClassDefFoundError e) {
			// fall back to probing write access to HKCR
			if (!provider.regWrite("HKCR\\CLSID\\{59C0D127-E176-4187-B0C1-AB5A20A9B066}\\", "", null)) //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			if (!provider.regDelete("HKCR\\CLSID\\{59C0D127-E176-4187-B0C1-AB5A20A9B066}\\")) //$NON-NLS-1$
				return false;

		}
		// Reached when the static check is absent and both probe steps succeed.
		return true;
	}

	/**
	 * Always under HKLM regardless of rootEntry, which is why setRunAsAdmin only acts for
	 * administrators.
	 */
	private static final String RUN_AS_ADMIN_PATH = "HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers"; //$NON-NLS-1$
	private static final String QUOT = "\""; //$NON-NLS-1$

	private void setRunAsAdmin(String launcherPath, boolean set) {
		if (!isAdmin) {
			return;
		}
		if (!isWindowsVistaOrSimilar()) {
			return;
		}
		launcherPath = launcherPath.replaceAll("/", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// Return values are ignored here, so a failed write or delete never stops install or
			// uninstall.
			if (set) {
				// The 64-bit view is used here, whatever the OS architecture.
				provider.regWrite(RUN_AS_ADMIN_PATH, launcherPath, "RUNASADMIN", null, getAccessMask64()); //$NON-NLS-1$
			} else {
				provider.regDelete(RUN_AS_ADMIN_PATH, launcherPath, getAccessMask64());
			}
		} catch (NoSuchMethodError e) {
			try {
				if (set) {
					provider.regWrite(RUN_AS_ADMIN_PATH, launcherPath, "RUNASADMIN", null); //$NON-NLS-1$
				} else {
					provider.regDelete(RUN_AS_ADMIN_PATH, launcherPath);
				}
			} catch (NoSuchMethodError ee) {
				// ignore
			}
		}
		catch (NoClassDefFoundError e){
			// ignore			
		}
	}

	private boolean isWindowsVistaOrSimilar() {
		boolean result = false;
		try {
			// Tries the newer api package first; on older runtimes the method is missing and the
			// individual version checks are used instead.
			result = com.ibm.cic.agent.core.commonNativeInstallAdapter.api.PlatformOperationsProvider.isWindowsVistaOrSimilar();
		} catch (NoSuchMethodError e) {
			// older version of platform.launcher
			try {
				result = PlatformOperationsProvider.isWindowsVista() || PlatformOperationsProvider.isWindows2008Server()
						|| PlatformOperationsProvider.isWindows7();
			} catch (NoSuchMethodError ee) {
				result = false;
			}
		} catch (NoClassDefFoundError e) {
			// ignore
		}
		return result;
	}

	private String getBetaProperty(){
		String betaProp ="";
		try
		{
			betaProp = CicCommonSettings.getBetaProperty();
			// A non-empty property gains a leading space so it reads as a suffix; any throwable
			// leaves the empty default.
			if (betaProp.length()>0){
				betaProp =  new StringBuilder (" ").append (betaProp).toString(); //$NON-NLS-1$
			}
		}
		catch (Throwable e){
			// do nothing
		}
		
		return betaProp;
	}
	
	/**
	 * Never returns normally: every call ends the current operation with an ERROR status tagged
	 * with PLUGIN_ID.
	 */
	private void error(String msg) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, msg);
		throw new CoreException(status);
	}
}
