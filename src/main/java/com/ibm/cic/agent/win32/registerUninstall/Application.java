/*
 * Passes the launcher's application arguments to a new RegisterUninstall's run and returns EXIT_OK
 * only when run returns without throwing.
 */
package com.ibm.cic.agent.win32.registerUninstall;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		new RegisterUninstall().run((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
		return EXIT_OK;
	}

	public void stop() {
	}
}
