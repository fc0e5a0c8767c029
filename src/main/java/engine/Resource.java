package engine;

import java.util.ResourceBundle;

/**
 * Resource wraps the ResourceBundle of the specified resource base.
 */
public class Resource
{
	private static final String RESOURCE_BASE = "engine/RecoveryEngine";
	
	/**
	 * Loaded on first use of the class. getString throws MissingResourceException for an unknown
	 * key.
	 */
	private static final ResourceBundle ENGINE_RESOURCE_BUNDLE =
		ResourceBundle.getBundle(RESOURCE_BASE);
	
	public static String getString(String key)
	{
		return ENGINE_RESOURCE_BUNDLE.getString(key);
	}
}
