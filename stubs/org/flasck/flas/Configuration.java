// Stand-in for the maker's FLAS compiler configuration: the option modules loaded, and the web zips and modules named.
package org.flasck.flas;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.flasck.flas.compiler.modules.OptionModule;

public class Configuration {
	public final List<File> webs = new ArrayList<>();
	public final List<File> modules = new ArrayList<>();
	private final List<OptionModule> optionModules;

	public Configuration(List<OptionModule> optionModules) {
		this.optionModules = optionModules;
	}

	public <T extends OptionModule> T getOptionsModule(Class<T> clz) {
		for (OptionModule m : optionModules)
			if (clz.isInstance(m))
				return clz.cast(m);
		return null;
	}
}
