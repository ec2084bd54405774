package com.lanveto.ai.pel;

import com.lanveto.ai.pel.gui.PythonExtensionsDialog;
import com.lanveto.ai.pel.gui.PythonSDKDebugDialog;
import com.lanveto.ai.pel.loader.PythonExtensionLoader;
import com.lanveto.ai.pel.operator.DummyPythonIOOCreator;
import com.lanveto.ai.pel.operator.PythonIOObjectHandler;
import com.lanveto.ai.pel.python.bridge.PythonBridge;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.util.ArrowCMDStorageRegistryObserver;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.repository.versioned.FileTypeHandlerRegistry;
import com.solrevex.settings.Settings;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The start of the Python extension loader plug-in: the studio calls {@link #initPlugin()} when it loads the plug-in
 * and {@link #initGui(MainFrame)} once its main frame exists.
 */
public final class PluginInitPythonExtensionLoader {

	/**
	 * The extension id of this plug-in
	 */
	public static final String EXTENSION_ID = "rmx_pel";

	private static final String I18N_BASE = "com.lanveto.ai.pel.resources.i18n.";
	private static final AtomicBoolean OBSERVER_REGISTERED = new AtomicBoolean();

	private PluginInitPythonExtensionLoader() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Registers the plug-in with the studio, reads the settings, starts the Python bridge and loads the Python
	 * extensions (synchronously if {@link PythonSDKSettings#isPyForceSynchronousLoading()}, else in a
	 * {@link ProgressThread}).
	 */
	public static void initPlugin() {
		Plugin plugin = Plugin.register(new Plugin(EXTENSION_ID, "Python Extension Loader", "1.0.0"));
		I18N.registerGUIBundle(ResourceBundle.getBundle(I18N_BASE + "GUI"));
		I18N.registerErrorBundle(ResourceBundle.getBundle(I18N_BASE + "Errors"));
		I18N.registerUserErrorMessagesBundle(ResourceBundle.getBundle(I18N_BASE + "UserErrorMessages"));
		try (InputStream defaults = PluginInitPythonExtensionLoader.class.getResourceAsStream("/com/lanveto/ai/pel/resources/settings.properties")) {
			Properties properties = new Properties();
			properties.load(defaults);
			Settings.registerDefaults(null, properties);
			PythonSDKSettings.updateSettings();
		} catch (IOException | PythonSDKException e) {
			LogService.getRoot().log(Level.SEVERE, "Failed to read the Python SDK settings", e);
		}
		if (OBSERVER_REGISTERED.compareAndSet(false, true)) {
			ArrowCMDStorageRegistryObserver.register();
		}
		FileTypeHandlerRegistry.register(PythonIOObjectHandler.INSTANCE);
		try {
			OperatorService.registerOperator(new OperatorDescription("utility", "create_dummy_python_ioo",
					DummyPythonIOOCreator.class, null, null, plugin, null), null);
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to register the dummy Python object operator", e);
		}
		PythonBridge.INSTANCE.initialize();
		if (PythonSDKSettings.isPyForceSynchronousLoading()) {
			PythonExtensionLoader.loadExtensions(false, Optional.empty(), () -> false);
		} else {
			new ProgressThread("pel.load_extensions") {
				@Override
				public void run() {
					PythonExtensionLoader.loadExtensions(false, Optional.of(getProgressListener()), this::isCancelled);
				}
			}.start();
		}
	}

	/**
	 * Adds the Python debug dialog and the Python extensions dialog to the Help menu.
	 *
	 * @param mainFrame
	 * 		the studio's main frame
	 */
	public static void initGui(MainFrame mainFrame) {
		PythonSDKDebugDialog.registerInHelpMenu(mainFrame);
		mainFrame.getHelpMenu().add(PythonExtensionsDialog.createAction());
	}
}
