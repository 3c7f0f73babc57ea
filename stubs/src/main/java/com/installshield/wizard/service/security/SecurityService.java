/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.installshield.wizard.service.security;

public class SecurityService {
	public boolean isCurrentUserAdmin() {
		return "root".equals(System.getProperty("user.name"));
	}
}
