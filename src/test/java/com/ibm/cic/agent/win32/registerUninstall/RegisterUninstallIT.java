/*
 * Integration tests that start the application in a child JVM through the Equinox launcher jar and
 * check the registry entries it leaves in a properties file. run builds the command from defaults
 * (64-bit arch, user root, a non-Windows OS), adds the test's -D options after them, captures the
 * combined output and returns the exit code. Each test gets a fresh file path in the JUnit temp
 * directory. registry() and value() read entries back, keyed as "<view>:<root>\<path>".
 */
package com.ibm.cic.agent.win32.registerUninstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the packaged application as its users do, on a registry file of its own. */
class RegisterUninstallIT {

	private static final String UNINSTALL = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";
	private static final String DIR = "C:/Program Files/App/";
	/**
	 * os.name starts with "Windows" and the major os.version 10 is at least 6, so the
	 * Vista-or-later check is true.
	 */
	private static final String VISTA = "-Dos.name=Windows 10 -Dos.version=10.0";

	@TempDir
	Path temp;
	private String registryFile;
	/**
	 * Output of the last run, used as the assertion message so a failing run shows its log.
	 */
	private String output;

	/** Runs the application with the space-separated options (later ones win) and the arguments. */
	private int run(String options, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dregistry.file=" + registryFile, "-Dosgi.arch=x86_64", "-Duser.name=root", "-Dos.name=Linux"));
		// Splitting only at a space followed by -D keeps values with spaces whole. For example,
		// VISTA splits into "-Dos.name=Windows 10" and "-Dos.version=10.0". An empty options
		// string splits into one empty element, which the next check drops.
		for (String option : options.split(" (?=-D)")) {
			if (!option.isEmpty()) {
				command.add(option);
			}
		}
		// This is a relative path, so the tests must run from the directory whose target/plugins
		// holds the launcher.
		command.addAll(List.of("-jar", "target/plugins/org.eclipse.equinox.launcher.jar"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor so the child never blocks on a full pipe.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private int install(String options) throws Exception {
		return run(options, "install", DIR, "Prefix", "My App");
	}

	private int uninstall(String options) throws Exception {
		return run(options, "uninstall", DIR, "Prefix", "My App");
	}

	private Properties registry() throws Exception {
		Properties registry = new Properties();
		// A file that was never written reads as an empty registry.
		if (Files.exists(Path.of(registryFile))) {
			try (InputStream in = new FileInputStream(registryFile)) {
				registry.load(in);
			}
		}
		return registry;
	}

	/** The value under the uninstall key in the view and root whose name ends with the suffix. */
	private String value(String view, String root, String suffix) throws Exception {
		Properties registry = registry();
		for (String name : registry.stringPropertyNames()) {
			// The view is the access mask in decimal. The first matching name wins, and null means
			// no match.
			if (name.startsWith(view + ":" + root + "\\" + UNINSTALL) && name.endsWith(suffix)) {
				return registry.getProperty(name);
			}
		}
		return null;
	}

	@BeforeEach
	void useFreshRegistry() {
		registryFile = temp.resolve("registry.properties").toString();
	}

	@Test
	void installThenUninstallAsAdministrator() throws Exception {
		assertEquals(0, install(""), output);
		assertEquals("\"" + DIR + "uninstall.exe\"", value("256", "HKLM", "\\UninstallString"));
		assertEquals("My App", value("256", "HKLM", "\\DisplayName"));
		assertEquals("1", value("256", "HKLM", "\\NoModify"));
		// Exactly the three values, with no RUNASADMIN mark, since os.name is Linux here.
		assertEquals(3, registry().size());

		assertEquals(0, uninstall(""), output);
		assertTrue(registry().isEmpty(), registry().toString());
	}

	@Test
	void plainUserGetsHkcuUserInstallerAndPrefixButNoRunAsAdmin() throws Exception {
		// The later -Duser.name overrides root, so the user is not an administrator.
		assertEquals(0, install(VISTA + " -Duser.name=someone"), output);
		assertEquals("\"" + DIR + "userinst.exe\"", value("256", "HKCU", "\\UninstallString"));
		assertEquals("Prefix My App", value("256", "HKCU", "\\DisplayName"));
		assertEquals(3, registry().size());
	}

	@Test
	void otherArchUsesThe32BitViewAndInstallClearsTheOtherView() throws Exception {
		assertEquals(0, install(""), output);
		// Only three entries remain, which shows this install removed the first install's entries
		// from the other view.
		assertEquals(0, install("-Dosgi.arch=x86"), output);
		assertEquals("My App", value("512", "HKLM", "\\DisplayName"));
		assertEquals(3, registry().size());
	}

	@Test
	void betaPropertyExtendsKeyAndDisplayName() throws Exception {
		assertEquals(0, install("-Dcic.beta=Beta"), output);
		// The suffix holds only if the key name itself ends in " Beta".
		assertEquals("My App Beta", value("256", "HKLM", " Beta\\DisplayName"));
	}

	@Test
	void administratorOnVistaMarksTheUninstallerRunAsAdmin() throws Exception {
		// The mark uses the uninstaller path with backslashes, not DIR's forward slashes.
		String mark = "256:HKLM\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers\\C:\\Program Files\\App\\uninstall.exe";
		assertEquals(0, install(VISTA), output);
		assertEquals("RUNASADMIN", registry().getProperty(mark));

		assertEquals(0, uninstall(VISTA), output);
		assertTrue(registry().isEmpty(), registry().toString());
	}

	@Test
	void errorsEndInCoreException() throws Exception {
		assertEquals(0, install(""), output);
		Properties installed = registry();
		// The prefix and name are missing, so this run is a usage error with exit status 13.
		assertEquals(13, run("", "install", DIR), output);
		assertTrue(output.contains("CoreException: Usage:"), output);
		assertEquals(13, run("", "remove", DIR, "Prefix", "My App"), output);
		assertTrue(output.contains("CoreException: Usage:"), output);
		// The failed runs left the registry untouched.
		assertEquals(installed, registry());

		// A directory cannot be opened as the registry file, so every write fails.
		registryFile = temp.toString();
		assertEquals(13, install(""), output);
		// (?s) lets .* span lines. Backslashes are doubled to match literally, and \w+ accepts any
		// verb.
		assertTrue(output.matches("(?s).*CoreException: Unable to \\w+ registry entry: HKLM\\\\" + UNINSTALL.replace("\\", "\\\\") + ".*"), output);
	}
}
