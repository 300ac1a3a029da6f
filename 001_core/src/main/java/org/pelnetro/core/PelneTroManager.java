/*
 * Keeps one lazily created instance that holds the application settings and the user interface
 * object for other classes to read. Setting the settings also applies their log level to the root
 * log4j logger, so settings must be set before any code reads them through getSettings.
 */
package org.pelnetro.core;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.pelnetro.core.interfaces.PelneTroSettings;
import org.pelnetro.core.interfaces.UserInterface;

/**
 * Singleton holding the application settings and user interface
 */
public class PelneTroManager {

    private static Logger log = Logger.getLogger(PelneTroManager.class);

    private PelneTroSettings settings = null;

    private UserInterface	  ui		 = null;

    private static PelneTroManager instance;

    public static PelneTroManager getInstance() {
	if (instance == null) {
	    instance = new PelneTroManager();
	}
	return instance;
    }

    private PelneTroManager() {
	// Singleton
	log.debug("PelneTroManager singleton instanciated");
    }

    public PelneTroSettings getSettings() {
	return settings;
    }

    public void setSettings(PelneTroSettings settings) {
	this.settings = settings;

	// The level is applied at once, so the settings object passed here must not be null.
	setLogLevel(settings.getEPLogLevel());
    }

    public UserInterface getUI() {
	return ui;
    }

    public void setUI(UserInterface mui) {
	this.ui = mui;
    }

    public static void setLogLevel(String level) {
	Logger root = Logger.getRootLogger();
	// Compares by level name and changes the level only when it differs; Level.toLevel falls back
	// to DEBUG for a name it does not recognize.
	if (!root.getLevel().toString().equals(level)) {
	    log.info("Changing log level from " + root.getLevel().toString() + " to " + level);
	    root.setLevel(Level.toLevel(level));
	}
    }

}
