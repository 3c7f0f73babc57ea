/* Stand-in for the InstallAnywhere API, which no registry serves: only what the custom code calls. */
package com.zerog.ia.api.pub;

import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.security.SecurityService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables and services that all proxies of one installer run share.
 */
public class VariableStore implements VariableAccess {
	private static final Pattern VARIABLE = Pattern.compile("\\$([^$]+)\\$");

	private final Map<String, Object> variables;
	private final Map<Class<?>, Object> services;

	/** A new, empty store with the default services. */
	public VariableStore() {
		variables = new HashMap<String, Object>();
		services = new HashMap<Class<?>, Object>();
		services.put(CustomError.class, new CustomError());
		services.put(FileService.class, new FileService());
		services.put(SecurityService.class, new SecurityService());
		services.put(InstallerResources.class, new InstallerResources(this, 0));
	}

	/** A proxy on the variables and services of another. */
	protected VariableStore(VariableStore shared) {
		variables = shared.variables;
		services = shared.services;
	}

	public synchronized String substitute(String text) {
		String previous;
		do {
			previous = text;
			Matcher m = VARIABLE.matcher(text);
			StringBuffer result = new StringBuffer();
			while (m.find()) {
				Object value = variables.get(m.group(1));
				m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
			}
			m.appendTail(result);
			text = result.toString();
		} while (!text.equals(previous));
		return text;
	}

	public synchronized Object setVariable(String name, Object value) {
		if (name.length() > 2 && name.startsWith("$") && name.endsWith("$")) {
			name = name.substring(1, name.length() - 1);
		}
		return variables.put(name, value);
	}

	public Object getService(Class<?> type) {
		return services.get(type);
	}

	/** Used by the host to hand out its own service, such as its window's GUIAccess. */
	public void setService(Class<?> type, Object service) {
		services.put(type, service);
	}
}
