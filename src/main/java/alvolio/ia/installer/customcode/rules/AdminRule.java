/*
 * Reports whether the current user is an administrator, using the installer's security service; if
 * that admin check throws, the error is printed and the rule yields false.
 */
package alvolio.ia.installer.customcode.rules;

import com.installshield.wizard.service.security.SecurityService;
import com.zerog.ia.api.pub.CustomCodeRule;

public class AdminRule extends CustomCodeRule {

	@Override
	public boolean evaluateRule() {
		SecurityService securityService = (SecurityService)
				ruleProxy.getService(SecurityService.class);
		boolean check = false;
		try {
			check = securityService.isCurrentUserAdmin();
		} catch(Throwable ex) {
			// Printed to standard output, and check keeps its false default.
			ex.printStackTrace(System.out);
		}
		return check;
	}

}
