/*
 * Gives static access to the toolkit registry object held by ToolkitRegistryData and cannot be
 * instantiated.
 */
package uicc.toolkit;

import com.garbebex.care.ToolkitRegistryData;

public final class ToolkitRegistrySystem
{
	private ToolkitRegistrySystem() {}

	public static ToolkitRegistry getEntry() throws ToolkitException
	{
		return ToolkitRegistryData.getToolkitRegistryInstantiate();
	}

	public static boolean isPrioritizedProactiveHandlerAvailableEventSet()
	{
		// This method returns false on every call.
		return false;
	}
}
