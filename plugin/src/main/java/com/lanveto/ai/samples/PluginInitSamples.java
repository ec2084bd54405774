package com.lanveto.ai.samples;

import com.lanveto.ai.samples.operator.GenerateDataSampleOperator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.plugin.Plugin;

import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * The start of the samples plug-in: the studio calls {@link #initPlugin()} when it loads the plug-in.
 */
public final class PluginInitSamples {

	/**
	 * The extension id of this plug-in
	 */
	public static final String EXTENSION_ID = "rmx_samples";

	/**
	 * The key of the operator generating data samples
	 */
	public static final String OPERATOR_KEY = "generate_data_sample";

	private PluginInitSamples() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Registers the plug-in (before the operator, whose cache folder is named after the plug-in's version), its user
	 * error texts and the {@link GenerateDataSampleOperator}.
	 */
	public static void initPlugin() {
		Plugin plugin = Plugin.register(new Plugin(EXTENSION_ID, "Samples", "1.0.0"));
		I18N.registerUserErrorMessagesBundle(
				ResourceBundle.getBundle("com.lanveto.ai.samples.resources.i18n.UserErrorMessages"));
		try {
			OperatorService.registerOperator(new OperatorDescription("utility.data_generation", OPERATOR_KEY,
					GenerateDataSampleOperator.class, null, null, plugin, null), null);
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to register the data sample operator", e);
		}
	}
}
