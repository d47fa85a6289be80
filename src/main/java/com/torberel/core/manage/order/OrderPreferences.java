/*
 * Holds the order preferences in fields that are filled from, and written back to, the Lab
 * settings object given at construction. loadSettings copies the stored values in only when the
 * Lab reports its preferences loaded. saveSettings writes the fields back and returns the Lab's
 * save result. The setters change only the fields, so an edit persists only after saveSettings
 * runs.
 */
package com.torberel.core.manage.order;

import com.torberel.utils.Lab;

/**
 * Mirrors settings kept in Lab under other names: skipWarnings is stored as AutoImport,
 * autoImportEnabled as AutoUpload, autoSubmitEnabled as AutoView and scaleFactor as SubTotal.
 * loadSettings and saveSettings must keep this mapping symmetric.
 */
public class OrderPreferences
{

//---------------------------------------------------------------------------------------------------
// Declarations
//---------------------------------------------------------------------------------------------------

private Double scaleFactor;
private boolean autoImportEnabled;
private boolean skipWarnings;
private boolean autoSubmitEnabled;

/**
 * Both loadSettings and saveSettings go through this object, so it must not be null before either
 * is called.
 */
Lab settings;

    /**
     * Fields change only when loadPrefs succeeds. Otherwise scaleFactor stays null and the flags
     * stay false.
     */
    boolean loadSettings()
    {
    boolean status;

	      // The assignment keeps ensurePrefsLoaded's result as the return value. The SubTotal
	      // value is boxed, so after a successful load scaleFactor is never null.
	      if (status = settings.ensurePrefsLoaded()) {	scaleFactor = Double.valueOf(settings.getSubTotal());
												skipWarnings = settings.isAutoImport();
												autoImportEnabled = settings.isAutoUpload();
												autoSubmitEnabled = settings.isAutoView(); }
	return status; }

    //-----------------------------------------------------------------------------------------------
    boolean saveSettings()
    {	if (scaleFactor != null) settings.setSubTotal(scaleFactor.doubleValue());
		// A null scaleFactor leaves the stored SubTotal untouched, while the three flags are
		// written on every call.
		settings.setAutoImport(skipWarnings);
		settings.setAutoUpload(autoImportEnabled);
		settings.setAutoView(autoSubmitEnabled);
				    
// The method's status comes only from savePrefs.
return settings.savePrefs(); }

    //-----------------------------------------------------------------------------------------------
OrderPreferences(Lab photoLab)
{
	setSettings(photoLab);
} // OrderPreferences::OrderPreferences()

//---------------------------------------------------------------------------------------------------
// Accessors
//---------------------------------------------------------------------------------------------------
private final void setSettings(Lab arLab)					{ settings = arLab; }
//---------------------------------------------------------------------------------------------------
public Double getScaleFactor()										{ return scaleFactor; }
/**
 * Accepts null, which makes saveSettings skip the SubTotal write.
 */
public void setScaleFactor(Double factor)                { scaleFactor = factor; }
//-----------------------------------------------------------------------------------------------
public boolean isSkipWarnings()												{ return skipWarnings; }
public void setSkipWarnings(boolean flag)                { skipWarnings = flag; }

/**
 * OrderManageTool2.isAutoImportEnabled reads this flag.
 */
public boolean isAutoImportEnabledFlag()  {return autoImportEnabled;}
public void setAutoImportEnabled(boolean flag)	{ autoImportEnabled = flag; }

public boolean isAutoSubmitEnabled()	  {return autoSubmitEnabled;}
public void setAutoSubmitEnabled(boolean flag) { autoSubmitEnabled = flag; }}
